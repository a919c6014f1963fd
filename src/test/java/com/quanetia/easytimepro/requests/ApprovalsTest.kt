/*
 * Drives the approvals screen against the test server: employee 1003 files requests through helper
 * calls, then approver 1002 opens the screen for one RequestType and acts on its rows. The private
 * helpers do four jobs. They open that screen. They wait for a row count together with the
 * empty-list view's visibility. They find a row by its reason text. They type a note into the
 * decision dialog and send it, and held() reads the stored application back by remark. Each test
 * files its requests before opening the screen, then checks both what the list shows and what the
 * server stored after each decision.
 */
package com.quanetia.easytimepro.requests

import com.quanetia.easytimepro.field
import com.quanetia.easytimepro.read
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.answered
import com.quanetia.easytimepro.loadMore
import com.quanetia.easytimepro.rowsOf
import com.quanetia.easytimepro.activity.ApprovalsActivity
import com.quanetia.easytimepro.activity.reimbursement.ReimbursementDetailActivity
import com.quanetia.easytimepro.applyForLeave
import com.quanetia.easytimepro.bean.ApprovalsListM
import com.quanetia.easytimepro.share.RequestType
import com.quanetia.easytimepro.soap
import com.quanetia.easytimepro.tokenOf
import com.quanetia.easytimepro.utils.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.ZoneId

/** The approvals list (J35), deciding a request there (J36) and opening a reimbursement (J37). */
class ApprovalsTest : AppTest() {
    /**
     * Logs in as the approver, passes the request type as the "RequestType" extra, and calls
     * answered() before returning, so every test acts on the screen only after that call.
     */
    private fun approvals(type: RequestType): ApprovalsActivity {
        val boss = login("1002", "brian123")
        val screen = start(ApprovalsActivity::class.java, Intent(boss, ApprovalsActivity::class.java).putExtra("RequestType", type))
        answered()
        return screen
    }

    private fun list(screen: ApprovalsActivity) = screen.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Waits until the adapter holds exactly count rows and ll_scwu agrees: visible only when count
     * is 0, gone otherwise. For example, shows(screen, 0) needs itemCount 0 and ll_scwu VISIBLE,
     * so a stale count alone cannot pass.
     */
    private fun shows(screen: ApprovalsActivity, count: Int) = waitUntil("$count rows") {
        list(screen).adapter!!.itemCount == count && screen.findViewById<View>(R.id.ll_scwu).visibility == (if (count == 0) View.VISIBLE else View.GONE)
    }

    /**
     * first throws NoSuchElementException when no visible row has this reason text, so a row that
     * left the list after a decision fails here.
     */
    private fun row(screen: ApprovalsActivity, remark: String) = rowsOf(list(screen)).first { text(it, R.id.tv_reason_itemap) == remark }

    /** Writes [note] into the note dialog and sends it. */
    private fun decide(note: String) {
        // dialog() is looked up again for the click instead of being kept; a missing dialog fails
        // with a NullPointerException from the !! operator.
        dialog()!!.findViewById<EditText>(R.id.et_popu_an).setText(note)
        dialog()!!.findViewById<View>(R.id.btnok_popu_an).performClick()
    }

    /** The title and message of the last message dialog shown. */
    private fun said() = ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<View>(R.id.tv_ads_main) != null }
        ?.let { text(it.window!!.decorView, R.id.tv_title) + "|" + text(it.window!!.decorView, R.id.tv_ads_main) }

    /**
     * single() fails on zero or several applications with this remark, so each test keeps its
     * remarks distinct.
     */
    private fun held(remark: String) = applications().single { it["remark"] == remark }

    @Test
    fun anApproverApprovesRejectsAndRevokesFromTheTabs() {
        val carla = tokenOf("1003", "carla123")
        applyForLeave(3, "Dentist", carla)
        applyForLeave(5, "Family trip", carla)
        // Two leave requests from the same employee give two rows on the pending tab.
        val screen = approvals(RequestType.LEAVE)
        shows(screen, 2)
        assertEquals(screen.getString(R.string.L_A), text(screen, R.id.base_title))
        val dentist = row(screen, "Dentist")
        val start = held("Dentist")["start"] as Long
        // The shown end is start plus 9 * 3600 seconds, nine hours after the stored start.
        assertEquals(listOf("Carla Mendes", "1003", "Annual Leave", TimeUtils.timedate(start, 1), TimeUtils.timedate(start + 9 * 3600, 1)),
            listOf(R.id.tv_name_itemap, R.id.tv_pin_itemap, R.id.tv_type_itemap, R.id.tv_starttime_itemap, R.id.tv_endtime_itemap).map { text(dentist, it) })
        // On the pending tab the refresh view is gone; it becomes visible after switching to the
        // decided tab.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.refresh).visibility)

        // Approving through the row's swipe action with a padded note removes the row, leaving 1.
        dentist.findViewById<View>(R.id.lay_swipe_approve).performClick()
        decide("  Get well ")
        shows(screen, 1)
        // said() joins the dialog's title and message with "|"; the title text itself ends in a
        // space.
        assertEquals("Approval Status |Approved", said())
        // After approval the server holds status 2 for the request.
        assertEquals(2, held("Dentist")["status"])
        val trip = row(screen, "Family trip")
        // Tapping the row body shows its bottom bar, where the reject button is; an empty note is
        // accepted.
        trip.findViewById<View>(R.id.lay_item_click).performClick()
        assertEquals(View.VISIBLE, trip.findViewById<View>(R.id.lay_bottomall_itemap).visibility)
        trip.findViewById<View>(R.id.reject_button).performClick()
        decide("")
        shows(screen, 0)
        // A rejection is stored as status 3.
        assertEquals(3, held("Family trip")["status"])

        // rb_over_ap lists decided requests; only the approved one is shown, not the rejected one.
        screen.findViewById<View>(R.id.rb_over_ap).performClick()
        shows(screen, 1)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.refresh).visibility)
        val approved = row(screen, "Dentist")
        // After two taps on its body, the decided row offers revoke and hides approve.
        repeat(2) { approved.findViewById<View>(R.id.lay_item_click).performClick() }
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.lay_swipe_approve, R.id.lay_swipe_revoke).map { approved.findViewById<View>(it).visibility })
        approved.findViewById<View>(R.id.lay_swipe_revoke).performClick()
        decide("Booked twice")
        shows(screen, 0)
        assertEquals("Approval Status |Revoked", said())
        // The revoke note ends up as the remark of the last step in the stored application.
        val steps = held("Dentist")["steps"] as List<*>
        assertEquals("Booked twice", steps.last()!!.read("remark"))
        // The tv_reject_ap tab then lists both the rejected request and the revoked one.
        screen.findViewById<View>(R.id.tv_reject_ap).performClick()
        shows(screen, 2)
    }

    @Test
    fun aDecisionAfterLoadingMoreReloadsTheListFromItsFirstPage() {
        val carla = tokenOf("1003", "carla123")
        // Eleven requests, 1 to 11 days ahead: the first load shows 10, and the 11th appears only
        // after loadMore.
        for (day in 1L..11L) applyForLeave(day, "Day $day", carla)
        val screen = approvals(RequestType.LEAVE)
        shows(screen, 10)
        loadMore(list(screen))
        shows(screen, 11)
        // Approving one leaves 10 pending. The list settles at 10 rows, the size of a first page,
        // not at 11 minus 1 kept from the longer list.
        rowsOf(list(screen)).first().findViewById<View>(R.id.lay_swipe_approve).performClick()
        decide("")
        shows(screen, 10)
    }

    @Test
    fun theSortDialogOrdersTheDecidedRequestsByApprovalOrApplyTime() {
        val carla = tokenOf("1003", "carla123")
        val brian = tokenOf("1002", "brian123")
        val requested = listOf("Brno", "Flu", "Glasses")
        // applyForLeave returns each request's code; Brno, Flu and Glasses ask for leave 3, 4 and
        // 5 days ahead.
        val codes = requested.mapIndexed { day, remark -> applyForLeave(3L + day, remark, carla) }
        // The store counts whole seconds: the requests a day apart, the decisions (Flu, Brno, Glasses) a minute apart.
        val now = System.currentTimeMillis() / 1000
        // Approved in the order Flu, Brno, Glasses. applyTime is set back by 86400 * (3 - index),
        // so Brno is 3 days, Flu 2 days and Glasses 1 day before now. The last step's time is now,
        // +60 and +120 seconds.
        for ((minute, remark) in listOf("Flu", "Brno", "Glasses").withIndex()) {
            soap("Leave", "approve", "code" to codes[requested.indexOf(remark)], "approve_status" to 2, "remark" to "", token = brian)
            val app = (server.store().read("applications") as List<*>).single { it!!.read("remark") == remark }!!
            // field() writes the stored object's private field directly, since no call sets these
            // times.
            app.field("applyTime").setLong(app, now - 86400 * (3 - requested.indexOf(remark)))
            (app.read("steps") as List<*>).last()!!.let { it.field("time").setLong(it, now + 60 * minute) }
        }
        val screen = approvals(RequestType.LEAVE)
        screen.findViewById<View>(R.id.rb_over_ap).performClick()
        shows(screen, 3)
        // The decided tab's first order follows decision time: Flu, Brno, Glasses.
        assertEquals(listOf("Flu", "Brno", "Glasses"), rowsOf(list(screen)).map { text(it, R.id.tv_reason_itemap) })
        screen.findViewById<View>(R.id.refresh).performClick()
        // lay_rby_sb picks ordering by apply time, giving newest first: Glasses (1 day back), Flu
        // (2), Brno (3).
        dialog()!!.findViewById<View>(R.id.lay_rby_sb).performClick()
        dialog()!!.findViewById<View>(R.id.btn_sb).performClick()
        waitUntil("the newest request first") { rowsOf(list(screen)).map { text(it, R.id.tv_reason_itemap) } == listOf("Glasses", "Flu", "Brno") }
    }

    @Test
    fun punchShiftAndReimbursementRowsShowTheirOwnFields() {
        val carla = tokenOf("1003", "carla123")
        val day = LocalDate.now().plusDays(1)
        // Tomorrow at 08:40 local time, in epoch seconds.
        val punchTime = day.atTime(8, 40).atZone(ZoneId.systemDefault()).toEpochSecond()
        soap("ManualLog", "apply", "punch_time" to punchTime, "punch_type" to 0, "work_code" to 0, "remark" to "Forgot", token = carla)
        // adjust_shift 2 is later shown as "Late Shift" in the row.
        soap("Schedule", "apply", "att_date" to day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), "previous_shift" to "Day Shift",
            "adjust_shift" to 2, "remark" to "Doctor", token = carla)
        val from = day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - 86400
        // The row later shows purpose_type 1 as "Customer Visit" and allowance_type 2 as "Meals".
        soap("Reimbursement", "apply", "start_date" to from, "end_date" to from + 86400, "allowance_type" to 2, "purpose_type" to 1,
            "amount" to "30", "receipts" to "[\"png@cG5n\"]", "additional_employee" to "[]", "remark" to "Taxi", token = carla)

        var screen = approvals(RequestType.MANUAL_PUNCH)
        shows(screen, 1)
        var row = rowsOf(list(screen)).single()
        assertEquals(listOf("Check In", TimeUtils.timedate(punchTime, 2), TimeUtils.timedate(punchTime, 3)),
            listOf(R.id.tv_type_itemap, R.id.tv_starttime_itemap, R.id.tv_endtime_itemap).map { text(row, it) })

        // The same screen class is started again with another type, using the previous screen as
        // context and without a new login.
        screen = start(ApprovalsActivity::class.java, Intent(screen, ApprovalsActivity::class.java).putExtra("RequestType", RequestType.SCHEDULE))
        shows(screen, 1)
        row = rowsOf(list(screen)).single()
        assertEquals(listOf("Day Shift", "Late Shift", day.toString()),
            listOf(R.id.tv_type_itemap, R.id.tv_starttime_itemap, R.id.tv_endtime_itemap).map { text(row, it) })

        screen = start(ApprovalsActivity::class.java, Intent(screen, ApprovalsActivity::class.java).putExtra("RequestType", RequestType.REIMBRUSEMENT))
        shows(screen, 1)
        row = rowsOf(list(screen)).single()
        // getDateToString takes milliseconds, hence the stored seconds times 1000.
        assertEquals(listOf("Customer Visit", "Meals", TimeUtils.getDateToString(from * 1000), TimeUtils.getDateToString((from + 86400) * 1000)),
            listOf(R.id.tv_purpose_type, R.id.tv_allowance_type, R.id.tv_starttime_itemap, R.id.tv_endtime_itemap).map { text(row, it) })
        row.findViewById<View>(R.id.lay_view_more_itemap).performClick()
        // The detail screen receives the row as the serializable "ApprovalData" extra, matched to
        // the stored request by code.
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(ReimbursementDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(held("Taxi")["code"], (opened.getSerializableExtra("ApprovalData") as ApprovalsListM).code)
    }
}
