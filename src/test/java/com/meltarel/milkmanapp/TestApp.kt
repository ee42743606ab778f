package com.meltarel.milkmanapp

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import com.meltarel.milkmanapp.db.AppDatabase
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.util.SharePrefs
import com.meltarel.milkmanapp.util.Utils
import org.greenrobot.eventbus.EventBus
import org.robolectric.Shadows.shadowOf

/**
 * The App that Robolectric creates (robolectric.properties): App itself, with the one thing a device does that
 * Robolectric doesn't: answer Firebase's bindService for its session service with a binder (Robolectric's is null,
 * and the session client's message to it would then kill the process). Each test's App also starts as a new
 * process does, without the singletons an earlier test's App left in this JVM (the default EventBus would throw).
 */
class TestApp : App() {
    override fun onCreate() {
        for ((c, field) in listOf(EventBus::class.java to "defaultInstance", Utils::class.java to "sInstance",
                SharePrefs::class.java to "instance"))
            c.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        DbUtil.appDatabase?.close()
        DbUtil.dbUtil = null
        AppDatabase.destroyInstance()
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService"),
            Messenger(Handler(Looper.getMainLooper())).binder
        )
        super.onCreate()
    }
}
