/*
 * Starts the app at the splash screen. Checks that it stores the app version, is still open after
 * later(1400) and finishing after a further later(100), then opens the login screen with
 * Login_Type "1".
 */
package com.quanetia.easytimepro

import com.quanetia.easytimepro.activity.LoginActivity
import com.quanetia.easytimepro.activity.MyWelcomeActivity
import com.quanetia.easytimepro.utils.PreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun theAppStartedFromTheSplashReachesTheLoginScreen() {
        val splash = start(MyWelcomeActivity::class.java)
        assertEquals("1.0", PreferencesUtils.getString("APP_Version"))
        later(1400)
        assertFalse(splash.isFinishing)
        later(100)
        assertTrue(splash.isFinishing)
        val login = follow(splash, LoginActivity::class.java)
        assertEquals("1", login.intent.getStringExtra("Login_Type"))
        // The login button must actually be shown, not merely present in the layout.
        assertTrue(login.findViewById<android.view.View>(R.id.loginButton).isShown)
    }
}
