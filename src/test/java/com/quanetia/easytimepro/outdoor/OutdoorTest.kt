/*
 * Robolectric tests of the outdoor screens: the personal report, the track report, the client
 * list, the scheduled-employee list and the user's own schedule. The helpers at the top seed
 * outdoor punches directly through the SOAP outdoor service as the logged-in user. They also read
 * RecyclerView counts and rows, confirm wheel pickers and tap the report map where a marker sits.
 * The report tests seed visits first. They then step through each date-picker validation toast
 * before viewing the report, checking its visit row and tapping a marker to open the map panel.
 * The list tests wait for the server's rows, type into the search field and open a row's details.
 */
package com.quanetia.easytimepro.outdoor

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.lib.WheelView
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.answered
import com.quanetia.easytimepro.loadMore
import com.quanetia.easytimepro.dashboard.company
import com.quanetia.easytimepro.field
import com.quanetia.easytimepro.read
import com.quanetia.easytimepro.activity.outdoor.ClientListActivity
import com.quanetia.easytimepro.activity.outdoor.MyReportActivity
import com.quanetia.easytimepro.activity.outdoor.OutdoorTrackReportActivity
import com.quanetia.easytimepro.activity.outdoor.ScheduleEmployeeListActivity
import com.quanetia.easytimepro.activity.outdoor.SchedulePlannerEmployeeDetailActivity
import com.quanetia.easytimepro.activity.outdoor.SchedulePlannerMyScheduleActivity
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.ksoap2.serialization.SoapSerializationEnvelope
import java.time.LocalDate

class OutdoorTest : AppTest() {
    /**
     * ISO date of the test run (LocalDate.toString gives yyyy-MM-dd); it is used both in the
     * seeded punches and in the expected report text, so both refer to the same day.
     */
    private val today = LocalDate.now().toString()

    /**
     * Item count of the list's adapter; the !! throws if no adapter has been set yet, so callers
     * poll it inside waitUntil.
     */
    private fun count(activity: Activity, list: Int) = activity.findViewById<RecyclerView>(list).adapter!!.itemCount

    private fun row(activity: Activity, list: Int, position: Int): View {
        // The 50 ms pause lets layout bind the holder; findViewHolderForAdapterPosition returns
        // null for an unbound position and the !! would then throw.
        later(50)
        return activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Report rows are plain children of textViewContainer rather than RecyclerView items, so they
     * are read by index.
     */
    private fun rows(activity: Activity): List<View> = activity.findViewById<ViewGroup>(R.id.textViewContainer).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }
    }

    /** Opens a picker by [field], turns its [wheel] to [item] and presses OK. */
    private fun pick(activity: Activity, field: Int, wheel: Int = 0, item: Int = -1) {
        activity.findViewById<View>(field).performClick()
        // With the default item -1 the wheel is left alone and OK accepts the picker's preset; the
        // reports then take that preset as today's date.
        if (item >= 0) activity.findViewById<WheelView>(wheel).currentItem = item
        activity.findViewById<View>(R.id.lay_ok_dialog).performClick()
    }

    private fun says(activity: Activity, button: Int, message: String) {
        // The message must be exactly the latest toast, trailing spaces included.
        activity.findViewById<View>(button).performClick()
        assertEquals(message, toast())
    }

    /** An outdoor check-in (0) or check-out (1) of the logged-in user today (setup). */
    private fun punch(on: Activity, client: Int, type: Int, time: String, summary: String = "", longitude: Double = 9.99) {
        // Every seeded punch shares schedule type 0, schedule "1", latitude 53.54 and an empty
        // capture; only client, type, time, summary and longitude vary.
        val params = SoapParams()
        for ((key, value) in mapOf("date" to today, "schedule_type" to 0, "punch_type" to type, "punch_time" to time,
            "schedule_id" to "1", "client_id" to client, "summary" to summary, "longitude" to longitude, "latitude" to 53.54, "capture" to "")) {
            params.put(key, value)
        }
        // code stays null until onFinish runs; the test blocks on it and then requires status "1",
        // so a refused setup punch fails the test at once.
        var code: String? = null
        // The endpoint is the stored IPAddress preference plus the service path, so a login must
        // come first.
        SoapUtil.getInstance(on).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppOutDoorManagement/soap", "apply",
            params, false, null, object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(data: Any?, result: SoapSerializationEnvelope?, desc: String?) {}
                override fun onFailure(exception: Exception?, message: String?) {}
                override fun onFinish(status: String?, desc: String?) {
                    code = status
                }
            })
        waitUntil("the punch") { code != null }
        assertEquals("1", code)
    }

    private fun visitOfCarla(on: Activity) {
        // Client 1 gets a check-in at 10:05 and a check-out at 10:50 with a summary, then client 3
        // gets a lone check-in at 11:30 at longitude 10.1 instead of 9.99; the reports show these
        // as two rows and two markers.
        punch(on, 1, 0, "10:05:00")
        punch(on, 1, 1, "10:50:00", "Samples delivered")
        punch(on, 3, 0, "11:30:00", longitude = 10.1) // 40 dp east of the first on the map
    }

    private fun assertVisit(report: Activity) {
        // Row 0 is the finished visit pairing the 10:05 check-in with the 10:50 check-out; the
        // second row is client 3's open check-in.
        waitUntil("the report") { rows(report).size == 2 }
        val visit = rows(report)[0]
        assertEquals("Hafen Logistik AG", text(visit, R.id.clientName))
        // The label puts ":" right after "at" and ends with today's date.
        assertEquals("Check-In at :10:05:00 Check-Out at :10:50:00 $today", text(visit, R.id.checkinOutText))
        assertEquals("Hamburg customer visits", text(visit, R.id.scheduleNameTextView))
        assertEquals("Samples delivered", text(visit, R.id.summaryText))
    }

    /** Taps the first visit's marker, 40 dp west of the last one, whose pin the camera puts at the map's centre. */
    private fun tapTheMarker(report: FragmentActivity) {
        later(50)
        val map = report.supportFragmentManager.findFragmentById(R.id.mMapView)!!.requireView()
        // The pixel offset is 40 dp times the density: on a 320 px wide map at density 1, x = 160
        // - 40 = 120.
        val x = map.width / 2f - 40 * map.resources.displayMetrics.density
        val y = map.height / 2f - 10 * map.resources.displayMetrics.density
        // A DOWN and an UP at the same point make a single tap on the map view.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
    }

    /** How many markers the report's map holds. */
    private fun markers(report: FragmentActivity) =
        (report.supportFragmentManager.findFragmentById(R.id.mMapView)!!.read("map")!!.read("markers") as List<*>).size

    @Test
    fun myOutdoorReportShowsTheVisitsOfTheChosenDays() {
        val main = login("1003", "carla123")
        visitOfCarla(main)
        val report = start(MyReportActivity::class.java, MyReportActivity.newIntent(main))
        // The personal report checks the start date first, then the end date, then their order.
        says(report, R.id.viewMyReport, "Please Select Start Date")
        pick(report, R.id.startTimeLayout)
        assertEquals(today, text(report, R.id.startTimeText))
        says(report, R.id.viewMyReport, "Please Select End Date")
        // Turning the end picker's year wheel to item 0 gives an end date before today's start,
        // which triggers the order toast.
        pick(report, R.id.endTimeLayout, R.id.year, 0)
        says(report, R.id.viewMyReport, "The Start Date must be before the End Date")
        pick(report, R.id.endTimeLayout)
        report.findViewById<View>(R.id.viewMyReport).performClick()
        assertVisit(report)
        tapTheMarker(report)
        val panel = report.findViewById<View>(R.id.mapDataLayout)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("Hafen Logistik AG", text(panel, R.id.clientName))
        assertEquals("Samples delivered", text(panel, R.id.summaryText))
        // Viewing the report a second time must still leave two markers, one per seeded client, so
        // a reload replaces the markers rather than adding to them.
        report.findViewById<View>(R.id.viewMyReport).performClick()
        answered()
        assertEquals(2, markers(report))
        // Switching to the schedule tab clears the chosen dates, so viewing asks for a start date
        // again.
        report.findViewById<View>(R.id.myScheduleRadio).performClick()
        says(report, R.id.viewMyReport, "Please Select Start Date")

        report.findViewById<View>(R.id.outdoorPunchRadio).performClick()
        // The unscheduled tab has its own date pickers; the seeded visits are not listed there, so
        // the no-data view shows.
        pick(report, R.id.unSchedulestartTimeLayout)
        pick(report, R.id.unScheduleEndTimeLayout)
        report.findViewById<View>(R.id.unScheduleReport).performClick()
        waitUntil("no unscheduled visits") { report.findViewById<View>(R.id.noDataAvailable).visibility == View.VISIBLE }
    }

    @Test
    fun theTrackReportShowsAPickedEmployeesVisitsOrOnesOwn() {
        visitOfCarla(login("1003", "carla123"))
        // The visits are seeded as user 1003, and the stored user is reset before 1002 logs in to
        // view them.
        AppUtils.resetUserInfo()
        val main = login("1002", "brian123")
        val report = start(OutdoorTrackReportActivity::class.java, OutdoorTrackReportActivity.newIntent(main))
        report.findViewById<View>(R.id.staffRadio).performClick()
        says(report, R.id.viewStaffReport, "Please Select Employee ")
        // The employee list loads after the tab opens, so the picker is clicked on each poll until
        // its options1 wheel exists.
        waitUntil("the employees") { report.findViewById<View>(R.id.personnelNoLayout).let { it.performClick(); it.rootView.findViewById<View?>(R.id.options1) != null } }
        // Wheel item 1 is employee 1003, whose visits were seeded, as the next assertion checks.
        report.findViewById<WheelView>(R.id.options1).currentItem = 1
        report.findViewById<View>(R.id.lay_ok_dialog).performClick()
        assertEquals("Carla Mendes-1003", text(report, R.id.personnelNoText))
        // Unlike the personal report, this tab asks for the end date before the start date.
        says(report, R.id.viewStaffReport, "Please Select End Date")
        pick(report, R.id.staffEndTimeLayout)
        says(report, R.id.viewStaffReport, "Please Select Start Date")
        pick(report, R.id.staffStartTimeLayout)
        report.findViewById<View>(R.id.viewStaffReport).performClick()
        assertVisit(report)
        tapTheMarker(report)
        assertEquals("Hafen Logistik AG", text(report.findViewById<View>(R.id.mapDataLayout), R.id.clientName))
        report.findViewById<View>(R.id.viewStaffReport).performClick()
        answered()
        assertEquals(2, markers(report))

        report.findViewById<View>(R.id.myRadio).performClick()
        pick(report, R.id.startTimeLayout)
        pick(report, R.id.endTimeLayout)
        report.findViewById<View>(R.id.viewMyReport).performClick()
        // User 1002 has no visits of its own, so the own tab shows the no-data view.
        waitUntil("no own visits") { report.findViewById<View>(R.id.noDataAvailable).visibility == View.VISIBLE }
        // Cycling through the other tabs back to the own tab clears its dates, so viewing asks for
        // a start date again.
        for (tab in listOf(R.id.staffRadio, R.id.unScheduledRadio, R.id.myRadio)) report.findViewById<View>(tab).performClick()
        says(report, R.id.viewMyReport, "Please Select Start Date")
    }

    @Test
    fun bothReportsShowAVisitWithNeitherPlaceNorPhotoUnderTheFilterShown() {
        val main = login("1003", "carla123")
        punch(main, 1, 0, "10:05:00")
        (company("punchLog") as List<*>).last()!!.let { it.field("latitude").set(it, null); it.field("capture").set(it, null) }
        val mine = start(MyReportActivity::class.java, MyReportActivity.newIntent(main))
        pick(mine, R.id.startTimeLayout)
        pick(mine, R.id.endTimeLayout)
        mine.findViewById<View>(R.id.viewMyReport).performClick()
        waitUntil("the visit") { rows(mine).size == 1 }
        val track = start(OutdoorTrackReportActivity::class.java, OutdoorTrackReportActivity.newIntent(main))
        // The other tabs are visited before the own tab, so the row is checked under the filter
        // that is shown last.
        for (tab in listOf(R.id.unScheduledRadio, R.id.staffRadio, R.id.myRadio)) track.findViewById<View>(tab).performClick()
        pick(track, R.id.startTimeLayout)
        pick(track, R.id.endTimeLayout)
        track.findViewById<View>(R.id.viewMyReport).performClick()
        waitUntil("the scheduled visit") { rows(track).size == 1 }
    }

    @Test
    fun theClientListSearchesAsOneTypesAndShowsAClientsDetails() {
        val clients = start(ClientListActivity::class.java, ClientListActivity.newIntent(login("1001", "anna123")))
        // Four clients load in all; typing "Berlin" filters the list to two as the text changes,
        // without any search button.
        waitUntil("the clients") { count(clients, R.id.customerRecyclerview) == 4 }
        assertEquals("Hafen Logistik AG", text(row(clients, R.id.customerRecyclerview, 0), R.id.textHeading))
        clients.findViewById<EditText>(R.id.et_search_contact).setText("Berlin")
        waitUntil("the Berlin clients") { count(clients, R.id.customerRecyclerview) == 2 }
        row(clients, R.id.customerRecyclerview, 0).findViewById<View>(R.id.root).performClick()
        val details = dialog()!!
        assertEquals("Mira Schulz", text(details.findViewById<View>(R.id.contactPersonEditText), R.id.contactPersonEditText))
        assertEquals("+49 30 5551002", text(details.findViewById<View>(R.id.portEditText), R.id.portEditText))
        // The allowed punch distance is shown as a double, hence "150.0".
        assertEquals("150.0", text(details.findViewById<View>(R.id.punchAllowedEdit), R.id.punchAllowedEdit))
        details.findViewById<View>(R.id.okButton).performClick()
        // After OK the dialog is given a second to close.
        later(1000)
        assertEquals(false, details.isShowing)
        row(clients, R.id.customerRecyclerview, 1).findViewById<View>(R.id.root).performClick()
        assertEquals("Tim Braun", text(dialog()!!.findViewById<View>(R.id.contactPersonEditText), R.id.contactPersonEditText))
    }

    @Test
    fun scheduledEmployeesOpenTheirScheduleWithItsVisits() {
        val list = start(ScheduleEmployeeListActivity::class.java, ScheduleEmployeeListActivity.newIntent(login("1001", "anna123")))
        waitUntil("the scheduled employees") { count(list, R.id.rlv_contact) == 3 }
        // loadMore asks for page 2, which is empty, so the count must stay 3 rather than drop or
        // repeat rows.
        loadMore(list.findViewById(R.id.rlv_contact)) // page 2, which is empty
        assertEquals(3, count(list, R.id.rlv_contact))
        list.findViewById<EditText>(R.id.et_search_contact).setText("Farid")
        waitUntil("Farid's schedule") { count(list, R.id.rlv_contact) == 1 }
        assertEquals("Farid Haddad", text(row(list, R.id.rlv_contact, 0), R.id.textHeading))
        row(list, R.id.rlv_contact, 0).findViewById<View>(R.id.root).performClick()
        val detail = follow(list, SchedulePlannerEmployeeDetailActivity::class.java)
        assertEquals("Maintenance round", text(detail, R.id.scheduleNameEditText))
        // The scheduled start date is expected three days before today.
        assertEquals(LocalDate.now().minusDays(3).toString(), text(detail, R.id.startDate))
        assertEquals("Emma Larsen", text(detail, R.id.assignedByEdit))
        val visits = rows(detail)
        assertEquals(3, visits.size)
        assertEquals("Elbe Technik KG", text(visits[0], R.id.tv_name_itemad))
        assertEquals("Time (08:30 - 10:00)", text(visits[0], R.id.tv_approve_itemad))
        assertEquals("Visit 3", text(visits[2], R.id.tv_time_itemad))
    }

    @Test
    fun myScheduleListsTodaysPlannerAndOpensItsVisits() {
        val main = login("1003", "carla123")
        val mine = start(SchedulePlannerMyScheduleActivity::class.java, SchedulePlannerMyScheduleActivity.newIntent(main, true))
        assertEquals(main.getString(R.string.my_schedule), text(mine, R.id.base_title))
        waitUntil("today's schedule") { count(mine, R.id.rlv_my_schedule) == 1 }
        assertEquals("Hamburg customer visits", text(row(mine, R.id.rlv_my_schedule, 0), R.id.tv_schedule_name))
        row(mine, R.id.rlv_my_schedule, 0).performClick()
        val detail = follow(mine, SchedulePlannerEmployeeDetailActivity::class.java)
        assertEquals("Hamburg customer visits", text(detail, R.id.scheduleNameEditText))
        // Opened from the user's own schedule, the detail hides the start-date row.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.startDatelayout).visibility)
        assertEquals(listOf("Hafen Logistik AG", "Elbe Technik KG"), rows(detail).map { text(it, R.id.tv_name_itemad) })
    }

    @Test
    fun myScheduleSaysSoWhenThereIsNone() {
        val mine = start(SchedulePlannerMyScheduleActivity::class.java, SchedulePlannerMyScheduleActivity.newIntent(login("1004", "david123"), true))
        waitUntil("the empty schedule") { mine.findViewById<View>(R.id.tv_no_schedule).visibility == View.VISIBLE }
        // The empty schedule shows its message and leaves the list with no items.
        assertEquals(0, count(mine, R.id.rlv_my_schedule))
    }
}
