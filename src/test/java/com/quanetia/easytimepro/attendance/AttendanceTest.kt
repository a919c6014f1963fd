/*
 * Tests the attendance screen, one employee's attendance, the custom range screen and the
 * department picker. attendance() logs in, starts the screen with an explicit intent and uses
 * answered() to wait until the app's SOAP calls finish. slot() opens the time slot dialog from the
 * date line and taps a named slot, and showsDays waits for a row count. Punches are uploaded with
 * the logged-in token or another user's token, at times built by epoch in the device's time zone.
 * Chosen ranges are sticky EventBus events, so the @Before step clears them and each test starts
 * from the default slot.
 */
package com.quanetia.easytimepro.attendance

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.AttendanceActivity
import com.quanetia.easytimepro.activity.AttendanceDetailActivity
import com.quanetia.easytimepro.activity.DepartmentListActivity
import com.quanetia.easytimepro.activity.UserDefinedActivity
import com.quanetia.easytimepro.requests.click
import com.quanetia.easytimepro.requests.pickTime
import com.quanetia.easytimepro.rowsOf
import com.quanetia.easytimepro.answered
import com.quanetia.easytimepro.field
import com.quanetia.easytimepro.read
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.soap
import com.quanetia.easytimepro.tokenOf
import com.quanetia.easytimepro.utils.TimeUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/** Attendance (J42), its time slots and filters (J43), one employee's attendance (J44), a custom range (J46) and the department picker (J48). */
class AttendanceTest : AppTest() {
    private val today = LocalDate.now()

    /**
     * Local time on the given day as epoch seconds, e.g. epoch(today, 0, 50) is 00:50 today.
     */
    private fun epoch(day: LocalDate, hour: Int = 0, minute: Int = 0) = day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond()

    /** A range chosen in an earlier test stays on the bus (sticky) and would be taken up again. */
    @Before
    fun forgetChosenRanges() = EventBus.getDefault().removeAllStickyEvents()

    private fun attendance(user: String, password: String): AttendanceActivity {
        val main = login(user, password)
        // Started directly rather than by a dashboard click, and answered() waits out its first
        // load.
        val screen = start(AttendanceActivity::class.java, Intent(main, AttendanceActivity::class.java))
        answered()
        return screen
    }

    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.rlv_attendance)

    private fun rows(screen: Activity) = rowsOf(list(screen))

    /** Opens the time slot dialog by the date line and taps the slot named [name]. */
    private fun slot(screen: Activity, name: String) {
        screen.click(R.id.tv_date_attendance)
        answered()
        // first throws if no slot in the dialog has that name.
        rowsOf(dialog()!!.findViewById(R.id.rlv_td)).first { text(it, R.id.tv_itemtd) == name }.performClick()
    }

    private fun showsDays(screen: Activity, count: Int) = waitUntil("$count days") { list(screen).adapter!!.itemCount == count }

    @Test
    fun anEmployeeSeesOwnDaysWithoutTheStaffTabAndPicksAnotherSlot() {
        val screen = attendance("1003", "carla123")
        // Two punches, at 00:05 and 00:50, give an in time, an out time and a total of 0:45.
        soap("ClockIn", "upload_transaction", "punch_time" to epoch(today, 0, 5))
        soap("ClockIn", "upload_transaction", "punch_time" to epoch(today, 0, 50))
        // An employee gets no tab group.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rbg_attendance).visibility)
        // The refresh button on this screen also opens the slot dialog.
        screen.findViewById<View>(R.id.refresh).performClick()
        rowsOf(dialog()!!.findViewById(R.id.rlv_td)).first { text(it, R.id.tv_itemtd) == "Today" }.performClick()
        assertEquals("Today", text(screen, R.id.tv_date_attendance))
        showsDays(screen, 1)
        // The punches were uploaded after the screen opened, so they show only once the Today
        // reload has answered.
        waitUntil("today's punches") { text(rows(screen)[0], R.id.tv_in_itemattend) == "12:05 AM" }
        assertEquals(listOf(today.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH), TimeUtils.timedate(epoch(today), 3), "12:50 AM", "0:45"),
            listOf(R.id.tv_week_itemattend, R.id.tv_date_itemattend, R.id.tv_out_itemattend, R.id.tv_all_itemattend).map { text(rows(screen)[0], it) })

        slot(screen, "Last Week")
        showsDays(screen, 7)
        // A day with no punch shows " N/A " with spaces here, while the detail rows below show
        // "N/A".
        assertEquals(" N/A ", text(rows(screen).first { text(it, R.id.tv_week_itemattend) == "Monday" }, R.id.tv_in_itemattend))
    }

    @Test
    fun theStaffTabListsOthersByTheDepartmentsPicked() {
        val screen = attendance("1001", "anna123")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rbg_attendance).visibility)
        screen.click(R.id.rb_r_attendance)
        // Five others; the admin herself is left out.
        waitUntil("the staff") { list(screen).adapter!!.itemCount == 5 }
        assertEquals(listOf("1002", "1003", "1004", "1005", "1006"), rows(screen).map { text(it, R.id.tv_workno_iteme) })

        // This slot opens the picker screen instead of reloading the list.
        slot(screen, "Department")
        val picker = follow(screen, DepartmentListActivity::class.java)
        answered()
        picker.click(R.id.lay_sd_dm)
        val top = rowsOf(picker.findViewById(R.id.rlv_sd)).single()
        assertEquals("Head Office", text(top, R.id.txt_data))
        // The picker shows a single top department; tapping its main_layout shows the
        // sub-departments in its nested list.
        top.findViewById<View>(R.id.main_layout).performClick()
        val engineering = rowsOf(top.findViewById(R.id.recyclerview)).first { text(it, R.id.txt_data) == "Engineering" }
        engineering.findViewById<View>(R.id.checkbox).performClick()
        picker.click(R.id.lay_ok_sd)
        assertTrue(picker.isFinishing)
        // Only the three engineers remain; the names are compared sorted because their order isn't
        // checked.
        waitUntil("the engineers") { list(screen).adapter!!.itemCount == 3 }
        assertEquals(listOf("Emma Larsen", "David Novak", "Farid Haddad").sorted(), rows(screen).map { text(it, R.id.tv_name_iteme) }.sorted())
    }

    @Test
    fun theStaffLeaveOutTheUserByWorkNumberAndOwnDaysAnsweredAfterTheSwitchStayOwn() {
        val anna = (server.store().read("employees") as List<*>).first { it!!.read("pin") == "1001" }!!
        // A username that differs from the work number, so the staff list has to leave the user
        // out by work number and not by the login name.
        anna.field("username").set(anna, "anna")
        val screen = attendance("anna", "anna123")
        slot(screen, "Today")
        answered()
        // No punch today yet, so the single row shows " N/A ".
        assertEquals(" N/A ", text(rows(screen).single(), R.id.tv_in_itemattend))
        soap("ClockIn", "upload_transaction", "punch_time" to epoch(today, 0, 5))
        val pull = screen.findViewById<TwinklingRefreshLayout>(R.id.refresh_attendance)
        // A pull down from 0 to 800 px on the refresh layout reloads the own days after the 00:05
        // punch has been uploaded.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_UP to 800f))
            pull.onTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        screen.click(R.id.rb_r_attendance) // before today's punch comes back
        answered()
        // The staff still leave out work number 1001, although the login used another name.
        waitUntil("the others") { rows(screen).map { text(it, R.id.tv_workno_iteme) } == listOf("1002", "1003", "1004", "1005", "1006") }
        screen.findViewById<View>(R.id.rb_l_attendance).performClick()
        // Laid out at once, at the size rowsOf uses, so the row can be read right after switching
        // back.
        val own = list(screen).apply {
            measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 4000)
        }
        // The own answer that arrived after the switch to the staff tab was kept for the own tab
        // and shows the 00:05 punch.
        assertEquals("12:05 AM", text(own.getChildAt(0), R.id.tv_in_itemattend))
    }

    @Test
    fun anEmployeesAttendanceOpensFromTheStaffAndTakesACustomRange() {
        // This punch is uploaded with employee 1004's own token before the admin logs in.
        soap("ClockIn", "upload_transaction", "punch_time" to epoch(today, 0, 5), token = tokenOf("1004", "david123"))
        val screen = attendance("1001", "anna123")
        screen.click(R.id.rb_r_attendance)
        waitUntil("the staff") { list(screen).adapter!!.itemCount == 5 }
        rows(screen).first { text(it, R.id.tv_workno_iteme) == "1004" }.performClick()
        val detail = follow(screen, AttendanceDetailActivity::class.java)
        waitUntil("David's days") { list(detail).adapter!!.itemCount > 1 }
        // The detail list starts with a header row, so day rows begin at index 1.
        val head = rows(detail)[0]
        assertEquals(listOf("1004", "David Novak"), listOf(text(head, R.id.tv_workno_lha), text(head, R.id.tv_name_lha)))
        // Only a check-in, so the out time shows "N/A".
        assertEquals(listOf("12:05 AM", "N/A"), listOf(R.id.tv_in_itemattend, R.id.tv_out_itemattend).map { text(rows(detail)[1], it) })

        slot(detail, "User Defined")
        val custom = follow(detail, UserDefinedActivity::class.java)
        // This shows the date fields, which the next line checks.
        custom.click(R.id.lay_right_ud)
        assertEquals(View.VISIBLE, custom.findViewById<View>(R.id.lay_date_ud).visibility)
        // loginButton confirms the range; the checks run in order: a start date, then an end date,
        // then the end date after the start date.
        custom.click(R.id.loginButton)
        assertEquals(custom.getString(R.string.NoStartTime), toast())
        // Last month, so days 10, 16 and 22 all exist and lie in the past.
        val month = YearMonth.now().minusMonths(1)
        custom.click(R.id.lay_time_start)
        custom.pickTime(month.atDay(16).atStartOfDay())
        assertEquals(TimeUtils.timedate(epoch(month.atDay(16)), 3), text(custom, R.id.tv_startTime))
        custom.click(R.id.loginButton)
        assertEquals(custom.getString(R.string.NoEndTime), toast())
        custom.click(R.id.layTimeEnd)
        custom.pickTime(month.atDay(10).atStartOfDay())
        custom.click(R.id.loginButton)
        // An end date (the 10th) before the start date (the 16th) is refused with this literal
        // message rather than a string resource.
        assertEquals("End Date should be greater than Start Date", toast())
        custom.click(R.id.layTimeEnd)
        custom.pickTime(month.atDay(22).atStartOfDay())
        custom.click(R.id.loginButton)
        assertTrue(custom.isFinishing)
        // The range label joins both dates with " - ".
        assertEquals(TimeUtils.timedate(epoch(month.atDay(16)), 3) + " - " + TimeUtils.timedate(epoch(month.atDay(22)), 3), text(detail, R.id.tv_date_attendance))
        val last = TimeUtils.timedate(epoch(month.atDay(22)), 3)
        // The 16th to the 22nd is 7 days, plus the header row makes 8; the first day row is the
        // 22nd, so days run newest first.
        waitUntil("the week chosen") { list(detail).adapter!!.itemCount == 8 && text(rows(detail)[1], R.id.tv_date_itemattend) == last }
    }

    @Test
    fun aDayTappedInTheCustomCalendarBecomesTheRange() {
        val screen = attendance("1003", "carla123")
        slot(screen, "User Defined")
        val custom = follow(screen, UserDefinedActivity::class.java)
        val calendar = custom.findViewById<View>(R.id.calend_ud)
        // The first day of the current month, the cell tapped below.
        val day = today.withDayOfMonth(1)
        // Collects every TextView whose text is exactly "1"; single() requires the calendar to
        // show one such cell, and its parent takes the click.
        fun numbers(view: View): List<View> = when (view) {
            is android.widget.TextView -> listOf(view).filter { it.text.toString() == "1" }
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { numbers(view.getChildAt(it)) }
            else -> listOf()
        }
        (numbers(calendar).single().parent as View).performClick()
        // A single tapped day finishes the custom screen and becomes a one-day range.
        assertTrue(custom.isFinishing)
        assertEquals(TimeUtils.timedate(epoch(day), 3), text(screen, R.id.tv_date_attendance))
        waitUntil("the day") { list(screen).adapter!!.itemCount == 1 }
        assertEquals(TimeUtils.timedate(epoch(day), 3), text(rows(screen)[0], R.id.tv_date_itemattend))
    }
}
