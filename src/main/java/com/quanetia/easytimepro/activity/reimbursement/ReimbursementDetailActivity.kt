/*
 * Shows one reimbursement request in one of two modes, chosen by which intent extra the companion
 * factories set. In view mode the requester's own record gets Edit and Delete buttons. In approval
 * mode an approver's record gets Approve and Reject/Revoke buttons. Both modes fill `receiptList`
 * and `filterImageList` before building `ReceiptAdapter`. Image rows then open the full-screen
 * viewer by their index in `filterImageList`, and other files open in an external viewer. Delete,
 * approve and revoke each send a SOAP call to the host saved as "IPAddress", post a sticky
 * EventBus refresh event, and close the screen once the result prompt is dismissed.
 */
package com.quanetia.easytimepro.activity.reimbursement

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.ApprovalsListM
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.view.CircleImageView
import com.quanetia.easytimepro.widget.NonLeakDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.flyco.animation.BounceEnter.BounceTopEnter
import com.flyco.animation.SlideExit.SlideBottomExit
import com.flyco.dialog.widget.base.BaseDialog
import com.stfalcon.imageviewer.StfalconImageViewer
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class ReimbursementDetailActivity : BaseActivity() {
    /**
     * Subset of `receiptList` whose extensions map to an image MIME type. It is rebuilt in both
     * setup methods and must be set before any row is clicked, because the adapter's click handler
     * reads it.
     */
    private lateinit var filterImageList: ArrayList<String>
    private lateinit var fileAdapter: ReceiptAdapter
    /**
     * Every receipt name for the shown record, in server order. It is the adapter's backing list,
     * so row positions match it, not `filterImageList`.
     */
    private val receiptList = ArrayList<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reimbursement_detail)
        initBaseBackView()
        changeTitle("Reimbursement Request Details")
        // The view extra is checked first, so if both extras are present, view mode wins. If
        // neither is present, no fields or buttons are set up.
        if (intent.hasExtra(INTENT_TYPE_VIEW)) {
            val request = intent.getSerializableExtra(INTENT_TYPE_VIEW) as ReimbursementRequests
            setDetailView(request)
        } else if (intent.hasExtra(INTENT_TYPE_APPROVAL)) {
            val approvalData = intent.getSerializableExtra(INTENT_TYPE_APPROVAL) as ApprovalsListM
            setApprovalDetailView(approvalData)
        }
    }

    /**
     * Fills the requester's own view. The approve and reject buttons are relabelled Edit and
     * Delete, and the approver-only user fields are hidden.
     */
    private fun setDetailView(request: ReimbursementRequests) {
        findViewById<CircleImageView>(R.id.rmbd_ivUserImage).visibility = View.GONE
        findViewById<Button>(R.id.rmbd_btnapprove).text = "Edit"
        findViewById<Button>(R.id.rmbd_btnReject).text = "Delete"
        findViewById<TextView>(R.id.rmbd_userName).visibility = View.GONE
        findViewById<TextView>(R.id.rmbd_tvUserPin).visibility = View.INVISIBLE
        // Edit and Delete appear only for status 1; any other value, including null, hides both.
        if (request.status != null && request.status == 1) {
            findViewById<Button>(R.id.rmbd_btnapprove).visibility = View.VISIBLE
            findViewById<Button>(R.id.rmbd_btnReject).visibility = View.VISIBLE
        } else if (request.status == null || request.status != 1) {
            findViewById<Button>(R.id.rmbd_btnapprove).visibility = View.GONE
            findViewById<Button>(R.id.rmbd_btnReject).visibility = View.GONE
        }
        findViewById<TextView>(R.id.rmbd_tvAllowanceTypeValue).text =
            if (request.allowanceType != null && request.allowanceType!!.allowance_type.isNotEmpty()) request.allowanceType!!.allowance_type else "AllowanceType not found"
        findViewById<TextView>(R.id.rmbd_tvStartDateValue).text =
            if (request.rmbStartDate != null) TimeUtils.timedate(
                TimeUtils.strToDateLong(request.rmbStartDate).time / 1000,
                1
            ) else "No Data"
        findViewById<TextView>(R.id.rmbd_tvEndDateValue).text =
            if (request.rmbEndDate != null) TimeUtils.timedate(
                TimeUtils.strToDateLong(request.rmbEndDate).time / 1000,
                1
            ) else "No Data"
        findViewById<TextView>(R.id.rmbd_tvCommentValue).text =
            if (request.remarks != null) request.remarks else "no remark"
        findViewById<TextView>(R.id.rmbd_tvAmountValue).text = request.amount.toString()
        findViewById<TextView>(R.id.rmbd_tvPurposeTypeValue).text = request.purposeType?.purpose_type.toString()
        findViewById<TextView>(R.id.rmbd_tvAdditionalUsersValue).text =
            if (request.additionalEmployee != null && request.additionalEmployee!!.isNotEmpty()) request.additionalEmployee!!.values.joinToString(
                " "
            ) else "No additional Employee Found"
        if (request.receipts != null) {
            receiptList.addAll(request.receipts!!)
        }
        // Image receipts feed the full-screen viewer
        filterImageList = ArrayList()
        // The extension is everything after the last dot. For example, "scan.png" gives "png",
        // which maps to "image/png" and is kept, while "bill.pdf" gives "application/pdf" and is
        // dropped. A name with no dot has `lastIndexOf` return -1, so the whole name is used as
        // the extension.
        for (imgUrl in receiptList) {
            val isImage = MimeTypeMap.getSingleton().getMimeTypeFromExtension(imgUrl.substring(imgUrl.lastIndexOf(".") + 1))
                ?.contains("image") == true
            if (isImage) {
                filterImageList.add(imgUrl)
            }
        }
        findViewById<RecyclerView>(R.id.rmbd_rvImages).apply {
            fileAdapter = ReceiptAdapter(
                context,
                R.layout.reimbursement_row_item,
                receiptList
            )
            adapter = fileAdapter
        }
        // Only this mode toggles the "No Data" message; the approval path leaves `tvMessage` as
        // the layout sets it.
        if (receiptList.size > 0) {
            findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvMessage).text = "No Data"
        }
        findViewById<Button>(R.id.rmbd_btnapprove).setOnClickListener {
            // The detail screen is finished before the edit screen starts, so going back from the
            // edit screen does not return here.
            finish()
            startActivity(ReimbursementActivity.newEditIntent(this, request))
        }
        findViewById<Button>(R.id.rmbd_btnReject).setOnClickListener { showConfirmationAlert(request.id) }
    }

    /**
     * Deletion runs only from the Yes button. The dialog cannot be dismissed by tapping outside,
     * so the user must choose Yes or Cancel.
     */
    private fun showConfirmationAlert(id: Long?) {
        AlertDialog.Builder(context)
            .setCancelable(false)
            .setMessage("Do you really want to delete?")
            .setPositiveButton("Yes") { dialog: DialogInterface?, which: Int -> deleteApiCall(id) }
            .setNegativeButton("Cancel") { dialog: DialogInterface, which: Int -> dialog.cancel() }.show()
    }

    /**
     * Sends the request id to the "reimbursementDelete" SOAP method. On success it posts a sticky
     * "IsUpdated" event for listeners elsewhere and shows a prompt.
     */
    private fun deleteApiCall(id: Long?) {
        val dialog = NonLeakDialog(this)
        var url: String
        val soapParams = SoapParams()
        soapParams.put("id", id)
        url = PreferencesUtils.getString("IPAddress") + "BioTimeAppReimbursement/soap"
        SoapUtil.getInstance(context).call(url, "reimbursementDelete", soapParams, true, null, object : SoapClient.ISoapUtilCallback {
            override fun onSuccess(json: Any?, envelope: SoapSerializationEnvelope?, message: String?) {
                EventBus.getDefault().postSticky(MessageEvent("IsUpdated", true))
                dialog.showDialog("Prompt", "Deleted Successfully")
            }

            // Failures are ignored here, so no prompt is shown and the screen stays open.
            override fun onFailure(e: Exception?, errorMsg: String?) {}
            override fun onFinish(resultStatus: String?, resultMsg: String?) {
                // The dismiss listener is attached after the call finishes. Closing the success
                // prompt therefore finishes the activity.
                dialog.setOnDismissListener { finish() }
            }
        })
    }

    /**
     * Binds one receipt row. Images load into the thumbnail, other files show their name, and a
     * click on the row opens the matching viewer.
     */
    private inner class ReceiptAdapter(context: Context, layoutId: Int, datas: List<String>) :
        CommonAdapter<String>(context, layoutId, datas) {
        override fun convert(holder: ViewHolder?, name: String?, position: Int) {
            if (name != null) {
                Log.e("Image is ::", AppUtils.getImgUrl("/$name").toString())
                val isImage = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf(".") + 1))
                    ?.contains("image") == true
                if (isImage) {
                    holder?.itemView?.findViewById<TextView>(R.id.tvName_rmb)?.visibility = View.INVISIBLE
                    // Thumbnails skip both disk and memory caching, so each bind fetches the image
                    // again from the server.
                    Glide.with(holder?.itemView?.context).load(AppUtils.getImgUrl("/$name")).centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true).into(
                            holder?.itemView?.findViewById<ImageView>(R.id.img_view_rmb)
                        )
                } else {
                    holder?.itemView?.findViewById<TextView>(R.id.tvName_rmb)?.visibility = View.VISIBLE
                    // Non-image rows show only the text after the last backslash. For example,
                    // "a\b\note.pdf" shows "note.pdf", while a name with no backslash is shown
                    // whole.
                    holder?.itemView?.findViewById<TextView>(R.id.tvName_rmb)?.text = name.substring(name.lastIndexOf("\\") + 1)
                }
                holder?.itemView?.setOnClickListener {
                    if (isImage) {
                        // The position comes from `filterImageList`, not from the adapter
                        // position, because non-image rows are absent from the viewer. If the same
                        // name appears twice, `indexOf` returns the first match.
                        val index = filterImageList.indexOf(name)
                        showImageViewer(index, filterImageList)
                    } else {
                        startActivity(
                            Intent(Intent.ACTION_VIEW).setData(
                                Uri.parse(
                                    AppUtils.getImgUrl("/$name")
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Opens a swipeable gallery over `imageList` at `index`. Each page is loaded through Glide
     * from the same server URL form the rows use.
     */
    private fun showImageViewer(index: Int, imageList: ArrayList<String>) {
        Log.e("Index", index.toString())
        val viewer = StfalconImageViewer.Builder<String>(context, imageList) { imageView, url ->
            Glide.with(context).load(AppUtils.getImgUrl("/$url")).into(imageView)
        }
        viewer.withStartPosition(index)
            .withBackgroundColor(Color.parseColor("#000000"))
            .withImagesMargin(R.dimen.dp_24)
            .withImageMarginPixels(20)
            .withContainerPaddingPixels(10)
            .withHiddenStatusBar(false)
            .allowZooming(true)
            .allowSwipeToDismiss(true)
            .show()
    }

    /**
     * Fills the approver's view from an approvals entry. `start_date`, `end_date`, `purpose_type`,
     * `allowance_type`, `additional_employee` and `receipts` are dereferenced with `!!` and must
     * be non-null.
     */
    private fun setApprovalDetailView(approvalData: ApprovalsListM) {
        if (approvalData.photo != null) {
            Glide.with(context).load(AppUtils.getImgUrl(approvalData.photo!!)).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_action_37)
                .error(R.mipmap.ic_action_37).into(findViewById<CircleImageView>(R.id.rmbd_ivUserImage))
        }
        // Status 1 shows Approve and Reject. Status 2 shows only the second button, relabelled
        // Revoke. Every other status hides both buttons.
        when (approvalData.approve_status) {
            1 -> {
                findViewById<Button>(R.id.rmbd_btnapprove).visibility = View.VISIBLE
                findViewById<Button>(R.id.rmbd_btnReject).visibility = View.VISIBLE
            }
            2 -> {
                findViewById<Button>(R.id.rmbd_btnapprove).visibility = View.GONE
                findViewById<Button>(R.id.rmbd_btnReject).visibility = View.VISIBLE
                findViewById<Button>(R.id.rmbd_btnReject).text = getString(R.string.revoke)
            }
            else -> {
                findViewById<Button>(R.id.rmbd_btnapprove).visibility = View.GONE
                findViewById<Button>(R.id.rmbd_btnReject).visibility = View.GONE
            }
        }
        findViewById<TextView>(R.id.rmbd_tvStartDateValue).text = TimeUtils.timedate(approvalData.start_date!!, 1)
        findViewById<TextView>(R.id.rmbd_tvEndDateValue).text = TimeUtils.timedate(approvalData.end_date!!, 1)
        findViewById<TextView>(R.id.rmbd_tvAmountValue).text = approvalData.amount.toString()
        findViewById<TextView>(R.id.rmbd_tvPurposeTypeValue).text = approvalData.purpose_type!!.purpose_type
        findViewById<TextView>(R.id.rmbd_tvAllowanceTypeValue).text = approvalData.allowance_type!!.allowance_type
        findViewById<TextView>(R.id.rmbd_tvCommentValue).text = approvalData.remark
        findViewById<TextView>(R.id.rmbd_userName).text = approvalData.name
        findViewById<TextView>(R.id.rmbd_tvUserPin).text = approvalData.pin
        var userIds = ""
        var i = 0
        for (key in approvalData.additional_employee!!.keys) {
            // A separator goes before every name except the first. For example, values X and Y
            // give "X ,Y", and an empty map gives an empty string.
            userIds = if (i == 0) userIds else "$userIds ,"
            userIds += approvalData.additional_employee!![key]
            i++
        }
        findViewById<TextView>(R.id.rmbd_tvAdditionalUsersValue).text = userIds
        // This view can be set up only once per activity, because `receiptList` is appended to and
        // never cleared.
        receiptList.addAll(approvalData.receipts!!)
        // Image receipts feed the full-screen viewer
        filterImageList = ArrayList()
        for (imgUrl in receiptList) {
            val isImage = MimeTypeMap.getSingleton().getMimeTypeFromExtension(imgUrl.substring(imgUrl.lastIndexOf(".") + 1))
                ?.contains("image") == true
            if (isImage) {
                filterImageList.add(imgUrl)
            }
        }
        findViewById<RecyclerView>(R.id.rmbd_rvImages).apply {
            fileAdapter = ReceiptAdapter(
                context,
                R.layout.reimbursement_row_item,
                receiptList
            )
            adapter = fileAdapter
        }
        findViewById<Button>(R.id.rmbd_btnapprove).setOnClickListener {
            // Each button opens the remark dialog with an action code, and the dialog's OK button
            // makes the SOAP call.
            ApprovalDialog(context, approvalData.code, 2).show()
        }
        findViewById<Button>(R.id.rmbd_btnReject).setOnClickListener {
            // The reject button acts as revoke (-1) when the status is 2, matching its relabelling
            // above. Otherwise it rejects with code 3.
            if (approvalData.approve_status == 2) {
                ApprovalDialog(context, approvalData.code, -1).show()
            } else {
                ApprovalDialog(context, approvalData.code, 3).show()
            }
        }
    }

    /**
     * Sends the request code and the trimmed remark to the "revoke" SOAP method. On success it
     * shows a prompt and posts a sticky "isRefresh" event.
     */
    private fun callRevokeApi(code: Int, remark: String) {
        val dialog = NonLeakDialog(this)
        val url: String
        val params = SoapParams()
        params.put("code", code)
        params.put("remark", remark)
        url = PreferencesUtils.getString("IPAddress") + "BioTimeAppReimbursement/soap"
        SoapUtil.getInstance(context).call(
            url,
            "revoke",
            params, true, null,
            object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(json: Any?, envelope: SoapSerializationEnvelope?, message: String?) {
                    LogUtil.d(tag, json.toString())
                    dialog.showDialog("Prompt", "Success")
                    EventBus.getDefault().postSticky(MessageEvent("isRefresh", true))
                }

                override fun onFailure(e: Exception?, errorMsg: String?) {}
                override fun onFinish(resultStatus: String?, resultMsg: String?) {
                    // A result status of "-10001" leaves the screen open. Any other status
                    // finishes the activity when the prompt is dismissed.
                    if (resultStatus != "-10001") {
                        dialog.setOnDismissListener { finish() }
                    }
                }
            })
    }

    // approveAction: 2 approves, 3 rejects, -1 revokes
    private inner class ApprovalDialog(context: Context, private val requestCode: Int, private val approveAction: Int) :
        BaseDialog<ApprovalDialog>(context) {
        private var remarkEdit: EditText? = null
        private var okButton: Button? = null
        private var closeImage: ImageView? = null
        private var cancelButton: Button? = null
        /**
         * Builds the remark popup at 85% of the width, with bounce-in and slide-out animations.
         * The view references are kept so `setUiBeforShow` can attach listeners.
         */
        override fun onCreateView(): View {
            widthScale(0.85f)
            showAnim(BounceTopEnter())
            dismissAnim(SlideBottomExit())
            val inflate = View.inflate(context, R.layout.popu_appnote, null)
            cancelButton = inflate.findViewById(R.id.btncancle_popu_an)
            remarkEdit = inflate.findViewById(R.id.et_popu_an)
            okButton = inflate.findViewById(R.id.btnok_popu_an)
            closeImage = inflate.findViewById(R.id.imgclose_popu_an)
            return inflate
        }

        override fun setUiBeforShow() {
            closeImage!!.setOnClickListener { dismiss() }
            okButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The popup is dismissed before the network call starts, so a second tap
                    // cannot send the request twice through this dialog.
                    dismiss()
                    when (approveAction) {
                        // `trim` removes every character at or below the space character, which
                        // covers control characters as well as spaces.
                        2 -> approveRequest(requestCode, 2, remarkEdit!!.text.toString().trim { it <= ' ' })
                        3 -> approveRequest(requestCode, 3, remarkEdit!!.text.toString().trim { it <= ' ' })
                        -1 -> callRevokeApi(requestCode, remarkEdit!!.text.toString().trim { it <= ' ' })
                    }
                }
            })
            cancelButton!!.setOnClickListener { dismiss() }
        }

        /**
         * Sends the request code, the chosen status (2 or 3) and the remark to the "approve" SOAP
         * method. The NonLeakDialog is built from the dialog's own context.
         */
        private fun approveRequest(code: Any, approvalStatus: Any, remark: String) {
            val dialog = NonLeakDialog(context)
            var url: String
            val soapParams = SoapParams()
            soapParams.put("code", code)
            soapParams.put("approve_status", approvalStatus)
            soapParams.put("remark", remark)
            url = PreferencesUtils.getString("IPAddress") + "BioTimeAppReimbursement/soap"
            SoapUtil.getInstance(this@ReimbursementDetailActivity.context).call(url, "approve", soapParams, true, null,
                object : SoapClient.ISoapUtilCallback {
                    override fun onSuccess(json: Any?, envelope: SoapSerializationEnvelope?, message: String?) {
                        LogUtil.d(tag, " $json")
                        // json must parse as a JSON object with a "message" key. The prompt shows
                        // the message argument, not that key. With an empty key no prompt appears,
                        // so the dismiss listener below never fires and the screen stays open.
                        if (!TextUtils.isEmpty(JSONObject(json.toString()).getString("message"))) {
                            dialog.showDialog("Approval Status ", message!!)
                        }
                        EventBus.getDefault().postSticky(MessageEvent("isRefresh", true))
                    }

                    override fun onFailure(e: Exception?, errorMsg: String?) {
                        // Only the stack trace is printed. No prompt appears, so the screen stays
                        // open.
                        e?.printStackTrace()
                    }

                    override fun onFinish(resultStatus: String?, resultMsg: String?) {
                        // As in the revoke call, the "-10001" status keeps the activity open after
                        // the prompt, and any other status closes it.
                        if (resultStatus != "-10001") {
                            dialog.setOnDismissListener { finish() }
                        }
                    }
                })
        }
    }

    companion object {
        /**
         * Extra keys that `onCreate` uses to choose the mode. Each extra carries a Serializable
         * record that is cast back to its own type.
         */
        const val INTENT_TYPE_VIEW = "EditData"
        const val INTENT_TYPE_APPROVAL = "ApprovalData"

        @JvmStatic
        fun newApprovalIntent(context: Context, approvalData: ApprovalsListM): Intent {
            val intent = Intent(context, ReimbursementDetailActivity::class.java)
            intent.putExtra(INTENT_TYPE_APPROVAL, approvalData)
            return intent
        }

        @JvmStatic
        fun newViewIntent(context: Context, request: ReimbursementRequests): Intent {
            val intent = Intent(context, ReimbursementDetailActivity::class.java)
            intent.putExtra(INTENT_TYPE_VIEW, request)
            return intent
        }
    }
}
