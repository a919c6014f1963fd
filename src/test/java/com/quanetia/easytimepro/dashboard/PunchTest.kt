/*
 * Robolectric tests of the dashboard's punch dialog, run with the Places and Media shadows in
 * place of the real ones. Each test logs in a user, opens the dialog with punchDialog and drives
 * its views by id. It then checks the toasts, the error text and what punchesToday and visitsToday
 * report as sent. The attendance tests show that a punch is held until a location fix exists, and
 * that a required photo or work code stops it before sending. The outdoor test steps through the
 * dialog's own error messages, a server refusal and a punch tied to a scheduled visit.
 */
package com.quanetia.easytimepro.dashboard

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.utils.PreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [Places::class, Media::class])
class PunchTest : AppTest() {
    @Test
    fun anAttendancePunchWaitsForAFixAndIsSentWithItsPhotoTypeAndPlaceAndListed() {
        // Turning capture on gives the dialog the photo cell that photo() fills below.
        setting("enable_capture", "1")
        Media.install()
        gps(true)
        val main = login("1003", "carla123")
        val punch = punchDialog(main)
        photo(main, punch, R.id.lay_camera_pp, R.id.img_camera_pp)
        pick(punch.findViewById(R.id.spinner_function), 0)
        assertEquals("Check In", text(punch, R.id.spinner_function))
        punch.findViewById<View>(R.id.bt_ok).performClick()
        later(300)
        // No fix exists yet, so after 300 ms the punch must still be held; an empty result proves
        // it was not sent without a place.
        assertTrue(punchesToday().isEmpty())
        fix(53.5436, 9.9886)
        val list = main.findViewById<RecyclerView>(R.id.rlvRecordMain)
        // Only once fix() supplies a location does the punch go out, and the day's list reaches
        // one row; the test polls because the send finishes later.
        waitUntil("the punch in today's list") { list.adapter!!.itemCount == 1 }
        // The message dialog's address and the sent record's describe field must both carry the
        // place resolved for that fix.
        assertEquals("Am Sandtorkai 1, 20457 Hamburg", text(dialog()!!.window!!.decorView, R.id.tv_ads_main))
        val sent = punchesToday().single()
        assertEquals("Check In", sent.getString("punch_type"))
        assertEquals("Am Sandtorkai 1, 20457 Hamburg", sent.getString("describe"))
    }

    @Test
    fun theAttendancePunchAsksForThePhotoAndWorkCodeTheCompanyRequires() {
        setting("enable_capture", "1")
        setting("enable_workcode", "1")
        (company("work_codes") as MutableList<*>).clear()
        Media.install()
        fix(53.5436, 9.9886)
        val main = login("1003", "carla123")
        // The company settings load after login, so the dialog is opened only once ISPhoto is "1";
        // its forced-photo marker depends on that value.
        waitUntil("the settings") { PreferencesUtils.getString("ISPhoto") == "1" }
        val punch = punchDialog(main)
        assertEquals(View.VISIBLE, punch.findViewById<View>(R.id.tv_isforce_photo).visibility)
        punch.findViewById<View>(R.id.bt_ok).performClick()
        // The first click has no photo, so the photo rule is checked before the work-code rule.
        assertEquals(main.getString(R.string.NophotoTip), toast())
        photo(main, punch, R.id.lay_camera_pp, R.id.img_camera_pp)
        punch.findViewById<View>(R.id.bt_ok).performClick()
        assertEquals(main.getString(R.string.workcode_required), toast())
        later(500)
        // Both refusals happen before anything is sent, so the server holds no punch.
        assertTrue(punchesToday().isEmpty())
    }

    @Test
    fun anOutdoorPunchNeedsAPhotoATypeAndForCheckingOutASummaryAndIsSentForTheScheduledVisit() {
        Media.install()
        fix(53.5431, 10.0402)
        val main = login("1003", "carla123")
        val punch = punchDialog(main)
        punch.findViewById<View>(R.id.outdoorPunchRadio).performClick()
        assertEquals(View.VISIBLE, punch.findViewById<View>(R.id.outdoorPunchLayout).visibility)
        punch.findViewById<View>(R.id.out_bt_ok).performClick()
        // On the outdoor layout, problems go into errorText with a " **" prefix rather than into a
        // toast.
        assertEquals(" **" + main.getString(R.string.outdoor_no_photo), text(punch, R.id.errorText))
        photo(main, punch, R.id.out_lay_camera_pp, R.id.outdoor_img_camera_pp)
        // Type item 1 is a check-out, which also needs a summary.
        pick(punch.findViewById(R.id.outdoor_spinner_function), 1)
        punch.findViewById<View>(R.id.out_bt_ok).performClick()
        assertEquals(" ** Please add Summary", text(punch, R.id.errorText))
        // the server refuses a check-out with no check-in, and the dialog says why
        punch.findViewById<EditText>(R.id.summary).setText("Delivered the parts")
        punch.findViewById<View>(R.id.out_bt_ok).performClick()
        val error = punch.findViewById<View>(R.id.errorText)
        // The server's refusal arrives later, so the test waits until errorText is shown with that
        // message.
        waitUntil("the refusal") { error.isShown && text(punch, R.id.errorText).startsWith("** You have not checked in at ") }
        pick(punch.findViewById(R.id.outdoor_spinner_function), 0)
        // Schedule type item 1 reveals the schedule layout, with the schedule and client of the
        // planned visit preselected.
        pick(punch.findViewById(R.id.scheduleTypeSpinner), 1)
        assertEquals(View.VISIBLE, punch.findViewById<View>(R.id.scheduleNameLayout).visibility)
        assertEquals("Hamburg customer visits", text(punch, R.id.scheduleNameSpinner))
        assertEquals("Elbe Technik KG", text(punch, R.id.companyNameSpinner))
        punch.findViewById<EditText>(R.id.summary).setText("Delivered the parts")
        punch.findViewById<View>(R.id.out_bt_ok).performClick()
        // The dialog leaves the window only after the outdoor punch is accepted.
        waitUntil("the outdoor punch") { !punch.isAttachedToWindow }
        assertEquals("Outdoor Check In", punchesToday().single().getString("punch_type"))
        // A punch for a scheduled visit also records a visit carrying that schedule and client.
        val visit = visitsToday(scheduled = true).single()
        assertEquals("Hamburg customer visits", visit.getString("schedule_name"))
        assertEquals("Elbe Technik KG", visit.getString("client_name"))
    }
}
