package com.quanetia.easytimepro

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.quanetia.easytimepro.activity.RecentPunchesActivity
import com.quanetia.easytimepro.activity.RecentPunchesPerson
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

/** Recent punches (J59) and one person's punches (J60), opened from the dashboard's recent punches. */
class RecentPunchesTest : AppTest() {
    private fun list(screen: Activity, id: Int) = screen.findViewById<RecyclerView>(id)

    private fun day(ago: Long) = LocalDate.now().minusDays(ago).toString()

    /** Each day group shown: its date and its punches as "time type place". */
    private fun days(screen: Activity) = rowsOf(list(screen, R.id.lv_rencent_m)).map { group ->
        text(group, R.id.tv_title_item_mpunches) to rowsOf(group.findViewById(R.id.rlv_item_mpunches)).map {
            text(it, R.id.tv_time_detail).substringAfter(" ") + " " + text(it, R.id.tv_type_detail) + " " + text(it, R.id.tv_ads_detail)
        }
    }

    private fun recent(user: String, password: String): Activity {
        val main = login(user, password)
        main.findViewById<View>(R.id.ll_recent).performClick()
        return main
    }

    @Test
    fun theAdminFindsAColleagueAndOpensTheirPunches() {
        val screen = follow(recent("1001", "anna123"), RecentPunchesActivity::class.java)
        waitUntil("my punches") { screen.findViewById<View>(R.id.ll_scwu).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.rb_house_check_2).performClick()
        waitUntil("the staff") { list(screen, R.id.lv_rencent_e).adapter!!.itemCount > 0 }
        assertEquals(listOf("1002", "1003", "1004", "1005", "1006"), rowsOf(list(screen, R.id.lv_rencent_e)).map { text(it, R.id.tv_workno_iteme) })
        screen.findViewById<EditText>(R.id.et_search_employee).setText("far")
        waitUntil("the search") { list(screen, R.id.lv_rencent_e).adapter!!.itemCount == 1 }
        val farid = rowsOf(list(screen, R.id.lv_rencent_e)).single()
        assertEquals("Farid Haddad", text(farid, R.id.tv_name_iteme))
        farid.performClick()
        val person = follow(screen, RecentPunchesPerson::class.java)
        assertEquals("1006", person.intent.getStringExtra("PersonPin"))
        waitUntil("Farid's punches") { list(person, R.id.lv_rencent_m).adapter!!.itemCount > 0 }
        assertEquals(listOf(day(2) to listOf("07:58 AM Check In Hamburg depot", "04:50 PM Check Out Hamburg depot")), days(person))
    }

    @Test
    fun anApproverSeesHisDaysAndOnlyHisDepartmentsStaff() {
        val screen = follow(recent("1002", "brian123"), RecentPunchesActivity::class.java)
        waitUntil("my punches") { list(screen, R.id.lv_rencent_m).adapter!!.itemCount > 0 }
        assertEquals(listOf(day(2), day(3)), days(screen).map { it.first })
        assertEquals(listOf("09:12 AM Check In Berlin office, main entrance", "06:01 PM Check Out Berlin office, main entrance"), days(screen)[0].second)
        screen.findViewById<View>(R.id.rb_house_check_2).performClick()
        waitUntil("the staff") { list(screen, R.id.lv_rencent_e).adapter!!.itemCount > 0 }
        assertEquals(listOf("Carla Mendes"), rowsOf(list(screen, R.id.lv_rencent_e)).map { text(it, R.id.tv_name_iteme) })
    }

    @Test
    fun anEmployeeGoesStraightToHisOwnPunches() {
        val person = follow(recent("1003", "carla123"), RecentPunchesPerson::class.java)
        assertEquals("1003", person.intent.getStringExtra("PersonPin"))
        waitUntil("my punches") { list(person, R.id.lv_rencent_m).adapter!!.itemCount > 0 }
        assertEquals(listOf(day(1), day(2), day(3)), days(person).map { it.first })
    }
}
