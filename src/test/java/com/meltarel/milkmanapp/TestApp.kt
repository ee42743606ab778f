package com.meltarel.milkmanapp

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import org.robolectric.Shadows.shadowOf

/**
 * The App that Robolectric creates (robolectric.properties): App itself, with the one thing a device does that
 * Robolectric doesn't: answer Firebase's bindService for its session service with a binder (Robolectric's is null,
 * and the session client's message to it would then kill the process).
 */
class TestApp : App() {
    override fun onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService"),
            Messenger(Handler(Looper.getMainLooper())).binder
        )
        super.onCreate()
    }
}
