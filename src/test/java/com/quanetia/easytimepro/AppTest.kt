/*
 * Base of the app tests: each test gets a fresh server whose addresses go into the app's
 * preferences before any screen starts, and the server stops after the test. Screens are built
 * with start(), either directly or through follow(), which takes the intent that an earlier screen
 * asked to start. waitUntil() and later() drive the main looper by hand while the server answers
 * on its own threads. login() chains these steps to reach the dashboard.
 */
package com.quanetia.easytimepro

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.quanetia.easytimepro.activity.LoginActivity
import com.quanetia.easytimepro.activity.MainActivity
import com.quanetia.easytimepro.control.ActivityCollector
import com.quanetia.easytimepro.utils.PreferencesUtils
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.time.Duration

/**
 * Runs the app under Robolectric against a fresh stand-in server, to which the app's server
 * setting points as the server dialog saves it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandInServer

    @Before
    fun startServer() {
        ActivityCollector.finishAll()
        server = StandInServer.start()
        // The port is the text after the last colon, so the image address must end with its port;
        // an address ending in :8080 gives 8080.
        val port = server.imgAddress().substringAfterLast(':')
        PreferencesUtils.putString("ServiceIP", "127.0.0.1")
        PreferencesUtils.putString("ServicePort", port)
        PreferencesUtils.putString("IPImgAddress", server.imgAddress())
        PreferencesUtils.putString("IPAddress", server.ipAddress())
    }

    @After
    fun stopServer() = server.stop()

    /**
     * setup() takes the activity through create, start and resume until it is visible, so its
     * views exist on return.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts the next [cls] that the app asked to start (the list is the app's, not only [from]'s). */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // Each read removes an intent from the app's queue, so intents for other classes that come
        // first are dropped; if none matches, the assertion fails.
        var intent = shadowOf(from).nextStartedActivity
        while (intent != null && intent.component?.className != cls.name) intent = shadowOf(from).nextStartedActivity
        assertTrue("${from.javaClass.simpleName} opened no ${cls.simpleName}", intent != null)
        return start(cls, intent)
    }

    /** Runs the main thread until [done] holds, while the server answers on its own threads. */
    fun waitUntil(what: String, seconds: Long = 15, done: () -> Boolean) {
        // Checks [done] before each pass, so it returns at once if [done] already holds. Otherwise
        // each pass runs the queued main-thread tasks and sleeps 10 ms, and the test fails after
        // [seconds].
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Moves the main looper's clock on by [millis], running the tasks delayed until then.
     */
    fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun text(root: Activity, id: Int): String = root.findViewById<TextView>(id).text.toString()

    fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()

    /** Logs in through the login screen and opens the dashboard. */
    fun login(user: String, password: String): MainActivity {
        val login = start(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.usernameEditText).setText(user)
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<CheckBox>(R.id.agreeCheck).isChecked = true
        // Robolectric grants no runtime permission by itself, so location is granted before the
        // click.
        shadowOf(login.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        login.findViewById<View>(R.id.loginButton).performClick()
        // The login screen finishing is taken as the sign that the login went through; the
        // dashboard it started is then built from its intent.
        waitUntil("the login") { login.isFinishing }
        return follow(login, MainActivity::class.java)
    }
}
