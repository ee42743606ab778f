/*
 * Posts a notification handed over in a broadcast: the sender puts a built Notification and an int
 * id in the Intent under the companion's keys, and onReceive passes both to
 * NotificationManager.notify.
 */
package com.meltarel.milkmanapp

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.meltarel.milkmanapp.util.Utils

class MyNotificationPublisher : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Utils.d(TAG, ">>>> MyNotificationPublisher->onReceive")
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The !! throws when the notification extra is absent; a missing id falls back to 0, and a
        // repeated id replaces the earlier notification.
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION)!!
        val id = intent.getIntExtra(NOTIFICATION_ID, 0)
        notificationManager.notify(id, notification)
    }

    companion object {
        var NOTIFICATION_ID = "notification_id"
        var NOTIFICATION = "notification"
    }

    val TAG = "MyNotificationPublisher"
}
