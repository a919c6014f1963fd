/*
 * Loads today's schedules with the my_schedule SOAP call from onCreate, turns each into a
 * SchedulePlannerResponse in listPlanner, and lets PlannerAdapter show them. The adapter holds
 * that same list, so the callback clears and refills it in place and then calls
 * notifyDataSetChanged. The empty-state text is set in onFinish from whatever listPlanner holds at
 * that moment.
 */
package com.quanetia.easytimepro.activity.outdoor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.ScheduleEmployeeListType
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import org.ksoap2.serialization.SoapSerializationEnvelope

/**
 * The user's schedule planners: the schedules my_schedule sends for today, each with its visits;
 * a tap opens the planner in SchedulePlannerEmployeeDetailActivity.
 */
class SchedulePlannerMyScheduleActivity : BaseActivity() {

    /**
     * Mutated in place only; assigning a new list would leave the adapter showing the old one.
     */
    private val listPlanner = ArrayList<SchedulePlannerResponse>()
    private var plannerAdapter: PlannerAdapter? = null

    companion object {
        private const val IS_MY_SCHEDULE = "is_my_schedule"

        /**
         * isMySchedule picks the title: "My Schedule" for an employee, "Schedule Planner" for the
         * others.
         */
        @JvmStatic
        fun newIntent(context: Context, isMySchedule: Boolean): Intent {
            val intent = Intent(context, SchedulePlannerMyScheduleActivity::class.java)
            intent.putExtra(IS_MY_SCHEDULE, isMySchedule)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_schedule)
        // Without the extra, the title falls back to My Schedule.
        changeTitle(getString(if (intent.getBooleanExtra(IS_MY_SCHEDULE, true)) R.string.my_schedule else R.string.schedule_planner))
        initBaseBackView()
        findViewById<RecyclerView>(R.id.rlv_my_schedule).layoutManager = LinearLayoutManager(context)
        plannerAdapter = PlannerAdapter(context, R.layout.item_my_schedule, listPlanner)
        findViewById<RecyclerView>(R.id.rlv_my_schedule).adapter = plannerAdapter
        getSchedules()
    }

    private fun getSchedules() {
        val soapParams = SoapParams()
        // current_day is the current time in epoch seconds, e.g. 1700000000123 ms becomes
        // 1700000000.
        soapParams.put("current_day", System.currentTimeMillis() / 1000)
        // The endpoint is the stored IPAddress prefix with the outdoor-management SOAP path
        // appended.
        SoapUtil.getInstance(context).call(
            PreferencesUtils.getString("IPAddress") + "BioTimeAppOutDoorManagement/soap",
            "my_schedule", soapParams, true, null,
            object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(data: Any?, response: SoapSerializationEnvelope?, msg: String?) {
                    LogUtil.d(TAG, "my_schedule $data")
                    // The string form of data is read as a JSON array of ScheduleEmployeeResponse.
                    val schedules: List<ScheduleEmployeeResponse> = Gson().fromJson(data.toString(), ScheduleEmployeeListType().type)
                    // Each schedule becomes a planner: its name and its visits with their clients.
                    listPlanner.clear()
                    // A non-numeric id becomes a null planner id instead of throwing. Missing
                    // schedule_details give a planner with no visits. Each visit's client list is
                    // copied into a new ArrayList, while a null list stays null.
                    schedules.forEach { schedule ->
                        listPlanner.add(SchedulePlannerResponse(schedule.id?.toIntOrNull(), schedule.schedule_name,
                            schedule.schedule_details.orEmpty().map {
                                PlannerDetails(it.inclock, it.client_details?.let { clients -> ArrayList(clients) }, it.outclock, it.dates, it.clientId)
                            }))
                    }
                    plannerAdapter?.notifyDataSetChanged()
                }

                override fun onFailure(e: Exception?, msg: String?) {
                    e?.printStackTrace()
                }

                override fun onFinish(code: String?, msg: String?) {
                    // The empty text shows only when listPlanner holds no planner at this point.
                    findViewById<TextView>(R.id.tv_no_schedule).visibility = if (listPlanner.isEmpty()) View.VISIBLE else View.GONE
                }
            })
    }

    private inner class PlannerAdapter(context: Context, layoutId: Int, datas: List<SchedulePlannerResponse>) :
        CommonAdapter<SchedulePlannerResponse>(context, layoutId, datas) {
        override fun convert(holder: ViewHolder, item: SchedulePlannerResponse, position: Int) {
            holder.setText(R.id.tv_schedule_name, item.planner)
            // Each visit becomes one line of dates, times and the customer names joined with ", ".
            // For example, dates Mon, 09:00 to 10:00 and clients X and Y give "Mon  09:00 - 10:00
            // X, Y". A null customer name adds an empty entry.
            holder.setText(R.id.tv_schedule_visits, item.planner_details.joinToString("\n") { detail ->
                detail.dates + "  " + detail.inclock + " - " + detail.outclock + "  " +
                        detail.client_details.orEmpty().joinToString { it.customer_name ?: "" }
            })
            holder.itemView.setOnClickListener {
                // Every row opens the detail screen with the flag set to true, whichever title
                // this screen shows.
                startActivity(SchedulePlannerEmployeeDetailActivity.newIntent(context, item, true))
            }
        }
    }
}
