/*
 * Tests the login screen and its server settings dialog: signing in, refusals, offline behaviour,
 * password recovery, server addresses, a session taken over elsewhere, the privacy link and
 * keyboard handling. Each test opens LoginActivity with fields already filled, clicks a view, and
 * checks the outcome through toasts, the message dialog, started activities and the values that
 * PreferencesUtils reads back. Values stored under Usertoken, ServiceIP, ServicePort and IPAddress
 * decide which path a login takes, so several tests set them before the screen starts.
 */
package com.quanetia.easytimepro

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.quanetia.easytimepro.activity.LoginActivity
import com.quanetia.easytimepro.activity.MainActivity
import com.quanetia.easytimepro.activity.ServerConfigDialog
import com.quanetia.easytimepro.utils.PreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /**
     * agree defaults to true so that every test except the policy check gets past the terms check.
     */
    private fun loginScreen(user: String, password: String, agree: Boolean = true): LoginActivity {
        val login = start(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.usernameEditText).setText(user)
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<CheckBox>(R.id.agreeCheck).isChecked = agree
        return login
    }

    /** The message dialog on show (not a request's wait dialog), as title and text. */
    private fun message(): List<String>? = dialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.tv_title) != null }
        ?.let { listOf(shows(it, R.id.tv_title), shows(it, R.id.tv_ads_main)) }

    /**
     * Reads the password field; after a refusal it is expected to be empty.
     */
    private fun password(login: LoginActivity) = text(login, R.id.passwordEditText)

    /**
     * edit, shows and click act on views inside a dialog rather than inside the activity.
     */
    private fun edit(root: Dialog, id: Int, value: String) = root.findViewById<EditText>(id).setText(value)

    private fun shows(root: Dialog, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun click(root: Dialog, id: Int) = root.findViewById<View>(id).performClick()

    @Test
    fun loggingInKeepsTheSessionAndTheRememberedUserForTheNextStart() {
        // User 1003 with remember-me ticked; the later part of the test relies on these two values
        // coming back into the fields.
        val login = loginScreen("1003", "carla123")
        login.findViewById<CheckBox>(R.id.rememberMeCheck).isChecked = true
        shadowOf(login.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        login.findViewById<View>(R.id.loginButton).performClick()
        // The login screen finishing is the sign that the server accepted; follow then checks that
        // the dashboard is what it started.
        waitUntil("the login") { login.isFinishing }
        follow(login, MainActivity::class.java)
        assertTrue(PreferencesUtils.getString("Usertoken").isNotEmpty())
        assertEquals("1", PreferencesUtils.getString("UserRole"))
        assertEquals("1003", PreferencesUtils.getString("UserWrokNo"))
        assertEquals("© Northwind Logistics GmbH", PreferencesUtils.getString("CopyRight"))

        // while logged in, the login screen passes straight on to the dashboard
        val again = start(LoginActivity::class.java)
        // With a token stored, the screen finishes during start and queues MainActivity without
        // asking for anything.
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)

        // once logged out, it offers the remembered user and password
        PreferencesUtils.putString("Usertoken", "")
        val next = start(LoginActivity::class.java)
        assertFalse(next.isFinishing)
        assertEquals("1003", text(next, R.id.usernameEditText))
        assertEquals("carla123", password(next))
        assertTrue(next.findViewById<CheckBox>(R.id.rememberMeCheck).isChecked)
    }

    @Test
    fun aWrongPasswordIsRefusedWithAPromptAndClearsThePassword() {
        val login = loginScreen("1003", "wrong")
        login.findViewById<View>(R.id.loginButton).performClick()
        waitUntil("the refusal") { message() != null }
        // A refusal shows the Prompt dialog with the server's text, clears only the password and
        // stores no token.
        assertEquals(listOf("Prompt", "Wrong user name or password"), message())
        assertEquals("", password(login))
        assertFalse(login.isFinishing)
        assertTrue(PreferencesUtils.getString("Usertoken").isNullOrEmpty())
    }

    /**
     * The checks run in order: server address, then fields, then policy, and each failing one
     * stops the login with its own toast.
     */
    @Test
    fun loginChecksTheServerTheFieldsAndThePolicyFirst() {
        // With both the address and the port empty, the screen also opens the server dialog so
        // they can be filled.
        PreferencesUtils.putString("ServiceIP", "")
        PreferencesUtils.putString("ServicePort", "")
        var login = loginScreen("1003", "carla123")
        login.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(login.getString(R.string.IPPortNote), toast())
        assertTrue(dialog() is ServerConfigDialog && dialog()!!.isShowing)
        assertFalse(login.isFinishing)

        // Only ServiceIP is set again, and the port is left empty; the test then expects the blank
        // user name to be the reason for refusal.
        PreferencesUtils.putString("ServiceIP", "127.0.0.1")
        // A name of only spaces counts as empty.
        login = loginScreen("  ", "carla123")
        login.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(login.getString(R.string.LoginNullNote), toast())

        login = loginScreen("1003", "carla123", agree = false)
        login.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(login.getString(R.string.accept_term), toast())
        // The extra second shows that no login starts in the background after the policy refusal.
        later(1000)
        assertFalse(login.isFinishing)
    }

    @Test
    fun offlineTheLoginToastsThatTheRequestFailed() {
        val login = loginScreen("1003", "carla123")
        // A null active network makes the device look offline, so the request fails before it
        // reaches the server and the password is still cleared.
        shadowOf(login.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        login.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(login.getString(R.string.RequestFail), toast())
        assertEquals("", password(login))
        assertFalse(login.isFinishing)
    }

    @Test
    fun forgottenPasswordAsksForTheEmailAndShowsTheServersRefusal() {
        val login = start(LoginActivity::class.java)
        login.findViewById<View>(R.id.forgotPassTextView).performClick()
        val forgot = dialog()!!
        // Saving with no e-mail is refused with a toast and leaves the dialog open.
        click(forgot, R.id.saveButton)
        assertEquals(login.getString(R.string.forgotmiaoshu), toast())
        assertTrue(forgot.isShowing)

        edit(forgot, R.id.emailEditText, "nobody@northwind.example")
        click(forgot, R.id.saveButton)
        waitUntil("the refusal") { message() != null }
        assertEquals(listOf("Prompt", "No employee has the e-mail address nobody@northwind.example"), message())
        // After the server's message the dialog closes within a second.
        later(1000)
        assertFalse(forgot.isShowing)
    }

    @Test
    fun serverSettingsSaveAnAddressAndPortAfterTheirChecks() {
        // The current port is kept so it can be typed back in for the valid save at the end.
        val port = PreferencesUtils.getString("ServicePort")
        // IPAddress is emptied so that the later checks show what each save wrote.
        PreferencesUtils.putString("IPAddress", "")
        val login = start(LoginActivity::class.java)
        login.findViewById<View>(R.id.serverConfig).performClick()
        val server = dialog()!!
        click(server, R.id.btnIP)
        // the saved address comes back into its four parts
        assertEquals("127", shows(server, R.id.ip_first_value))
        assertEquals("1", shows(server, R.id.ip_forth_value))
        assertEquals(port, shows(server, R.id.portEditText))

        // An empty part fails the address check first; with the address whole, an empty port fails
        // next and nothing is written.
        edit(server, R.id.ip_third_value, "")
        click(server, R.id.saveButton)
        assertEquals(login.getString(R.string.ErrorIp), toast())
        edit(server, R.id.ip_third_value, "0")
        edit(server, R.id.portEditText, "")
        click(server, R.id.saveButton)
        assertEquals(login.getString(R.string.IPPortNote), toast())
        assertEquals("", PreferencesUtils.getString("IPAddress"))

        edit(server, R.id.portEditText, port)
        click(server, R.id.saveButton)
        assertEquals(login.getString(R.string.savesuccess), toast())
        // this.server is needed because the local val server, the dialog, hides the test's server
        // property.
        assertEquals(this.server.ipAddress(), PreferencesUtils.getString("IPAddress"))
        assertEquals(this.server.imgAddress(), PreferencesUtils.getString("IPImgAddress"))
        later(1000)
        assertFalse(server.isShowing)
    }

    @Test
    fun serverSettingsSaveACloudCompanyOrADomainAndReopenOnTheLastOne() {
        val login = start(LoginActivity::class.java)
        login.findViewById<View>(R.id.serverConfig).performClick()
        var server = dialog()!!
        edit(server, R.id.domainEditText, "timecloud.example")
        click(server, R.id.saveCloudButton)
        // A domain with no company is refused.
        assertEquals(login.getString(R.string.DomainCompanyNote), toast())
        edit(server, R.id.subDomainEditText, "northwind")
        click(server, R.id.saveCloudButton)
        assertEquals("https://northwind.timecloud.example/webservice/rpc/", PreferencesUtils.getString("IPAddress"))
        assertTrue(PreferencesUtils.getBoolean("isCloudConfig"))
        later(1000)

        login.findViewById<View>(R.id.serverConfig).performClick()
        server = dialog()!!
        assertEquals("timecloud.example", shows(server, R.id.domainEditText))
        assertEquals("northwind", shows(server, R.id.subDomainEditText))
        click(server, R.id.btnDomain)
        edit(server, R.id.domainNameEditText, "time.northwind.example")
        click(server, R.id.saveDomainButton)
        // A domain without its scheme is refused with this fixed text.
        assertEquals("Please enter a valid domain", toast())
        // The trailing slash is dropped, so the path is not written with a double slash.
        edit(server, R.id.domainNameEditText, "https://time.northwind.example/")
        click(server, R.id.saveDomainButton)
        assertEquals("https://time.northwind.example/webservice/rpc/", PreferencesUtils.getString("IPAddress"))
        assertFalse(PreferencesUtils.getBoolean("isCloudConfig"))
        later(1000)

        login.findViewById<View>(R.id.serverConfig).performClick()
        server = dialog()!!
        // The dialog reopens on the mode saved last, and the domain field shows the address
        // without its service path or trailing slash.
        assertEquals(View.VISIBLE, server.findViewById<View>(R.id.domainConfigLayout).visibility)
        assertEquals("https://time.northwind.example", shows(server, R.id.domainNameEditText))
    }

    @Test
    fun aLoginTakenOverElsewhereSendsTheUserBackToLoginWithANotice() {
        // the stored session is one the server no longer knows
        PreferencesUtils.putString("Usertoken", "token-of-another-device")
        // Fine location is granted here, so the dashboard starts with that permission already in
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val first = start(LoginActivity::class.java)
        // A stored token makes the login screen pass straight to the dashboard, whose calls the
        // server then refuses.
        val main = follow(first, MainActivity::class.java)
        // The refusal clears the stored token; answered and the short pause let the notice and the
        // return to login finish.
        waitUntil("the forced logout") { PreferencesUtils.getString("Usertoken").isNullOrEmpty() }
        answered()
        later(100)
        val login = follow(main, LoginActivity::class.java)
        // each of the dashboard's refused calls finds the session reset: one login screen only
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.component?.className == LoginActivity::class.java.name })
        // Login_Type 3 marks this return, while a logout from the menu sends 1.
        assertEquals("3", login.intent.getStringExtra("Login_Type"))
        assertTrue(main.isFinishing)
        assertEquals(listOf(login.getString(R.string.ErrorMSG), login.getString(R.string.loginbyother)), message())
        // The stored work number is cleared together with the session.
        assertTrue(PreferencesUtils.getString("UserWrokNo").isNullOrEmpty())
    }

    @Test
    fun thePrivacyLinkOpensThePolicyPage() {
        val login = start(LoginActivity::class.java)
        login.findViewById<View>(R.id.privacyTextView).performClick()
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The link opens the policy page in a viewer as an ACTION_VIEW intent.
        assertEquals("https://www.vendor-site.example/privacy_policy", intent.dataString)
    }

    @Test
    fun theLoginScreenHidesTheToolbarAndTheKeyboardOnATouchOutsideTheField() {
        val login = start(LoginActivity::class.java)
        // The login screen hides the shared toolbar.
        assertEquals(View.GONE, login.findViewById<View>(R.id.toolbar).visibility)
        val user = login.findViewById<EditText>(R.id.usernameEditText)
        val keyboard = login.getSystemService(InputMethodManager::class.java)
        user.requestFocus()
        shadowOf(login).setCurrentFocus(user) // Robolectric keeps the activity's focus apart
        keyboard.showSoftInput(user, 0)
        val at = IntArray(2)
        // getLocationInWindow gives the field's top-left corner; the first touch lands on its
        // centre and the second 40 px below its bottom edge.
        user.getLocationInWindow(at)
        val x = at[0] + user.width / 2f
        login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, at[1] + user.height / 2f, 0))
        // A touch inside the field keeps the keyboard up; only the touch outside hides it.
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
        login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, at[1] + user.height + 40f, 0))
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
    }
}
