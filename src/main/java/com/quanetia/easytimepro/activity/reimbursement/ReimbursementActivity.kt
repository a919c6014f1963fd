/*
 * Lets a user file a new reimbursement request or edit an existing one. The user picks a start and
 * end date, an allowance type and a purpose type, enters an amount and a comment, adds receipt
 * images from the camera or gallery, and adds extra employees through a contact screen. The
 * request is then sent to the "apply" or "reimbursementUpdate" SOAP method. onCreate chooses edit
 * mode when the "EditData" extra is present and builds the receipt and person lists, each ending
 * in an empty placeholder. It then requests both type lists, and their picker dialogs are built
 * only when those calls succeed. Receipts are kept twice: receiptList holds display paths for the
 * adapter, while base64ReceiptList holds the "extension@base64" payloads that are actually
 * submitted.
 */
package com.quanetia.easytimepro.activity.reimbursement

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.lib.WheelView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.ContactActivity
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.ContactM
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.BitmapHelper
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.widget.NonLeakDialog

import com.bigkoo.pickerview.TimePickerView
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import kotlinx.coroutines.launch

import org.ksoap2.serialization.SoapSerializationEnvelope

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Date

/**
 * Passes itself to AddImageAdapter as the ReimbursementCallback, so the adapter's add and delete
 * actions arrive in addImage and onDeleteReceipt.
 */
class ReimbursementActivity : BaseActivity(), ReimbursementCallback {

    private var tempUri: Uri? = null
    /**
     * Kept in fields so the click listeners inside the picker layout can call returnData and
     * dismiss on the picker that was built.
     */
    private var startPicker: TimePickerView? = null
    private var endPicker: TimePickerView? = null
    /**
     * Null means not chosen yet; submit validation rejects a null value for either date. Choosing
     * a new start date sets endDate back to null.
     */
    private var startDate: Date? = null
    private var endDate: Date? = null
    /**
     * Assigned only in edit mode. It is read only on paths guarded by isEdit or reached from
     * callEditSubmitAPI.
     */
    private lateinit var reimbursementRequestsData: ReimbursementRequests
    private var isEdit = false
    /**
     * Receipt names that came from the server and were removed during an edit; they are sent as
     * deleted_receipts.
     */
    private val listDelete = arrayListOf<String>()
    private lateinit var addImageAdapter: AddImageAdapter
    private var imageSourceOptions: OptionsPickerView<Any>? = null
    /**
     * Holds the server id of the chosen type, not its position in the list; -1 means nothing is
     * chosen and blocks submit.
     */
    private var selectedExpense = -1
    private var selectedPurpose = -1
    /**
     * Last entry is the "" placeholder added by initView, so new entries are inserted at size - 1.
     * Entries added on this screen are prefixed "img"; server receipts from setEditData are stored
     * as they came.
     */
    private var receiptList = ArrayList<String>()
    /**
     * Parallel to additionalUser: personList[i] is the name for the code additionalUser[i], and
     * personList also carries a trailing "" placeholder for the add row.
     */
    private var personList = ArrayList<String>()
    private val additionalUser = arrayListOf<String>()
    /**
     * Encoded "extension@base64" strings for receipts added on this screen; this list, not
     * receiptList, is submitted as receipts.
     */
    private var base64ReceiptList = ArrayList<String>()
    private var expensesTypeList: List<AllowanceType> = emptyList()
    private var purposeTypeList: List<PurposeType> = emptyList()
    val gson = Gson()

    companion object {
        // Same key as the literal "EditData" used by newEditIntent and onCreate.
        const val INTENT_TYPE_EDIT = "EditData"
        // Request codes for onActivityResult; the contact screen uses 300, passed directly in
        // PersonAdapter.
        private const val PICK_IMAGE = 1
        private const val TAKE_PICTURE = 0
        var intent: Intent? = null

        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, ReimbursementActivity::class.java)
        // onCreate reads this extra back with getSerializableExtra and casts it to
        // ReimbursementRequests.
        fun newEditIntent(context: Context, reimbursementRequestsData: ReimbursementRequests) =
            Intent(context, ReimbursementActivity::class.java).also {
                it.putExtra("EditData", reimbursementRequestsData)
            }
    }

    /**
     * The order of steps matters. initView must add the placeholders and create addImageAdapter
     * before setEditData inserts ahead of them. isEdit must be set before initCalendarSpinner and
     * before the type calls whose callbacks read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reimbursement)
        changeTitle("Reimbursement")
        // Cleared so that initView's "" placeholder is the only entry before edit data is
        // inserted.
        personList.clear()
        additionalUser.clear()
        initView(false)

        // The presence of the extra alone selects edit mode.
        if (intent.hasExtra("EditData")) {
            initBaseBackView()
            isEdit = true
            reimbursementRequestsData = intent.getSerializableExtra("EditData") as ReimbursementRequests
            setEditData(reimbursementRequestsData)
        } else {
            initBaseMenuView()
            isEdit = false
        }
        initCalendarSpinner()

        // The expense and purpose picker dialogs are created in these calls' success callbacks, so
        // the type fields do nothing until the data has loaded.
        getExpensesTypeAPI()
        getPurposeTypeAPI()
        hideSoftInput(this, findViewById(R.id.etAmount))
    }

    /**
     * Fills the form from an existing request. The date fields are parsed with strToDate, while
     * the labels come from strToDateLong converted to seconds, because timedate takes seconds.
     */
    private fun setEditData(requests: ReimbursementRequests) {
        findViewById<Button>(R.id.btnViewAll).visibility = View.GONE
        startDate = TimeUtils.strToDate(requests.rmbStartDate)
        endDate = TimeUtils.strToDate(requests.rmbEndDate)
        findViewById<TextView>(R.id.start_date_textView).text =
            TimeUtils.timedate(TimeUtils.strToDateLong(requests.rmbStartDate).time / 1000, 1)
        findViewById<TextView>(R.id.end_date_textView).text =
            TimeUtils.timedate(TimeUtils.strToDateLong(requests.rmbEndDate).time / 1000, 1)
        findViewById<EditText>(R.id.etAmount).setText(requests.amount.toString())
        findViewById<EditText>(R.id.etComment).setText(requests.remarks.toString())
        // Inserting at size - 1 keeps the placeholder last; with personList [""] the names go in
        // at index 0. Keys and values of the same map iterate in matching order, so codes and
        // names stay aligned.
        requests.additionalEmployee?.values?.let { personList.addAll(personList.size - 1, it) }
        requests.additionalEmployee?.keys?.let { additionalUser.addAll(it) }
        // Server receipts get no "img" prefix and no base64 entry, which is how onDeleteReceipt
        // later recognises them.
        requests.receipts?.forEach {
            receiptList.add(receiptList.size - 1, it)
            addImageAdapter.notifyDataSetChanged()
        }
        addImageAdapter.notifyDataSetChanged()
    }

    /**
     * Sends the edited request to reimbursementUpdate. It carries the request id and
     * deleted_receipts, which callSubmitAPI does not send.
     */
    private fun callEditSubmitAPI(
        allowanceType: Int,
        purposeType: Int,
        receiptList: ArrayList<String>,
        amount: String?,
        comment: String?
    ) {
        val dialog = NonLeakDialog(this)
        val url: String = PreferencesUtils.getString("IPAddress") + "BioTimeAppReimbursement/soap"
        val params = SoapParams()
        val gson: Gson = GsonBuilder().create()
        // Dates are sent in seconds. The end date gets 1000 ms added first: endDate at 1000000 ms
        // is sent as (1000000 + 1000) / 1000 = 1001, while a start at the same instant is sent as
        // 1000.
        params.put("start_date", startDate!!.time / 1000)
        params.put("end_date", (endDate!!.time + 1000) / 1000)
        params.put("id", reimbursementRequestsData.id?.toInt())
        params.put("allowance_type", allowanceType)
        params.put("purpose_type", purposeType)
        params.put("additional_employee", gson.toJson(additionalUser))
        // The receiptList parameter receives base64ReceiptList from the submit button, so only
        // receipts added here are uploaded; removed server ones go in deleted_receipts.
        params.put("receipts", gson.toJson(receiptList))
        params.put("deleted_receipts", gson.toJson(listDelete))
        params.put("amount", if (TextUtils.isEmpty(amount)) "" else amount)
        params.put("remark", if (TextUtils.isEmpty(comment)) "" else comment)
        val soapUtil: SoapUtil = SoapUtil.getInstance(getContext())
        // Only onFinish acts. Status "1" shows the message and opens ListActivity; any other
        // status shows the message only.
        soapUtil.call(url, "reimbursementUpdate", params, true, null, object : SoapClient.ISoapUtilCallback {
            override fun onFailure(exception: Exception?, message: String?) {
            }

            override fun onSuccess(data: Any?, result: SoapSerializationEnvelope?, desc: String?) {
            }

            override fun onFinish(status: String?, desc: String?) {
                if (dialog.isShowing) dialog.cancel()
                if (status == "1") {
                    AppUtils.showToast(this@ReimbursementActivity, desc)
                    startActivity(ListActivity.newIntent(this@ReimbursementActivity))
                } else {
                    AppUtils.showToast(this@ReimbursementActivity, desc)
                }
            }
        })
    }

    /**
     * Handles the result of the "apply" call in the same way as the inline callback used for
     * updates: it closes the dialog, shows desc, and on status "1" opens ListActivity.
     */
    private class SubmitCallback(
        private val dialog: NonLeakDialog?,
        private val activity: ReimbursementActivity
    ) :
        SoapClient.ISoapUtilCallback {
        override fun onFinish(status: String?, desc: String?) {
            // close the dialog if it is still showing
            if (dialog!!.isShowing) dialog.cancel()
            if (status == "1") {
                AppUtils.showToast(activity, desc)
                activity.startActivity(ListActivity.newIntent(activity))
            } else {
                AppUtils.showToast(activity, desc)
            }
        }

        override fun onFailure(exception: Exception?, message: String?) {
        }

        override fun onSuccess(data: Any?, result: SoapSerializationEnvelope?, desc: String?) {

        }
    }

    /**
     * Sends a new request to the "apply" method using the same date conversion as
     * callEditSubmitAPI, but without an id or deleted receipts.
     */
    private fun callSubmitAPI(
        allowanceType: Int,
        purposeType: Int,
        receiptList: ArrayList<String>,
        amount: String,
        comment: String
    ) {
        val dialog = NonLeakDialog(getContext())
        val url: String = PreferencesUtils.getString("IPAddress") + "BioTimeAppReimbursement/soap"
        val params = SoapParams()
        params.put("start_date", startDate!!.time / 1000)
        params.put("end_date", (endDate!!.time + 1000) / 1000)
        params.put("allowance_type", allowanceType)
        params.put("purpose_type", purposeType)
        params.put("additional_employee", gson.toJson(additionalUser))
        params.put("receipts", gson.toJson(receiptList))
        params.put("amount", amount)
        params.put("remark", comment)
        val soapUtil: SoapUtil = SoapUtil.getInstance(getContext())
        soapUtil.call(url, "apply", params, true, null, SubmitCallback(dialog, this))
    }

    /**
     * The allowed range runs from one month, one hour and one minute before now up to now. At
     * 10:30, the earliest choice is 9:29 on the same day of the previous month.
     */
    private fun showStartTimeSelect() {
        val startDate = Calendar.getInstance()
        val minDate = Calendar.getInstance()
        minDate.add(Calendar.MONTH, -1)
        minDate.add(Calendar.HOUR_OF_DAY, -1)
        minDate.add(Calendar.MINUTE, -1)

        val builder = TimePickerView.Builder(getContext(),
            { date: Date, v: View? ->
                findViewById<TextView>(R.id.end_date_textView).isEnabled = true
                findViewById<TextView>(R.id.end_date_textView).text = null
                findViewById<TextView>(R.id.end_date_textView).hint = getString(R.string.end_date)
                endDate = null
                this.startDate = date
            })
        builder.setOutSideCancelable(false)
        builder.setGravity(Gravity.CENTER)
        builder.isDialog(false)
        builder.setDate(startDate)
        builder.setRangDate(minDate, startDate)
        builder.setType(booleanArrayOf(true, true, true, true, true, false))
        builder.setDividerColor(Color.parseColor("#ECECEC"))
        builder.setLayoutRes(R.layout.dialog_timeselect
        ) { v ->
            val layCancel: FrameLayout = v.findViewById(R.id.lay_cancle_dialog)
            val layOk: FrameLayout = v.findViewById(R.id.lay_ok_dialog)
            layCancel.setOnClickListener { startPicker?.dismiss() }

            // returnData fires the builder's callback, which stores this.startDate; the label is
            // set only after that, so it reads the new value.
            layOk.setOnClickListener {
                startPicker?.returnData()
                startPicker?.dismiss()
                findViewById<TextView>(R.id.start_date_textView).text =
                    TimeUtils.timedate(this.startDate!!.time / 1000, 1)
            }
        }
        startPicker = builder.build()
        startPicker?.show()
    }

    /**
     * The local startDate here is the current time, not the chosen start. Both maxDate and
     * minimumDate resolve to the chosen start, or to now if the two are equal to the millisecond.
     */
    private fun showEndTimeSelect() {
        val startDate = Calendar.getInstance()
        val endDate = dateToCalendar(this.startDate!!)
        val maxDate =
            if (dateToCalendar(this.startDate!!).timeInMillis == startDate.timeInMillis) {
                Calendar.getInstance()
            } else {
                dateToCalendar(this.startDate!!)
            }
        val minimumDate =
            if (dateToCalendar(this.startDate!!).timeInMillis == startDate.timeInMillis) {
                Calendar.getInstance()
            } else {
                dateToCalendar(this.startDate!!)
            }

        val builder = TimePickerView.Builder(getContext(),
            { date: Date, v: View? -> this.endDate = date })
        builder.setOutSideCancelable(false)
        builder.setGravity(Gravity.CENTER)
        builder.isDialog(false)
        builder.setDate(minimumDate)
        // The range runs from the chosen start up to now, and the wheel opens at the chosen start.
        // For a start of 9:00 with the time now 10:00, the end can be chosen between 9:00 and
        // 10:00.
        builder.setRangDate(maxDate, startDate)
        builder.setType(booleanArrayOf(true, true, true, true, true, false))
        builder.setDividerColor(Color.parseColor("#ECECEC"))
        builder.setLayoutRes(R.layout.dialog_timeselect
        ) { v ->
            val layCancel: FrameLayout = v.findViewById(R.id.lay_cancle_dialog)
            val layOk: FrameLayout = v.findViewById(R.id.lay_ok_dialog)
            layCancel.setOnClickListener { endPicker?.dismiss() }

            layOk.setOnClickListener {
                endPicker?.returnData()
                endPicker?.dismiss()
                findViewById<TextView>(R.id.end_date_textView).text =
                    TimeUtils.timedate(this.endDate!!.time / 1000, 1)
            }
        }
        endPicker = builder.build()
        endPicker?.show()
    }

    /**
     * In edit mode, both date fields only show a toast, because the dates come from the stored
     * request.
     */
    private fun initCalendarSpinner() {
        findViewById<TextView>(R.id.end_date_textView).isEnabled = false
        if (isEdit) {
            findViewById<TextView>(R.id.start_date_textView).setOnClickListener {
                AppUtils.showToast(getContext(), "Cannot edit start date")
            }
            findViewById<TextView>(R.id.end_date_textView).setOnClickListener {
                AppUtils.showToast(getContext(), "Cannot edit end date")
            }
        } else {
            findViewById<TextView>(R.id.start_date_textView).setOnClickListener {
                showStartTimeSelect()
            }
            findViewById<TextView>(R.id.end_date_textView).setOnClickListener {
                showEndTimeSelect()
            }
        }
    }

    /**
     * Called from onCreate with false, and that value is handed to AddImageAdapter.
     */
    private fun initView(isEdit: Boolean) {
        // The "" placeholder in each list backs the add row, and the size checks and size - 1
        // inserts elsewhere depend on it.
        receiptList.add("")
        findViewById<RecyclerView>(R.id.rvAddReceipts).run {
            addImageAdapter = AddImageAdapter(receiptList, isEdit, this@ReimbursementActivity)
            adapter = addImageAdapter
        }

        personList.add("")
        findViewById<RecyclerView>(R.id.rvAddPerson).run {
            adapter = PersonAdapter(context, R.layout.add_person_row_item, personList)
        }

        findViewById<Button>(R.id.btnViewAll).setOnClickListener {
            startActivity(ViewAllActivity.newInstance(this))

        }

        findViewById<EditText>(R.id.etAmount).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Do not allow the amount to start with a zero or a decimal point
                if (s.toString().length == 1 && (s.toString().startsWith("0") ||
                            s.toString().startsWith("."))
                ) {
                    // Clearing the field fires this listener again with empty text, which fails
                    // the length check, so there is no loop.
                    findViewById<EditText>(R.id.etAmount).setText("")
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        findViewById<Button>(R.id.btnSubmit).setOnClickListener {

            // The first failing check supplies the message. The empty check comes before toFloat,
            // so toFloat is never given an empty string; an amount of 0.5 gives "Amount must be
            // greater than 1".
            val errorMessage = when {
                startDate == null -> "Please Select the start date."

                endDate == null -> "Please Select end date"

                selectedExpense == -1 -> "Please Select Allowance Type"

                selectedPurpose == -1 -> "Please Select Purpose Type"

                findViewById<EditText>(R.id.etAmount).text.isNullOrEmpty() -> "Please enter the valid amount."

                findViewById<EditText>(R.id.etAmount).text.toString().toFloat() < 1 -> "Amount must be greater than 1"

                // The placeholder counts as one entry, so at least one real receipt is needed. In
                // edit mode, server receipts also count toward this.
                receiptList.size < 2 -> "Please add a receipt."

                else -> null
            }
            if (errorMessage == null) {
                val amount = findViewById<EditText>(R.id.etAmount).text.trim().toString()
                val comment = findViewById<EditText>(R.id.etComment).text.trim().toString()

                // Edit mode sends an update for the existing id; otherwise a new request is
                // applied.
                when (this@ReimbursementActivity.isEdit) {
                    true -> callEditSubmitAPI(
                        selectedExpense,
                        selectedPurpose,
                        base64ReceiptList,
                        amount,
                        comment
                    )
                    false -> callSubmitAPI(
                        selectedExpense, selectedPurpose, base64ReceiptList, amount, comment
                    )
                }
            } else {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).apply {
                    setGravity(Gravity.BOTTOM, 0, 0)
                    show()
                }
            }
        }
        findViewById<EditText>(R.id.etComment).addTextChangedListener(CommentWatcher())
    }

    /**
     * Keeps the comment to six lines. Seven typed lines are rebuilt from the first six joined with
     * "\n". That rebuild fires afterTextChanged again, but with six lines the check fails, so it
     * stops.
     */
    private class CommentWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, after: Int) {}
        override fun afterTextChanged(editable: Editable) {
            val inputSplit = editable?.split("\n")
            if (inputSplit != null && inputSplit.size > 6) {
                editable.clear()
                inputSplit.toMutableList().subList(0, 6).forEachIndexed { index, _ ->
                    editable.append(if (index == 0) inputSplit[index] else "\n" + inputSplit[index])
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Called through ReimbursementCallback. Passing isCamera = true lets both "Camera" and
     * "Gallery" lead to an action.
     */
    override fun addImage() {
        val list = arrayListOf<String>()
        list.add("Camera")
        list.add("Gallery")
        showImageSelectionOption(true, list)
    }

    override fun onDeleteReceipt(pos: Int) {
        // base64ReceiptList holds only the receipts added here ("img" entries), in their order,
        // so a receipt's encoded entry is at its place among those.
        val encoded = receiptList.subList(0, pos).count { it.startsWith("img") }
        // For receiptList ["srv", "img/a", "img/b", ""] and pos 2, one "img" entry comes before
        // position 2, so base64ReceiptList index 1 is removed.
        if (receiptList[pos].startsWith("img") && base64ReceiptList.size > encoded) {
            base64ReceiptList.removeAt(encoded)
        }
        if (isEdit && !receiptList[pos].startsWith("img")) {
            val name: String = receiptList.get(pos)
            // In edit mode, a removed server receipt has the part after the first backslash
            // recorded in listDelete and sent as deleted_receipts on update. With no backslash,
            // indexOf gives -1 and the whole name is kept.
            val filename = name.substring(name.indexOf("\\") + 1)
            listDelete.add(filename)
        }
        // Removal comes last because the checks above read receiptList[pos].
        receiptList.removeAt(pos)
        addImageAdapter.notifyDataSetChanged()
    }

    /**
     * options1 is the wheel position in selectionOptions. "Camera" asks for the camera permission
     * before starting capture with TAKE_PICTURE; any other choice goes to browseDocuments. With
     * isCamera false, nothing happens.
     */
    private fun showImageSelectionOption(
        isCamera: Boolean,
        selectionOptions: ArrayList<String>
    ) {
        imageSourceOptions = OptionsPickerView.Builder(this, { options1: Int, _, _, _ ->
            val selectedOption = selectionOptions[options1]
            if (isCamera && (selectedOption == "Camera")
            ) {
                checkPermission({
                    startActivityForResult(
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE
                    )
                }, R.string.camera, Manifest.permission.CAMERA)
            } else if (isCamera) {
                checkPermission({ browseDocuments() }, R.string.gallery)
            }

        })
            .setLayoutRes(R.layout.dialog_singleselect
            ) { v ->
                val wheelView = v.findViewById<WheelView>(R.id.options1)
                val cancelView = v.findViewById<View>(R.id.tv_cancle_dialog)
                wheelView.setItemsVisible(9)
                cancelView.setOnClickListener { imageSourceOptions?.dismiss() }
                val okView = v.findViewById<View>(R.id.lay_ok_dialog)
                // returnData fires the selection callback above; an exception from it is printed
                // and the picker is still dismissed.
                okView.setOnClickListener {
                    try {
                        imageSourceOptions?.returnData()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    imageSourceOptions?.dismiss()
                }
            }.isDialog(false).build()
        imageSourceOptions?.setPicker(selectionOptions.toList())
        imageSourceOptions?.show()
    }

    /**
     * Works out which type to show and preselect. In edit mode with nothing chosen, it takes the
     * request's stored allowance id and finds that id's position. In new mode with nothing chosen,
     * selectedExpense stays -1, so the block below is skipped and the field stays blank until the
     * user picks.
     */
    private fun setOptionExpenseType(pvOptionsExpense: OptionsPickerView<Any>) {
        // preselect the current expense type
        var idx = 0
        if (expensesTypeList.isNotEmpty()) {
            if (isEdit && selectedExpense == -1) {
                selectedExpense = reimbursementRequestsData.allowanceType?.id!!
                idx = expensesTypeList.map { it.id }.indexOf(selectedExpense)
            } else if (!isEdit && selectedExpense == -1) {
                idx = expensesTypeList[0].id!!
            } else {
                // selectedExpense is an id, so its wheel position is found by mapping the list to
                // ids; for ids [4, 7, 9] and selectedExpense 7, idx is 1.
                idx = expensesTypeList.map { it.id }.indexOf(selectedExpense)
            }
            if (selectedExpense != -1) {
                findViewById<TextView>(R.id.spn_expenses).text =
                    expensesTypeList[idx].allowance_type
                pvOptionsExpense.setSelectOptions(idx)
            }
        }
    }

    /**
     * Built once, when expensesTypeList arrives. The variable is declared before assignment so the
     * layout lambda can dismiss and read from this same picker.
     */
    private fun showOptionExpenseDialog() {
        var pvOptionsExpense: OptionsPickerView<Any>? = null
        pvOptionsExpense = OptionsPickerView.Builder(this, { options1: Int, _, _, _ ->
            selectedExpense = expensesTypeList[options1].id!!
            if (isEdit) {
                // Keeps the request's stored allowance id in step with the new choice.
                reimbursementRequestsData.allowanceType?.id = selectedExpense
            }
            findViewById<TextView>(R.id.spn_expenses).text =
                expensesTypeList[options1].allowance_type
        })
            .setLayoutRes(R.layout.dialog_singleselect
            ) { v ->
                val wheelView = v.findViewById<WheelView>(R.id.options1)
                val title = v.findViewById<TextView>(R.id.tvTitle_option)
                title.visibility = View.VISIBLE
                title.text = getString(R.string.expenses_type)
                val cancelView = v.findViewById<View>(R.id.tv_cancle_dialog)
                wheelView.setItemsVisible(9)

                cancelView.setOnClickListener { pvOptionsExpense?.dismiss() }
                val okView = v.findViewById<View>(R.id.lay_ok_dialog)
                okView.setOnClickListener {
                    try {
                        pvOptionsExpense?.returnData()
                    } catch (e: Exception) {
                    }
                    pvOptionsExpense?.dismiss()
                }
            }.isDialog(false).build()

        // user selection implementation
        findViewById<TextView>(R.id.spn_expenses).setOnClickListener {
            // The items and preselection are refreshed on every tap, so the wheel opens on the
            // current choice.
            pvOptionsExpense!!.setPicker(expensesTypeList.map { it.allowance_type })
            setOptionExpenseType(pvOptionsExpense!!)
            pvOptionsExpense!!.show()
        }

        // Runs right after loading, so in edit mode the stored type name appears without a tap.
        setOptionExpenseType(pvOptionsExpense!!)
    }

    /**
     * Same rules as setOptionExpenseType, applied to purposeTypeList, selectedPurpose and the
     * request's purpose type.
     */
    private fun setOptionPurposeSelection(pvOptionsPurpose: OptionsPickerView<Any>) {
        // preselect the current purpose type
        var idx = 0
        if (purposeTypeList.isNotEmpty()) {
            if (isEdit && selectedPurpose == -1) {
                selectedPurpose = reimbursementRequestsData.purposeType?.id!!
                idx = purposeTypeList.map { it.id }.indexOf(selectedPurpose)
            } else if (!isEdit && selectedPurpose == -1) {
                idx = purposeTypeList[0].id!!
            } else {
                idx = purposeTypeList.map { it.id }.indexOf(selectedPurpose)
            }
            if (selectedPurpose != -1) {
                findViewById<TextView>(R.id.spn_purpose).text =
                    purposeTypeList[idx].purpose_type
                pvOptionsPurpose.setSelectOptions(idx)
            }
        }
    }

    /**
     * Built when purposeTypeList arrives, mirroring showOptionExpenseDialog for the purpose field.
     */
    private fun showOptionPurposeDialog() {
        var pvOptionsPurpose: OptionsPickerView<Any>? = null
        pvOptionsPurpose = OptionsPickerView.Builder(this, { options1: Int, _, _, _ ->

            selectedPurpose = purposeTypeList[options1].id!!
            if (isEdit) {
                reimbursementRequestsData.purposeType?.id = selectedPurpose
            }
            findViewById<TextView>(R.id.spn_purpose).text =
                purposeTypeList[options1].purpose_type
        })
            .setLayoutRes(R.layout.dialog_singleselect
            ) { v ->
                val wheelView = v.findViewById<WheelView>(R.id.options1)
                val title = v.findViewById<TextView>(R.id.tvTitle_option)
                title.visibility = View.VISIBLE
                title.text = getString(R.string.purpose_type)
                val cancelView = v.findViewById<View>(R.id.tv_cancle_dialog)
                wheelView.setItemsVisible(9)

                cancelView.setOnClickListener { pvOptionsPurpose?.dismiss() }
                val okView = v.findViewById<View>(R.id.lay_ok_dialog)
                okView.setOnClickListener {
                    try {
                        pvOptionsPurpose?.returnData()
                    } catch (e: Exception) {
                    }
                    pvOptionsPurpose?.dismiss()
                }
            }.isDialog(false).build()

        // user selection implementation
        findViewById<TextView>(R.id.spn_purpose).setOnClickListener {
            // The items are refreshed on each tap, and the current purpose is then preselected.
            pvOptionsPurpose!!.setPicker(purposeTypeList.map { it.purpose_type })
            setOptionPurposeSelection(pvOptionsPurpose!!)
            pvOptionsPurpose!!.show()
        }

        // Shows the stored purpose name as soon as the list loads when editing.
        setOptionPurposeSelection(pvOptionsPurpose!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAKE_PICTURE) {
                try {
                    // The "data" extra is the capture intent's bitmap. getTempImgUri writes it as
                    // a JPEG to a private file, and that file's path becomes the receipt.
                    val bitmap = data!!.extras!!.get("data") as Bitmap?
                    val tempImgUri = getTempImgUri(this, bitmap!!)

                    val image = BitmapHelper.getImage((tempUri?.path)?.trim())
                    if (image != null) {
                        BitmapHelper.compressImage(image)
                    }

                    val encodedPath = tempImgUri?.encodedPath
                    // The display entry is inserted before the placeholder with the "img" prefix
                    // that onDeleteReceipt looks for.
                    encodedPath?.let { receiptList.add(receiptList.size - 1, "img" + it) }
                    val file = File(encodedPath)
                    LogUtil.d("captured image size  :: " + file.length() / 1024 / 1024)
                    addImageAdapter.notifyDataSetChanged()
                    // The text after the last "." becomes the payload prefix, so "/x/Img/123.jpg"
                    // gives "jpg@" followed by the compressed image as base64.
                    val filename = encodedPath?.substring(encodedPath.lastIndexOf(".") + 1)
                    base64ReceiptList.add(
                        "$filename@" + AppUtils.bitmapToBase64(
                            BitmapHelper.compressImage(BitmapHelper.getImage(encodedPath)!!)
                        )
                    )
                    LogUtil.d("base64", base64ReceiptList.toString())

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == PICK_IMAGE) {
                // A single pick arrives in data.data; several picks arrive in clipData, which is
                // handled in the else branch.
                if (data?.data != null) {
                    val contentURI = data.data
                    val filePath: String? = when {
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT -> contentURI?.let {
                            RealPathUtil.getRealPathFromURIAPI11to18(getContext(), it)
                        }
                        else -> contentURI?.let { RealPathUtil.getRealPathFromURIAPI19(getContext(), it) }
                    }

                    if (filePath != null) {
                        val file = File(filePath)

                        // In bytes, so a file even a little over 2 MB is refused.
                        val size = file.length()
                        val type = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(file.extension)
                        var compressedImage: File? = null
                        // lifecycleScope dispatches on Dispatchers.Main.immediate, and
                        // onActivityResult runs on the main thread. This block has no suspension
                        // point, so it finishes and sets compressedImage before the next line
                        // runs.
                        lifecycleScope.launch {
                            // compress the picked image into a temporary file
                            compressedImage = BitmapHelper.getImage(file.path)?.let { picked ->
                                getTempImgUri(
                                    this@ReimbursementActivity,
                                    BitmapHelper.compressImage(picked) ?: picked
                                )?.path?.let { File(it) }
                            }
                        }

                        LogUtil.e("image size  :: " + file.length() / 1024 / 1024)

                        if (size <= 2 * 1024 * 1024 && type == "image/*") {
                            receiptList.add(
                                receiptList.size - 1, "img" + when {
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT -> contentURI?.let {
                                        RealPathUtil.getRealPathFromURIAPI11to18(
                                            getContext(), it
                                        )
                                    }
                                    else -> RealPathUtil.getRealPathFromURIAPI19(
                                        getContext(), Uri.fromFile(compressedImage)
                                    )
                                }
                            )
                            addImageAdapter.notifyDataSetChanged()
                            // The payload prefix is the part of filePath from the first ".1"
                            // onward.
                            val filename = filePath.substring((filePath.indexOf(".1")))
                            val image = BitmapHelper.getImage(
                                data.data?.path?.trim()
                            )
                            filePath.let {
                                base64ReceiptList.add(
                                    "$filename@" + AppUtils.bitmapToBase64(image?.let {
                                        BitmapHelper.compressImage(
                                            it
                                        )
                                    })
                                )
                            }
                        } else  if (type != "image/*" && size > 2 * 1024 * 1024) {
                            Toast.makeText(
                                this, "File size should not be greater than 2 Mb", Toast.LENGTH_SHORT
                            ).show()
                        } else  {
                            receiptList.add(
                                receiptList.size - 1, "img" + when {
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT -> Uri.fromFile(compressedImage)?.let {
                                        RealPathUtil.getRealPathFromURIAPI11to18(getContext(), it)
                                    }
                                    else -> contentURI?.let {
                                        RealPathUtil.getRealPathFromURIAPI19(getContext(), it)
                                    }
                                }
                            )
                            addImageAdapter.notifyDataSetChanged()
                            convertToBase64(filePath)
                        }
                    }

                } else {
                    // Each item's path is added with the "img" prefix and its raw bytes encoded,
                    // and the adapter is refreshed once after the loop.
                    if (data?.clipData != null) {
                        val clipData = data.clipData!!

                        for (i in 0 until clipData.itemCount) {
                            val contentURI = clipData.getItemAt(i).uri
                            val filePath: String? = when {
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT -> contentURI?.let {
                                    RealPathUtil.getRealPathFromURIAPI11to18(
                                        getContext(), it
                                    )
                                }
                                else -> contentURI?.let { RealPathUtil.getRealPathFromURIAPI19(getContext(), it) }
                            }

                            receiptList.add(receiptList.size - 1, "img" + filePath!!)
                            convertToBase64(filePath)
                        }
                        addImageAdapter.notifyDataSetChanged()
                    }
                }

            } else if (requestCode == 300) {//for multiple selcection of user
                LogUtil.e("GetUserData")
                val contacts = data?.getSerializableExtra("UserList") as ArrayList<ContactM>
                if (!contacts.isEmpty() && (contacts.size > 0)) {
                    // In new mode, contacts that are returned again are first removed from both
                    // lists, so the loop below re-adds them only if they are still checked. In
                    // edit mode, this step is skipped.
                    if (!isEdit) {
                        for (contactM: ContactM in contacts) {
                            if (additionalUser.contains(contactM.code)) {
                                // personList and additionalUser are parallel, so the code's index
                                // is also its name's index.
                                personList.removeAt(additionalUser.indexOf(contactM.code))
                                additionalUser.remove(contactM.code)
                            }
                        }
                    }

                    for (contactM: ContactM in contacts) {
                        // A contact is added only if it is checked, not already present, and its
                        // pin differs from the stored "UserWrokNo" value. It is inserted before
                        // the placeholder.
                        if (!additionalUser.contains(contactM.code) && contactM.pin != PreferencesUtils.getString(
                                "UserWrokNo"
                            ) && contactM.isChecked
                        ) {
                            personList.add(personList.size - 1, contactM.name!!)
                            additionalUser.add(contactM.code!!)
                        } else if (contactM.isRemoved) {
                            personList.remove(contactM.name)
                            additionalUser.remove(contactM.code)
                        }
                    }
                    val adapter = findViewById<RecyclerView>(R.id.rvAddPerson).adapter
                    if (adapter != null) {
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Encodes the file's raw bytes with Base64.DEFAULT, which wraps lines, and prefixes the
     * extension, so "/x/receipt.png" becomes "png@" followed by the encoded bytes.
     */
    private fun convertToBase64(filePath: String) {
        val file = File(filePath)
        val encoded = Base64.encodeToString(file.readBytes(), Base64.DEFAULT)
        base64ReceiptList.add("${file.extension}@$encoded")
    }

    private fun dateToCalendar(date: Date?): Calendar {
        val cal = Calendar.getInstance()
        cal.time = date
        return cal
    }

    private fun browseDocuments() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if (galleryIntent.resolveActivity(packageManager) == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            galleryIntent.setType("image/*")
            galleryIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivityForResult(galleryIntent, PICK_IMAGE)
    }

    /**
     * Saves the bitmap as a quality-100 JPEG in a new file from createImageFile and returns a file
     * Uri to it.
     */
    private fun getTempImgUri(inContext: Context, inImage: Bitmap): Uri? {
        // Determine Uri of camera image to save.
        val tempFile: File? =
            createImageFile(inContext) // place where to store camera
        var outputStream = FileOutputStream(tempFile)
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        outputStream.flush()
        return Uri.fromFile(tempFile)
    }

    /**
     * Creates a uniquely named .jpg under an "Img" folder in the app-private "easyTimePro"
     * directory. The current millis string is used as the prefix, and createTempFile adds random
     * characters. Returns null if creation fails.
     */
    private fun createImageFile(context: Context): File? {
        val timeStamp = System.currentTimeMillis().toString()
        val storageDir = context.getDir("easyTimePro", Context.MODE_PRIVATE).absolutePath
        // Construct a file object. We must ensure that storageDir is existed.
        val downloadFile = File("$storageDir/Img")
        if (!downloadFile.exists()) {
            downloadFile.mkdirs()
        }
        try {
            return File.createTempFile(timeStamp, ".jpg", downloadFile.absoluteFile)
        } catch (e: IOException) {
            // Error occurred while creating the File
            e.printStackTrace()
        }
        return null
    }

    /**
     * Inner class so that rows can edit the activity's personList and additionalUser.
     */
    private inner class PersonAdapter(context: Context, layoutId: Int, datas: List<String>) :
        CommonAdapter<String>(context, layoutId, datas) {
        override fun convert(holder: ViewHolder, name: String, position: Int) {
            val addPersonImg = holder.getView<ImageView>(R.id.addPerson)
            addPersonImg.setOnClickListener {
                // Passes the current codes to ContactActivity; the result comes back in
                // onActivityResult under 300.
                this@ReimbursementActivity.startActivityForResult(
                    ContactActivity.newIntent(
                        this@ReimbursementActivity,
                        200, additionalUser
                    ), 300
                )

            }
            when {
                // The last row is the placeholder and shows only the add icon. When the
                // placeholder is the only row, the second case applies. Every other row shows a
                // person card with a delete icon.
                position == datas.size - 1 && datas.size > 1 -> {
                    holder.getView<CardView>(R.id.cvEmpDetails).visibility = View.GONE
                    holder.getView<ImageView>(R.id.img_delete_person).visibility = View.GONE
                    holder.getView<ImageView>(R.id.addPerson).visibility = View.VISIBLE
                }
                datas.size == 1 -> {
                    holder.getView<CardView>(R.id.cvEmpDetails).visibility = View.GONE
                    holder.getView<ImageView>(R.id.addPerson).visibility = View.VISIBLE
                }
                else -> {
                    holder.getView<CardView>(R.id.cvEmpDetails).visibility =
                        View.VISIBLE
                    holder.getView<ImageView>(R.id.img_delete_person).visibility = View.VISIBLE
                    holder.getView<ImageView>(R.id.addPerson).visibility =
                        View.GONE
                    holder.getView<TextView>(R.id.tvEmpName).text = datas.get(position)
                }
            }

            holder.getView<ImageView>(R.id.img_delete_person).setOnClickListener {
                // Removes the same position from both lists, which relies on them being parallel.
                // The placeholder row hides its delete icon when other rows exist.
                this@ReimbursementActivity.personList.removeAt(position)
                this@ReimbursementActivity.additionalUser.removeAt(position)
                notifyDataSetChanged()
            }
        }

    }

    /**
     * Fetches the allowance types with no parameters. Only onSuccess acts: it parses the JSON
     * array into expensesTypeList and then builds the expense picker.
     */
    private fun getExpensesTypeAPI() {
        val url: String =
            PreferencesUtils.getString("IPAddress") + "BioTimeAppReimbursement/soap"
        val soapUtil = SoapUtil.getInstance(getContext())
        soapUtil.call(url, "allowanceType", null, true, null,
            object : SoapClient.ISoapUtilCallback {
                override fun onFailure(exception: Exception?, message: String?) {
                }

                override fun onFinish(
                    status: String?,
                    message: String?
                ) {
                }

                override fun onSuccess(data: Any?, result: SoapSerializationEnvelope?, desc: String?) {
                    expensesTypeList = Gson().fromJson(
                        data.toString(),
                        object : TypeToken<List<AllowanceType>>() {}.type
                    )
                    showOptionExpenseDialog()
                }

            })
           }

    /**
     * Same flow as getExpensesTypeAPI, but calls purposeType, fills purposeTypeList and builds the
     * purpose picker.
     */
    private fun getPurposeTypeAPI() {
        val url: String = PreferencesUtils.getString("IPAddress") + "BioTimeAppReimbursement/soap"
        val soapUtil = SoapUtil.getInstance(getContext())
        soapUtil.call(url, "purposeType", null, true, null, object : SoapClient.ISoapUtilCallback {
            override fun onFailure(exception: Exception?, message: String?) {
            }

            override fun onFinish(status: String?, message: String?) {
            }

            override fun onSuccess(data: Any?, result: SoapSerializationEnvelope?, desc: String?) {
                purposeTypeList =
                    Gson().fromJson(
                        data.toString(),
                        object : TypeToken<List<PurposeType>>() {}.type
                    )
                showOptionPurposeDialog()
            }
        })
    }
}
