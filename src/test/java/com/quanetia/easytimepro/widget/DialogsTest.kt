/*
 * Robolectric tests for the app's dialog widgets. Each test builds a dialog against a set-up
 * Activity, fetches it as the latest shown dialog, and reads its views by id. Where a dialog
 * should close by itself, the tests advance the main looper's clock and check that it closed in
 * time. Building the dialog must come before shown(), because the tests expect construction alone
 * to show it.
 */
package com.quanetia.easytimepro.widget

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.quanetia.easytimepro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh activity that
     * has been created, started and resumed.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Returns the most recently shown dialog, so it is called only after the dialog under test is
     * built.
     */
    private fun shown(): Dialog = ShadowDialog.getLatestDialog()

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    /**
     * Runs the tasks posted to the main looper that fall due within the given seconds; delayed
     * closing happens only through this.
     */
    private fun waitSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun messageDialogShowsItsNoteUnderSuccessAndClosesItselfAfterTwoSeconds() {
        CustomMessageDialog(activity, "Saved")
        val dialog = shown()
        assertTrue(dialog.isShowing)
        assertEquals("Saved", text(dialog, R.id.tv_ads_main))
        assertEquals(activity.getString(R.string.Success), text(dialog, R.id.tv_title))
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.img_ads_main).visibility)
        // Still showing after 1 s but closed after 2 s in total, so the close falls due after more
        // than one and at most two seconds.
        waitSeconds(1)
        assertTrue(dialog.isShowing)
        waitSeconds(1)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun messageDialogKeepsAGivenTitleAndShowsThePicture() {
        // The given title "Prompt" replaces the Success default, and the fourth argument true
        // expects the picture to be visible.
        CustomMessageDialog(activity, "Prompt", "Wrong password", true)
        val dialog = shown()
        assertEquals("Prompt", text(dialog, R.id.tv_title))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.img_ads_main).visibility)
    }

    /**
     * Records each doWork answer in call order, so a test can check that the callback ran once and
     * with which value.
     */
    private class Answers : CustomeSelectDialog.onSelectFinishCallBack {
        val given = mutableListOf<Boolean>()
        override fun doBack() {}
        override fun doWork(isok: Boolean) {
            given += isok
        }
    }

    @Test
    fun selectDialogHandsOkAndCancelToItsCallback() {
        val ok = Answers()
        // Type 2 is expected to show the cancel row.
        CustomeSelectDialog(2, activity, "Cancel this request?", ok)
        var dialog = shown()
        assertEquals("Cancel this request?", text(dialog, R.id.tv_note_mydialog))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.lay_cancle_mydialog).visibility)
        dialog.findViewById<View>(R.id.tv_sure_mydialog).performClick()
        // Runs any work the click posted before the test checks the dismissal and the callback.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf(true), ok.given)

        // A fresh recorder, so its list holds only the cancel answer.
        val cancel = Answers()
        CustomeSelectDialog(2, activity, "Cancel this request?", cancel)
        dialog = shown()
        dialog.findViewById<View>(R.id.tv_cancle_mydialog).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf(false), cancel.given)
    }

    @Test
    fun selectDialogOfTypeOneOffersOnlyOk() {
        // With type 1 the cancel row is hidden and the fourth argument becomes the OK button's
        // text.
        CustomeSelectDialog(1, activity, "Done", "Close", Answers())
        val dialog = shown()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.lay_cancle_mydialog).visibility)
        assertEquals("Close", text(dialog, R.id.tv_sure_mydialog))
    }

    @Test
    fun nonLeakDialogShowsAMessageAndCloses() {
        val dialog = NonLeakDialog(activity)
        // An empty title is expected to fall back to the Success title.
        dialog.showDialog("", "Request sent")
        assertTrue(dialog.isShowing)
        assertEquals("Request sent", text(dialog, R.id.tv_ads_main))
        assertEquals(activity.getString(R.string.Success), text(dialog, R.id.tv_title))
        waitSeconds(2)
        assertFalse(dialog.isShowing)
    }
}
