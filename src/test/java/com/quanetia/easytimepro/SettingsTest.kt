/*
 * Tests the settings screen, reached through the menu, the profile and the profile's settings
 * icon. settings() walks that path as user 1003 and keeps the profile screen in a field, because
 * saving the settings is expected to reload that profile. The tests wait until the server's
 * settings are cached in PreferencesUtils. They then check the screen's texts, the stored formats,
 * the clipboard and the intent started for the website. Data on the server, a position or the
 * company website, is changed by reflection before the app asks for it.
 */
package com.quanetia.easytimepro

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.view.View
import com.quanetia.easytimepro.activity.MenuActivity
import com.quanetia.easytimepro.activity.ProfileActivity
import com.quanetia.easytimepro.activity.SettingActivity
import com.quanetia.easytimepro.dashboard.company
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.widget.spinner.NiceSpinner2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

class SettingsTest : AppTest() {
    /**
     * Set only by settings(); reading it before that call throws.
     */
    private lateinit var profile: ProfileActivity

    /** Opens the settings as the app does: menu, profile, then the profile's settings icon. */
    private fun settings(): SettingActivity {
        val main = login("1003", "carla123")
        main.findViewById<View>(R.id.base_menu).performClick()
        later(500)
        val menu = follow(main, MenuActivity::class.java)
        menu.findViewById<View>(R.id.lay_Profile).performClick()
        profile = follow(menu, ProfileActivity::class.java)
        profile.findViewById<View>(R.id.refresh).performClick()
        return follow(profile, SettingActivity::class.java)
    }

    @Test
    fun theSettingsShowTheAppAndCacheTheServersSettings() {
        val settings = settings()
        // The other cached settings are checked only after this wait has seen the web address.
        waitUntil("the server settings") { PreferencesUtils.getString("WebUrl") == "https://northwind.example" }
        assertEquals("support@northwind.example", PreferencesUtils.getString("AppContactEmailId"))
        // Most settings are cached as strings, but the punch status is stored as an int.
        assertEquals("0", PreferencesUtils.getString("ISPhoto"))
        assertEquals(1, PreferencesUtils.getInt("ATTENDANCE_PUNCH_STATUS"))
        assertEquals(settings.getString(R.string.Settings), text(settings, R.id.base_title))
        assertEquals("1.0", text(settings, R.id.tv_version_set))
        assertEquals("© Northwind Logistics GmbH", text(settings, R.id.tv_copyright_set))
        assertEquals(Build.VERSION.RELEASE, text(settings, R.id.tv_telversion_set))
        settings.findViewById<View>(R.id.base_back).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun savingTheDateAndTimeFormatsStoresThemForTheOtherScreens() {
        // Preset before the screen opens, so the date spinner starts on "MM/DD/YYYY".
        PreferencesUtils.putString("DateFormat", "MDY")
        val settings = settings()
        val time = settings.findViewById<NiceSpinner2>(R.id.spn_time2_set)
        val date = settings.findViewById<NiceSpinner2>(R.id.spn_date2_set)
        assertEquals("MM/DD/YYYY", date.selectedItem)
        assertEquals("12-Hour", time.selectedItem)
        // the other screens show times as the settings do, before and after saving
        val evening = LocalDate.now().atTime(18, 2).atZone(ZoneId.systemDefault()).toEpochSecond()
        // Before saving, format 2 of timedate follows the 12-hour setting, so 18:02 reads "06:02
        // PM".
        assertEquals("06:02 PM", TimeUtils.timedate(evening, 2))
        // as a pick from the drop-down list does (Robolectric's setSelection(i) would call the
        // listener at once, without the picked row's view)
        time.setSelection(1, false)
        date.setSelection(1, false)
        // After saving, index 1 turns out to mean 24-hour time and DMY dates, as the checks below
        // show.
        later(100)
        // The profile must first show the old position, so the later wait can pass only through a
        // reload.
        waitUntil("the profile's first answer") { text(profile, R.id.tv_desig_pf) == "Sales Representative" }
        val carla = (server.store().read("employees") as List<*>).single { it!!.read("pin") == "1003" }!!
        // The change is made on the server only, so the profile shows it only after fetching
        // again.
        carla.field("position").set(carla, "Sales Lead")
        settings.findViewById<View>(R.id.saveSetting).performClick()
        // the profile under the settings reloads
        waitUntil("the profile") { text(profile, R.id.tv_desig_pf) == "Sales Lead" }
        assertEquals("24", PreferencesUtils.getString("Time_Format"))
        // The same evening now reads in 24-hour form.
        assertEquals("18:02", TimeUtils.timedate(evening, 2))
        assertEquals("DMY", PreferencesUtils.getString("DateFormat"))
        assertEquals("en", PreferencesUtils.getString("Language"))
        assertEquals("Save Success", text(dialog()!!.window!!.decorView, R.id.tv_ads_main))
        settings.finish()
        // Finishing after a save leaves RESULT_OK for the screen that opened the settings.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
    }

    @Test
    fun theContactAddressIsCopiedAndTheWebsiteOpened() {
        val settings = settings()
        waitUntil("the server settings") { PreferencesUtils.getString("WebUrl") == "https://northwind.example" }
        settings.findViewById<View>(R.id.img_email_set).performClick()
        assertEquals(settings.getString(R.string.CopySuccess), toast())
        val clipboard = settings.getSystemService(ClipboardManager::class.java)
        assertEquals("support@northwind.example", clipboard.primaryClip!!.getItemAt(0).text.toString())
        settings.findViewById<View>(R.id.img_web_set).performClick()
        val web = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://northwind.example", web.dataString)
    }

    @Test
    fun withoutAWebsiteTheWebIconOpensNothing() {
        company("company").let { it.field("website").set(it, "") }
        val settings = settings()
        // The web address is empty now, so the email is what signals that the settings have
        // arrived.
        waitUntil("the server settings") { PreferencesUtils.getString("AppContactEmailId").isNotEmpty() }
        // With checkActivities(true), Robolectric throws if an intent resolves to no activity, so
        // the click would fail if it tried to open an empty address.
        shadowOf(settings.application).checkActivities(true)
        settings.findViewById<View>(R.id.img_web_set).performClick()
        // The click leaves the screen open.
        assertFalse(settings.isFinishing)
    }
}
