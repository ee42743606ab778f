package com.meltarel.milkmanapp

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import com.google.firebase.firestore.FirebaseFirestore
import com.meltarel.milkmanapp.db.AppDatabase
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.util.SharePrefs
import com.meltarel.milkmanapp.util.Utils
import org.greenrobot.eventbus.EventBus
import org.robolectric.Shadows.shadowOf

/**
 * The App that Robolectric creates for each test (robolectric.properties): App itself, started as in a new process.
 * Robolectric keeps one class loader for all tests, so the singletons a previous test's App made are cleared first;
 * and it answers Firebase's bindService for its session service with a binder, as a device does (Robolectric's is
 * null, and the session client's message to it would then kill the process).
 */
class TestApp : App() {
    override fun onCreate() {
        clear(Utils::class.java, "sInstance")
        clear(SharePrefs::class.java, "instance")
        DbUtil.appDatabase?.close()
        clear(AppDatabase::class.java, "instance")
        clear(DbUtil::class.java, "dbUtil", "appDatabase", "context")
        clear(EventBus::class.java, "defaultInstance")
        FirebaseFirestore.DOCUMENTS.clear()
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService"),
            Messenger(Handler(Looper.getMainLooper())).binder
        )
        super.onCreate()
    }

    private fun clear(type: Class<*>, vararg fields: String) = fields.forEach {
        type.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
}
