/*
 * Checks the contacts screen as user 1001, both as a plain directory (type 0) and as a picker of
 * several colleagues (type 200) that receives codes already picked. Every test waits until the
 * list has rows, since they arrive from the server, and reads them through rowsOf(), which lays
 * the list out so its rows exist. The list shows five colleagues in a fixed order and leaves out
 * the logged-in user; row 2 is 1004 and row 3 is 1005.
 */
package com.quanetia.easytimepro

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.activity.ContactActivity
import com.quanetia.easytimepro.bean.ContactM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContactTest : AppTest() {
    /**
     * Logs in as 1001 every time; [selected] holds the codes shown ticked when the list arrives.
     */
    private fun contacts(type: Int, selected: ArrayList<String>? = null): ContactActivity {
        val main = login("1001", "anna123")
        return start(ContactActivity::class.java, ContactActivity.newIntent(main, type, selected))
    }

    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.rlv_contact)

    private fun names(screen: Activity) = rowsOf(list(screen)).map { text(it, R.id.tv_name_itemc) }

    @Test
    fun contactsListTheColleaguesWithoutMeAndTheSearchNarrowsThem() {
        val screen = contacts(0)
        waitUntil("the contacts") { list(screen).adapter!!.itemCount > 0 }
        assertEquals(listOf("Brian Osei", "Carla Mendes", "David Novak", "Emma Larsen", "Farid Haddad"), names(screen))
        // The text "field" appears in none of the names, so the search also matches contact data
        // beyond the name.
        screen.findViewById<EditText>(R.id.et_search_contact).setText("field")
        waitUntil("the search") { list(screen).adapter!!.itemCount == 1 }
        assertEquals(listOf("Farid Haddad"), names(screen))
    }

    @Test
    fun aContactsCardShowsTheirDetailsDialsAndCopiesTheEmail() {
        val screen = contacts(0)
        waitUntil("the contacts") { list(screen).adapter!!.itemCount > 0 }
        // The click opens a popup window, not an activity, so the card is read from the latest
        // popup.
        rowsOf(list(screen))[1].performClick()
        val card = shadowOf(screen.application).latestPopupWindow.contentView
        assertEquals("Carla Mendes", text(card, R.id.tv_name_cpinfo))
        assertEquals("Sales Representative", text(card, R.id.tv_postion_cpinfo))
        assertEquals("1003", text(card, R.id.tv_emp_id_cpinfo))
        assertEquals("+49 40 5550103", text(card, R.id.tv_tel_cpinfo))
        // A click on the email row copies the address and confirms with the CopySuccess toast.
        card.findViewById<View>(R.id.lay_email_cpinfo).performClick()
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("carla.mendes@northwind.example", clipboard.text.toString())
        assertEquals(screen.getString(R.string.CopySuccess), toast())
        // The call permission is granted first; the dial intent then carries the number as a tel:
        // URI, spaces kept.
        shadowOf(screen.application).grantPermissions(android.Manifest.permission.CALL_PHONE)
        card.findViewById<View>(R.id.lay_tel_cpinfo).performClick()
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+49 40 5550103", dial.data.toString())
    }

    @Test
    fun pickingSeveralColleaguesHandsBackTheTickedOnes() {
        val screen = contacts(200, arrayListOf("1004"))
        waitUntil("the colleagues") { list(screen).adapter!!.itemCount > 0 }
        val rows = rowsOf(list(screen))
        assertEquals(5, rows.size)
        // Row 2, user 1004, arrives ticked because its code was passed in.
        assertTrue(rows[2].findViewById<android.widget.CheckBox>(R.id.cbEmp).isChecked)
        rows[3].findViewById<View>(R.id.cbEmp).performClick()
        // After the tick on row 3, the done button is visible.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivDone).visibility)
        screen.findViewById<View>(R.id.ivDone).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Only entries that are checked and not marked removed are compared: 1004, passed in, and
        // 1005, ticked on row 3.
        @Suppress("UNCHECKED_CAST")
        val picked = shadowOf(screen).resultIntent.getSerializableExtra("UserList") as List<ContactM>
        assertEquals(listOf("1004", "1005"), picked.filter { it.isChecked && !it.isRemoved }.map { it.code })
    }

    @Test
    fun aColleaguePassedInAndUntickedStaysUntickedThroughASearch() {
        val screen = contacts(200, arrayListOf("1004"))
        waitUntil("the colleagues") { list(screen).adapter!!.itemCount > 0 }
        // Unticks 1004, which was passed in as picked.
        rowsOf(list(screen))[2].findViewById<View>(R.id.cbEmp).performClick()
        screen.findViewById<EditText>(R.id.et_search_contact).setText("Novak")
        waitUntil("the search") { list(screen).adapter!!.itemCount == 1 }
        // The one row the search leaves must stay unticked rather than return to its passed-in
        // state.
        assertFalse(rowsOf(list(screen))[0].findViewById<CheckBox>(R.id.cbEmp).isChecked)
    }

    @Test
    fun offlineAPullToRefreshEndsWithTheFailedRequest() {
        val screen = contacts(0)
        waitUntil("the contacts") { list(screen).adapter!!.itemCount > 0 }
        // A null active network makes the device look offline for the refresh that follows.
        shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val refresh = screen.findViewById<TwinklingRefreshLayout>(R.id.refresh_contact)
        refresh.startRefresh()
        // Advances the main thread 300 ms so the refresh attempt and its failure can run.
        later(300)
        assertEquals(screen.getString(R.string.RequestFail), toast())
        // mState is private to the refresh layout and is read by reflection; the test takes 0 as
        // its state once the refresh has ended.
        assertEquals(0, refresh.read("mState"))
    }
}
