/*
 * Builds a month of attendance for employee 1001 through service calls, then checks the schedule
 * calendar's day marks, notes and detail panel, and the shift-change form opened from it.
 * schedule() does the setup. It uploads two punches on the month's first Wednesday and files and
 * approves an overtime that day and a leave a week later. Then it starts the calendar and waits
 * for that Wednesday's note. cell, note, mark and tap find a day by searching the calendar for the
 * one TextView holding its number, so that number must appear exactly once in the calendar.
 */
package com.quanetia.easytimepro.requests

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.lib.WheelView
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.answered
import com.quanetia.easytimepro.activity.ApplyScheduleActivity
import com.quanetia.easytimepro.activity.ScheduleActivity
import com.quanetia.easytimepro.soap
import com.quanetia.easytimepro.utils.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** The schedule calendar (J40) and asking for a shift change from it (J41). */
class ScheduleTest : AppTest() {
    /**
     * The first Wednesday falls on day 1 to 7, so plusDays(3) and plusDays(7) stay in this month
     * (at most day 10 and day 14).
     */
    private val wednesday = (1..7).map { YearMonth.now().atDay(it) }.first { it.dayOfWeek == DayOfWeek.WEDNESDAY }

    private fun at(day: LocalDate, hour: Int, minute: Int) = day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond()

    /** Anna (who has no punches) was late and left early on the first Wednesday, worked overtime then, and is on leave a week later. */
    private fun schedule(): ScheduleActivity {
        val main = login("1001", "anna123")
        // Punches at 09:30 and 17:00; the detail panel later flags late and early leave for this
        // day.
        soap("ClockIn", "upload_transaction", "punch_time" to at(wednesday, 9, 30))
        soap("ClockIn", "upload_transaction", "punch_time" to at(wednesday, 17, 0))
        for ((service, type, day) in listOf(Triple("OverTime", "overtime_type", wednesday), Triple("Leave", "leave_type", wednesday.plusDays(7)))) {
            // Leave runs 09:00 to 18:00 and overtime 18:00 to 20:00.
            val (from, to) = if (service == "Leave") 9 to 18 else 18 to 20
            // apply returns the new code under data.code, and approve needs that code to decide
            // the request with status 2.
            val code = soap(service, "apply", type to 1, "start" to at(day, from, 0), "end" to at(day, to, 0), "remark" to "")
                .getJSONObject("data").getInt("code")
            soap(service, "approve", "code" to code, "approve_status" to 2, "remark" to "")
        }
        val screen = start(ScheduleActivity::class.java, Intent(main, ScheduleActivity::class.java))
        waitUntil("the month's shifts") { note(screen, wednesday) == "Day Shift" }
        return screen
    }

    /** The number of [day] in the calendar. */
    private fun cell(screen: ScheduleActivity, day: LocalDate): TextView {
        // Recursively collects every TextView whose text is the day number; single() then fails on
        // none or more than one.
        fun numbers(view: View): List<TextView> = when (view) {
            is TextView -> listOf(view).filter { it.text.toString() == day.dayOfMonth.toString() }
            is ViewGroup -> (0 until view.childCount).flatMap { numbers(view.getChildAt(it)) }
            else -> listOf()
        }
        return numbers(screen.findViewById(R.id.calend_schedule)).single()
    }

    /**
     * The note is the second child of the layout that holds the day number.
     */
    private fun note(screen: ScheduleActivity, day: LocalDate) = ((cell(screen, day).parent as LinearLayout).getChildAt(1) as TextView).text.toString()

    /**
     * Null when the number has no GradientDrawable background, i.e. an unmarked day.
     */
    private fun mark(screen: ScheduleActivity, day: LocalDate) = (cell(screen, day).background as? GradientDrawable)?.color?.defaultColor

    /**
     * The tap goes to the number's parent, the clickable day cell.
     */
    private fun tap(screen: ScheduleActivity, day: LocalDate) = (cell(screen, day).parent as View).performClick()

    @Test
    fun theCalendarMarksEachDayAndATapShowsItsPunchesShiftAndFlags() {
        val screen = schedule()
        // The flagged day and the leave day get different fill colors, while a plain day has none
        // and an empty note.
        assertEquals(0xffff3366.toInt(), mark(screen, wednesday))
        assertEquals(0xfff6b621.toInt(), mark(screen, wednesday.plusDays(7)))
        assertNull(mark(screen, wednesday.plusDays(3)))
        assertEquals("", note(screen, wednesday.plusDays(3)))

        tap(screen, wednesday)
        assertEquals(listOf(TimeUtils.timedate(at(wednesday, 0, 0), 3), "09:30 AM", "05:00 PM", "Day Shift"),
            listOf(R.id.tv_date_schedule, R.id.tv_intime_schedule, R.id.tv_outtime_schedule, R.id.tv_work_schedule).map { text(screen, it) })
        assertEquals(listOf(R.string.late, R.string.earlyleave, R.string.Overtime).map { screen.getString(it) },
            text(screen, R.id.tv_type_schedule).split('\u00a0').filter { it.isNotBlank() })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_schedule).visibility)

        tap(screen, wednesday.plusDays(7))
        assertEquals(listOf("N/A", "N/A", screen.getString(R.string.Leave)),
            listOf(R.id.tv_intime_schedule, R.id.tv_outtime_schedule, R.id.tv_type_schedule).map { text(screen, it).trim() })
        tap(screen, wednesday.plusDays(3))
        // A day with nothing recorded hides the change button as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.btn_schedule).visibility)

        val header = screen.findViewById<ViewGroup>(R.id.calend_schedule).getChildAt(0) as ViewGroup
        // The header's third child moves the calendar to the next month, whose shifts load again.
        header.getChildAt(2).performClick()
        val next = (1..7).map { YearMonth.now().plusMonths(1).atDay(it) }.first { it.dayOfWeek == DayOfWeek.WEDNESDAY }
        waitUntil("the next month's shifts") { note(screen, next) == "Day Shift" }
    }

    @Test
    fun aShiftChangeIsAskedForTheTappedDayWithAnotherShift() {
        val screen = schedule()
        tap(screen, wednesday)
        screen.click(R.id.btn_schedule)
        // Gives the click time to start the form before follow() looks for it.
        later(1000)
        val form = follow(screen, ApplyScheduleActivity::class.java)
        answered()
        assertEquals(listOf(TimeUtils.timedate(at(wednesday, 0, 0), 3), "Day Shift"), listOf(text(form, R.id.tv_date_ar), text(form, R.id.tv_type_ar)))
        form.click(R.id.btn_submit)
        assertEquals(form.getString(R.string.NoAT), toast())

        form.click(R.id.lay_select_ar)
        val shifts = form.findViewById<WheelView>(R.id.options1).adapter
        // The offered shifts leave out the day's current shift, "Day Shift".
        assertEquals(listOf("Late Shift(10:00-19:00)", "Field Shift(08:00-17:00)", "Half Day(09:00-13:00)"), (0 until shifts.itemsCount).map { shifts.getItem(it) })
        form.pickOption(0)
        assertEquals("Late Shift(10:00-19:00)", text(form, R.id.tv_select_ar))
        form.findViewById<EditText>(R.id.reasonEditText).setText("Doctor in the morning")
        form.click(R.id.btn_submit)
        waitUntil("the form to close") { form.isFinishing }
        // The success toast is read after the form has finished.
        assertEquals("Your shift change request was submitted", toast())
        val change = applications().single { it["category"] == 5 }
        assertEquals(listOf(at(wednesday, 0, 0), "Day Shift", 2, "Doctor in the morning"),
            listOf(change["attDate"], change["previousShift"], change["adjustShift"], change["remark"]))

        // A second form for the same day and intent is refused by the server. Only one category 5
        // record stays stored.
        val again = start(ApplyScheduleActivity::class.java, form.intent)
        answered()
        again.click(R.id.lay_select_ar)
        again.pickOption(1)
        again.click(R.id.btn_submit)
        waitUntil("the refusal") { toast() == "You have already asked for a shift change on $wednesday" }
        assertFalse(again.isFinishing)
        assertTrue(applications().count { it["category"] == 5 } == 1)
    }
}
