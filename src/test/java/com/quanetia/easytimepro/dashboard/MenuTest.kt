/*
 * Checks the menu screen reached from the dashboard's menu button: which tiles each role sees,
 * where tiles and arc-menu items lead, and the punch dialog of the centre button. menu() logs in
 * afresh for each user, item() opens a tile's arc and returns the intent it starts, and
 * punchDialog() returns the dialog's view tree. Punches are checked at the server through
 * punchesToday(). The company's store is edited beforehand through setting() and company() to
 * drive the refusals and the schedule cases. Media lets the camera's picture be saved and read
 * back.
 */
package com.quanetia.easytimepro.dashboard

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.EditText
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.answered
import com.quanetia.easytimepro.field
import com.quanetia.easytimepro.read
import com.quanetia.easytimepro.activity.AnnouncementActivity
import com.quanetia.easytimepro.activity.ApprovalsActivity
import com.quanetia.easytimepro.activity.AttendanceActivity
import com.quanetia.easytimepro.activity.ContactActivity
import com.quanetia.easytimepro.activity.MenuActivity
import com.quanetia.easytimepro.activity.MyStatusActivity
import com.quanetia.easytimepro.activity.NotificationsActivity
import com.quanetia.easytimepro.activity.ProfileActivity
import com.quanetia.easytimepro.activity.ReportActivity
import com.quanetia.easytimepro.activity.RequestActivity
import com.quanetia.easytimepro.activity.ScheduleActivity
import com.quanetia.easytimepro.activity.outdoor.ClientListActivity
import com.quanetia.easytimepro.activity.outdoor.MyReportActivity
import com.quanetia.easytimepro.activity.outdoor.OutdoorTrackReportActivity
import com.quanetia.easytimepro.activity.outdoor.ScheduleEmployeeListActivity
import com.quanetia.easytimepro.activity.outdoor.SchedulePlannerMyScheduleActivity
import com.quanetia.easytimepro.activity.reimbursement.ReimbursementActivity
import com.quanetia.easytimepro.share.RequestType
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.widget.arcmenu.CustomArcMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(shadows = [Places::class, Media::class])
class MenuTest : AppTest() {
    /** Logs in and opens the menu from the dashboard's menu button once the dashboard has loaded. */
    private fun menu(user: String, password: String): MenuActivity {
        // Clears the previous user, so one test can open menus for several users in turn.
        AppUtils.resetUserInfo()
        val main = login(user, password)
        answered()
        main.findViewById<View>(R.id.base_menu).performClick()
        // Time is advanced before following, as the menu is not found started within the click
        // itself.
        later(1000)
        return follow(main, MenuActivity::class.java)
    }

    /**
     * One Boolean per tile, in argument order, true only for VISIBLE; GONE and INVISIBLE both give
     * false.
     */
    private fun shown(menu: Activity, vararg tiles: Int) = tiles.map { menu.findViewById<View>(it).visibility == View.VISIBLE }

    /** Opens the arc menu of [tile], taps its item [pos] and answers the screen asked for. */
    private fun item(menu: MenuActivity, tile: Int, pos: Int): android.content.Intent {
        val arc = menu.findViewById<CustomArcMenu>(R.id.aremenu)
        // The tile is clicked only while the arc is hidden, so a call on an open arc taps the item
        // directly.
        if (arc.visibility != View.VISIBLE) menu.findViewById<View>(tile).performClick()
        // pos indexes the arc's children; for example, on the Request arc, child 2 starts
        // RequestActivity with type OVERTIME.
        arc.getChildAt(pos).performClick()
        later(300)
        // Robolectric's queue returns the oldest unread intent, so an unread earlier start would
        // be returned here instead.
        return shadowOf(menu).nextStartedActivity
    }

    /** Opens the punch dialog of the menu's centre button once the menu has its punch types and work codes. */
    private fun punchDialog(menu: MenuActivity): View {
        answered()
        menu.findViewById<View>(R.id.centerView).performClick()
        // later(100) lets the dialog show before it is fetched.
        later(100)
        return dialog()!!.window!!.decorView
    }

    @Test
    fun theMenuShowsTheTilesOfTheUsersRole() {
        val tiles = intArrayOf(R.id.lay_Reports, R.id.lay_Approvals, R.id.lay_Contact, R.id.lay_outdoor)
        // Visibility of Reports, Approvals, Contact and outdoor for three users; for example, 1004
        // sees only Reports.
        assertEquals(listOf(true, true, true, false), shown(menu("1001", "anna123"), *tiles))
        assertEquals(listOf(false, true, true, true), shown(menu("1002", "brian123"), *tiles))
        assertEquals(listOf(true, false, false, false), shown(menu("1004", "david123"), *tiles))
    }

    @Test
    fun theArcMenusOfTheTilesOpenTheirScreens() {
        val menu = menu("1002", "brian123")
        menu.findViewById<View>(R.id.lay_Request).performClick()
        // This click opens the Request arc with six children, so the item() call below finds it
        // open and does not click again.
        assertEquals(6, menu.findViewById<CustomArcMenu>(R.id.aremenu).childCount)
        val request = item(menu, R.id.lay_Request, 2)
        assertEquals(RequestActivity::class.java.name, request.component!!.className)
        assertEquals(RequestType.OVERTIME, request.getSerializableExtra("Type"))
        assertEquals(ReimbursementActivity::class.java.name, item(menu, R.id.lay_Request, 5).component!!.className)
        val status = item(menu, R.id.lay_Settings, 5)
        assertEquals(MyStatusActivity::class.java.name, status.component!!.className)
        assertEquals(RequestType.SCHEDULE, status.getSerializableExtra("MY_STATUS_TYPE"))
        assertEquals(2, item(menu, R.id.lay_Announcement, 2).getIntExtra("ACM_TYPE", 0))
        val approvals = item(menu, R.id.lay_Approvals, 6)
        assertEquals(ApprovalsActivity::class.java.name, approvals.component!!.className)
        assertEquals(RequestType.REIMBRUSEMENT, approvals.getSerializableExtra("RequestType"))
        // For 1002, items 1 to 4 of the outdoor arc lead to these four screens in this order.
        assertEquals(listOf(ClientListActivity::class.java, SchedulePlannerMyScheduleActivity::class.java, ScheduleEmployeeListActivity::class.java, OutdoorTrackReportActivity::class.java).map { it.name },
            (1..4).map { item(menu, R.id.lay_outdoor, it).component!!.className })

        // For 1003, the same items lead to the user's own schedule, flagged is_my_schedule, and to
        // MyReportActivity.
        val own = menu("1003", "carla123")
        val schedule = item(own, R.id.lay_outdoor, 1)
        assertEquals(SchedulePlannerMyScheduleActivity::class.java.name, schedule.component!!.className)
        assertTrue(schedule.getBooleanExtra("is_my_schedule", false))
        assertEquals(MyReportActivity::class.java.name, item(own, R.id.lay_outdoor, 2).component!!.className)
    }

    @Test
    fun theOtherTilesOpenTheirScreensDirectly() {
        val menu = menu("1001", "anna123")
        val screens = mapOf(R.id.lay_Contact to ContactActivity::class.java, R.id.lay_Attendance to AttendanceActivity::class.java,
            R.id.lay_Reports to ReportActivity::class.java, R.id.lay_Notifications to NotificationsActivity::class.java,
            R.id.lay_Profile to ProfileActivity::class.java, R.id.lay_Schedule to ScheduleActivity::class.java)
        // Each of these tiles must start its screen with one click, without an arc.
        for ((tile, screen) in screens) {
            menu.findViewById<View>(tile).performClick()
            assertEquals(screen.name, shadowOf(menu).nextStartedActivity.component!!.className)
        }
        // The tile is clicked first, so item() finds the arc open and taps item 1 directly.
        menu.findViewById<View>(R.id.lay_Announcement).performClick()
        assertEquals(AnnouncementActivity::class.java.name, item(menu, R.id.lay_Announcement, 1).component!!.className)
    }

    @Test
    fun aPunchFromTheMenuWaitsForTheLocationAndIsSent() {
        val menu = menu("1004", "david123")
        val punch = punchDialog(menu)
        assertEquals(View.GONE, punch.findViewById<View>(R.id.lineContainer).visibility)
        // OK before any fix only toasts noLocation.
        punch.findViewById<View>(R.id.bt_ok).performClick()
        assertEquals(menu.getString(R.string.noLocation), toast())
        fix(52.5219, 13.4132, "Alexanderplatz 9, 10178 Berlin")
        // Waits until the geocoded street is stored, then advances 100 ms before sending.
        waitUntil("the place") { PreferencesUtils.getString("location_address").contains("Alexanderplatz") }
        later(100)
        // Item 1 of the function spinner must be recorded as Check Out.
        pick(punch.findViewById(R.id.spinner_function), 1)
        punch.findViewById<View>(R.id.bt_ok).performClick()
        waitUntil("the punch") { punchesToday().isNotEmpty() }
        assertEquals("Check Out", punchesToday().single().getString("punch_type"))
        // The server keeps the geocoded street as the punch description.
        assertEquals("Alexanderplatz 9, 10178 Berlin", punchesToday().single().getString("describe"))
    }

    @Test
    fun theMenuPunchIsRefusedOnAMockFixOrWhenPunchingIsOffAndAsksForGps() {
        // With punching switched off in the company settings, the centre button only toasts. The
        // setting is turned back on before the next login.
        setting("app_punch_status", 0)
        var menu = menu("1004", "david123")
        menu.findViewById<View>(R.id.centerView).performClick()
        assertEquals("Attendance punch is disable, contact Admin ", toast())

        setting("app_punch_status", 1)
        menu = menu("1003", "carla123")
        // With GPS off, the centre button asks for the location settings for a result; returning
        // with GPS on must show the punch dialog.
        gps(false)
        menu.findViewById<View>(R.id.centerView).performClick()
        later(100)
        val settings = shadowOf(menu).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        gps(true)
        shadowOf(menu).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertTrue(dialog()!!.isShowing)
        dialog()!!.dismiss()

        punchDialog(menu)
        // A mock fix disables the centre button with a toast.
        fix(48.0, 11.0, mock = true)
        waitUntil("the warning") { ShadowToast.showedToast("Detected Proxy Location, Punch disabled.") }
        assertFalse(menu.findViewById<View>(R.id.centerView).isEnabled)
        // A newly started menu must still refuse the punch, with its own message.
        start(MenuActivity::class.java).findViewById<View>(R.id.centerView).performClick()
        assertEquals("Proxy location in use, Punch disabled", toast())
    }

    @Test
    fun anOutdoorPunchFromTheMenuOffersTheSchedulesAndIsSentForTheCompanyTyped() {
        val menu = menu("1003", "carla123")
        val punch = punchDialog(menu)
        // Schedule type 1 shows the user's scheduled visit by name, while type 0 shows the company
        // name field.
        punch.findViewById<View>(R.id.outdoorPunchRadio).performClick()
        pick(punch.findViewById(R.id.scheduleTypeSpinner), 1)
        assertEquals("Hamburg customer visits", text(punch, R.id.scheduleNameSpinner))
        pick(punch.findViewById(R.id.scheduleTypeSpinner), 0)
        assertEquals(View.VISIBLE, punch.findViewById<View>(R.id.companyNameEt).visibility)
        // Checks run in order, photo first and then summary; each failure is shown in errorText,
        // prefixed with " **".
        punch.findViewById<View>(R.id.out_bt_ok).performClick()
        assertEquals(" **" + menu.getString(R.string.outdoor_no_photo), text(punch, R.id.errorText))
        photo(menu, punch, R.id.out_lay_camera_pp, R.id.outdoor_img_camera_pp)
        punch.findViewById<View>(R.id.out_bt_ok).performClick()
        assertEquals(" ** Please add Summary", text(punch, R.id.errorText))
        punch.findViewById<EditText>(R.id.companyNameEt).setText("Spree Handel GmbH")
        punch.findViewById<EditText>(R.id.summary).setText("Quarterly review")
        fix(52.5079, 13.3903, "Friedrichstraße 50, 10117 Berlin")
        waitUntil("the place") { PreferencesUtils.getString("location_address").contains("Friedrich") }
        later(100)
        punch.findViewById<View>(R.id.out_bt_ok).performClick()
        waitUntil("the outdoor punch") { punchesToday().isNotEmpty() }
        val sent = punchesToday().single()
        assertEquals("Outdoor Check In", sent.getString("punch_type"))
        // On failure, the message shows the description actually sent.
        assertTrue(sent.getString("describe"), sent.getString("describe").startsWith("Spree Handel GmbH"))
        // The dialog must close itself after a successful send.
        waitUntil("the dialog to close") { !punch.isAttachedToWindow }
    }

    @Test
    fun aScheduledOutdoorPunchFromTheMenuIsSentForTheScheduleShownAfterOneWithoutAName() {
        // The server's schedules are edited before login: the first loses its name and the second
        // is assigned to 1003. The spinner must then show the second one.
        val schedules = company("outdoor_schedules") as List<*>
        schedules[0]!!.let { it.field("schedule_name").set(it, null) }
        schedules[1]!!.let { it.field("employee").set(it, "1003") }
        // Installed so the camera's picture can be stored and read back through the media store.
        Media.install()
        val menu = menu("1003", "carla123")
        val punch = punchDialog(menu)
        punch.findViewById<View>(R.id.outdoorPunchRadio).performClick()
        pick(punch.findViewById(R.id.scheduleTypeSpinner), 1)
        assertEquals("Maintenance round", text(punch, R.id.scheduleNameSpinner))
        photo(menu, punch, R.id.out_lay_camera_pp, R.id.outdoor_img_camera_pp)
        punch.findViewById<EditText>(R.id.summary).setText("Serviced the pumps")
        // fix() supplies its default street here.
        fix(53.5431, 10.0402)
        waitUntil("the place") { PreferencesUtils.getString("location_address").contains("Sandtorkai") }
        later(100)
        punch.findViewById<View>(R.id.out_bt_ok).performClick()
        // The server is polled until the punch is recorded, then the log's last entry is checked.
        waitUntil("the outdoor punch") { punchesToday().isNotEmpty() }
        // the punch names the schedule shown, "Maintenance round"
        assertEquals("2", (company("punchLog") as List<*>).last()!!.read("scheduleId"))
    }
}
