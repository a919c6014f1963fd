/*
 * Fills the request form as employee 1003 and checks both what the form refuses locally and what
 * the test server stores. form() logs in, starts the form for one RequestType and calls
 * answered(). Each field is set by tapping its row and driving the picker with click, pickOption
 * or pickTime, and btn_submit sends the form. A local refusal comes back as a toast or a "Prompt"
 * dialog, and a sent form shows a NonLeakDialog, after which applications() gives the stored
 * record. After each prompt the tests call later(3000) before the next tap.
 */
package com.quanetia.easytimepro.requests

import android.view.View
import android.widget.RadioButton
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.answered
import com.quanetia.easytimepro.read
import com.quanetia.easytimepro.activity.RequestActivity
import com.quanetia.easytimepro.share.RequestType
import com.quanetia.easytimepro.widget.NonLeakDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** Submitting a request (J34): leave, overtime, manual punch and training. */
class RequestTest : AppTest() {
    /**
     * March 10th of the current year. Day 10, and the 8th and 12th used below, stay within the 28
     * days pickTime supports.
     */
    private val day = LocalDate.now().withMonth(3).withDayOfMonth(10)

    /**
     * Epoch seconds in the system zone, the unit the server's start and end fields are compared
     * in.
     */
    private fun epoch(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toEpochSecond()

    private fun form(type: RequestType): RequestActivity {
        val main = login("1003", "carla123")
        val form = start(RequestActivity::class.java, RequestActivity.newIntent(main, type))
        answered()
        return form
    }

    /** The message of the "Prompt" dialog shown. */
    private fun prompt() = dialog()?.takeIf { it.isShowing && text(it.window!!.decorView, R.id.tv_title) == "Prompt" }
        ?.let { text(it.window!!.decorView, R.id.tv_ads_main) }

    @Test
    fun applyingForHalfADayOfLeaveSendsItAndClosesTheForm() {
        val form = form(RequestType.LEAVE)
        form.click(R.id.lay_type)
        // Option 1 of the leave types is "Sick Leave", and it is stored as typeCode 2.
        form.pickOption(1)
        assertEquals("Sick Leave", text(form, R.id.tvType))
        form.click(R.id.paidUnpaidOptions)
        form.pickOption(1)
        assertEquals("Unpaid Leave", text(form, R.id.tv_leaveOption))
        form.click(R.id.layoutLeaveSpan)
        // Option 0 of the span picker is "Half Day", which shows the two half-day radio buttons.
        form.pickOption(0)
        assertEquals("Half Day", text(form, R.id.tv_leaveDay))
        val second = form.findViewById<RadioButton>(R.id.radioHalf2)
        assertEquals("14:00:00-18:00:00", second.text.toString())
        // The second half is chosen, so the start pick at 08:00 only sets the day. The stored
        // interval becomes 14:00 to 18:00 on that day.
        second.isChecked = true
        form.click(R.id.layTimeStart)
        form.pickTime(day.atTime(8, 0))
        assertEquals(day.toString(), text(form, R.id.tvStartTime))
        // The padded reason is stored trimmed, as "Dentist".
        form.findViewById<android.widget.EditText>(R.id.reasonEditText).setText(" Dentist ")
        form.click(R.id.btn_submit)

        waitUntil("the answer") { (dialog() as? NonLeakDialog)?.isShowing == true }
        assertEquals("Your leave request was submitted", text(dialog()!!.window!!.decorView, R.id.tv_ads_main))
        val leave = applications().single()
        // Leave is stored as category 1 with paymentType 1 (unpaid) and dayType 3 for this half
        // day; multiple days store dayType 4.
        assertEquals(listOf(1, 2, 1, 3, "Dentist"), listOf(leave["category"], leave["typeCode"], leave["paymentType"], leave["dayType"], leave["remark"]))
        assertEquals(epoch(day.atTime(14, 0)), leave["start"])
        assertEquals(epoch(day.atTime(18, 0)), leave["end"])
        answered()
        // The form closes on its own some time after the answer dialog, not at once.
        later(3000)
        assertTrue(form.isFinishing)
    }

    @Test
    fun leaveNeedsTypePaymentSpanAndStartAndItsDaysInOrder() {
        val form = form(RequestType.LEAVE)
        // The checks run in a fixed order: type, payment, span, start, end, then end before start.
        // Each submit reports only the first field still missing.
        form.click(R.id.btn_submit)
        assertEquals(form.getString(R.string.NoApplyLeave), toast())
        form.click(R.id.lay_type)
        form.pickOption(0)
        form.click(R.id.btn_submit)
        assertEquals("Paid/Unpaid is required", toast())
        form.click(R.id.paidUnpaidOptions)
        form.pickOption(0)
        form.click(R.id.btn_submit)
        assertEquals("Single/Half/Multiple day(s) is required", toast())
        form.click(R.id.layoutLeaveSpan)
        // Option 2 (multiple days) shows the end-time row.
        form.pickOption(2)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.layTimeEnd).visibility)
        form.click(R.id.btn_submit)
        assertEquals(form.getString(R.string.NoApplyTimeStart), prompt())
        later(3000)
        form.click(R.id.layTimeStart)
        form.pickTime(day.atStartOfDay())
        form.click(R.id.btn_submit)
        assertEquals(form.getString(R.string.NoApplyTimeEnd), prompt())
        later(3000)
        form.click(R.id.layTimeEnd)
        // An end two days before the start is refused with ApplyLeave_TimeError.
        form.pickTime(day.minusDays(2).atStartOfDay())
        form.click(R.id.btn_submit)
        assertEquals(form.getString(R.string.ApplyLeave_TimeError), prompt())
        later(3000)
        form.click(R.id.layTimeEnd)
        form.pickTime(day.plusDays(2).atStartOfDay())
        form.click(R.id.btn_submit)
        waitUntil("the answer") { (dialog() as? NonLeakDialog)?.isShowing == true }
        val leave = applications().single()
        assertEquals(listOf(1, 0, 4), listOf(leave["typeCode"], leave["paymentType"], leave["dayType"]))
        // Multiple days are stored from 09:00 on the first day to 18:00 on the last, e.g. 10 March
        // 09:00 to 12 March 18:00, although both picks were at midnight.
        assertEquals(epoch(day.atTime(9, 0)) to epoch(day.plusDays(2).atTime(18, 0)), leave["start"] to leave["end"])
    }

    @Test
    fun leaveWithoutTheServersIntervalsIsSentAndRefusedThere() {
        (server.store().read("leave_type") as MutableMap<*, *>).clear()
        val form = form(RequestType.LEAVE)
        form.click(R.id.lay_type)
        form.pickOption(0)
        form.click(R.id.paidUnpaidOptions)
        form.pickOption(0)
        form.click(R.id.layoutLeaveSpan)
        form.pickOption(1)
        form.click(R.id.layTimeStart)
        form.pickTime(day.atStartOfDay())
        form.click(R.id.btn_submit)
        waitUntil("the refusal") { toast() == "Please choose the start and end time" }
        answered()
        assertFalse(form.isFinishing)
    }

    @Test
    fun overtimeNeedsATypeAndTwoTimesAndShowsTheServersRefusal() {
        val form = form(RequestType.OVERTIME)
        form.click(R.id.btn_submit)
        assertEquals(form.getString(R.string.NoApplyOverTime), toast())
        form.click(R.id.lay_type)
        form.pickOption(2)
        assertEquals("Holiday Overtime", text(form, R.id.tvType))
        form.click(R.id.layTimeStart)
        form.pickTime(day.atTime(18, 30))
        form.click(R.id.btn_submit)
        assertEquals(form.getString(R.string.NoApplyTimeEnd), prompt())
        later(3000)
        form.click(R.id.layTimeEnd)
        // An end equal to the start is refused locally with a toast.
        form.pickTime(day.atTime(18, 30))
        form.click(R.id.btn_submit)
        assertEquals(form.getString(R.string.start_time_end_time), toast())
        form.click(R.id.layTimeEnd)
        // An end before the start (17:00 against 18:30) passes the local check and is refused by
        // the server.
        form.pickTime(day.atTime(17, 0))
        form.click(R.id.btn_submit)
        waitUntil("the refusal") { toast() == "The end must be after the start" }
        assertFalse(form.isFinishing)
        form.click(R.id.layTimeEnd)
        form.pickTime(day.atTime(20, 15))
        form.click(R.id.btn_submit)
        waitUntil("the answer") { (dialog() as? NonLeakDialog)?.isShowing == true }
        assertEquals("Your overtime request was submitted", text(dialog()!!.window!!.decorView, R.id.tv_ads_main))
        val overtime = applications().single()
        // Overtime is stored as category 2, and option 2 is stored as typeCode 3.
        assertEquals(listOf(2, 3), listOf(overtime["category"], overtime["typeCode"]))
        assertEquals(epoch(day.atTime(18, 30)) to epoch(day.atTime(20, 15)), overtime["start"] to overtime["end"])
    }

    @Test
    fun trainingIsSentToTheTrainingService() {
        val form = form(RequestType.TRAINING)
        form.click(R.id.btn_submit)
        assertEquals(form.getString(R.string.NoApplyTraining), toast())
        form.click(R.id.lay_type)
        form.pickOption(1)
        form.click(R.id.layTimeStart)
        form.pickTime(day.atTime(9, 0))
        form.click(R.id.layTimeEnd)
        form.pickTime(day.atTime(12, 0))
        form.click(R.id.btn_submit)
        waitUntil("the answer") { (dialog() as? NonLeakDialog)?.isShowing == true }
        val training = applications().single()
        // Training is stored as category 4, and option 1 is stored as typeCode 2 together with its
        // name.
        assertEquals(listOf(4, 2, "Product Training"), listOf(training["category"], training["typeCode"], training["type"]))
    }

    @Test
    fun aManualPunchTakesItsTimeTypeAndWorkCode() {
        val form = form(RequestType.MANUAL_PUNCH)
        form.click(R.id.btn_submit)
        assertEquals(form.getString(R.string.NoApplyPunch), toast())
        form.click(R.id.lay_type)
        // On this form lay_type opens the time picker, while the start and end rows open option
        // pickers for punch type and work code.
        form.pickTime(day.atTime(8, 45))
        form.click(R.id.layTimeStart)
        form.pickOption(1)
        assertEquals("Check Out", text(form, R.id.tvStartTime))
        form.click(R.id.layTimeEnd)
        form.pickOption(2)
        assertEquals("Home Office", text(form, R.id.tvEndTime))
        form.click(R.id.btn_submit)
        waitUntil("the answer") { (dialog() as? NonLeakDialog)?.isShowing == true }
        val punch = applications().single()
        // Category 3 stores punchType as the string "1" but workCode as the number 3 for option 2.
        assertEquals(listOf(3, epoch(day.atTime(8, 45)), "1", 3), listOf(punch["category"], punch["punchTime"], punch["punchType"], punch["workCode"]))
    }
}
