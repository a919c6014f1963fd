/*
 * Tests the notification screens while signed in as user 1002: the category list with its icons
 * and unread counts, a category's request list leading to a request's approval flow, announcements
 * that expand in place, an empty category, and retrying a failed next page. Data is created first
 * through SOAP calls made with other users' tokens, and then categories opens the screen and waits
 * for its rows.
 */
package com.quanetia.easytimepro

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.quanetia.easytimepro.activity.NotificationsActivity
import com.quanetia.easytimepro.activity.NotifyDetailActivity
import com.quanetia.easytimepro.activity.NotifyListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Notification categories (J56), a category's list (J57) and a notification's detail (J58). */
class NotificationTest : AppTest() {
    /**
     * Signs in as 1002 and opens the categories, waiting until the first answer has filled the
     * list.
     */
    private fun categories(): NotificationsActivity {
        val main = login("1002", "brian123")
        val screen = start(NotificationsActivity::class.java, Intent(main, NotificationsActivity::class.java))
        waitUntil("the categories") { list(screen, R.id.notificationRecyclerView).adapter!!.itemCount > 0 }
        return screen
    }

    private fun list(screen: android.app.Activity, id: Int) = screen.findViewById<RecyclerView>(id)

    @Test
    fun categoriesShowTheirIconsAndUnreadCounts() {
        // Another user's single leave request sets the Leave count to 1.
        val carla = tokenOf("1003", "carla123")
        applyForLeave(2, "Moving house", carla)
        // Epoch seconds of 08:00 today in the system zone; subtracting i*86400 gives 08:00 on each
        // earlier day, for example yesterday when i is 1.
        val morning = java.time.LocalDate.now().atTime(8, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond()
        // 99 manual punch requests make the Manual Punch label read 99+.
        for (i in 0 until 99) soap("ManualLog", "apply", "punch_time" to morning - i * 86400, "punch_type" to 0, "remark" to "", token = carla)
        val rows = rowsOf(list(categories(), R.id.notificationRecyclerView))
        assertEquals(listOf("Leave", "Overtime", "Manual Punch", "Training", "Shift", "Announcement", "Attendance Exception", "Reimbursement"),
            rows.map { text(it, R.id.tv_title_itemn) })
        // Icons are checked by the resource they were made from, Leave at the top and
        // Reimbursement last.
        assertEquals(R.mipmap.ic_action_62, shadowOf(rows[0].findViewById<ImageView>(R.id.img_itemn).drawable).createdFromResId)
        assertEquals(R.mipmap.zk_reimburse, shadowOf(rows[7].findViewById<ImageView>(R.id.img_itemn).drawable).createdFromResId)
        assertEquals("1", text(rows[0], R.id.tv_counts_itemn))
        // A category with nothing unread hides its count.
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.tv_counts_itemn).visibility)
        assertEquals("99+", text(rows[2], R.id.tv_counts_itemn))
    }

    @Test
    fun aCategoryListsItsRequestsAndOpensTheirApprovalFlow() {
        applyForLeave(2, "Moving house", tokenOf("1003", "carla123"))
        val screen = categories()
        rowsOf(list(screen, R.id.notificationRecyclerView))[0].performClick()
        val leave = follow(screen, NotifyListActivity::class.java)
        // The Leave row opens the list with NotifyID 1, and its request then opens the detail with
        // Type_Detail 2.
        assertEquals(1, leave.intent.getIntExtra("NotifyID", 0))
        waitUntil("the leave requests") { list(leave, R.id.notificationRecyclerView).adapter!!.itemCount > 0 }
        assertEquals(leave.getString(R.string.Leave), text(leave, R.id.base_title))
        val row = rowsOf(list(leave, R.id.notificationRecyclerView)).single()
        assertEquals("Carla Mendes", text(row, R.id.tv_name_itemnl))
        assertEquals("Annual Leave", text(row, R.id.tv_type_itemnl))
        assertEquals("Pending", text(row, R.id.tv_states_itemnl))
        assertEquals("Moving house", text(row, R.id.tv_note_itemnl))
        row.performClick()
        val detail = follow(leave, NotifyDetailActivity::class.java)
        assertEquals(2, detail.intent.getIntExtra("Type_Detail", 0))
        waitUntil("the approval flow") { list(detail, R.id.notifyDetailRecyclerview).adapter!!.itemCount > 0 }
        assertEquals("Carla Mendes", text(detail, R.id.emplyoyeeName))
        assertEquals(listOf("Applied", "Waiting for approval"),
            rowsOf(list(detail, R.id.notifyDetailRecyclerview)).map { text(it, R.id.tv_approve_itemad) })
    }

    @Test
    fun announcementsInTheListOpenToTheirContentAndAnEmptyCategorySaysSo() {
        val main = login("1004", "david123")
        // NotifyID 6 opens the announcement list directly for user 1004.
        val screen = start(NotifyListActivity::class.java, Intent(main, NotifyListActivity::class.java).putExtra("NotifyID", 6))
        waitUntil("the announcements") { list(screen, R.id.notificationRecyclerView).adapter!!.itemCount > 0 }
        val rows = rowsOf(list(screen, R.id.notificationRecyclerView))
        assertEquals(listOf("Laptop replacement", "Office closed on Friday afternoon"), rows.map { text(it, R.id.tv_note_itemnl) })
        // An announcement's text stays hidden until its arrow is tapped and then shows in the row.
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.lay_detalnote_itemnl).visibility)
        rows[0].findViewById<View>(R.id.lay_arrow_itemnl).performClick()
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.lay_detalnote_itemnl).visibility)
        assertEquals("Your new laptop is ready; please collect it from IT on Monday.", text(rows[0], R.id.tv_detalnote_itemnl))
        rows[0].performClick()
        // Empties the queue of started activities and keeps only detail screens: tapping an
        // announcement row opens none.
        assertEquals(listOf<String>(), generateSequence { shadowOf(screen).nextStartedActivity }.mapNotNull { it.component?.className }
            .filter { it == NotifyDetailActivity::class.java.name }.toList())
        // For NotifyID 4 this user has nothing, so the ll_scwu view shows and the list itself is
        // hidden.
        val training = start(NotifyListActivity::class.java, Intent(main, NotifyListActivity::class.java).putExtra("NotifyID", 4))
        waitUntil("no training notifications") { training.findViewById<View>(R.id.ll_scwu).visibility == View.VISIBLE }
        assertEquals(View.GONE, list(training, R.id.notificationRecyclerView).visibility)
    }

    @Test
    fun aLoadMoreThatFailedAsksForTheSamePageAgain() {
        val anna = tokenOf("1001", "anna123")
        // Ten more announcements, posted by user 1001, make the list longer than its first page of
        // 10.
        repeat(10) { soap("Announcement", "upload_announcement", "category" to 1, "subject" to "Notice $it", token = anna) }
        val main = login("1003", "carla123")
        val list = list(start(NotifyListActivity::class.java, Intent(main, NotifyListActivity::class.java).putExtra("NotifyID", 6)), R.id.notificationRecyclerView)
        waitUntil("the first page") { list.adapter!!.itemCount == 10 }
        // The next page is first requested while the server cannot be reached, and then requested
        // again; 11 rows show that the retry loaded the page that failed.
        loadMoreUnreachable(list)
        loadMore(list)
        assertEquals(11, list.adapter!!.itemCount)
    }
}
