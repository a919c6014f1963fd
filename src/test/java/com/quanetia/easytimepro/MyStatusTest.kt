/*
 * Tests the list of the logged-in user's own requests, its pending, approved and rejected tabs, a
 * request's detail with its approval flow, and cancelling. myLeave builds the fixture: it signs in
 * as user 1003, files two leave requests through SOAP calls, has user 1002 approve the second, and
 * opens the leave list. detail and cancel then act on that screen, so they only work after myLeave
 * has run.
 */
package com.quanetia.easytimepro

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanetia.easytimepro.activity.MyStatusActivity
import com.quanetia.easytimepro.activity.NotifyDetailActivity
import com.quanetia.easytimepro.share.RequestType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** My applications (J38), a request's detail and flow (J39, J63) and its cancelling (J64). */
class MyStatusTest : AppTest() {
    /**
     * Codes of the two requests filed by myLeave, kept so that approver calls can target one
     * request; they stay 0 until myLeave runs.
     */
    private var dentist = 0
    private var trip = 0

    /** Carla asks for two days of leave, of which Brian approves the second; her leave list opens on Pending. */
    private fun myLeave(): MyStatusActivity {
        val main = login("1003", "carla123")
        dentist = applyForLeave(3, "Dentist")
        trip = applyForLeave(5, "Family trip")
        // The approval is sent with the approver's own token, as the app would send it, and moves
        // the trip request out of the pending tab.
        soap("Leave", "approve", "code" to trip, "approve_status" to 2, "remark" to "Enjoy", token = tokenOf("1002", "brian123"))
        // MY_STATUS_TYPE picks the leave kind of request for the screen.
        val screen = start(MyStatusActivity::class.java, Intent(main, MyStatusActivity::class.java).putExtra("MY_STATUS_TYPE", RequestType.LEAVE))
        waitUntil("my pending leave") { list(screen).adapter!!.itemCount > 0 }
        return screen
    }

    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.recyclerview)

    private fun detail(screen: MyStatusActivity): NotifyDetailActivity {
        // Opens the first row and waits until the flow list has steps, because it loads after the
        // screen opens.
        rowsOf(list(screen))[0].performClick()
        val detail = follow(screen, NotifyDetailActivity::class.java)
        waitUntil("the approval flow") { detail.findViewById<RecyclerView>(R.id.notifyDetailRecyclerview).adapter!!.itemCount > 0 }
        return detail
    }

    /**
     * Deleting asks first; the confirm dialog must show the DelRequest text before its confirm
     * button is pressed.
     */
    private fun cancel(detail: Activity) {
        detail.findViewById<View>(R.id.deleteButton).performClick()
        assertEquals(detail.getString(R.string.DelRequest), text(dialog()!!.window!!.decorView, R.id.tv_note_mydialog))
        dialog()!!.findViewById<View>(R.id.tv_sure_mydialog).performClick()
    }

    @Test
    fun myApplicationsListThePendingAndTheDecidedRequests() {
        val screen = myLeave()
        assertEquals(screen.getString(R.string.L_MyStatus), text(screen, R.id.base_title))
        var row = rowsOf(list(screen)).single()
        assertEquals("Carla Mendes", text(row, R.id.tv_name_itemnl))
        assertEquals("Annual Leave", text(row, R.id.tv_type_itemnl))
        assertEquals("Pending", text(row, R.id.tv_states_itemnl))
        assertEquals("Dentist", text(row, R.id.tv_note_itemnl))
        screen.findViewById<View>(R.id.approvalsRadio).performClick()
        // The wait also checks the row's note, because the count alone would also match the
        // pending list shown before the switch.
        waitUntil("my approved leave") { list(screen).adapter!!.itemCount == 1 && text(rowsOf(list(screen))[0], R.id.tv_note_itemnl) == "Family trip" }
        row = rowsOf(list(screen)).single()
        assertEquals("Approved", text(row, R.id.tv_states_itemnl))
        assertEquals(screen.getColor(R.color.main), row.findViewById<TextView>(R.id.tv_states_itemnl).currentTextColor)
        screen.findViewById<View>(R.id.tv_reject_ms).performClick()
        // No rejected requests exist, so the placeholder shows and the list stays empty.
        waitUntil("my rejected leave") { screen.findViewById<View>(R.id.placeholderInclude).visibility == View.VISIBLE }
        assertEquals(0, list(screen).adapter!!.itemCount)
    }

    @Test
    fun aRequestOpensWithItsTimesAndApprovalFlow() {
        val screen = myLeave()
        val detail = detail(screen)
        assertEquals("Carla Mendes", text(detail, R.id.emplyoyeeName))
        // take(8) keeps just the clock part, so anything printed after the time is ignored.
        assertEquals("09:00 AM", text(detail, R.id.time1).take(8))
        assertEquals("06:00 PM", text(detail, R.id.time2).take(8))
        val steps = rowsOf(detail.findViewById(R.id.notifyDetailRecyclerview))
        // The flow lists the applicant first and then the pending approver, whose step hides its
        // bottom section.
        assertEquals(listOf("Carla Mendes", "Brian Osei"), steps.map { text(it, R.id.tv_name_itemad) })
        assertEquals(listOf("Applied", "Waiting for approval"), steps.map { text(it, R.id.tv_approve_itemad) })
        assertEquals("Dentist", text(steps[0], R.id.tv_remark_itemad))
        assertEquals(View.GONE, steps[1].findViewById<View>(R.id.lay_bottom_itemad).visibility)
        // The delete button shows only for a pending request; the approved one hides it.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.deleteButton).visibility)

        screen.findViewById<View>(R.id.approvalsRadio).performClick()
        waitUntil("my approved leave") { list(screen).adapter!!.itemCount == 1 && text(rowsOf(list(screen))[0], R.id.tv_note_itemnl) == "Family trip" }
        val decided = detail(screen)
        assertEquals(listOf("Applied", "Approved"), rowsOf(decided.findViewById(R.id.notifyDetailRecyclerview)).map { text(it, R.id.tv_approve_itemad) })
        assertEquals(View.GONE, decided.findViewById<View>(R.id.deleteButton).visibility)
    }

    @Test
    fun cancellingARequestSaysSoRefreshesMyListAndCloses() {
        val screen = myLeave()
        val detail = detail(screen)
        cancel(detail)
        // The answer dialog is waited on until its text is filled in, since the dialog is there
        // before the reply arrives.
        waitUntil("the answer") { dialog()!!.findViewById<TextView?>(R.id.tv_ads_main)?.text?.isNotEmpty() == true }
        assertEquals("Your leave request was cancelled", text(dialog()!!.window!!.decorView, R.id.tv_ads_main))
        waitUntil("my list without it") { list(screen).adapter!!.itemCount == 0 }
        // The detail stays open right after the answer and is gone within 2.5 s.
        assertFalse(detail.isFinishing)
        later(2500)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun aRequestDecidedMeanwhileCannotBeCancelled() {
        val screen = myLeave()
        val detail = detail(screen)
        // The approver decides the dentist request after its detail has opened, so the screen
        // still offers cancelling.
        soap("Leave", "approve", "code" to dentist, "approve_status" to 3, "remark" to "Busy week", token = tokenOf("1002", "brian123"))
        cancel(detail)
        waitUntil("the refusal") { toast() == "Only a pending request can be cancelled" }
        // After the refusal the detail stays open, unlike after a successful cancel.
        later(2500)
        assertFalse(detail.isFinishing)
    }
}
