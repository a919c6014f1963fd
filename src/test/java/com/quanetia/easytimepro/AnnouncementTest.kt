/*
 * Drives the announcement screen as different users against a fresh server in each test, and
 * checks both what the screen shows and, through direct SOAP calls made as other users, what the
 * server then holds. A test opens the screen through announcements(), which waits until it is
 * ready. It then opens the add dialog with add() and submits it with send(), which waits for a
 * toast. Category 1 carries announcements to everyone and category 2 private ones to one person,
 * as the screen titles and the expected lists show.
 */
package com.quanetia.easytimepro

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.quanetia.easytimepro.activity.AnnouncementActivity
import com.quanetia.easytimepro.activity.ContactActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Announcements (J61), adding one (J62) and picking its addressee among the contacts (J32). */
class AnnouncementTest : AppTest() {
    /**
     * Sticky events outlive a test on the default bus; without this, an event posted sticky in an
     * earlier test would be delivered again to a screen that registers later.
     */
    @Before
    fun forgetEarlierPicks() = EventBus.getDefault().removeAllStickyEvents()

    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.recyclerView)

    private fun announcements(user: String, password: String, type: Int): AnnouncementActivity {
        val main = login(user, password)
        val screen = start(AnnouncementActivity::class.java, AnnouncementActivity.Companion.newInstance(main, type))
        // The screen counts as ready once the add view has a click listener; a click before that
        // would do nothing, and add() would find no dialog.
        waitUntil("the announcements") { screen.findViewById<View>(R.id.img_add_accoun).hasOnClickListeners() }
        return screen
    }

    /** Opens the add dialog of [screen] and answers it. */
    private fun add(screen: Activity): Dialog {
        screen.findViewById<View>(R.id.img_add_accoun).performClick()
        // Fails the test with a null-pointer error if the click showed no dialog.
        return dialog()!!
    }

    private fun send(screen: Activity, form: Dialog, says: String) {
        // Only the latest toast is compared, so if [says] is already the latest toast text, the
        // wait ends at once.
        form.findViewById<View>(R.id.bt_ok).performClick()
        waitUntil(says) { toast() == says }
    }

    /** The subjects that [user] is shown among the announcements of [category]. */
    private fun subjectsOf(user: String, password: String, category: Int) =
        soap("Announcement", "pull_announcement", "category" to category, "page_num" to 1, token = tokenOf(user, password))
            .getJSONArray("data").let { data -> (0 until data.length()).map { data.getJSONObject(it).getString("subject") } }

    @Test
    fun announcementsShowWhoSentThemAndOpenToTheirContent() {
        // User 1004 opens category 2, which holds one announcement addressed to them.
        val screen = announcements("1004", "david123", 2)
        assertEquals(screen.getString(R.string.APrivate), text(screen, R.id.base_title))
        // This user gets no add view, while the admin in the next test does.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.img_add_accoun).visibility)
        val row = rowsOf(list(screen)).single()
        assertEquals("Anna Keller", text(row, R.id.tv_name_itemacml))
        assertEquals("Private", text(row, R.id.tv_type_itemacml))
        assertEquals("Laptop replacement", text(row, R.id.tv_title_itemacml))
        // The content stays collapsed until the row is clicked; the click expands it in place.
        assertEquals(View.GONE, row.findViewById<View>(R.id.lay_detalnote_itemacml).visibility)
        row.performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.lay_detalnote_itemacml).visibility)
        assertEquals("Your new laptop is ready; please collect it from IT on Monday.", text(row, R.id.tv_detalnote_itemacml))
    }

    @Test
    fun theAdminSendsAPublicAnnouncementWithASubject() {
        val screen = announcements("1001", "anna123", 1)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.img_add_accoun).visibility)
        val form = add(screen)
        // A category 1 form hides the person picker; a category 2 form needs a person, as the next
        // test shows.
        assertEquals(View.GONE, form.findViewById<View>(R.id.lay_select_p).visibility)
        // Sending with an empty subject only shows the NoSubject toast, and the form stays open
        // for the fields filled below.
        send(screen, form, screen.getString(R.string.NoSubject))
        form.findViewById<EditText>(R.id.et_subject).setText("Summer party")
        form.findViewById<EditText>(R.id.et_code).setText("Friday from 17:00 in the courtyard.")
        send(screen, form, "Announcement sent")
        assertFalse(form.isShowing)
        // User 1003 sees the new announcement first, above the one already held in category 1.
        assertEquals(listOf("Summer party", "Office closed on Friday afternoon"), subjectsOf("1003", "carla123", 1))
    }

    @Test
    fun aPrivateAnnouncementGoesToThePersonPickedAmongTheContacts() {
        val screen = announcements("1001", "anna123", 2)
        val form = add(screen)
        form.findViewById<EditText>(R.id.et_subject).setText("Your parking space")
        // With a subject but no addressee, the send is refused with NoPersonal.
        send(screen, form, screen.getString(R.string.NoPersonal))
        form.findViewById<View>(R.id.tv_person).performClick()
        // The click on the person field starts the contacts screen, which follow() builds from the
        // intent the app asked to start.
        val contacts = follow(screen, ContactActivity::class.java)
        waitUntil("the contacts") { contacts.findViewById<RecyclerView>(R.id.rlv_contact).adapter!!.itemCount > 0 }
        // Row 2 of the contacts list is user 1004, because the list leaves out the logged-in 1001;
        // the pick closes the contacts screen and fills the form's person field.
        rowsOf(contacts.findViewById(R.id.rlv_contact))[2].performClick()
        assertTrue(contacts.isFinishing)
        assertEquals("David Novak", text(form.window!!.decorView, R.id.tv_person))
        send(screen, form, "Announcement sent")
        // Only the picked user receives it: 1004 sees it above their earlier one, and 1003 sees
        // nothing in category 2.
        assertEquals(listOf("Your parking space", "Laptop replacement"), subjectsOf("1004", "david123", 2))
        assertEquals(listOf<String>(), subjectsOf("1003", "carla123", 2))
    }

    @Test
    fun aRowThatShowedAPhotoShowsTheAvatarForAnAnnouncementWithout() {
        (server.store().read("employees") as List<*>).single { it!!.read("pin") == "1004" }!!.let { it.field("photo").set(it, "david.jpg") }
        val screen = announcements("1001", "anna123", 2)
        assertEquals("Laptop replacement", text(rowsOf(list(screen)).single(), R.id.tv_title_itemacml))
        // Uploaded with the logged-in 1001's token, outside the screen, so only the refresh below
        // can bring it onto the list.
        soap("Announcement", "upload_announcement", "category" to 2, "user" to "1003", "subject" to "Desk move")
        screen.findViewById<View>(R.id.refresh).performClick()
        waitUntil("the new announcement") { list(screen).adapter!!.itemCount == 2 }
        val rows = rowsOf(list(screen))
        // The new announcement takes the first row, which showed the earlier one before the
        // refresh; that row must still show an image rather than an empty avatar.
        assertEquals(listOf("Desk move", "Laptop replacement"), rows.map { text(it, R.id.tv_title_itemacml) })
        assertNotNull("no avatar", rows[0].findViewById<ImageView>(R.id.img).drawable)
    }

    @Test
    fun aLoadMoreThatFailedAsksForTheSamePageAgain() {
        val anna = tokenOf("1001", "anna123")
        // Ten more public announcements from 1001, making eleven in category 1 together with the
        // one already there.
        repeat(10) { soap("Announcement", "upload_announcement", "category" to 1, "subject" to "Notice $it", token = anna) }
        val list = list(announcements("1003", "carla123", 1))
        // The first page holds ten, so the eleventh needs a load-more.
        assertEquals(10, list.adapter!!.itemCount)
        // The first load-more fails because the server can't be reached; the count of 11 after the
        // second one shows it asked again for the page the failed one wanted.
        loadMoreUnreachable(list)
        loadMore(list)
        assertEquals(11, list.adapter!!.itemCount)
    }
}
