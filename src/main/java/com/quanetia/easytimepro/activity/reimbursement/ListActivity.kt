/*
 * Fetches the requests with the reimbursementList SOAP call, which takes no parameters, into the
 * requests list that RequestAdapter shows. It fetches again whenever an EventBus MessageEvent
 * named "IsUpdated" arrives on the main thread. Registration happens in onCreate and
 * unregistration in onDestroy, so events reach the screen only between the two. ViewAllActivity
 * subclasses it unchanged.
 */
package com.quanetia.easytimepro.activity.reimbursement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.ksoap2.serialization.SoapSerializationEnvelope

/**
 * The user's own reimbursement requests (Reimbursement.reimbursementList): type, dates, amount and
 * status of each. A row opens it in ReimbursementDetailActivity, where a pending one can be edited
 * or deleted; a deletion ("IsUpdated") reloads the list.
 */
open class ListActivity : BaseActivity() {
    /**
     * The adapter holds this same list, so each refresh clears and refills it in place instead of
     * replacing it.
     */
    private val requests = ArrayList<ReimbursementRequests>()

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, ListActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reimbursement_list)
        changeTitle(getString(R.string.reimbursement_requests))
        initBaseBackView()
        findViewById<RecyclerView>(R.id.rv_reimbursement_list).adapter =
            RequestAdapter(this, R.layout.item_reimbursement_list, requests)
        // Registering before the first fetch means an update event that arrives while the first
        // call is still running also triggers a reload.
        EventBus.getDefault().register(this)
        getRequests()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        // Any other event name is ignored; a reload replaces the whole list rather than the
        // changed row.
        if (event.name == "IsUpdated") getRequests()
    }

    private fun getRequests() {
        val url = PreferencesUtils.getString("IPAddress") + "BioTimeAppReimbursement/soap"
        SoapUtil.getInstance(context).call(url, "reimbursementList", null, true, null, object : SoapClient.ISoapUtilCallback {
            override fun onSuccess(data: Any?, envelope: SoapSerializationEnvelope?, msg: String?) {
                // The list is cleared only when a reply arrives, so a failed refresh leaves the
                // previous rows on screen.
                requests.clear()
                requests.addAll(Gson().fromJson<List<ReimbursementRequests>>(data.toString(),
                    object : TypeToken<List<ReimbursementRequests>>() {}.type))
                // No field keeps the adapter, so it is taken back from the RecyclerView to be
                // notified.
                findViewById<RecyclerView>(R.id.rv_reimbursement_list).adapter?.notifyDataSetChanged()
            }

            override fun onFailure(e: Exception?, code: String?) {
                e?.printStackTrace()
            }

            override fun onFinish(code: String?, message: String?) {
                // The empty view shows when the list is empty at the end of the call.
                findViewById<View>(R.id.ll_scwu).visibility = if (requests.isEmpty()) View.VISIBLE else View.GONE
            }
        })
    }

    private inner class RequestAdapter(context: Context, layoutId: Int, datas: List<ReimbursementRequests>) :
        CommonAdapter<ReimbursementRequests>(context, layoutId, datas) {
        override fun convert(holder: ViewHolder, item: ReimbursementRequests, position: Int) {
            holder.setText(R.id.tv_type_rl, item.allowanceType?.allowance_type ?: "")
            // Both ends take the same path: the string is parsed to a Date, its milliseconds are
            // divided by 1000 into seconds and formatted by timedate with format 1, and the two
            // results are joined as "start - end".
            holder.setText(R.id.tv_dates_rl,
                TimeUtils.timedate(TimeUtils.strToDateLong(item.rmbStartDate).time / 1000, 1) + " - " +
                    TimeUtils.timedate(TimeUtils.strToDateLong(item.rmbEndDate).time / 1000, 1))
            holder.setText(R.id.tv_amount_rl, item.amount?.toString() ?: "")
            // Statuses 1, 2 and 3 show pending, approved and rejected; any other value shows an
            // empty status.
            holder.setText(R.id.tv_status_rl, when (item.status) {
                1 -> getString(R.string.approvals_pending)
                2 -> getString(R.string.approvals_approved)
                3 -> getString(R.string.approvals_rejected)
                else -> ""
            })
            holder.itemView.setOnClickListener {
                // this@ListActivity is the context because inside the adapter, this refers to the
                // adapter.
                startActivity(ReimbursementDetailActivity.newViewIntent(this@ListActivity, item))
            }
        }
    }
}
