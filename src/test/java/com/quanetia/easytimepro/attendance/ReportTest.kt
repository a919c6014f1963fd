/*
 * Drives the report screen under Robolectric. Each test logs in, fills the employee or department
 * tab, asks for the report and follows the web-view activity it starts, then reads the HTML page
 * that activity loads. reports() opens the screen after login and lastMonth() fills the two date
 * rows. report() finds the BaseWebView intent among the started activities, starts it and fetches
 * its URL, so the page's table rows can be matched with regular expressions. The last test opens
 * the web view with no extras.
 */
package com.quanetia.easytimepro.attendance

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.AreaListActivity
import com.quanetia.easytimepro.activity.BaseWebView
import com.quanetia.easytimepro.activity.DepartmentListActivity
import com.quanetia.easytimepro.activity.ReportActivity
import com.quanetia.easytimepro.requests.click
import com.quanetia.easytimepro.requests.pickTime
import com.quanetia.easytimepro.rowsOf
import com.quanetia.easytimepro.answered
import com.quanetia.easytimepro.utils.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.YearMonth
import java.time.ZoneId

/** Reports (J45) shown in the web page (J47), with the department (J48) and area (J49) pickers. */
class ReportTest : AppTest() {
    /**
     * Taken relative to today, so the picked days are always in a finished month; for example, in
     * March they are February 10 to 12.
     */
    private val month = YearMonth.now().minusMonths(1)

    private fun reports(): ReportActivity {
        val main = login("1001", "anna123")
        // The screen's intent is built from the logged-in main activity, and answered() is called
        // before the screen is handed back.
        val screen = start(ReportActivity::class.java, Intent(main, ReportActivity::class.java))
        answered()
        return screen
    }

    /** Picks the 10th to the 12th of last month with the two date rows. */
    private fun lastMonth(screen: ReportActivity, from: Int, to: Int, label: Int) {
        screen.click(from)
        screen.pickTime(month.atDay(10).atStartOfDay())
        screen.click(to)
        screen.pickTime(month.atDay(12).atStartOfDay())
        // Only the start label is checked: the 10th at local midnight, converted to epoch seconds
        // and formatted by TimeUtils.timedate with format 3.
        assertEquals(TimeUtils.timedate(month.atDay(10).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), 3), text(screen, label))
    }

    /** The report page opened, as the web view loads it. */
    private fun report(screen: ReportActivity): String {
        var intent: Intent? = null
        waitUntil("the report") {
            // Each nextStartedActivity call removes one intent from Robolectric's queue and
            // returns null once the queue is empty, so the sequence drains the queue up to the
            // first BaseWebView intent. waitUntil repeats the search until such an intent appears.
            intent = generateSequence { shadowOf(screen).nextStartedActivity }.firstOrNull { it.component?.className == BaseWebView::class.java.name }
            intent != null
        }
        val web = start(BaseWebView::class.java, intent)
        val url = web.intent.getStringExtra("WebUrl")!!
        // The extra must be 2; the default of 0 makes a missing extra fail.
        assertEquals(2, web.intent.getIntExtra("WebType", 0))
        // The web view must have loaded exactly the URL passed in the extra.
        assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // readText fetches the page from the URL itself, apart from the web view, so the rows can
        // be checked as text.
        return URL(url).readText()
    }

    /**
     * Only the ACTION_DOWN of Enter is sent to the search field.
     */
    private fun enter(screen: ReportActivity) =
        screen.findViewById<EditText>(R.id.et_search_mr).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))

    @Test
    fun aSearchOnTheEmployeeTabReportsThatEmployeeWithTheFieldsChosen() {
        val screen = reports()
        // By default the field list names all thirteen fields, separated by commas.
        assertEquals("Personnel No.,Name,Department,Date,Shift,Clock In,Clock Out,Work Time,Late (min),Early Leave (min),Absent,Leave,Overtime (min)",
            text(screen, R.id.tv_type_mr))
        // Enter with an empty search only toasts the search hint; the assertNull below proves no
        // web view was started.
        enter(screen)
        assertEquals(screen.getString(R.string.SearchHintReport), toast())
        answered()
        assertNull(generateSequence { shadowOf(screen).nextStartedActivity }.firstOrNull { it.component?.className == BaseWebView::class.java.name })

        screen.click(R.id.lay_type_mr)
        val fields = rowsOf(dialog()!!.findViewById(R.id.rlv_dialog_r))
        // Tapping these two rows and submitting must leave exactly them, in this order, as the
        // field list.
        for (name in listOf("Name", "Clock In")) fields.first { text(it, R.id.tv_name_itemsdr) == name }.performClick()
        dialog()!!.findViewById<View>(R.id.btn_sb).performClick()
        assertEquals("Name,Clock In", text(screen, R.id.tv_type_mr))
        lastMonth(screen, R.id.lay_time1_mr, R.id.lay_time2_mr, R.id.startTimeReport)
        // Searching for personnel number 1004 narrows the report to one employee.
        screen.findViewById<EditText>(R.id.et_search_mr).setText("1004")
        enter(screen)
        val page = report(screen)
        // The header row holds only the chosen fields, in the chosen order.
        assertEquals("<tr><th>Name</th><th>Clock In</th></tr>", Regex("<tr><th>.*?</tr>").find(page)!!.value)
        // Three data rows for the three days picked, each opening with the one employee's name.
        assertEquals(listOf("David Novak", "David Novak", "David Novak"), Regex("<tr><td>(.*?)</td>").findAll(page).map { it.groupValues[1] }.toList())
    }

    @Test
    fun theDepartmentTabReportsThePeopleOfThePickedDepartmentsAndAreas() {
        val screen = reports()
        // rb_sr switches to the department tab, which must make its layout visible.
        screen.click(R.id.rb_sr)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.lay_sr).visibility)

        screen.click(R.id.img_dep)
        val departments = follow(screen, DepartmentListActivity::class.java)
        answered()
        // The list has one top-level row; tapping it shows its sub-departments, each with a check
        // box.
        val office = rowsOf(departments.findViewById(R.id.rlv_sd)).single()
        office.findViewById<View>(R.id.main_layout).performClick()
        rowsOf(office.findViewById(R.id.recyclerview)).first { text(it, R.id.txt_data) == "Sales" }.findViewById<View>(R.id.checkbox).performClick()
        departments.click(R.id.lay_ok_sd)
        // Chosen names are shown joined, with a trailing comma.
        assertEquals("Sales,", text(screen, R.id.tv_depart_sr))

        screen.click(R.id.lay_aria)
        val areas = follow(screen, AreaListActivity::class.java)
        answered()
        // The area list likewise has one top-level row whose children carry check boxes.
        val germany = rowsOf(areas.findViewById(R.id.rlv_sr)).single()
        assertEquals("Germany", text(germany, R.id.artxt_data))
        germany.findViewById<View>(R.id.main_layout).performClick()
        rowsOf(germany.findViewById(R.id.arrecylearview)).first { text(it, R.id.artxt_data) == "Hamburg" }.findViewById<View>(R.id.archeckbox).performClick()
        areas.click(R.id.lay_ok_sd)
        assertEquals("Hamburg,", text(screen, R.id.tv_ar_sr))

        lastMonth(screen, R.id.lay_time1_sr, R.id.lay_time2_sr, R.id.tv_time1_sr)
        // On this tab the report is asked for with the view button, not with Enter.
        screen.click(R.id.bt_view_report)
        val page = report(screen)
        // Each of the three rows starts with personnel number 1003, the only person matching both
        // picks.
        assertEquals(listOf("1003", "1003", "1003"), Regex("<tr><td>(.*?)</td>").findAll(page).map { it.groupValues[1] }.toList())
    }

    @Test
    fun theWebPageOpenedWithoutExtrasLoadsNothing() {
        // With no extras, the web view keeps its default title and loads no URL.
        val web = start(BaseWebView::class.java)
        assertEquals("Report", text(web, R.id.base_title))
        assertNull(shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
