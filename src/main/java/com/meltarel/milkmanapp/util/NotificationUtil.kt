/*
 * Builds a backup-reminder notification and either posts it at once or schedules it to repeat
 * through AlarmManager. init must run first on Android O and later, so that the channel named by
 * the shared channel ID exists before any builder posts to it. showNotificationForBackUpReminder
 * posts immediately. scheduleNotification builds the same notification with a tap action that
 * opens MainActivity and flags a backup. It then hands the notification to MyNotificationPublisher
 * through a broadcast PendingIntent that the alarm fires. Both paths draw their IDs from one
 * atomic counter.
 */
package com.meltarel.milkmanapp.util

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.meltarel.milkmanapp.MyNotificationPublisher
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.MainActivity
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

class NotificationUtil() {

    companion object {
        private val TAG = NotificationUtil::class.java.simpleName
        /**
         * init registers the channel under this value and every builder targets it, so both must
         * see the same value.
         */
        var BACKUP_REMINDER_NOTIFICATION_CHANNEL_ID = "123"

        /**
         * Starts at 0, so the first ID handed out is 1. The count lives only in this process and
         * restarts with it.
         */
        private val notificationIdCounter = AtomicInteger(0)

        /**
         * The atomic increment gives each caller a distinct value, such as 1, 2, 3, even across
         * threads.
         */
        fun generateNotificationId(): Int {
            return notificationIdCounter.incrementAndGet()
        }

        fun init(ctx: Context) {
            // Notification channels exist only from API 26; on older versions NotificationCompat
            // ignores the channel ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = "Downloading"
                val descriptionText = "Using this For Video Downloading"
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(
                    BACKUP_REMINDER_NOTIFICATION_CHANNEL_ID,
                    name,
                    importance
                ).apply {
                    description = descriptionText
                }
                // Register the channel with the system
                val notificationManager: NotificationManager =
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Creating a channel with an ID that already exists does not add a second one, so
                // repeated init calls are harmless.
                notificationManager.createNotificationChannel(channel)
            }

        }

        fun showNotificationForBackUpReminder(ctx: Context) {

            val notificationBuilder = getNotificationBuilder(ctx)

            // A new ID on each call makes every reminder a separate notification rather than
            // replacing the last one.
            var notificationId = generateNotificationId()
            Utils.d(TAG, ">>>>>> notificationId : ${notificationId}")

            NotificationManagerCompat.from(ctx)
                .notify(notificationId, notificationBuilder.build())

        }


        /**
         * The text is chosen on each call. A stored upload time of 0 means no backup has been
         * recorded. The builder is returned unbuilt so scheduleNotification can attach a content
         * intent.
         */
        fun getNotificationBuilder(ctx: Context): NotificationCompat.Builder {
            // If Utils.getInstance() is null the comparison is false, giving the regular-backup
            // message.
            val msg = if (Utils.getInstance()?.backUpUploadedTime == 0L) {
                "You Haven't make BackUp for Your Data."
            } else {
                "Make Regular Backup of Your Data."
            }

            val notificationBuilder =
                NotificationCompat.Builder(ctx, BACKUP_REMINDER_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_baseline_info_24)
                    .setContentTitle("BackUp Reminder")
                    .setContentText(msg)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
            return notificationBuilder
        }

        fun scheduleNotification(context: Context, delay: Long) {
            // This ID is also the request code of both PendingIntents, so each scheduling gets its
            // own intents instead of overwriting earlier ones.
            var notificationId: Int = NotificationUtil.generateNotificationId()

            val notificationBuilder = NotificationUtil.getNotificationBuilder(context)

            val activityIntent = Intent(context, MainActivity::class.java)
            activityIntent.putExtra(Constants.ACTION_MAKE_BACKUP, true)
            val contentIntent = PendingIntent.getActivity(
                context, notificationId, activityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )

            notificationBuilder.setContentIntent(contentIntent)

            // The notification is built now, so its message reflects the backup state at
            // scheduling time, not at delivery.
            val notification = notificationBuilder.build()

            val notificationIntent = Intent(context, MyNotificationPublisher::class.java)
            notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION_ID, notificationId)
            // The publisher reads the ID and the parcelable notification back with these same
            // keys.
            notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION, notification)

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                notificationId,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )

            // elapsedRealtime counts from boot, matching ELAPSED_REALTIME_WAKEUP. For example,
            // now=10,000 with delay=3,600,000 first fires at 3,610,000 ms since boot.
            val nowInMillis = SystemClock.elapsedRealtime()

            // These values are boot-relative milliseconds wrapped in Date, so they print as times
            // near the 1970 epoch.
            Utils.d(
                TAG,
                ">>>> (elapsedRealtime, delay) : ( ${Utils.convertDateToTimeStampStr(Date(nowInMillis))}, ${
                    Utils.convertDateToTimeStampStr(
                        Date(delay)
                    )
                } )"
            )
            Utils.d(
                TAG,
                ">>>> futureInMillis : ${
                    Utils.convertDateToTimeStampStr(
                        Date(nowInMillis + delay)
                    )
                }"
            )

            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // First trigger is delay ms from now, then about every delay ms. Inexact repeating
            // lets the system shift and batch deliveries. WAKEUP fires even while the device
            // sleeps.
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                nowInMillis + delay,
                delay,
                pendingIntent
            )
        }

    }

}
