/*
 * Shows the signed-in user's own requests of one category, picked by the STATUS_TYPE extra,
 * filtered by approval state and loaded page by page over SOAP. Every response lands in the shared
 * myStatusData list, which the inner adapter renders, and each row click opens
 * NotifyDetailActivity. Pull-to-refresh resets pageNum to 1, while load-more increments it. Tab
 * clicks and the "UpMyStatus" EventBus event both change nothing but state, then call
 * refreshLayout.startRefresh(), which reaches the server through the same refresh listener.
 * EventBus registration in onCreate is paired with unregistration in onDestroy.
 */
package com.quanetia.easytimepro.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.MyStatusM
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.share.RequestType
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil

import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import kotlinx.android.synthetic.main.activity_my_status.*

import org.ksoap2.serialization.SoapSerializationEnvelope

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyStatusActivity : BaseActivity(), View.OnClickListener {
    companion object {
        //参数
        const val STATUS_TYPE = "MY_STATUS_TYPE"
    }

    // 申请类型 请假 / 考勤补签 / 加班 / 换班 / 培训
    private var statusType = RequestType.LEAVE
    /**
     * Starts as PENDING so the first request in onCreate asks for pending items, matching the
     * pending tab.
     */
    private var approveType = ApproveType.PENDING
    private lateinit var myStatusAdapter: MyStatusAdapter
    /**
     * The adapter is built around this same list object, so clearing or appending here followed by
     * notifyDataSetChanged is how the screen updates.
     */
    private val myStatusData = mutableListOf<MyStatusM.ItemsBean>()
    /**
     * False only while the pending tab is chosen; it is sent to the detail screen as
     * "is_Approved".
     */
    private var isApprovedLeave: Boolean = false
    /**
     * 获取 我的申请列表
     */
    private fun getMyStatusData(isNowLoad: Boolean) {
        // The request carries the category from statusType, the approval filter from approveType
        // and the current pageNum. The endpoint is the stored "IPAddress" preference with the
        // service path appended. isNowLoad is true only for the first call from onCreate.
        val soapParams = SoapParams()
        soapParams.put("category", statusType.value)
        soapParams.put("approve_status", approveType.value)
        soapParams.put("page_num", pageNum)
        SoapUtil.getInstance(context).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppMyApplication/soap", "my_application", soapParams, isNowLoad, MyStatusM::class.java, object : SoapClient.ISoapUtilCallback {
            override fun onFailure(e: Exception?, error_msg: String?) {
                e?.printStackTrace()
                LogUtil.e(TAG, "onFailure $error_msg")
            }

            override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                LogUtil.d(TAG, "my_application $result")
                val myAppResponse = result as MyStatusM
                // Page 1 replaces the list and later pages append. For example, a refresh sends
                // page_num 1 and clears old rows, then a load-more sends page_num 2 and adds its
                // items after them.
                if (pageNum == 1) {
                    myStatusData.clear()
                }
                myStatusData.addAll(myAppResponse.items!!)
                myStatusAdapter.notifyDataSetChanged()
                LogUtil.d(TAG, "" + myStatusData.size)
            }

            // Stops both the refresh and the load-more animation, whichever one started this
            // request. It then shows the placeholder whenever the list holds no items. Any
            // exception from these view calls is only printed.
            override fun onFinish(status: String?, error_msg: String?) {
                try {
                    refreshLayout.finishRefreshing()
                    refreshLayout.finishLoadmore()
                    initEmpty(myStatusData.size == 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * Shows exactly one of the two views: the list when it has rows, or the placeholder include
     * when it is empty.
     */
    private fun initEmpty(isEmpty: Boolean) {
        if (isEmpty) {
            recyclerview.visibility = View.GONE
            placeholderInclude.visibility = View.VISIBLE
        } else {
            recyclerview.visibility = View.VISIBLE
            placeholderInclude.visibility = View.GONE
        }
    }

    /**
     * Brings the tab header in line with approveType. PENDING shows the left indicator and hides
     * the approved/rejected sub-row. The other three states show the right indicator and the
     * sub-row. APPROVALS and APPROVED colour the approve label d4 and the reject label white,
     * while REJECTED reverses those colours. The refresh view is hidden in every case.
     */
    private fun initSelect() {
        when (approveType) {
            ApproveType.APPROVALS -> {
                approvedRejectedLayout.visibility = View.VISIBLE
                indicatorLeft.visibility = View.INVISIBLE
                indicatorRight.visibility = View.VISIBLE
                refresh?.visibility = View.GONE
                tv_approve_ms.setTextColor(resources.getColor(R.color.d4))
                tv_reject_ms.setTextColor(resources.getColor(R.color.white))
            }
            ApproveType.PENDING -> {
                approvedRejectedLayout.visibility = View.GONE
                indicatorLeft.visibility = View.VISIBLE
                indicatorRight.visibility = View.INVISIBLE
                refresh?.visibility = View.GONE
            }
            ApproveType.APPROVED -> {
                approvedRejectedLayout.visibility = View.VISIBLE
                indicatorLeft.visibility = View.INVISIBLE
                indicatorRight.visibility = View.VISIBLE
                tv_approve_ms.setTextColor(resources.getColor(R.color.d4))
                tv_reject_ms.setTextColor(resources.getColor(R.color.white))
                refresh?.visibility = View.GONE
            }
            ApproveType.REJECTED -> {
                approvedRejectedLayout.visibility = View.VISIBLE
                indicatorLeft.visibility = View.INVISIBLE
                indicatorRight.visibility = View.VISIBLE
                tv_approve_ms.setTextColor(resources.getColor(R.color.white))
                tv_reject_ms.setTextColor(resources.getColor(R.color.d4))
                refresh?.visibility = View.GONE
            }
        }
    }

    /**
     * This is an inner class, so each bind and click reads the activity's current statusType and
     * isApprovedLeave rather than values fixed at construction.
     */
    private inner class MyStatusAdapter : CommonAdapter<MyStatusM.ItemsBean> {

        constructor(context: Context, layoutId: Int, datas: MutableList<MyStatusM.ItemsBean>) : super(context, layoutId, datas)

        override fun convert(holder: ViewHolder, item: MyStatusM.ItemsBean, position: Int) {
            // The apply time is formatted through TimeUtils.timedate with mode 1, the same mode
            // used for every time shown in a row.
            holder.setText(R.id.tv_time0_itemnl, TimeUtils.timedate(item.apply_time, 1))
            val tv_type = holder.getView<TextView>(R.id.tv_type_itemnl)
            val lay_arrow = holder.getView<LinearLayout>(R.id.lay_arrow_itemnl)
            val headUrl = item.photo
            // The avatar skips both the disk cache and the memory cache, so it is fetched again on
            // every bind. The same icon serves as placeholder and as error image.
            Glide.with(this@MyStatusActivity.context).asBitmap().load(AppUtils.getImgUrl(headUrl!!))
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_action_37).error(R.mipmap.ic_action_37)
                    .into(holder.getView<ImageView>(R.id.img_head_itemnl))
            holder.setText(R.id.tv_name_itemnl, item.name)
            val tv_states = holder.getView<TextView>(R.id.tv_states_itemnl)
            // Only statuses 1, 2 and 3 set a colour; any other value leaves whatever colour the
            // view already had.
            when (item.approve_status) {
                1 -> tv_states.setTextColor(this@MyStatusActivity.resources.getColor(R.color.Blue))
                2 -> tv_states.setTextColor(this@MyStatusActivity.resources.getColor(R.color.main))
                3 -> tv_states.setTextColor(this@MyStatusActivity.resources.getColor(R.color.color_red))
            }

            // These collect category-specific values that the click handler passes on as
            // "Start_note" and "End_note". They stay empty strings for categories without a branch
            // below.
            var start = ""
            var end = ""
            when(statusType) {
                // Time-range categories show "start - end" on one line and hide the second shift
                // line and the direction arrow.
                RequestType.LEAVE, RequestType.OVERTIME, RequestType.TRAINING -> {
                    tv_type.setTextColor(this@MyStatusActivity.resources.getColor(R.color.black))
                    tv_type.text = item.category
                    holder.getView<View>(R.id.lay_time_all_itemnl).visibility = View.VISIBLE
                    holder.setText(R.id.tv_timedetail_itemnl, TimeUtils.timedate(item.start, 1) + " - " + TimeUtils.timedate(item.end, 1))
                    holder.getView<View>(R.id.lay_type2).visibility = View.GONE
                    holder.getView<View>(R.id.tv_timedetail2_itemnl).visibility = View.GONE
                    holder.getView<View>(R.id.img_direction_itemnl).visibility = View.GONE

                    start = item.start.toString() + ""
                    end = item.end.toString() + ""

                    holder.setText(R.id.tv_note_itemnl, item.remark)
                    tv_states.text = item.approve_describe

                    lay_arrow.visibility = View.GONE
                    holder.getView<View>(R.id.lay_note_itemnl).visibility = View.VISIBLE
                }
                // Manual punch shows only the punch time and hides the note block. Here start
                // holds the category text rather than a time, and end holds the raw punch_time.
                RequestType.MANUAL_PUNCH -> {
                    tv_type.setTextColor(this@MyStatusActivity.resources.getColor(R.color.black))
                    tv_type.text = item.category
                    val timePunch = TimeUtils.timedate(item.punch_time, 1)
                    holder.getView<View>(R.id.lay_time_all_itemnl).visibility = View.VISIBLE
                    holder.setText(R.id.tv_timedetail_itemnl, timePunch)
                    holder.getView<View>(R.id.lay_type2).visibility = View.GONE
                    holder.getView<View>(R.id.tv_timedetail2_itemnl).visibility = View.GONE
                    holder.getView<View>(R.id.img_direction_itemnl).visibility = View.GONE
                    holder.getView<View>(R.id.lay_note_itemnl).visibility = View.GONE

                    start = item.category!!
                    end = item.punch_time.toString() + ""
                    holder.setText(R.id.tv_note_itemnl, item.remark)
                    tv_states.text = item.approve_describe

                    lay_arrow.visibility = View.GONE
                }
                // Shift change shows the previous shift, the arrow and the current shift, and it
                // reveals the second type row and the note block. end and start carry the current
                // and previous shift names.
                RequestType.SCHEDULE -> {
                    tv_type.setTextColor(this@MyStatusActivity.resources.getColor(R.color.black))
                    tv_type.text = item.category

                    holder.getView<View>(R.id.lay_time_all_itemnl).visibility = View.VISIBLE
                    holder.setText(R.id.tv_timedetail_itemnl, item.previous_shift)
                    holder.setText(R.id.tv_timedetail2_itemnl, item.currently_shift)

                    holder.getView<View>(R.id.lay_type2).visibility = View.VISIBLE
                    holder.getView<View>(R.id.tv_timedetail2_itemnl).visibility = View.VISIBLE
                    holder.getView<View>(R.id.img_direction_itemnl).visibility = View.VISIBLE
                    holder.getView<View>(R.id.lay_note_itemnl).visibility = View.VISIBLE

                    end = item.currently_shift!!
                    start = item.previous_shift!!
                    holder.setText(R.id.tv_note_itemnl, item.remark)
                    tv_states.text = item.approve_describe

                    lay_arrow.visibility = View.GONE
                }
                else -> {
                }
            }

            // Copying to vals means the click listener captures this bind's values, not variables
            // that a later bind would reuse.
            val startNote = start
            val endNote = end
            holder.itemView.setOnClickListener {
                // Reimbursement rows are checked at click time and open nothing.
                if (statusType == RequestType.REIMBRUSEMENT) return@setOnClickListener

                val intent = Intent(this@MyStatusActivity.context, NotifyDetailActivity::class.java)
                intent.putExtra("Type_Detail", 1)
                intent.putExtra("NotifyID", statusType.value)
                intent.putExtra("Code_Detail", item.code)
                intent.putExtra("AddAnnouncement", item.photo)
                intent.putExtra("Name", item.name)

                intent.putExtra("Start_note", startNote)
                intent.putExtra("End_note", endNote)


                // Read when the row is tapped, so it reflects the tab chosen at that moment.
                intent.putExtra("is_Approved", isApprovedLeave)
                this@MyStatusActivity.startActivity(intent)
            }
        }
    }

    /**
     * Each control sets the filter and the approved flag. initSelect then redraws the header, and
     * startRefresh fires onRefresh, which resets to page 1 and requests the new approve_status. An
     * unknown id still redraws the header and refreshes with the unchanged filter.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.pendingRadio -> {
                approveType = ApproveType.PENDING
                isApprovedLeave = false
            }
            R.id.approvalsRadio -> {
                approveType = ApproveType.APPROVALS
                isApprovedLeave = true
            }
            R.id.tv_approve_ms -> {
                approveType = ApproveType.APPROVED
                isApprovedLeave = true
            }
            R.id.tv_reject_ms -> {
                approveType = ApproveType.REJECTED
                isApprovedLeave = true
            }
        }
        initSelect()
        refreshLayout.startRefresh()
    }

    /**
     * setContentView must run before any synthetic view access below. The cast requires callers to
     * supply STATUS_TYPE, because a missing extra makes it fail.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_status)
        EventBus.getDefault().register(this)
        // 获取传递过来的类型
        statusType = intent.getSerializableExtra(STATUS_TYPE) as RequestType
        initBaseBackView()
        // Only these five categories set a title; any other category keeps the default one.
        when (statusType) {
            RequestType.LEAVE -> {
                changeTitle(resources.getString(R.string.L_MyStatus))
            }
            RequestType.OVERTIME -> {
                changeTitle(resources.getString(R.string.Ot_MyStatus))
            }
            RequestType.MANUAL_PUNCH -> {
                changeTitle(resources.getString(R.string.MP_MyStatus))
            }
            RequestType.TRAINING -> {
                changeTitle(resources.getString(R.string.T_MyStatus))
            }
            RequestType.SCHEDULE -> {
                changeTitle(resources.getString(R.string.S_MyStatus))
            }
            else -> {
            }
        }
        // The adapter has to be created before getMyStatusData runs, because onSuccess calls
        // notifyDataSetChanged on this lateinit field.
        recyclerview.layoutManager = LinearLayoutManager(context)
        myStatusAdapter = MyStatusAdapter(context, R.layout.item_nlist, myStatusData)
        recyclerview.adapter = myStatusAdapter
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                // A pull-down always restarts from the first page, which also makes onSuccess
                // clear the old rows.
                pageNum = 1
                getMyStatusData(isNowLoad = false)
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                // The page number is incremented before the request, so after page 1 the load-more
                // call sends page_num 2 and its items are appended.
                pageNum++
                getMyStatusData(isNowLoad = false)
            }
        })
        // The first load uses the default PENDING filter. initSelect is not called here, so the
        // header keeps its layout state until a tab is clicked.
        getMyStatusData(isNowLoad = true)
        pendingRadio.setOnClickListener(this)
        approvalsRadio.setOnClickListener(this)
        tv_approve_ms.setOnClickListener(this)
        tv_reject_ms.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering matches the registration in onCreate, so events stop reaching a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so it can touch views directly. Only "UpMyStatus" acts, by
     * starting a refresh that reloads page 1 with the current category and filter. Empty and other
     * names are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(message: MessageEvent) {
        val name = message.name
        if (TextUtils.isEmpty(name)) {
            return
        }
        when (name) {
            "UpMyStatus" -> {
                refreshLayout.startRefresh()
            }
        }
    }


}
