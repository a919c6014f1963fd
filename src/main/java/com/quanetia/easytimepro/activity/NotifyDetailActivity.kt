/*
 * Shows the detail of one request or notice and the approval steps behind it, and lets the user
 * cancel it. onCreate copies the intent extras into fields, and then initView lays out the header
 * for the category in notifyType. initView also wires refresh and delete, and starts the first
 * load through getData(true). getData calls pull_approve_flow and fills dataList, which
 * ApproveItemAdapter renders; pageNum decides whether a response replaces or extends the list. The
 * delete button sends a cancel call, posts EventBus events and closes the screen when its result
 * dialog is dismissed.
 */
package com.quanetia.easytimepro.activity

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.NotifyDetailM
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.widget.CustomeSelectDialog
import com.quanetia.easytimepro.widget.NonLeakDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import kotlinx.android.synthetic.main.activity_notify_detail.*
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import kotlin.properties.Delegates

class NotifyDetailActivity : BaseActivity() {
    /**
     * Kept so getData can call notifyDataSetChanged after changing dataList; it stays null until
     * initView creates the adapter.
     */
    private var notifyDetailAdapter: ApproveItemAdapter? = null
    /**
     * Category code read from the "NotifyID" extra; it picks the header branch in initView and is
     * sent as "category" to both SOAP calls. Bundle.getInt gives 0 for a missing key, which
     * matches no branch, so the header stays as the layout defines it.
     */
    private var notifyType = 1
    private var typeDetail = 0
    /**
     * Sent as "code" to both pull_approve_flow and cancel to identify the record.
     */
    private var codeDetail = 0
    /**
     * These four are nullable because Bundle.getString returns null for a missing key; the later
     * !! uses throw NullPointerException in that case.
     */
    private var strPhoto: String? = ""
    private var strName: String? = ""
    private var strStartnote: String? = ""
    private var strEndnote: String? = ""
    /**
     * The same list instance is handed to the adapter, so changing it here and notifying the
     * adapter updates the rows.
     */
    private val dataList = ArrayList<NotifyDetailM.ItemsBean>()
    /**
     * Once a load succeeds, a true value hides the delete button and a false one shows it.
     */
    private var isApproved = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_detail)

        // extras!! throws if the intent carries no extras at all.
        intent?.let {
            typeDetail = it.extras!!.getInt("Type_Detail")
            notifyType = it.extras!!.getInt("NotifyID")
            codeDetail = it.extras!!.getInt("Code_Detail")
            strPhoto = it.extras!!.getString("AddAnnouncement")
            strName = it.extras!!.getString("Name")
            strStartnote = it.extras!!.getString("Start_note")
            strEndnote = it.extras!!.getString("End_note")
            isApproved = it.extras!!.getBoolean("is_Approved")
        }
        // Runs after the extras are read, because every header branch depends on those fields.
        initView()
    }

    private fun initView() {
        initBaseBackView()
        initBaseRefreshView()

        // Skips both disk and memory caching, so the photo is fetched again each time; the
        // placeholder and the error image are the same icon.
        Glide.with(context).load(AppUtils.getImgUrl(strPhoto!!)).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_action_37).error(R.mipmap.ic_action_37).into(profileImage)
        emplyoyeeName.text = strName
        // Each branch sets the title and the view visibility. Types 1, 2, 4 and 8 split each note
        // into a date and a time, while 3 and 5 show notes as raw text. Types 6 and 7 hide every
        // time view, so only photo, name and title remain.
        when (notifyType) {
            1 -> {
                changeTitle(resources.getString(R.string.Leave))
                type1Text.visibility = View.GONE
                type2Text.visibility = View.GONE
                imgSplit.background = resources.getDrawable(R.drawable.h_lingg)
                // The same note string is passed to timedate twice, with mode 3 for the date view
                // and mode 2 for the time view.
                date1.text = TimeUtils.timedate(strStartnote!!, 3)
                time1.text = TimeUtils.timedate(strStartnote!!, 2)
                date2.text = TimeUtils.timedate(strEndnote!!, 3)
                time2.text = TimeUtils.timedate(strEndnote!!, 2)
            }

            2 -> {
                changeTitle(resources.getString(R.string.over))
                type1Text.visibility = View.GONE
                type2Text.visibility = View.GONE
                date1.text = TimeUtils.timedate(strStartnote!!, 3)
                time1.text = TimeUtils.timedate(strStartnote!!, 2)
                date2.text = TimeUtils.timedate(strEndnote!!, 3)
                time2.text = TimeUtils.timedate(strEndnote!!, 2)
                imgSplit.background = resources.getDrawable(R.drawable.h_lingg)
            }

            // The start note is shown verbatim and its time row is hidden; only the end note is
            // parsed by TimeUtils.
            3 -> {
                changeTitle(resources.getString(R.string.ManualPunch))
                type1Text.visibility = View.VISIBLE
                time1Layout.visibility = View.GONE
                type2Text.visibility = View.GONE
                imgSplit.visibility = View.GONE
                type1Text.setText(strStartnote)
                date2.text = TimeUtils.timedate(strEndnote!!, 3)
                time2.text = TimeUtils.timedate(strEndnote!!, 2)
            }

            4 -> {
                changeTitle(resources.getString(R.string.Training))
                type1Text.visibility = View.GONE
                type2Text.visibility = View.GONE
                date1.text = TimeUtils.timedate(strStartnote!!, 3)
                time1.text = TimeUtils.timedate(strStartnote!!, 2)
                date2.text = TimeUtils.timedate(strEndnote!!, 3)
                time2.text = TimeUtils.timedate(strEndnote!!, 2)
                imgSplit.background = ContextCompat.getDrawable(context, R.drawable.h_lingg)
            }

            // Neither note goes through TimeUtils here; both appear as plain text and both time
            // rows are hidden.
            5 -> {
                changeTitle(resources.getString(R.string.Schedule))
                type1Text.visibility = View.VISIBLE
                type2Text.visibility = View.VISIBLE
                time1Layout.visibility = View.GONE
                time2Layout.visibility = View.GONE
                type1Text.setText(strStartnote)
                type2Text.setText(strEndnote)
            }

            6 -> {
                changeTitle(resources.getString(R.string.Announcement))
                type1Text.visibility = View.GONE
                time1Layout.visibility = View.GONE
                time2Layout.visibility = View.GONE
                type2Text.visibility = View.GONE
                imgSplit.visibility = View.GONE
            }

            7 -> {
                changeTitle(resources.getString(R.string.AttendanceException))
                type1Text.visibility = View.GONE
                time1Layout.visibility = View.GONE
                time2Layout.visibility = View.GONE
                type2Text.visibility = View.GONE
                imgSplit.visibility = View.GONE
            }

            8 -> {
                // This title is a literal string, unlike the resource strings used by the other
                // branches.
                changeTitle("Reimbursement")
                type1Text.visibility = View.GONE
                type2Text.visibility = View.GONE
                imgSplit.background = ContextCompat.getDrawable(context, R.drawable.h_lingg)
                date1.text = TimeUtils.timedate(strStartnote!!, 3)
                time1.text = TimeUtils.timedate(strStartnote!!, 2)
                date2.text = TimeUtils.timedate(strEndnote!!, 3)
                time2.text = TimeUtils.timedate(strEndnote!!, 2)
            }
        }

        // Pull-to-refresh is on and load-more is off, so refreshing is the gesture path that
        // reaches getData.
        twinklingRefresh?.let {
            it.setEnableRefresh(true)
            it.setEnableLoadmore(false)
            it.setAutoLoadMore(false)
        }

        notifyDetailRecyclerview.layoutManager = LinearLayoutManager(this)
        notifyDetailRecyclerview.itemAnimator = DefaultItemAnimator()
        // also stores the same adapter in notifyDetailAdapter for later notifications.
        notifyDetailRecyclerview.adapter = ApproveItemAdapter(context, R.layout.item_applydetail, dataList).also {
            notifyDetailAdapter = it
        }
        twinklingRefresh.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                // Since pageNum is above 1 after this increment, getData appends the response to
                // dataList instead of clearing it.
                pageNum++
                getData(false)
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                // Setting pageNum to 1 makes getData clear dataList first, so a refresh replaces
                // the rows instead of duplicating them.
                pageNum = 1
                getData(false)
            }
        })
        refresh.setOnClickListener {
            // Starts the same refresh as a pull gesture, which ends in onRefresh above.
            twinklingRefresh?.startRefresh()
        }
        // A single dialog is shared by the cancel callbacks: onSuccess shows it and onFinish
        // attaches the dismiss listener that closes the screen.
        val dialog = NonLeakDialog(this)
        deleteButton.setOnClickListener {
            val content = getString(R.string.DelRequest)
            val btn1Color = resources.getColor(R.color.Blue)
            val btn2Color = resources.getColor(R.color.Blue)
            CustomeSelectDialog(2, context, content, btn1Color, btn2Color, object : CustomeSelectDialog.onSelectFinishCallBack {
                override fun doBack() {}
                // t is true when the user confirms in the selection dialog; otherwise nothing is
                // sent.
                override fun doWork(t: Boolean) {
                    if (t) {
                        // A null result class means the result arrives unparsed, and it is read
                        // below as a JSON string.
                        SoapUtil.getInstance(context).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppMyApplication/soap", "cancel", SoapParams().apply {
                            put("code", codeDetail)
                            put("category", notifyType)
                        }, true, null, object : SoapClient.ISoapUtilCallback {
                            override fun onSuccess(result: Any?, envelope: SoapSerializationEnvelope?, message: String?) {
                                // UpMyStatus goes out before the JSON parse, so it is posted even
                                // if parsing throws. RefreshNotification is posted after the
                                // parse, so it is skipped in that case.
                                EventBus.getDefault().post(MessageEvent("UpMyStatus", 1))
                                LogUtil.d(result.toString())
                                val obj = JSONObject(result.toString())
                                // JSONObject.getString throws if "message" is absent. The dialog
                                // appears only when the JSON message is non-empty, but it shows
                                // the callback's message argument.
                                if (!TextUtils.isEmpty(obj.getString("message"))) {
                                    dialog.showDialog("", message!!)
                                }
                                EventBus.getDefault().postSticky(MessageEvent("RefreshNotification", "Refresh"))
                            }

                            override fun onFailure(e: Exception, code: String?) {
                                LogUtil.d("onFailure" + code)
                            }

                            override fun onFinish(code: String, message: String) {
                                // close this screen once the result dialog is dismissed
                                if (code != "-10001") {
                                    dialog.setOnDismissListener { finish() }
                                } else AppUtils.showToast(this@NotifyDetailActivity,message)
                            }
                        })
                    }
                }
            })
        }
        // The first load shows the loading indicator; refresh and load-more pass false.
        getData(true)
    }

    /**
     * Passing NotifyDetailM::class.java asks SoapUtil to deliver the response as that bean, which
     * onSuccess casts.
     */
    private fun getData(showLoading: Boolean) {
        SoapUtil.getInstance(this).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppNotification/soap", "pull_approve_flow", SoapParams().apply {
            put("category", notifyType)
            put("code", codeDetail)
        }, showLoading, NotifyDetailM::class.java, object : SoapClient.ISoapUtilCallback {
            override fun onSuccess(result: Any?, envelope: SoapSerializationEnvelope?, message: String?) {
                LogUtil.d(result.toString())
                val detail = result as NotifyDetailM
                // Page 1 replaces the list and any later page appends to it, following the pageNum
                // set by the refresh listener.
                if (pageNum == 1){
                    dataList.clear()
                }
                // items!! throws if the response carries no items list.
                dataList.addAll(detail.items!!)
                notifyDetailAdapter?.notifyDataSetChanged()
                LogUtil.d("" + dataList.size)
                // The button's visibility is decided only here, after a successful load.
                if (isApproved)
                    deleteButton.visibility = View.GONE
                else deleteButton.visibility = View.VISIBLE
            }

            override fun onFailure(e: Exception, code: String?) {
                LogUtil.d("onFailure", code ?: "")
            }

            override fun onFinish(code: String, message: String) {
                // Stops both animations and switches between the list and the empty placeholder;
                // any exception from these view calls is caught and printed.
                try {
                    twinklingRefresh.finishRefreshing()
                    twinklingRefresh.finishLoadmore()
                    initEmpty(dataList.isEmpty())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
    /**
     * An inner class, so convert can read the activity's dataList and resources directly.
     */
    private inner class ApproveItemAdapter(context: Context, layoutResId: Int, datas: List<NotifyDetailM.ItemsBean>?) : CommonAdapter<NotifyDetailM.ItemsBean>(context, layoutResId, datas) {
        override fun convert(holder: ViewHolder, item: NotifyDetailM.ItemsBean, position: Int) {
            // The divider is hidden only on the last row; with 3 items, position 2 gets INVISIBLE
            // and positions 0 and 1 get VISIBLE.
            if (position == dataList.size - 1) {
                holder.getView<View>(R.id.tv_line_itemad).visibility = View.INVISIBLE
            } else {
                holder.getView<View>(R.id.tv_line_itemad).visibility = View.VISIBLE
            }

            val tvApprove = holder.getView(R.id.tv_approve_itemad) as TextView
            val bottomLayout = holder.getView(R.id.lay_bottom_itemad) as LinearLayout
            // Delegates.notNull throws if the value is read before it is set; every when branch,
            // including else, sets it before setImageResource.
            var imageState: Int by Delegates.notNull()
            // Statuses 1, 2 and 3 map to in-progress, done and error icons with matching text
            // colors. Any other value uses the in-progress icon and leaves the text color as it
            // was on this view.
            when (item.approve_status) {
                1 -> {
                    imageState = R.mipmap.img_request_ing
                    tvApprove.setTextColor(resources.getColor(R.color.Blue))
                }

                2 -> {
                    imageState = R.mipmap.img_reques_ok
                    tvApprove.setTextColor(resources.getColor(R.color.main))
                }

                3 -> {
                    imageState = R.mipmap.img_request_error
                    tvApprove.setTextColor(resources.getColor(R.color.color_red))
                }

                else -> {
                    imageState = R.mipmap.img_request_ing
                }
            }
            (holder.getView(R.id.img_states_itemad) as ImageView).setColorFilter(ContextCompat.getColor(this@NotifyDetailActivity, R.color.colorPrimary));
            (holder.getView(R.id.img_states_itemad) as ImageView).setImageResource(imageState)

            // item.photo!! throws for a row without a photo path; like the header, this image is
            // not cached.
            Glide.with(context).load(AppUtils.getImgUrl(item.photo!!)).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_action_37).error(R.mipmap.ic_action_37).into(holder.getView(R.id.img_head_itemad) as ImageView)

            holder.setText(R.id.tv_name_itemad, item.name)
            tvApprove.text = item.approve_describe
            // An action_time of 0 leaves the time text empty; any other value is formatted with
            // timedate mode 1.
            if (item.action_time != 0 && !TextUtils.isEmpty("" + item.action_time)) {
                holder.setText(R.id.tv_time_itemad, TimeUtils.timedate(item.action_time, 1))
            } else {
                holder.setText(R.id.tv_time_itemad, "")
            }
            // The remark area is hidden when the remark is empty, so a reused row does not keep an
            // earlier remark.
            if (!TextUtils.isEmpty(item.remark)) {
                bottomLayout.visibility = View.VISIBLE
                holder.setText(R.id.tv_remark_itemad, item.remark)
            }else{
                bottomLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the ll_scwu placeholder in place of the list when no rows were loaded, and restores
     * the list otherwise.
     */
    private fun initEmpty(isEmpty: Boolean) {
        if (isEmpty) {
            notifyDetailRecyclerview.visibility = View.GONE
            placeholderInclude.findViewById<LinearLayout>(R.id.ll_scwu).visibility = View.VISIBLE
        } else {
            notifyDetailRecyclerview.visibility = View.VISIBLE
            placeholderInclude?.findViewById<LinearLayout>(R.id.ll_scwu)?.visibility = View.GONE
        }
    }
}
