/*
 * Tests the app's push handling. push builds the messaging-event intent with string extras and
 * starts the messaging service through create and a start command. The tests then read the
 * notification manager's shadow, or the next service or activity started. tap sends the receiver
 * the broadcast that a notification tap produces, with the notification id under the receiver's
 * TYPE key. The third test depends on its order of steps: open screens are closed, a tap with no
 * notification is checked, then a login and a push create a real notification whose id is tapped.
 */
package com.quanetia.easytimepro

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.quanetia.easytimepro.activity.MainActivity
import com.quanetia.easytimepro.activity.NotificationsActivity
import com.quanetia.easytimepro.control.ActivityCollector
import com.quanetia.easytimepro.gcm.MyFirebaseMessagingService
import com.quanetia.easytimepro.gcm.MyJobService
import com.quanetia.easytimepro.gcm.MyReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    /** Hands a message to the messaging service, as the messaging host starts it. */
    private fun push(vararg extras: Pair<String, String>) {
        // The extras decide which path the service takes: with a title and body the message is
        // shown as a notification, and with only a category it starts the job, as the tests below
        // check.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFirebaseMessagingService::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // The checks run right after this call returns, so the message must be fully handled
        // within create and startCommand, which passes no flags and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /** A tap on a notification of the older kind, which reaches the app as this broadcast. */
    private fun tap(type: Int) = MyReceiver().onReceive(app,
        Intent(app, MyReceiver::class.java).setAction("notification_clicked").putExtra(MyReceiver.TYPE, type))

    @Test
    fun aPushedNotificationIsShownAndATapOpensTheNotifications() {
        push("from" to "northwind", "title" to "Leave approved", "body" to "Your leave on Friday was approved")
        // single() fails if the push posted no notification or more than one.
        val shown = shadowOf(notifications).allNotifications.single()
        // The notification must be posted on "channel-id", and the next line requires that channel
        // to exist on the manager as well.
        assertEquals("channel-id", shown.channelId)
        assertNotNull(notifications.getNotificationChannel("channel-id"))
        assertEquals("Leave approved", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Your leave on Friday was approved", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // savedIntent is the intent wrapped in the content PendingIntent, so this is the screen
        // that a tap on the notification opens.
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(NotificationsActivity::class.java.name, opens.component?.className)
    }

    @Test
    fun aPushedDataMessageStartsTheJob() {
        // With no title or body but a category, nothing is posted, and the job service is started
        // instead.
        push("from" to "northwind", "category" to "3")
        assertEquals(MyJobService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun aNotificationTapOpensTheDashboardOrElseTheNotificationsAndClearsThatNotification() {
        ActivityCollector.finishAll() // screens left open by earlier tests in this process
        // No notification carries the id -1, and no screen of the app is open, so the tap is
        // expected to open the dashboard.
        tap(-1)
        val dashboard = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, dashboard.component?.className)
        // The receiver starts the screen from a non-activity context, which Android only allows
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(dashboard.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        login("1003", "carla123")
        push("title" to "Announcement", "body" to "Office closed on Monday")
        // The tap carries this id, and the receiver cancels the notification with that id, which
        // the last check confirms.
        val id = notifications.activeNotifications.single().id
        tap(id)
        assertEquals(NotificationsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(notifications.activeNotifications.isEmpty())
    }
}
