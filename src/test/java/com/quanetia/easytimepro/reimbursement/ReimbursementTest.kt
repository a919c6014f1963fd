/*
 * Robolectric tests of reimbursement: the request form and its receipts, the user's list and
 * detail screens, editing and deleting a request, and an approver's decision. form() opens the
 * form, drains the activities it starts and waits until both type pickers can be clicked.
 * ownRequest chains a login, form(), a seeded request, View All and the detail screen, and keeps
 * the list screen in the list field for later checks. Setup requests go straight to the
 * Reimbursement service through the soap helper, so the detail and approval screens can be reached
 * without filling the form. The form itself is exercised for validation, receipts, colleagues and
 * edits.
 */
package com.quanetia.easytimepro.reimbursement

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.lib.WheelView
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.answered
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.soap
import com.quanetia.easytimepro.activity.ApprovalsActivity
import com.quanetia.easytimepro.activity.ContactActivity
import com.quanetia.easytimepro.activity.reimbursement.ListActivity
import com.quanetia.easytimepro.activity.reimbursement.ReimbursementActivity
import com.quanetia.easytimepro.activity.reimbursement.ReimbursementDetailActivity
import com.quanetia.easytimepro.activity.reimbursement.ReimbursementRequests
import com.quanetia.easytimepro.activity.reimbursement.ViewAllActivity
import com.quanetia.easytimepro.bean.ApprovalsListM
import com.quanetia.easytimepro.share.RequestType
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ReimbursementTest : AppTest() {
    /** Opens the picker of [field], turns its wheel to [item] (if it has one) and presses OK. */
    private fun pick(activity: Activity, field: Int, item: Int = 0) {
        activity.findViewById<View>(field).performClick()
        choose(activity, item)
    }

    private fun choose(activity: Activity, item: Int) {
        // The lookup is nullable, so a picker with no options1 wheel, such as a date picker, is
        // confirmed as it stands.
        activity.findViewById<WheelView?>(R.id.options1)?.currentItem = item
        activity.findViewById<View>(R.id.lay_ok_dialog).performClick()
    }

    private fun row(activity: Activity, list: Int, position: Int): View {
        // The 50 ms pause lets the holder bind before it is looked up; an unbound position would
        // make the !! throw.
        later(50)
        return activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The message of the last self-closing message dialog shown. */
    private fun note(): String? = ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<View>(R.id.tv_ads_main) != null }
        ?.findViewById<TextView>(R.id.tv_ads_main)?.text?.toString()

    private fun count(activity: Activity, list: Int) = activity.findViewById<RecyclerView>(list).adapter!!.itemCount

    private fun form(main: Activity): ReimbursementActivity {
        val form = start(ReimbursementActivity::class.java, ReimbursementActivity.newIntent(main))
        // Each started activity is popped from the shadow's queue, so later nextStartedActivity
        // calls see only what the test triggers.
        while (shadowOf(form).nextStartedActivity != null) continue // the dashboard's own requests
        // Polling for click listeners on both type pickers keeps the tests from opening a picker
        // before its types exist.
        waitUntil("the allowance and purpose types") {
            form.findViewById<View>(R.id.spn_purpose).hasOnClickListeners() && form.findViewById<View>(R.id.spn_expenses).hasOnClickListeners()
        }
        return form
    }

    private fun submitSays(form: Activity, message: String) {
        form.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(message, toast())
    }

    /** The add cell of the receipts, then Camera (0) or Gallery (1) on its wheel. */
    private fun addReceipt(form: Activity, source: Int, result: Intent) {
        // The add cell is taken to be the last item of the receipt list, so its index is count -
        // 1.
        row(form, R.id.rvAddReceipts, count(form, R.id.rvAddReceipts) - 1).findViewById<View>(R.id.img_view2).performClick()
        choose(form, source)
        val asked = shadowOf(form).nextStartedActivity
        // Wheel item 0 must launch a camera capture and item 1 a gallery pick; the given intent is
        // then returned as a RESULT_OK result.
        assertEquals(if (source == 0) MediaStore.ACTION_IMAGE_CAPTURE else Intent.ACTION_PICK, asked.action)
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, result)
    }

    private fun picture(form: Activity, name: String, bytes: Int = 0): Uri {
        val file = File(form.cacheDir, name)
        // With bytes > 0 the file is that many zero bytes, used to test the size limit; otherwise
        // it is a small 40x30 PNG.
        if (bytes > 0) file.writeBytes(ByteArray(bytes)) else file.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return Uri.fromFile(file)
    }

    /** A call of the Reimbursement service as the logged-in user (setup); its result code. */
    private fun ask(method: String, vararg params: Pair<String, Any>): String =
        soap("Reimbursement", method, *params).getString("code")

    /** A request of the logged-in user, sent as the form sends it (setup). */
    private fun applyFor(on: Activity, amount: String, vararg receipts: String) {
        val now = System.currentTimeMillis() / 1000
        // Dates are Unix seconds, from one day (86400 s) ago to now. Each receipt name becomes
        // "name@" plus its own bytes in Base64, so "png" gives ["png@cG5n"]; the name also serves
        // as the receipt's kind.
        assertEquals("1", ask("apply", "start_date" to now - 86400, "end_date" to now, "allowance_type" to 2,
            "purpose_type" to 1, "additional_employee" to "[\"1004\"]", "amount" to amount, "remark" to "Taxi",
            "receipts" to receipts.joinToString(",", "[", "]") { "\"$it@" + Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) + "\"" }))
    }

    /**
     * Set only by ownRequest; a test that reads it without calling ownRequest gets
     * UninitializedPropertyAccessException.
     */
    private lateinit var list: ListActivity

    /** Carla's request, opened from the form's View All list. */
    private fun ownRequest(amount: String, vararg receipts: String): ReimbursementDetailActivity {
        val form = form(login("1003", "carla123"))
        applyFor(form, amount, *receipts)
        form.findViewById<View>(R.id.btnViewAll).performClick()
        list = follow(form, ViewAllActivity::class.java)
        waitUntil("the request in the list") { count(list, R.id.rv_reimbursement_list) == 1 }
        row(list, R.id.rv_reimbursement_list, 0).performClick()
        return follow(list, ReimbursementDetailActivity::class.java)
    }

    @Test
    fun theFormNamesWhatIsMissingBeforeItSends() {
        val form = form(login("1003", "carla123"))
        // The form checks in a fixed order: start date, end date, allowance type, purpose type,
        // amount validity, amount above 1, then a receipt.
        submitSays(form, "Please Select the start date.")
        pick(form, R.id.start_date_textView)
        submitSays(form, "Please Select end date")
        pick(form, R.id.end_date_textView)
        submitSays(form, "Please Select Allowance Type")
        pick(form, R.id.spn_expenses, 1)
        assertEquals("Meals", text(form, R.id.spn_expenses))
        submitSays(form, "Please Select Purpose Type")
        pick(form, R.id.spn_purpose, 2)
        assertEquals("Conference", text(form, R.id.spn_purpose))
        // An empty amount gives the valid-amount message, while 0.5 below parses but fails the
        // greater-than-1 rule.
        submitSays(form, "Please enter the valid amount.")
        form.findViewById<EditText>(R.id.etAmount).setText("0.5")
        submitSays(form, "Amount must be greater than 1")
        form.findViewById<EditText>(R.id.etAmount).setText("42")
        submitSays(form, "Please add a receipt.")
    }

    @Test
    fun aNewRequestGoesOutWithItsReceiptAndTheListShowsIt() {
        val form = form(login("1003", "carla123"))
        pick(form, R.id.start_date_textView)
        pick(form, R.id.end_date_textView)
        pick(form, R.id.spn_expenses, 0)
        pick(form, R.id.spn_purpose, 0)
        form.findViewById<EditText>(R.id.etAmount).setText("42.5")
        // One gallery receipt brings the list to 2: the picture plus the add cell.
        addReceipt(form, 1, Intent().setData(picture(form, "bill.png")))
        assertEquals(2, count(form, R.id.rvAddReceipts))
        row(form, R.id.rvAddPerson, 0).findViewById<View>(R.id.addPerson).performClick()
        val asked = shadowOf(form).nextStartedActivity
        // The test starts the contact screen itself from the intent the form asked for, ticks row
        // 2 and returns that screen's result code and intent to the form.
        val contacts = start(ContactActivity::class.java, asked)
        waitUntil("the colleagues") { count(contacts, R.id.rlv_contact) == 5 }
        row(contacts, R.id.rlv_contact, 2).findViewById<View>(R.id.cbEmp).performClick()
        contacts.findViewById<View>(R.id.ivDone).performClick()
        shadowOf(form).receiveResult(asked, shadowOf(contacts).resultCode, shadowOf(contacts).resultIntent)
        assertEquals("David Novak", text(row(form, R.id.rvAddPerson, 0), R.id.tvEmpName))
        form.findViewById<View>(R.id.btnSubmit).performClick()
        // On success the form starts the list screen, so waiting for a started activity waits for
        // the server's answer.
        waitUntil("the list") { shadowOf(form).peekNextStartedActivity() != null }
        assertEquals("Your reimbursement request was submitted", toast())
        val list = follow(form, ListActivity::class.java)
        waitUntil("the request in the list") { count(list, R.id.rv_reimbursement_list) == 1 }
        val item = row(list, R.id.rv_reimbursement_list, 0)
        // Allowance wheel item 0 shows as "Travel" in the list.
        assertEquals("Travel", text(item, R.id.tv_type_rl))
        assertEquals("42.5", text(item, R.id.tv_amount_rl))
        assertEquals(list.getString(R.string.approvals_pending), text(item, R.id.tv_status_rl))
        item.performClick()
        val detail = follow(list, ReimbursementDetailActivity::class.java)
        assertEquals("David Novak", text(detail, R.id.rmbd_tvAdditionalUsersValue))
        assertEquals(1, count(detail, R.id.rmbd_rvImages))
    }

    @Test
    fun receiptsComeFromCameraOrGalleryAndCanBeShownAndRemoved() {
        val form = form(login("1003", "carla123"))
        // With CAMERA granted, the camera choice starts the capture intent directly.
        shadowOf(form.application).grantPermissions(Manifest.permission.CAMERA)
        // A camera result carries its bitmap in the "data" extra rather than as a Uri.
        addReceipt(form, 0, Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        // 2 * 1024 * 1024 + 600 * 1024 = 2,711,552 bytes is over the 2 MB limit, so this receipt
        // is refused and the list stays unchanged.
        addReceipt(form, 1, Intent().setData(picture(form, "big.png", 2 * 1024 * 1024 + 600 * 1024)))
        assertEquals("File size should not be greater than 2 Mb", toast())
        addReceipt(form, 1, Intent().setData(picture(form, "bill.png")))
        // The camera picture, the small gallery picture and the add cell make 3.
        assertEquals(3, count(form, R.id.rvAddReceipts))
        row(form, R.id.rvAddReceipts, 1).findViewById<View>(R.id.img_view).performClick()
        assertTrue(dialog()!!.isShowing)
        row(form, R.id.rvAddReceipts, 0).findViewById<View>(R.id.img_delete).performClick()
        assertEquals(2, count(form, R.id.rvAddReceipts))
    }

    @Test
    fun anOwnRequestShowsItsReceiptsAndCanBeDeleted() {
        val detail = ownRequest("30", "png", "pdf")
        assertEquals("Meals", text(detail, R.id.rmbd_tvAllowanceTypeValue))
        assertEquals("Customer Visit", text(detail, R.id.rmbd_tvPurposeTypeValue))
        assertEquals("30.0", text(detail, R.id.rmbd_tvAmountValue))
        assertEquals("Taxi", text(detail, R.id.rmbd_tvCommentValue))
        assertEquals("David Novak", text(detail, R.id.rmbd_tvAdditionalUsersValue))
        // On the owner's own request the approve button reads Edit.
        assertEquals("Edit", text(detail, R.id.rmbd_btnapprove))
        assertEquals(2, count(detail, R.id.rmbd_rvImages))
        row(detail, R.id.rmbd_rvImages, 1).performClick()
        val opened = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The pdf receipt opens outside the app with ACTION_VIEW on a server URL under /files/,
        // while the image receipt opens a preview dialog.
        assertTrue(opened.dataString!!, opened.dataString!!.startsWith(server.imgAddress() + "/files/") && opened.dataString!!.endsWith(".pdf"))
        row(detail, R.id.rmbd_rvImages, 0).performClick()
        assertTrue(dialog()!!.isShowing)

        // On an own request the reject button deletes it once the confirmation is accepted.
        detail.findViewById<View>(R.id.rmbd_btnReject).performClick()
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the deletion") { note() != null }
        answered()
        assertEquals("Deleted Successfully", note())
        // The message dialog closes itself; the detail is still open right after the message and
        // has finished 2.5 s later.
        assertFalse(detail.isFinishing)
        later(2500)
        assertTrue(detail.isFinishing)
        // Deleting the only request leaves the kept list screen showing its empty view.
        waitUntil("the emptied list") { list.findViewById<View>(R.id.ll_scwu).visibility == View.VISIBLE }
    }

    @Test
    fun aReceiptOfAnUnknownKindShowsByNameInTheDetailAndTheForm() {
        val detail = ownRequest("30", "png", "zzz")
        // A receipt of the unknown kind "zzz" shows its name rather than a picture.
        assertEquals(View.VISIBLE, row(detail, R.id.rmbd_rvImages, 1).findViewById<View>(R.id.tvName_rmb).visibility)
        detail.findViewById<View>(R.id.rmbd_btnapprove).performClick()
        val form = follow(detail, ReimbursementActivity::class.java)
        answered()
        assertEquals(View.VISIBLE, row(form, R.id.rvAddReceipts, 0).findViewById<View>(R.id.img_view).visibility)
        assertEquals(View.VISIBLE, row(form, R.id.rvAddReceipts, 1).findViewById<View>(R.id.tvName).visibility)
    }

    @Test
    fun anOwnPendingRequestIsEditedInTheFormWithItsDatesKeptAndItsReceiptsChanged() {
        val detail = ownRequest("30", "png", "pdf")
        detail.findViewById<View>(R.id.rmbd_btnapprove).performClick()
        // Edit finishes the detail and opens the form with the request.
        assertTrue(detail.isFinishing)
        val form = follow(detail, ReimbursementActivity::class.java)
        // The form fills its types after they load, so the test waits until they show the
        // request's values.
        waitUntil("the request's types") { text(form, R.id.spn_expenses) == "Meals" && text(form, R.id.spn_purpose) == "Customer Visit" }
        assertEquals("30.0", text(form, R.id.etAmount))
        assertEquals("David Novak", text(row(form, R.id.rvAddPerson, 0), R.id.tvEmpName))
        form.findViewById<View>(R.id.start_date_textView).performClick()
        // When editing, the start date is locked.
        assertEquals("Cannot edit start date", toast())
        // Two stored receipts plus the add cell make 3; adding one picture and deleting the first
        // leaves 3.
        assertEquals(3, count(form, R.id.rvAddReceipts))
        addReceipt(form, 1, Intent().setData(picture(form, "bill.png")))
        row(form, R.id.rvAddReceipts, 0).findViewById<View>(R.id.img_delete).performClick()
        assertEquals(3, count(form, R.id.rvAddReceipts))
        form.findViewById<EditText>(R.id.etAmount).setText("55")
        form.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil("the list") { shadowOf(form).peekNextStartedActivity() != null }
        assertEquals("Your reimbursement request was updated", toast())
        val list = follow(form, ListActivity::class.java)
        waitUntil("the request in the list") { count(list, R.id.rv_reimbursement_list) == 1 }
        assertEquals("55.0", text(row(list, R.id.rv_reimbursement_list, 0), R.id.tv_amount_rl))
        row(list, R.id.rv_reimbursement_list, 0).performClick()
        // After the update the request holds 2 receipts: the kept pdf and the new picture.
        assertEquals(2, count(follow(list, ReimbursementDetailActivity::class.java), R.id.rmbd_rvImages))
    }

    @Test
    fun theServersRefusalOfAnEditIsShownAndTheFormStays() {
        val detail = ownRequest("30", "png")
        detail.findViewById<View>(R.id.rmbd_btnapprove).performClick()
        val form = follow(detail, ReimbursementActivity::class.java)
        waitUntil("the request's types") { text(form, R.id.spn_expenses) == "Meals" && text(form, R.id.spn_purpose) == "Customer Visit" }
        // The form gets the request from its EditData extra; deleting it through the service first
        // makes the update refer to a request that no longer exists.
        val request = form.intent.getSerializableExtra("EditData") as ReimbursementRequests
        assertEquals("1", ask("reimbursementDelete", "id" to request.id!!))
        form.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil("the refusal") { toast() == "No such request of yours" }
        // After the refusal no activity is started, so the form stays open.
        assertNull(shadowOf(form).peekNextStartedActivity())
    }

    private fun openApproval(approvals: ApprovalsActivity): ReimbursementDetailActivity {
        waitUntil("the request to decide") { count(approvals, R.id.recyclerView) == 1 }
        row(approvals, R.id.recyclerView, 0).findViewById<View>(R.id.lay_view_more_itemap).performClick()
        return follow(approvals, ReimbursementDetailActivity::class.java)
    }

    /**
     * Approving and rejecting or revoking all ask for a remark in a popup, then show the result in
     * the self-closing message dialog and finish the detail about 2.5 s later.
     */
    private fun decide(detail: Activity, button: Int, said: String) {
        detail.findViewById<View>(button).performClick()
        dialog()!!.findViewById<EditText>(R.id.et_popu_an).setText("Checked")
        dialog()!!.findViewById<View>(R.id.btnok_popu_an).performClick()
        waitUntil("the decision") { note() == said }
        answered()
        later(2500)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun anApproverDecidesARequestInItsDetailAndMayRevokeIt() {
        // The request is seeded by user 1003 and decided by user 1002.
        applyFor(login("1003", "carla123"), "30", "png")
        AppUtils.resetUserInfo()
        val boss = login("1002", "brian123")
        val approvals = start(ApprovalsActivity::class.java,
            Intent(boss, ApprovalsActivity::class.java).putExtra("RequestType", RequestType.REIMBRUSEMENT))
        var detail = openApproval(approvals)
        assertEquals("Carla Mendes", text(detail, R.id.rmbd_userName))
        assertEquals("1003", text(detail, R.id.rmbd_tvUserPin))
        assertEquals("Meals", text(detail, R.id.rmbd_tvAllowanceTypeValue))
        assertEquals("David Novak", text(detail, R.id.rmbd_tvAdditionalUsersValue))
        val asked = detail.intent.getSerializableExtra("ApprovalData") as ApprovalsListM
        // The shown end date must match the approval data's end_date formatted by
        // TimeUtils.timedate with argument 1.
        assertEquals(TimeUtils.timedate(asked.end_date!!, 1), text(detail, R.id.rmbd_tvEndDateValue))
        assertEquals(1, count(detail, R.id.rmbd_rvImages))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.rmbd_btnReject).visibility)
        decide(detail, R.id.rmbd_btnapprove, "Approved")
        // Approving removes the request from the pending list.
        waitUntil("the pending list to empty") { count(approvals, R.id.recyclerView) == 0 }

        // The tv_approve_ap tab lists approved requests; opening one there hides approve and turns
        // the reject button into revoke.
        approvals.findViewById<View>(R.id.tv_approve_ap).performClick()
        detail = openApproval(approvals)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.rmbd_btnapprove).visibility)
        assertEquals(detail.getString(R.string.revoke), text(detail, R.id.rmbd_btnReject))
        decide(detail, R.id.rmbd_btnReject, "Success")
    }
}
