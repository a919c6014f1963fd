/*
 * Receives Firebase Cloud Messaging pushes and turns them into background work or system
 * notifications. A non-empty data payload schedules MyJobService through FirebaseJobDispatcher,
 * while a notification payload is shown by one of two builders chosen by API level. On newer
 * devices notification posts on a high-importance channel under a time-based ID and opens
 * NotificationsActivity on tap. On older devices sendNotification2 posts under one fixed ID and
 * sends taps and dismissals to MyReceiver as broadcasts. The two payload checks are independent,
 * so a message carrying both payloads does both.
 */
package com.quanetia.easytimepro.gcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.Job
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.NotificationsActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.size > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            scheduleJob()
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body + " title: " + remoteMessage.notification!!.title)
            // The comparison is strictly greater than M, so API 24 and later use notification,
            // while API 23 and below use sendNotification2.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                notification(
                    remoteMessage.notification!!.body,
                    remoteMessage.notification!!.title,
                    applicationContext
                )
            } else {
                sendNotification2(
                    remoteMessage.notification!!.body,
                    remoteMessage.notification!!.title
                )
            }
        }
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private fun scheduleJob() {
        // The job carries only a tag and the service class; no constraints or trigger window are
        // set here.
        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(this))
        val myJob: Job = dispatcher.newJobBuilder()
            .setService(MyJobService::class.java) // the JobService that will be called
            .setTag("my-job-tag")
            .build()
        dispatcher.schedule(myJob)
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification2(messageBody: String?, title: String?) {
        val clickedIntent = Intent(
            this,
            MyReceiver::class.java
        )
        // The action lets MyReceiver tell a tap from a dismissal; a type of -1 means the receiver
        // cancels no notification itself.
        clickedIntent.action = "notification_clicked"
        clickedIntent.putExtra(MyReceiver.TYPE, -1)
        val clickedPendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            clickedIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val cancelledIntent = Intent(
            this,
            MyReceiver::class.java
        )
        cancelledIntent.action = "notification_cancelled"
        cancelledIntent.putExtra(MyReceiver.TYPE, -1)
        // This uses the same request code 0 as the tap intent, but the different action keeps the
        // two PendingIntents distinct.
        val cancelledPendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            cancelledIntent,
            PendingIntent.FLAG_ONE_SHOT
        )
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Falls back to a fixed title when the payload's title is null or empty.
        val notificationBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(
                if (TextUtils.isEmpty(title)) {
                    "easy TimePro News"
                } else title
            )
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri).setContentIntent(clickedPendingIntent)
            .setWhen(System.currentTimeMillis()).setDeleteIntent(
                cancelledPendingIntent)

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Because the ID is fixed at -1, each new message on this path replaces the previous
        // notification.
        notificationManager.notify(-1, notificationBuilder.build())
    }

    /**
     * Builds an ID from the day of the month and the time to the second. Example: the 5th at
     * 09:30:07 formats as "05093007" and parses to 5093007, and the largest possible value,
     * 31235959, fits in an Int. Messages posted within the same second get the same ID, so the
     * later one replaces the earlier one.
     */
    fun createID(): Int {
        val now = Date()
        val id = SimpleDateFormat("ddHHmmss", Locale.FRENCH).format(now)
        return Integer.parseInt(id)
    }

    fun notification(messageBody: String?, title: String?, context: Context) {
        val clickedIntent = Intent(
            this,
            MyReceiver::class.java
        )
        clickedIntent.action = "notification_clicked"
        clickedIntent.putExtra(MyReceiver.TYPE, -1)
        val clickedPendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            clickedIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notificationId  = createID()
            // Notification channels exist only from API 26. Creating a channel whose ID already
            // exists leaves its importance as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel("channel-id", "Channel Name", importance)
                notificationManager.createNotificationChannel(channel)
            }
            val builder = NotificationCompat.Builder(context, "channel-id")
            builder.setSmallIcon(R.mipmap.ic_launcher)
            builder.setContentTitle(title)
            builder.setContentText(messageBody)

            // The yellow light stays on for 500 ms and off for 5000 ms.
            builder.setLights(Color.YELLOW, 500, 5000)

            // The first value is the wait before vibrating and the second is the vibration length,
            // both in milliseconds.
            builder.setVibrate(longArrayOf(100, 250))

            builder.setAutoCancel(true)
            builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary))

            // The stack holds NotificationsActivity, so tapping the notification launches it as a
            // fresh task built from this stack.
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addNextIntent(Intent(context, NotificationsActivity::class.java))

            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE))

            // Send the notification.
            notificationManager.notify(notificationId, builder.build())
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
