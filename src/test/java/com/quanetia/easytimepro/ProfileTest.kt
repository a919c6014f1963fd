/*
 * Tests the menu and the profile it opens as user 1003: the person's details, the week of worked
 * time with day selection, and logging out. menu and profile reach the screens by clicking through
 * from the dashboard, as a user would. The worked-time test computes the expected totals from the
 * punches seeded for this user, based on the current date, and serverTokens reads the server's
 * session map to check that logging out also ends the session on the server.
 */
package com.quanetia.easytimepro

import android.view.MotionEvent
import android.view.View
import com.quanetia.easytimepro.activity.LoginActivity
import com.quanetia.easytimepro.activity.MainActivity
import com.quanetia.easytimepro.activity.MenuActivity
import com.quanetia.easytimepro.activity.ProfileActivity
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.widget.WeekNavigationView
import com.quanetia.easytimepro.widget.loadview.WaitDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

class ProfileTest : AppTest() {
    /**
     * Half a second after the click on the menu button, the menu is expected to have started.
     */
    private fun menu(main: MainActivity): MenuActivity {
        main.findViewById<View>(R.id.base_menu).performClick()
        later(500)
        return follow(main, MenuActivity::class.java)
    }

    private fun profile(main: MainActivity): ProfileActivity {
        val menu = menu(main)
        menu.findViewById<View>(R.id.lay_Profile).performClick()
        return follow(menu, ProfileActivity::class.java)
    }

    /** The sessions the server holds (the store keeps them to itself). */
    private fun serverTokens(): Map<*, *> =
        server.store().read("tokens") as Map<*, *>

    /**
     * Formats minutes as H:MM, so 531 gives 8:51 and 65 gives 1:05.
     */
    private fun hm(minutes: Int) = "${minutes / 60}:${"%02d".format(minutes % 60)}"

    @Test
    fun theProfileShowsThePersonFromTheServer() {
        val profile = profile(login("1003", "carla123"))
        waitUntil("the profile") { text(profile, R.id.tv_name_pf) == "Carla Mendes" }
        // the request's wait dialog was shown and closes with the answer
        waitUntil("the wait dialog to close") { dialog() is WaitDialog && !dialog()!!.isShowing }
        assertEquals("1003", text(profile, R.id.tv_workno_pf))
        assertEquals("Sales", text(profile, R.id.tv_department_pf))
        assertEquals("Sales Representative", text(profile, R.id.tv_desig_pf))
        assertEquals("Hamburg", text(profile, R.id.tv_ads_pf))
        assertEquals(profile.getString(R.string.Profile), text(profile, R.id.base_title))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.refresh).visibility)
        // On the profile screen the menu button closes the screen.
        profile.findViewById<View>(R.id.base_menu).performClick()
        assertTrue(profile.isFinishing)
    }

    @Test
    fun theWorkTimeWeekTotalsTheDaysAndShowsATappedDay() {
        val profile = profile(login("1003", "carla123"))
        // Carla's seeded punches: 3, 2 and 1 days ago (08:49-17:40, 08:58-18:10, 09:20-18:02)
        val worked = mapOf(-3 to 531, -2 to 552, -1 to 522)
        val today = LocalDate.now()
        // The days from this week's Monday up to today; on a Thursday these are Monday to
        // Thursday, with offsets -3 to 0.
        val week = generateSequence(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))) { it.plusDays(1) }
            .takeWhile { !it.isAfter(today) }.toList()
        // Days without punches count 0, so on a Thursday the minutes are 531, 552, 522 and 0, and
        // the total is 1605, split as 26 and 45.
        val minutes = week.map { worked[(it.toEpochDay() - today.toEpochDay()).toInt()] ?: 0 }
        val total = hm(minutes.sum()).split(":")
        // today's slot is checked and shown first
        waitUntil("the work time") { text(profile, R.id.tv_worktime_pf) == hm(minutes.last()) }
        assertEquals(total[0], text(profile, R.id.tv_htime_pf))
        assertEquals(total[1], text(profile, R.id.tv_mtime_pf))

        // On a Monday the week has one day and there is no earlier day to tap.
        if (week.size > 1) {
            val bar = profile.findViewById<WeekNavigationView>(R.id.layout_navigation)
            // Touches the middle of the second of eight equal slices of the bar, which the test
            // expects to select Monday, the first day of the week.
            val x = bar.width / 8f * 1.5f
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10f, 0))
            assertEquals(hm(minutes[0]), text(profile, R.id.tv_worktime_pf))
            // Remaining and overtime are clamped at 0: if Monday has 531 minutes, remaining shows
            // 0:09 and overtime 0:00.
            assertEquals(hm(maxOf(0, 540 - minutes[0])), text(profile, R.id.tv_remaining_pf))
            assertEquals(hm(maxOf(0, minutes[0] - 540)), text(profile, R.id.tv_overtime_pf))
        }
    }

    @Test
    fun loggingOutFromTheMenuEndsTheSessionAndReturnsToLogin() {
        val main = login("1003", "carla123")
        val menu = menu(main)
        menu.findViewById<View>(R.id.lay_exit_menu).performClick()
        val login = follow(menu, LoginActivity::class.java)
        // A logout from the menu passes Login_Type 1, and both the menu and the dashboard under it
        // finish.
        assertEquals("1", login.intent.getStringExtra("Login_Type"))
        assertTrue(menu.isFinishing && main.isFinishing)
        assertTrue(PreferencesUtils.getString("Usertoken").isNullOrEmpty())
        assertFalse(login.isFinishing)
        // The local token is cleared at once, while the server's session map empties only once the
        // sign-out call has gone through.
        waitUntil("the sign out") { serverTokens().isEmpty() }
    }
}
