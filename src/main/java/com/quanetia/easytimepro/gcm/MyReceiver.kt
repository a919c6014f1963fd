/*
 * Handles the tap and dismissal broadcasts attached to notifications. On a tap it opens
 * MainActivity when ActivityCollector does not report one. It opens NotificationsActivity when
 * MainActivity is reported but NotificationsActivity is not, and does nothing when both are
 * reported. A dismissal does nothing.
 */
package com.quanetia.easytimepro.gcm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.quanetia.easytimepro.activity.MainActivity
import com.quanetia.easytimepro.activity.NotificationsActivity
import com.quanetia.easytimepro.control.ActivityCollector

class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val type = intent.getIntExtra(TYPE, -1)
        // A TYPE extra other than -1 is taken as a notification ID to cancel.
        if (type != -1) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(type)
        }
        if (action == "notification_clicked") {
            var activityIntent: Intent? = null
            if (!ActivityCollector.isContainsActivity(MainActivity::class.java)) {
                activityIntent = Intent(context, MainActivity::class.java)
                // NEW_TASK is required to start an activity from a receiver's non-activity
                // context.
                activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            } else {
                if (ActivityCollector.isContainsActivity(MainActivity::class.java) && !ActivityCollector.isContainsActivity(
                        NotificationsActivity::class.java
                    )
                ) {
                    activityIntent = Intent(context, NotificationsActivity::class.java)
                    activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }
            if (activityIntent != null) {
                context.startActivity(activityIntent)
            }
        }
        if (action == "notification_cancelled") {
            // No action is taken when the notification is cancelled.
        }
    }

    companion object {
        const val TYPE = "type"
    }
}
