/*
 * Shows a paged list of approval requests of one request type and lets the user filter them by
 * status, change the sort order, and approve, reject or revoke each request with a remark. The
 * request type comes from the launching intent and picks the title, the SOAP endpoint and how each
 * row is bound. getApprovalList sends the status filter (selectType), the page (pageNum) and the
 * sort (orderByType) to "approval_list" and fills listDataM, which MyAdapter renders; page 1
 * replaces the list and later pages append to it. Tab clicks, the OrderByDialog and a sticky
 * EventBus event all reload by calling startRefresh on the refresh layout, whose onRefresh handler
 * resets pageNum to 1. Row actions open DealNote, which trims the typed remark and passes it to
 * dealRequest, and a successful decision reloads page 1.
 */
package com.quanetia.easytimepro.activity

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.flyco.animation.BounceEnter.BounceTopEnter
import com.flyco.animation.SlideExit.SlideBottomExit
import com.flyco.dialog.widget.base.BaseDialog
import com.flyco.dialog.widget.base.BottomBaseDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.reimbursement.ReimbursementDetailActivity
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.ApprovalsListM
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.share.RequestType
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.view.CircleImageView
import com.quanetia.easytimepro.widget.CustomMessageDialog
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class ApprovalsActivity : BaseActivity() {

    /**
     * Holds the refresh layout once onCreate looks it up, which happens after the first list
     * request. OrderByDialog uses it to start a reload. It is null until that lookup.
     */
    var mRefreshLayout: TwinklingRefreshLayout? = null
    private var adapter: MyAdapter? = null

    /**
     * Replaced in onCreate from the intent. The URL when expressions in getApprovalList and
     * dealRequest have no else branch, so each new RequestType constant must be added to both
     * before they compile.
     */
    private var requestTypeEnum: RequestType = RequestType.LEAVE
    /**
     * Status filter sent as approve_status. onViewClicked sets 1 for the pending tab, 2 for the
     * approve or over tab and 3 for the reject tab. initSelect also has a layout for 0.
     */
    private var selectType = 1
    /**
     * Sort order sent as order_by, either 1 or 2. initSelect resets it to 1 on the pending tab and
     * to 2 on the other tabs. OrderByDialog overwrites it as soon as an option is tapped.
     */
    private var orderByType = 1

    /**
     * This same list instance is handed to MyAdapter. The in-place clear and addAll in
     * getApprovalList, followed by notifyDataSetChanged, are what update the rows. Assigning a new
     * list here would leave the adapter showing the old one.
     */
    private val listDataM: MutableList<ApprovalsListM> = java.util.ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approvals)

        // The non-null cast throws if the intent has no RequestType extra. Callers must always put
        // one under the key "RequestType".
        requestTypeEnum = intent.getSerializableExtra("RequestType") as RequestType
        // The guard avoids registering this subscriber a second time. Because onEvent is sticky,
        // it receives an already posted MessageEvent as soon as registration happens.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        initBaseMenuView()
        initBaseRefreshView()
        when (requestTypeEnum) {
            RequestType.LEAVE -> changeTitle(resources.getString(R.string.L_A))
            RequestType.OVERTIME -> changeTitle(resources.getString(R.string.Ot_A))
            RequestType.MANUAL_PUNCH -> changeTitle(resources.getString(R.string.MP_A))
            RequestType.TRAINING -> changeTitle(resources.getString(R.string.T_A))
            RequestType.SCHEDULE -> changeTitle(resources.getString(R.string.S_A))
            RequestType.REIMBRUSEMENT -> changeTitle(getString(R.string.reimbursement))
        }
        // The first load shows the progress indicator. Reloads started by the refresh layout, the
        // tabs and the decisions pass false.
        getApprovalList(true)
        // Assigned after the first request is sent, so code that runs before this line cannot use
        // mRefreshLayout.
        mRefreshLayout = findViewById(R.id.refreshLayout)

        // The sort icon starts hidden to match the pending tab (selectType 1). initSelect shows it
        // on the other tabs.
        findViewById<ImageView>(R.id.refresh)?.visibility = View.GONE
        findViewById<ImageView>(R.id.refresh)?.setImageResource(R.mipmap.ic_action_31)
        findViewById<ImageView>(R.id.refresh)?.setOnClickListener { onOrderByClick(this, it) }

        findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(context)
        adapter = MyAdapter(context, R.layout.item_approvals, listDataM)
        findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter

        // Pull-down resets pageNum to 1 so the reply replaces the list. Pull-up increments pageNum
        // before requesting, so starting from page 1, two load-mores request pages 2 and then 3,
        // and each reply is appended.
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                pageNum = 1
                getApprovalList(false)
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {

                super.onLoadMore(refreshLayout)
                LogUtil.d(TAG, "onLoadMore called$pageNum")
                pageNum++
                getApprovalList(false)
            }
        })
    }

    /**
     * Fetches one page for the current filter and sort and merges it into listDataM. Whether the
     * list is cleared depends on pageNum when the reply arrives, not when the request was sent.
     * onFinish stops the refresh animations and shows or hides the empty placeholder according to
     * the size of listDataM.
     */
    private fun getApprovalList(isProgress: Boolean) {
        val ipAddress = PreferencesUtils.getString("IPAddress")
        // The stored IPAddress is joined to the service path with no separator added, so it must
        // already end with one. Only the path segment differs between request types.
        val url = when (requestTypeEnum) {
            RequestType.LEAVE -> "$ipAddress${"BioTimeAppLeave/soap"}"
            RequestType.OVERTIME -> "$ipAddress${"BioTimeAppOverTime/soap"}"
            RequestType.MANUAL_PUNCH -> "$ipAddress${"BioTimeAppManualLog/soap"}"
            RequestType.TRAINING -> "$ipAddress${"BioTimeAppTraining/soap"}"
            RequestType.SCHEDULE -> "$ipAddress${"BioTimeAppSchedule/soap"}"
            RequestType.REIMBRUSEMENT -> "$ipAddress${"BioTimeAppReimbursement/soap"}"
        }
        val params = SoapParams()
        params.put("approve_status", selectType)
        params.put("page_num", pageNum)
        params.put("order_by", orderByType)

        SoapUtil.getInstance(context).call(url, "approval_list", params, isProgress, null,
                object : SoapClient.ISoapUtilCallback {
                    override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                        LogUtil.d(TAG, "approval_list $result")
                        // On page 1 the old rows are dropped before the new page is added; any
                        // other page is appended. For example, a page 2 of 10 rows after a page 1
                        // of 10 rows gives 20 rows.
                        if (pageNum == 1) {
                            listDataM.clear()
                        }
                        // The reply is read as a JSON array of ApprovalsListM. A reply that is not
                        // an array makes Gson throw inside onSuccess, and on page 1 the list has
                        // already been cleared by then.
                        val list = Gson().fromJson<List<ApprovalsListM>>(result.toString(), object : TypeToken<List<ApprovalsListM>>() {

                        }.type)
                        listDataM.addAll(list)
                        adapter?.notifyDataSetChanged()
                    }

                    // Failures are only logged; listDataM and pageNum keep their current values.
                    override fun onFailure(e: Exception?, info: String?) {
                        LogUtil.e(TAG, info)
                        e?.printStackTrace()
                    }

                    // Both finish calls run whatever the outcome, so whichever animation went with
                    // the request stops. The empty placeholder appears exactly when listDataM ends
                    // up empty. Exceptions from these view calls are caught and dropped.
                    override fun onFinish(resultCode: String?, message: String?) {

                        try {
                            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)?.finishRefreshing()
                            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)?.finishLoadmore()
                            initEmpty(listDataM.size == 0)
                        } catch (e: Exception) {
                        }
                    }
                })
    }

    /**
     * Swaps the list for the ll_scwu placeholder when isShow is true, and back again when it is
     * false.
     */
    private fun initEmpty(isShow: Boolean) {
        if (isShow) {
            findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_scwu)?.visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_scwu)?.visibility = View.GONE
        }
    }

    /**
     * Applies the tab layout for selectType and sets orderByType to match. Case 1 (pending) hides
     * lay_deal_ap and the sort icon, moves the indicator to line_left_ap, resets the sort to 1 and
     * returns early. Cases 0, 2 and 3 show lay_deal_ap, the sort icon and line_right_ap, and color
     * the active approve or reject label d4 (neither label for 0); they then reach the line that
     * sets the sort to 2. Any other value returns with nothing changed.
     */
    private fun initSelect() {

        when (selectType) {
            0 -> {
                findViewById<LinearLayout>(R.id.lay_deal_ap).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.line_left_ap).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.line_right_ap).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.refresh)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_approve_ap).setTextColor(ContextCompat.getColor(context, R.color.white))
                findViewById<TextView>(R.id.tv_reject_ap).setTextColor(ContextCompat.getColor(context, R.color.white))
            }
            1 -> {
                findViewById<LinearLayout>(R.id.lay_deal_ap).visibility = View.GONE
                findViewById<LinearLayout>(R.id.line_left_ap).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.line_right_ap).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.refresh)?.visibility = View.GONE
                orderByType = 1
                return
            }
            2 -> {
                findViewById<LinearLayout>(R.id.lay_deal_ap).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.line_left_ap).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.line_right_ap).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.refresh)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_approve_ap).setTextColor(ContextCompat.getColor(context, R.color.d4))
                findViewById<TextView>(R.id.tv_reject_ap).setTextColor(ContextCompat.getColor(context, R.color.white))
            }
            3 -> {
                findViewById<LinearLayout>(R.id.lay_deal_ap).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.line_left_ap).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.line_right_ap).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.refresh)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_approve_ap).setTextColor(ContextCompat.getColor(context, R.color.white))
                findViewById<TextView>(R.id.tv_reject_ap).setTextColor(ContextCompat.getColor(context, R.color.d4))
            }
            else -> return
        }
        // Reached only from cases 0, 2 and 3, because case 1 and the else branch return before it.
        orderByType = 2

    }

    /**
     * Opens the sort sheet. The chosen order takes effect when OrderByDialog's confirm button
     * starts a reload.
     */
    private fun onOrderByClick(self: ApprovalsActivity, view: View) {
        self.OrderByDialog(self.context).show()
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    /**
     * Starts a pull-to-refresh only for an event whose isUpdated is "isRefresh" and whose
     * isChanged is true. Any other event, including null, is ignored. The handler runs on the main
     * thread, which the view call requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(messageEvent: MessageEvent?) {

        if (messageEvent?.isUpdated != null && messageEvent.isUpdated == "isRefresh" && messageEvent.isChanged) {

            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)?.startRefresh()
        }

    }


    override fun onPause() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onPause()
    }

    override fun onStop() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onStop()
    }

    /**
     * Sends one decision for the request identified by code. An approve value above 1 calls
     * "approve" with approve_status equal to that value, so 2 approves and 3 rejects. Any other
     * value, such as the -1 from showRevokeNote, calls "revoke" without approve_status. The remark
     * is sent in every case, even when it is empty.
     */
    private fun dealRequest(code: Int, approve: Int, note: String) {
        val ipAddress = PreferencesUtils.getString("IPAddress")
        val url = when (requestTypeEnum) {
            RequestType.LEAVE -> "$ipAddress${"BioTimeAppLeave/soap"}"
            RequestType.OVERTIME -> "$ipAddress${"BioTimeAppOverTime/soap"}"
            RequestType.MANUAL_PUNCH -> "$ipAddress${"BioTimeAppManualLog/soap"}"
            RequestType.TRAINING -> "$ipAddress${"BioTimeAppTraining/soap"}"
            RequestType.SCHEDULE -> "$ipAddress${"BioTimeAppSchedule/soap"}"
            RequestType.REIMBRUSEMENT -> "$ipAddress${"BioTimeAppReimbursement/soap"}"
        }
        val params = SoapParams()
        params.put("code", code)

        val method: String
        if (approve > 1) {
            method = "approve"
            params.put("approve_status", approve)
        } else {
            method = "revoke"
        }
        params.put("remark", note)
        SoapUtil.getInstance(context).call(url, method, params, true, null,
                object : SoapClient.ISoapUtilCallback {
                    override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                        LogUtil.d(TAG, " $result")
                        // The list reloads from page 1 before the reply is parsed, so it refreshes
                        // even if the parsing below throws.
                        pageNum = 1
                        getApprovalList(false)
                        // The reply must be a JSON object with a "message" key, or org.json's
                        // getString throws. By that point the reload has already been started.
                        val json = JSONObject(result.toString())
                        val status = json.getString("message")
                        // Outside reimbursements, a CustomMessageDialog is built only when the
                        // reply's "message" value is non-empty. Reimbursements always get a
                        // "Success" dialog.
                        if (requestTypeEnum != RequestType.REIMBRUSEMENT) {
                            if (!TextUtils.isEmpty(status)) {
                                CustomMessageDialog(context, "Approval Status ", message, false)
                            }
                        } else {
                            CustomMessageDialog(context, "Success")
                        }


                    }

                    // Failures are only logged: the list is not reloaded and no dialog is built.
                    override fun onFailure(e: Exception?, info: String?) {
                        LogUtil.e(TAG)
                        e?.printStackTrace()
                    }

                    override fun onFinish(resultCode: String?, message: String?) {


                    }
                })
    }

    /**
     * Maps a tab view to selectType, reapplies the tab layout and starts a refresh, which reloads
     * from page 1. For example, tv_reject_ap sets selectType to 3, initSelect sets orderByType to
     * 2, and the reload sends approve_status 3 and order_by 2. A view that matches no branch keeps
     * the old selectType but still triggers the refresh.
     */
    fun onViewClicked(view: View) {
        when (view.id) {
            R.id.rb_pending_ap -> selectType = 1
            R.id.tv_approve_ap, R.id.rb_over_ap -> selectType = 2
            R.id.tv_reject_ap -> selectType = 3
        }
        initSelect()
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
    }


    /**
     * Remark dialog for a single decision. code and approve_status are fixed when the dialog is
     * constructed and passed unchanged to dealRequest. As an inner class it calls the activity's
     * dealRequest directly.
     */
    inner class DealNote(context: Context, private val code: Int, private val approve_status: Int) : BaseDialog<DealNote>(context) {

        private var mImgclosePopuAn: ImageView? = null
        private var mBtncanclePopuAn: Button? = null
        private var mEtPopuAn: EditText? = null
        private var mBtnokPopuAn: Button? = null

        override fun onCreateView(): View {
            widthScale(0.85f)
            showAnim(BounceTopEnter())
            dismissAnim(SlideBottomExit())
            val inflate = View.inflate(context, R.layout.popu_appnote, null)

            mBtncanclePopuAn = inflate.findViewById(R.id.btncancle_popu_an)
            mEtPopuAn = inflate.findViewById(R.id.et_popu_an)
            mBtnokPopuAn = inflate.findViewById(R.id.btnok_popu_an)
            mImgclosePopuAn = inflate.findViewById(R.id.imgclose_popu_an)
            return inflate
        }

        /**
         * Close and cancel only dismiss the dialog, so they send no request. Only the OK button
         * reaches dealRequest.
         */
        override fun setUiBeforShow() {
            mImgclosePopuAn?.setOnClickListener {
                dismiss()
            }
            // The dialog is dismissed first, and the remark is read from the field afterwards.
            mBtnokPopuAn?.setOnClickListener {
                dismiss()
                val str = mEtPopuAn?.text.toString()
                // Strip leading and trailing characters up to and including the space character
                var startIndex = 0
                var endIndex = str.length - 1
                var isStart = false
                // Each pass checks one end of the string: leading characters are skipped until a
                // visible one is found, then trailing ones are dropped. For "  ab \n" the loop
                // ends with startIndex 2 and endIndex 3, giving "ab". An empty or all-blank remark
                // leaves startIndex one past endIndex, which yields an empty string.
                while (startIndex <= endIndex) {
                    val c = if (isStart) str[endIndex] else str[startIndex]
                    val blank = c.code <= 0x20
                    if (!isStart) {
                        if (!blank) {
                            isStart = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!blank) {
                            break
                        } else {
                            endIndex--
                        }
                    }
                }
                val strRemark = str.subSequence(startIndex, endIndex + 1).toString()
                dealRequest(code, approve_status, strRemark)
            }
            mBtncanclePopuAn?.setOnClickListener {
                dismiss()
            }
        }

    }


    /**
     * Bottom sheet for choosing between order 1 (rby) and order 2 (aby). A tap writes orderByType
     * on the activity immediately, so closing the sheet without confirming still changes the order
     * used by the next load. Only the confirm button starts that load.
     */
    inner class OrderByDialog(context: Context) : BottomBaseDialog<OrderByDialog>(context) {

        private var mLayRbySb: LinearLayout? = null
        private var mImgRbySb: ImageView? = null
        private var mLayAbySb: LinearLayout? = null
        private var mImgAbySb: ImageView? = null
        private var mBtnSb: Button? = null


        override fun onCreateView(): View {
            val inflate = View.inflate(context, R.layout.popu_sortby, null)

            mLayRbySb = inflate.findViewById(R.id.lay_rby_sb)
            mImgRbySb = inflate.findViewById(R.id.img_rby_sb)
            mLayAbySb = inflate.findViewById(R.id.lay_aby_sb)
            mImgAbySb = inflate.findViewById(R.id.img_aby_sb)
            mBtnSb = inflate.findViewById(R.id.btn_sb)


            // The checkmark starts on the option that matches the current orderByType: rby for 1,
            // and aby for any other value.
            if (orderByType == 1) {
                mImgRbySb?.setImageResource(R.drawable.zk_check)
                mImgAbySb?.setImageResource(R.mipmap.ic_action_05)
            } else {
                mImgRbySb?.setImageResource(R.mipmap.ic_action_05)
                mImgAbySb?.setImageResource(R.drawable.zk_check)
            }
            return inflate
        }

        override fun setUiBeforShow() {

            // Each handler receives the activity and the dialog explicitly. It writes the
            // activity's orderByType and updates the checkmarks in this dialog.
            mLayRbySb?.setOnClickListener { onRbyClick(this@ApprovalsActivity, this@OrderByDialog, it) }
            mLayAbySb?.setOnClickListener { onAbyClick(this@ApprovalsActivity, this@OrderByDialog, it) }
            mBtnSb?.setOnClickListener { onSortConfirmClick(this@OrderByDialog, this@ApprovalsActivity, it) }

        }

        /**
         * Selects order 1 and moves the checkmark at once, before any confirm.
         */
        private fun onRbyClick(self: ApprovalsActivity, dialog: OrderByDialog, view: View) {
            self.orderByType = 1
            mImgRbySb?.setImageResource(R.drawable.zk_check)
            mImgAbySb?.setImageResource(R.mipmap.ic_action_05)
        }

        /**
         * Selects order 2 and moves the checkmark at once, before any confirm.
         */
        private fun onAbyClick(self: ApprovalsActivity, dialog: OrderByDialog, view: View) {
            self.orderByType = 2
            mImgRbySb?.setImageResource(R.mipmap.ic_action_05)
            mImgAbySb?.setImageResource(R.drawable.zk_check)
        }

        /**
         * Dismisses the sheet and reloads through mRefreshLayout, which onCreate sets before this
         * dialog can open. The reload starts from page 1 with the chosen order.
         */
        private fun onSortConfirmClick(dialog: OrderByDialog, self: ApprovalsActivity, view: View) {
            dialog.dismiss()
            self.mRefreshLayout?.startRefresh()
        }

    }

    /**
     * Binds one ApprovalsListM per row. Because rows are reused, each bind first resets the arrow
     * and collapses the details. It then sets visibility for every status branch and reattaches
     * all click listeners with the current item captured.
     */
    private inner class MyAdapter(context: Context?, layoutId: Int, datas: List<ApprovalsListM>?) : CommonAdapter<ApprovalsListM>(context, layoutId, datas) {
        override fun convert(holder: ViewHolder, item: ApprovalsListM, position: Int) {

            val photo = item.photo
            val imageView = holder.getView<CircleImageView>(R.id.img_head_itemap)
            // photo must be non-null, or the !! throws during binding. Both Glide caches are
            // bypassed, so the image is fetched again on every bind. ic_action_37 is shown while
            // loading and on error.
            Glide.with(this@ApprovalsActivity.context).load(AppUtils.getImgUrl(photo!!)).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_action_37).error(R.mipmap.ic_action_37).into(imageView)
            holder.setText(R.id.tv_creattime_itemap, TimeUtils.timedate(item.apply_time))
            holder.setText(R.id.tv_pin_itemap, item.pin)
            holder.setText(R.id.tv_name_itemap, item.name)
            // Which field fills each slot depends on the request type. Leave, overtime and
            // training rows show start, end and category. Manual punch rows show punch_time in two
            // formats. Schedule rows put previous_shift in the type slot, currently_shift in the
            // start slot and category in the end slot.
            when (requestTypeEnum) {
                RequestType.LEAVE, RequestType.OVERTIME, RequestType.TRAINING -> {
                    holder.setText(R.id.tv_starttime_itemap, TimeUtils.timedate(item.start, 1))
                    holder.setText(R.id.tv_endtime_itemap, TimeUtils.timedate(item.end, 1))
                    holder.setText(R.id.tv_type_itemap, item.category)
                }
                RequestType.MANUAL_PUNCH -> {
                    holder.setText(R.id.tv_starttime_itemap, TimeUtils.timedate(item.punch_time, 2))
                    holder.setText(R.id.tv_endtime_itemap, TimeUtils.timedate(item.punch_time, 3))
                    holder.setText(R.id.tv_type_itemap, item.category)
                }
                RequestType.SCHEDULE -> {
                    holder.setText(R.id.tv_type_itemap, item.previous_shift)
                    holder.setText(R.id.tv_starttime_itemap, item.currently_shift)
                    holder.setText(R.id.tv_endtime_itemap, item.category)
                }
                // Reimbursement rows also show the purpose and allowance labels and the view-more
                // link. start_date and end_date are multiplied by 1000 before formatting, so 60
                // becomes 60000. Both must be non-null, or the !! throws.
                RequestType.REIMBRUSEMENT -> {
                    holder.setText(R.id.tv_type_itemap, item.category)
                    holder.itemView.findViewById<View>(R.id.tv_purpose_type).visibility = View.VISIBLE
                    holder.itemView.findViewById<View>(R.id.tv_allowance_type).visibility = View.VISIBLE
                    holder.itemView.findViewById<View>(R.id.tv_purpose_type).visibility = View.VISIBLE
                    holder.setText(R.id.tv_purpose_type, item.purpose_type?.purpose_type)
                    holder.setText(R.id.tv_allowance_type, item.allowance_type?.allowance_type)
                    holder.getView<View>(R.id.lay_view_more_itemap).visibility = View.VISIBLE
                    holder.setText(R.id.tv_starttime_itemap, TimeUtils.getDateToString(item.start_date!! * 1000L))
                    holder.setText(R.id.tv_endtime_itemap, TimeUtils.getDateToString(item.end_date!! * 1000L))
                }
            }

            val imgArrow = holder.getView<ImageView>(R.id.img_arrow_itemap)
            val lay_bottomall_itemap = holder.getView<ConstraintLayout>(R.id.lay_bottomall_itemap)
            val lay_swipe_approve = holder.getView<LinearLayout>(R.id.lay_swipe_approve)
            val lay_swipe_reject = holder.getView<LinearLayout>(R.id.lay_swipe_reject)
            val lay_swipe_revoke = holder.getView<LinearLayout>(R.id.lay_swipe_revoke)
            val revoke_button = holder.getView<View>(R.id.revoke_button)

            val approve_button = holder.getView<View>(R.id.approve_button)
            val reject_button = holder.getView<View>(R.id.reject_button)
            // Resets to the collapsed state, because the holder may still be showing a previous
            // row's expanded details.
            imgArrow.setImageResource(R.mipmap.ic_action_33)
            lay_bottomall_itemap.visibility = View.GONE
            val tv_reason_itemap = holder.getView<TextView>(R.id.tv_reason_itemap)

            val img_clock_tip = holder.getView<ImageView>(R.id.img_clock_tip)
            // approve_status 1 gets the approve and reject actions and a gray clock tip. Status 2
            // gets only revoke, with primary-colored tips. Any other value gets no actions and red
            // tips. In every branch, the remark line appears only when remark is non-empty.
            when (item.approve_status) {
                1 -> {
                    lay_swipe_approve.visibility = View.VISIBLE
                    lay_swipe_reject.visibility = View.VISIBLE
                    lay_swipe_revoke.visibility = View.GONE
                    approve_button.visibility = View.VISIBLE
                    reject_button.visibility = View.VISIBLE
                    revoke_button.visibility = View.GONE
                    holder.getView<View>(R.id.lay_states_itemap).visibility = View.GONE

                    if (TextUtils.isEmpty(item.remark)) {

                        tv_reason_itemap.visibility = View.GONE
                    } else {

                        tv_reason_itemap.visibility = View.VISIBLE
                        tv_reason_itemap.text = item.remark
                    }
                    img_clock_tip.setImageResource(R.mipmap.img_clock_green)
                    img_clock_tip.setColorFilter(ContextCompat.getColor(this@ApprovalsActivity, android.R.color.darker_gray))


                }
                2 -> {
                    lay_swipe_approve.visibility = View.GONE
                    lay_swipe_reject.visibility = View.GONE
                    lay_swipe_revoke.visibility = View.VISIBLE
                    approve_button.visibility = View.GONE
                    reject_button.visibility = View.GONE
                    revoke_button.visibility = View.VISIBLE
                    holder.getView<View>(R.id.lay_states_itemap).visibility = View.VISIBLE

                    holder.getView<ImageView>(R.id.img_tip_itemap).setImageResource(R.mipmap.img_clock_green)

                    holder.getView<ImageView>(R.id.img_tip_itemap).setColorFilter(ContextCompat.getColor(this@ApprovalsActivity, R.color.colorPrimary))
                    if (TextUtils.isEmpty(item.remark)) {
                        tv_reason_itemap.visibility = View.GONE
                    } else {
                        tv_reason_itemap.visibility = View.VISIBLE
                        tv_reason_itemap.text = item.remark

                    }
                    img_clock_tip.setImageResource(R.mipmap.img_clock_green)
                    img_clock_tip.setColorFilter(ContextCompat.getColor(this@ApprovalsActivity, R.color.colorPrimary))
                }
                else -> {
                    lay_swipe_approve.visibility = View.GONE
                    lay_swipe_reject.visibility = View.GONE
                    lay_swipe_revoke.visibility = View.GONE
                    approve_button.visibility = View.GONE
                    reject_button.visibility = View.GONE
                    revoke_button.visibility = View.GONE
                    holder.getView<View>(R.id.lay_states_itemap).visibility = View.VISIBLE

                    holder.getView<ImageView>(R.id.img_tip_itemap).setImageResource(R.mipmap.img_clock_green)

                    holder.getView<ImageView>(R.id.img_tip_itemap).setColorFilter(ContextCompat.getColor(this@ApprovalsActivity, R.color.color_red))
                    if (TextUtils.isEmpty(item.remark)) {

                        tv_reason_itemap.visibility = View.GONE
                    } else {

                        tv_reason_itemap.visibility = View.VISIBLE
                        tv_reason_itemap.text = item.remark
                    }
                    img_clock_tip.setImageResource(R.mipmap.img_clock_green)
                    img_clock_tip.setColorFilter(ContextCompat.getColor(this@ApprovalsActivity, R.color.color_red))
                }
            }

            // Revoke passes -1, reject passes 3 and approve passes 2 to DealNote, and dealRequest
            // turns these codes into a revoke or approve call. The swipe views and the buttons
            // share the same codes.
            val revokeListener = View.OnClickListener { showRevokeNote(this@ApprovalsActivity, item, it) }
            lay_swipe_reject.setOnClickListener { onSwipeRejectClick(this@ApprovalsActivity, item, it) }
            lay_swipe_approve.setOnClickListener { onSwipeApproveClick(this@ApprovalsActivity, item, it) }
            approve_button.setOnClickListener { onApproveButtonClick(this@ApprovalsActivity, item, it) }
            reject_button.setOnClickListener { onRejectButtonClick(this@ApprovalsActivity, item, it) }
            lay_swipe_revoke.setOnClickListener(revokeListener)
            revoke_button.setOnClickListener(revokeListener)

            // Expanding the details hides all swipe actions. Collapsing restores the swipe actions
            // of the row's status, as bound above.
            val toggleListener = View.OnClickListener {

                if (lay_bottomall_itemap.visibility == View.GONE) {
                    imgArrow.setImageResource(R.mipmap.img_arrowtop)
                    lay_bottomall_itemap.visibility = View.VISIBLE
                    lay_swipe_approve.visibility = View.GONE
                    lay_swipe_reject.visibility = View.GONE
                    lay_swipe_revoke.visibility = View.GONE
                } else {
                    imgArrow.setImageResource(R.mipmap.ic_action_33)
                    lay_bottomall_itemap.visibility = View.GONE
                    // Only status 1 gets approve and reject back, and only status 2 gets revoke,
                    // matching the bind above. The approve, reject and revoke buttons are left as
                    // bound.
                    lay_swipe_approve.visibility = if (item.approve_status == 1) View.VISIBLE else View.GONE
                    lay_swipe_reject.visibility = if (item.approve_status == 1) View.VISIBLE else View.GONE
                    lay_swipe_revoke.visibility = if (item.approve_status == 2) View.VISIBLE else View.GONE
                }
            }

            imgArrow.setOnClickListener(toggleListener)
            // The same toggle as toggleListener, for a tap anywhere on the row.
            holder.getView<View>(R.id.lay_item_click).setOnClickListener {

                if (lay_bottomall_itemap.visibility == View.GONE) {
                    imgArrow.setImageResource(R.mipmap.img_arrowtop)
                    lay_bottomall_itemap.visibility = View.VISIBLE
                    lay_swipe_approve.visibility = View.GONE
                    lay_swipe_reject.visibility = View.GONE
                    lay_swipe_revoke.visibility = View.GONE
                } else {
                    imgArrow.setImageResource(R.mipmap.ic_action_33)
                    lay_bottomall_itemap.visibility = View.GONE
                    lay_swipe_approve.visibility = if (item.approve_status == 1) View.VISIBLE else View.GONE
                    lay_swipe_reject.visibility = if (item.approve_status == 1) View.VISIBLE else View.GONE
                    lay_swipe_revoke.visibility = if (item.approve_status == 2) View.VISIBLE else View.GONE
                }
            }

            // Opens the reimbursement detail for this item. The reimbursement branch above makes
            // this link visible.
            holder.getView<View>(R.id.lay_view_more_itemap).setOnClickListener {
                openReimbursementDetail(this@ApprovalsActivity, item, it)
            }
        }


    }

    /**
     * -1 is not above 1, so dealRequest sends "revoke" for this dialog.
     */
    private fun showRevokeNote(self: ApprovalsActivity, item: ApprovalsListM, view: View) {
        self.DealNote(context, item.code, -1).show()
    }

    /**
     * 3 reaches dealRequest as approve_status with the "approve" method, which records a
     * rejection.
     */
    private fun onSwipeRejectClick(self: ApprovalsActivity, item: ApprovalsListM, view: View) {
        self.DealNote(context, item.code, 3).show()
    }

    /**
     * 2 reaches dealRequest as approve_status with the "approve" method.
     */
    private fun onSwipeApproveClick(self: ApprovalsActivity, item: ApprovalsListM, view: View) {
        self.DealNote(context, item.code, 2).show()
    }

    private fun onApproveButtonClick(self: ApprovalsActivity, item: ApprovalsListM, view: View) {
        self.DealNote(context, item.code, 2).show()
    }

    private fun onRejectButtonClick(self: ApprovalsActivity, item: ApprovalsListM, view: View) {
        self.DealNote(context, item.code, 3).show()
    }

    private fun openReimbursementDetail(self: ApprovalsActivity, item: ApprovalsListM, view: View) {
        self.startActivity(ReimbursementDetailActivity.newApprovalIntent(context, item))
    }

}
