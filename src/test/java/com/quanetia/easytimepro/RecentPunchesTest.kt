/*
 * Tests the recent punches screens opened from the dashboard's recent punches entry. recent logs
 * in and clicks that entry, follow picks up the screen it started, and days reads the grouped list
 * as pairs of a day's date and its punches. The user decides which screen opens: 1001 and 1002 get
 * the screen with an own-punches tab and a staff tab, while 1003 goes straight to one person's
 * punches. Some tests change the server's employee records or upload punches before logging in, so
 * the app loads the changed data.
 */
package com.quanetia.easytimepro

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.quanetia.easytimepro.activity.RecentPunchesActivity
import com.quanetia.easytimepro.activity.RecentPunchesPerson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

/** Recent punches (J59) and one person's punches (J60), opened from the dashboard's recent punches. */
class RecentPunchesTest : AppTest() {
    private fun list(screen: Activity, id: Int) = screen.findViewById<RecyclerView>(id)

    /**
     * LocalDate.toString gives yyyy-MM-dd, the form the group titles are expected in, e.g. day(2)
     * is the day before yesterday.
     */
    private fun day(ago: Long) = LocalDate.now().minusDays(ago).toString()

    /** Each day group shown: its date and its punches as "time type place". */
    private fun days(screen: Activity) = rowsOf(list(screen, R.id.lv_rencent_m)).map { group ->
        text(group, R.id.tv_title_item_mpunches) to rowsOf(group.findViewById(R.id.rlv_item_mpunches)).map {
            // Keeps only what follows the first space of the time field, dropping its leading
            // part, then appends type and place.
            text(it, R.id.tv_time_detail).substringAfter(" ") + " " + text(it, R.id.tv_type_detail) + " " + text(it, R.id.tv_ads_detail)
        }
    }

    /**
     * Returns the dashboard rather than the new screen, so the caller can follow whichever screen
     * the click started.
     */
    private fun recent(user: String, password: String): Activity {
        val main = login(user, password)
        main.findViewById<View>(R.id.ll_recent).performClick()
        return main
    }

    @Test
    fun theAdminFindsAColleagueAndOpensTheirPunches() {
        (server.store().read("employees") as List<*>).single { it!!.read("pin") == "1003" }!!.let { it.field("photo").set(it, null) }
        val screen = follow(recent("1001", "anna123"), RecentPunchesActivity::class.java)
        // The second tab is clicked only after ll_scwu shows the own-punches part of the screen.
        waitUntil("my punches") { screen.findViewById<View>(R.id.ll_scwu).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.rb_house_check_2).performClick()
        waitUntil("the staff") { list(screen, R.id.lv_rencent_e).adapter!!.itemCount > 0 }
        // Five rows in work-number order, and the logged-in admin 1001 is not among them.
        assertEquals(listOf("1002", "1003", "1004", "1005", "1006"), rowsOf(list(screen, R.id.lv_rencent_e)).map { text(it, R.id.tv_workno_iteme) })
        screen.findViewById<EditText>(R.id.et_search_employee).setText("far")
        // Waiting for exactly one row covers the filtered answer arriving after the text changes.
        waitUntil("the search") { list(screen, R.id.lv_rencent_e).adapter!!.itemCount == 1 }
        val farid = rowsOf(list(screen, R.id.lv_rencent_e)).single()
        assertEquals("Farid Haddad", text(farid, R.id.tv_name_iteme))
        farid.performClick()
        val person = follow(screen, RecentPunchesPerson::class.java)
        // The tapped row's pin reaches the person screen as the PersonPin extra.
        assertEquals("1006", person.intent.getStringExtra("PersonPin"))
        waitUntil("Farid's punches") { list(person, R.id.lv_rencent_m).adapter!!.itemCount > 0 }
        // Exactly one day group, two days back, with a check-in and a check-out at the same place.
        assertEquals(listOf(day(2) to listOf("07:58 AM Check In Hamburg depot", "04:50 PM Check Out Hamburg depot")), days(person))
    }

    @Test
    fun anApproverSeesHisDaysAndOnlyHisDepartmentsStaff() {
        val screen = follow(recent("1002", "brian123"), RecentPunchesActivity::class.java)
        waitUntil("my punches") { list(screen, R.id.lv_rencent_m).adapter!!.itemCount > 0 }
        // Groups run newest first, and yesterday has no group for this user.
        assertEquals(listOf(day(2), day(3)), days(screen).map { it.first })
        assertEquals(listOf("09:12 AM Check In Berlin office, main entrance", "06:01 PM Check Out Berlin office, main entrance"), days(screen)[0].second)
        screen.findViewById<View>(R.id.rb_house_check_2).performClick()
        waitUntil("the staff") { list(screen, R.id.lv_rencent_e).adapter!!.itemCount > 0 }
        // Only one colleague is listed for this approver.
        assertEquals(listOf("Carla Mendes"), rowsOf(list(screen, R.id.lv_rencent_e)).map { text(it, R.id.tv_name_iteme) })
    }

    @Test
    fun anEmployeeGoesStraightToHisOwnPunches() {
        val person = follow(recent("1003", "carla123"), RecentPunchesPerson::class.java)
        // With no tabs, the person screen opens on the user's own pin.
        assertEquals("1003", person.intent.getStringExtra("PersonPin"))
        waitUntil("my punches") { list(person, R.id.lv_rencent_m).adapter!!.itemCount > 0 }
        assertEquals(listOf(day(1), day(2), day(3)), days(person).map { it.first })
    }

    @Test
    fun switchingTabsBeforeMyPunchesArriveKeepsThemOnMyTab() {
        // Stops after create, so the tab switch comes before start and resume, while the own
        // punches can't have arrived yet.
        val opening = Robolectric.buildActivity(RecentPunchesActivity::class.java, shadowOf(recent("1002", "brian123")).nextStartedActivity).create()
        opening.get().findViewById<View>(R.id.rb_house_check_2).performClick()
        val screen = opening.start().postCreate(null).resume().visible().get()
        // Both counts must settle: the own punches still fill the own list although the staff tab
        // was active when they arrived.
        waitUntil("my punches and the staff") { list(screen, R.id.lv_rencent_m).adapter!!.itemCount == 2 && list(screen, R.id.lv_rencent_e).adapter!!.itemCount == 1 }
        assertEquals(listOf("Carla Mendes"), rowsOf(list(screen, R.id.lv_rencent_e)).map { text(it, R.id.tv_name_iteme) })
        assertEquals(2, list(screen, R.id.lv_rencent_m).adapter!!.itemCount)
    }

    @Test
    fun loadingMoreOfASearchBringsOnlyMoreMatches() {
        @Suppress("UNCHECKED_CAST") val staff = server.store().read("employees") as MutableList<Any>
        val farid = staff.last()
        repeat(10) { i ->
            staff.add(farid.javaClass.getConstructor().newInstance().also { e ->
                farid.javaClass.declaredFields.forEach { it.isAccessible = true; it.set(e, it.get(farid)) }
                // Each copy takes every field of the last employee, then gets its own pin and
                // name, e.g. i = 0 gives pin 2001 and name "Temp 0".
                e.field("pin").set(e, "${2001 + i}")
                e.field("name").set(e, "Temp $i")
            })
        }
        val screen = follow(recent("1001", "anna123"), RecentPunchesActivity::class.java)
        screen.findViewById<View>(R.id.rb_house_check_2).performClick()
        // The first page holds 9 rows of the 15 other employees, so more are left to load.
        waitUntil("the staff") { list(screen, R.id.lv_rencent_e).adapter!!.itemCount == 9 }
        screen.findViewById<EditText>(R.id.et_search_employee).setText("far")
        waitUntil("the search") { list(screen, R.id.lv_rencent_e).adapter!!.itemCount == 1 }
        // The next page must be of the search: loading more still lists only the one match.
        loadMore(list(screen, R.id.lv_rencent_e))
        assertEquals(listOf("Farid Haddad"), rowsOf(list(screen, R.id.lv_rencent_e)).map { text(it, R.id.tv_name_iteme) })
    }

    @Test
    fun aFailedLoadMoreOfMyPunchesAsksForTheSamePageAgain() {
        val carla = tokenOf("1003", "carla123")
        // Today's noon as epoch seconds; ago * 86400 steps back whole days, e.g. ago = 4 gives
        // noon four days ago.
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        // Days 1 to 3 already have punches, and days 4 to 11 add eight more, making 11 days, one
        // more than the first page of 10.
        for (ago in 4L..11L) soap("ClockIn", "upload_transaction", "punch_time" to noon - ago * 86400, token = carla)
        val list = list(follow(recent("1003", "carla123"), RecentPunchesPerson::class.java), R.id.lv_rencent_m)
        waitUntil("my first ten days") { list.adapter!!.itemCount == 10 }
        // The failed load must not move the page forward, so the next load-more still fetches the
        // 11th day, neither skipping nor repeating one.
        loadMoreUnreachable(list)
        loadMore(list)
        assertEquals(11, list.adapter!!.itemCount)
    }
}
