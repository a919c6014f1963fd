/*
 * Shows one category of notifications, chosen by the NotifyID extra, as a paged list with
 * pull-to-refresh and load-more. onCreate reads the category, sets the title, builds the
 * RecyclerView over listData and wires the refresh layout. Each refresh or load-more adjusts
 * pageNum and calls getData, which sends a pull_notification SOAP request for that page and
 * category. A reply for page 1 replaces listData and later pages append, while onFinish stops the
 * refresh animations and swaps in the empty view when the list is empty. An EventBus event named
 * RefreshNotification restarts a refresh, and NotifyListAdapter lays out each row by category.
 */
package com.quanetia.easytimepro.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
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
import com.quanetia.easytimepro.bean.NotifyListM
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import kotlinx.android.synthetic.main.activity_notify_list.*
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotifyListActivity : BaseActivity() {

    /**
     * Rows in display order; a successful page-1 reply clears it before adding, and later pages
     * are appended.
     */
    private val listData = mutableListOf<NotifyListM.ItemsBean>()
    /**
     * 0, the value used when the extra is missing, matches no title branch in onCreate and no row
     * branch in convert.
     */
    private var notifyType: Int = 0 // 1=leave 2=overtime 3=everydayPunch
    // 4=training 5=shift 6=announcement 7=attendance 8=reimbursement
    private lateinit var notifyListAdapter: NotifyListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_list)

        // EventBus refuses to register the same subscriber twice, so registration is guarded;
        // onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        intent.getSerializableExtra("NotifyID")
        var extras = intent.extras
        // The intent must carry extras, or the !! throws; a missing NotifyID key yields 0.
        notifyType = extras!!.getInt("NotifyID",0)
        initBaseBackView()
        initBaseRefreshView()

        // The refresh button starts the same refresh as a pull, so it also goes through onRefresh
        // below.
        refresh.setOnClickListener {
            notificationTwinklingRefreshlayout?.startRefresh()
        }

        // Any other notifyType leaves the title unchanged.
        when (notifyType) {
            1 -> {
                changeTitle(resources.getString(R.string.Leave))
            }
            2 -> {
                changeTitle(resources.getString(R.string.OVERTIME))
            }
            3 -> {
                changeTitle(resources.getString(R.string.ManualPunch))
            }
            4 -> {
                changeTitle(resources.getString(R.string.Training))
            }
            5 -> {
                changeTitle(resources.getString(R.string.Schedule))
            }
            6 -> {
                changeTitle(resources.getString(R.string.Announcement))
            }
            7 -> {
                changeTitle(resources.getString(R.string.AttendanceException))
            }
            8 -> {
                changeTitle(resources.getString(R.string.Reimbursement))
            }
        }

        notificationRecyclerView.layoutManager = LinearLayoutManager(this)
        notificationRecyclerView.itemAnimator = DefaultItemAnimator()
        // The adapter is built over listData; onSuccess changes that list and then calls
        // notifyDataSetChanged to redraw.
        notifyListAdapter = NotifyListAdapter(context, R.layout.item_nlist, listData)
        notificationRecyclerView.adapter = notifyListAdapter

        notificationTwinklingRefreshlayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            // Load-more moves to the next page before asking for it, for example pageNum 2 becomes
            // 3 and getData requests page 3.
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                pageNum++
                getData(false)
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                // Resetting to page 1 makes onSuccess clear listData, so the refreshed page
                // replaces the old rows.
                pageNum = 1
                getData(false)
            }
        })

        // Only the first load passes true for the loading indicator; refresh and load-more pass
        // false.
        getData(true)
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops further events from reaching this finished
        // activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    private fun getData(showLoading: Boolean) {
        // The requested page is captured so the callbacks can tell whether pageNum has moved on
        // since this request was sent.
        val page = pageNum
        val params = SoapParams()
        params.put("page_num", pageNum)
        params.put("category", notifyType)
        // The endpoint is the stored IPAddress preference plus the notification service path; the
        // reply is parsed into NotifyListM.
        SoapUtil.getInstance(context).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppNotification/soap",
                "pull_notification", params, showLoading, NotifyListM::class.java,
                object : SoapClient.ISoapUtilCallback {
                    override fun onFailure(ex: Exception?, code: String?) {
                        // Example: a load-more raises pageNum from 2 to 3; if that request fails
                        // while pageNum is still 3, it drops back to 2. A failed page-1 request,
                        // or one already overtaken by a refresh, leaves pageNum as it is.
                        LogUtil.d(TAG, "onFailure $code")
                        // A failed load-more gives its page back, so the next load-more asks for it
                        // again.
                        if (page > 1 && page == pageNum) pageNum--
                    }

                    override fun onFinish(code: String?, message: String?) {
                        try {
                            // Both animations are stopped because the callback cannot tell whether
                            // a refresh or a load-more sent the request; any exception here is
                            // printed and dropped.
                            notificationTwinklingRefreshlayout?.finishRefreshing()
                            notificationTwinklingRefreshlayout?.finishLoadmore()
                            // The empty view reflects listData as it stands when the request
                            // finishes.
                            initEmpty(listData.size==0)
                        }catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onSuccess(result: Any?, envelope: SoapSerializationEnvelope?, message: String?) {
                        // Example: a load-more for page 3 is still pending when a refresh sets
                        // pageNum to 1; its reply carries page 3 and is ignored, so it is not
                        // appended after the new page 1.
                        LogUtil.d(TAG, "pull_notification $result")
                        // A reply for a page that a refresh has since replaced is dropped.
                        if (page != pageNum) return
                        val resultNotifyList = result as NotifyListM
                        // Page 1 replaces the list; every later page is added after the rows
                        // already shown.
                        if (pageNum == 1) {
                            listData.clear()
                        }
                        listData.addAll(resultNotifyList.items!!)
                        notifyListAdapter.notifyDataSetChanged()
                    }
                })
    }


    // 空白页 -呈现
    private fun initEmpty(isEmpty: Boolean) {
        // The list and the ll_scwu placeholder are shown one at a time, never both.
        if (isEmpty) {
            notificationRecyclerView.visibility = View.GONE
            ll_scwu.visibility = View.VISIBLE
        } else {
            notificationRecyclerView.visibility = View.VISIBLE
            ll_scwu.visibility = View.GONE
        }
    }

    // EventBus
    @Subscribe(threadMode = ThreadMode.MAIN) // 默认为ThreadMode.POSTING 表示发布事件所在的线程
    fun onEventBus(event: MessageEvent) {
        LogUtil.e(event.toString())
        val s = event.name
        // Events without a name are ignored; of the named ones only RefreshNotification has an
        // effect.
        if (TextUtils.isEmpty(s)) {
            return
        }
        when(s){
            "RefreshNotification" ->{
                // Starting the refresh routes through the onRefresh listener, so page 1 is fetched
                // again and replaces the list.
                notificationTwinklingRefreshlayout.startRefresh()
            }
        }
    }

    /**
     * Binds one ItemsBean to item_nlist, picking the text, colors and visible sections from
     * notifyType, and sets the tap target for the row.
     */
    private inner class NotifyListAdapter constructor(context: Context, layoutId: Int, datas: MutableList<NotifyListM.ItemsBean>) : CommonAdapter<NotifyListM.ItemsBean>(context, layoutId, datas) {

        @SuppressLint("SetTextI18n")
        override fun convert(holder: ViewHolder, t: NotifyListM.ItemsBean, position: Int) {
            val tv_type = holder.getView<TextView>(R.id.tv_type_itemnl)
            val lay_arrow = holder.getView<LinearLayout>(R.id.lay_arrow_itemnl)
            val img_arrow = holder.getView<ImageView>(R.id.img_arrow_itemnl)
            val tv_states = holder.getView<TextView>(R.id.tv_states_itemnl)
            var time:Long = 0
            // Announcements and attendance exceptions show notification_time in the top time slot;
            // all other categories show apply_time.
            if(notifyType==6 || notifyType==7){  //ACTIVITIES AND TEAM MESSAGES
                time = t!!.notification_time!!
            }else{    //PERSONAL INFORMATION
                time = t!!.apply_time!!
            }
            holder.setText(R.id.tv_time0_itemnl, TimeUtils.timedate(time, 1))
            val path = t!!.photo
            // With no photo, Glide shows the error avatar.
            val request = Glide.with(context).load(path?.let { AppUtils.getImgUrl(it) }).centerCrop()
            // Both caches are turned off, so each bind loads the photo from its URL again;
            // placeholder and error use the same avatar image.
            request.diskCacheStrategy(DiskCacheStrategy.NONE)
            request.skipMemoryCache(true)
            request.placeholder(R.mipmap.ic_action_37)
            request.error(R.mipmap.ic_action_37)
            val img_head = holder.getView<ImageView>(R.id.img_head_itemnl)
            request.into(img_head)
            holder.setText(R.id.tv_name_itemnl, t!!.name)
            val approve_status = t!!.approve_status
            // Approval states 1, 2 and 3 get blue, the main color and red; any other value leaves
            // the text color untouched.
            when (approve_status) {
                1 -> tv_states.setTextColor(ContextCompat.getColor(context, R.color.Blue))
                2 -> tv_states.setTextColor(ContextCompat.getColor(context, R.color.main))
                3 -> tv_states.setTextColor(ContextCompat.getColor(context, R.color.color_red))
            }
            // These two strings become the Start_note and End_note extras when the row is tapped;
            // their meaning depends on the category branch below.
            var starttime:String = ""
            var endtime:String = ""
            when (notifyType) {
                // Leave, overtime and training show the start-end range and note, hide the second
                // time line and arrow, and pass start and end as text.
                1, 2, 4 -> {   //leave OVERTIME Training
                    tv_type.setTextColor(ContextCompat.getColor(context, R.color.black))
                    tv_type.text = t!!.category
                    holder.getView<View>(R.id.lay_time_all_itemnl).visibility = View.VISIBLE  //TIME
                    holder.setText(R.id.tv_timedetail_itemnl, TimeUtils.timedate(t!!.start!!, 1) + " - " + TimeUtils.timedate(t!!.end!!, 1))   //TIME
                    holder.getView<View>(R.id.lay_type2).visibility = View.GONE
                    holder.getView<View>(R.id.tv_timedetail2_itemnl).visibility = View.GONE
                    holder.getView<View>(R.id.img_direction_itemnl).visibility = View.GONE
                    starttime = "" + t!!.start
                    endtime = "" + t!!.end
                    holder.setText(R.id.tv_note_itemnl, t!!.remark)
                    tv_states.text = t!!.approve_describe
                    lay_arrow.visibility = View.GONE
                    holder.getView<View>(R.id.lay_note_itemnl).visibility = View.VISIBLE
                }
                // Daily punch shows only the punch time and hides the note section, passing the
                // category as starttime and the punch time as endtime.
                3 -> {  //everyDayPunch 日常打卡
                    tv_type.setTextColor(ContextCompat.getColor(context, R.color.black))
                    tv_type.text = t!!.category
                    val time: String = TimeUtils.timedate(t!!.punch_time!!, 1)
                    holder.getView<View>(R.id.lay_time_all_itemnl).visibility = View.VISIBLE  //TIME
                    holder.setText(R.id.tv_timedetail_itemnl, time)
                    holder.getView<View>(R.id.lay_type2).visibility = View.GONE
                    holder.getView<View>(R.id.tv_timedetail2_itemnl).visibility = View.GONE
                    holder.getView<View>(R.id.img_direction_itemnl).visibility = View.GONE
                    holder.getView<View>(R.id.lay_note_itemnl).visibility = View.GONE
                    starttime = t!!.category!!
                    endtime = "" + t!!.punch_time
                    holder.setText(R.id.tv_note_itemnl, t!!.remark)
                    tv_states.text = t!!.approve_describe
                    lay_arrow.visibility = View.GONE
                }
                // Shift shows the previous and current shift on two lines with the direction icon
                // between them, and passes them as start and end.
                5 -> { //shift
                    tv_type.setTextColor(ContextCompat.getColor(context, R.color.black))
                    tv_type.text = t!!.category
                    holder.getView<View>(R.id.lay_time_all_itemnl).visibility = View.VISIBLE  //TIME
                    holder.setText(R.id.tv_timedetail_itemnl, t!!.previous_shift)   //TIME
                    holder.setText(R.id.tv_timedetail2_itemnl, t!!.currently_shift)   //TIME
                    holder.getView<View>(R.id.lay_type2).visibility = View.VISIBLE
                    holder.getView<View>(R.id.tv_timedetail2_itemnl).visibility = View.VISIBLE
                    holder.getView<View>(R.id.img_direction_itemnl).visibility = View.VISIBLE
                    holder.getView<View>(R.id.lay_note_itemnl).visibility = View.VISIBLE
                    endtime = t!!.currently_shift!!
                    starttime = t!!.previous_shift!!
                    holder.setText(R.id.tv_note_itemnl, t!!.remark)
                    tv_states.text = t!!.approve_describe
                    lay_arrow.visibility = View.GONE
                }
                // Announcements show only the subject on one collapsed line, hide the time and
                // state sections, and offer the arrow to expand.
                6 -> { //通知 //ANNOUNCEMENT (ACTVITIES AND TEAM MESSAGES)
                    tv_type.setTextColor(ContextCompat.getColor(context, R.color.black))
                    tv_type.text = t!!.category
                    holder.getView<View>(R.id.lay_time_all_itemnl).visibility = View.GONE //TIME
                    lay_arrow.visibility = View.VISIBLE  //箭頭
                    holder.getView<View>(R.id.lay_note_itemnl).visibility = View.VISIBLE
                    val tv_note = holder.getView<TextView>(R.id.tv_note_itemnl) //NOTE
                    tv_note.isSingleLine = true
                    tv_note.maxLines = 1
                    tv_note.text = t!!.subject
                    val lay_detalnote = holder.getView<LinearLayout>(R.id.lay_detalnote_itemnl)
                    lay_detalnote.visibility = View.GONE
                    img_arrow.setImageResource(R.mipmap.ic_action_33)
                    //箭頭 onClick
                    lay_arrow.setOnClickListener {
                        // The detail layout's visibility holds the expanded state: expanding
                        // allows up to 10 lines, fills in content and flips the arrow upward, and
                        // collapsing restores the single line and the down arrow.
                        if(lay_detalnote.visibility==View.GONE){
                            tv_note.isSingleLine = false
                            tv_note.maxLines = 10
                            lay_detalnote.visibility = View.VISIBLE
                            img_arrow.setImageResource(R.mipmap.img_arrowtop)
                            holder.setText(R.id.tv_detalnote_itemnl, t!!.content)
                        }else{
                            tv_note.isSingleLine = true
                            tv_note.maxLines = 1
                            lay_detalnote.visibility = View.GONE
                            img_arrow.setImageResource(R.mipmap.ic_action_33)
                        }
                    }
                    holder.getView<View>(R.id.lay_states_itemnl).visibility = View.GONE
                }
                7 -> { //ATTENDANCE EXCEPTION
                    // Attendance exceptions color the type by category_val, 1 green, 2 red and 3
                    // blue, and show the notification time in the note line.
                    when (t!!.category_val) {
                        1 -> tv_type.setTextColor(ContextCompat.getColor(context, R.color.Green))
                        2 -> tv_type.setTextColor(ContextCompat.getColor(context, R.color.color_red))
                        3 -> tv_type.setTextColor(ContextCompat.getColor(context, R.color.Blue))
                    }
                    tv_type.text = t!!.category
                    holder.getView<View>(R.id.lay_note_itemnl).visibility = View.VISIBLE
                    holder.getView<View>(R.id.lay_time_all_itemnl).visibility = View.GONE //TIME
                    holder.setText(R.id.tv_note_itemnl, TimeUtils.timedate(t!!.notification_time!!, 1))
                    holder.getView<View>(R.id.lay_states_itemnl).visibility = View.GONE
                    lay_arrow.visibility = View.GONE
                }
                8 -> { //reimbursement
                    tv_type.setTextColor(ContextCompat.getColor(context, R.color.black))
                    // The type line shows the amount behind a fixed label, and the time line shows
                    // start_date to end_date.
                    tv_type.text = "Reimbursement Amount: " + t!!.amount
                    holder.getView<View>(R.id.lay_time_all_itemnl).visibility = View.VISIBLE  //TIME
                    LogUtil.e("${t!!.start_date}  ", TimeUtils.timedate(t.start_date!!, 1))
                    holder.setText(R.id.tv_timedetail_itemnl, TimeUtils.timedate(t.start_date!!, 1)+ " - " + TimeUtils.timedate(t.end_date!!, 1))
                    holder.getView<View>(R.id.lay_type2).visibility = View.VISIBLE
                    holder.getView<View>(R.id.tv_timedetail2_itemnl).visibility = View.VISIBLE
                    holder.getView<View>(R.id.img_direction_itemnl).visibility = View.GONE
                    holder.getView<View>(R.id.lay_note_itemnl).visibility = View.VISIBLE
                    endtime = "" + t!!.end_date
                    starttime = "" + t!!.start_date
                    holder.setText(R.id.tv_note_itemnl, t!!.remark)
                    tv_states.text = t!!.approve_describe
                    lay_arrow.visibility = View.GONE
                }
            }
            // onClick
            holder.itemView.setOnClickListener {
                // Only categories other than 6, 7 and 8 open NotifyDetailActivity, which receives
                // detail type 2, the category, code, photo, name and the starttime and endtime set
                // above.
                if(notifyType!=6 && notifyType!=7 && notifyType!=8){  //ACTVITIES AND TEAM MESSAGE; ATTENDANCE EXCEPTION
                    val intent = Intent(context, NotifyDetailActivity::class.java)
                    intent.putExtra("Type_Detail", 2)
                    intent.putExtra("NotifyID", notifyType)
                    intent.putExtra("Code_Detail", t!!.code)
                    intent.putExtra("AddAnnouncement", t!!.photo)
                    intent.putExtra("Name", t!!.name)
                    intent.putExtra("Start_note", starttime)
                    intent.putExtra("End_note", endtime)
                    startActivity(intent)
                }
            }
        }
    }
}
