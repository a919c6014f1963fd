/*
 * Shows a single schedule, either a planner or an employee assignment, both as map markers and as
 * a list of visit rows, with two radio buttons switching between the two views. A caller builds
 * the Intent with one of the two newIntent overloads. onCreate reads the isPlanner flag first and
 * uses it to unpack exactly one of the two payloads, and every later method branches on that same
 * flag. initView requests the map asynchronously. Only once the map is ready does the matching
 * display method walk the client visits, dropping a marker and inflating a text row for each one.
 */
package com.quanetia.easytimepro.activity.outdoor

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.makeramen.roundedimageview.RoundedImageView
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.utils.AppUtils

class SchedulePlannerEmployeeDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Chooses which payload and layout branch apply; it is set once in onCreate and read by
     * initView and by the map callback.
     */
    private var isPlanner = false
    /**
     * Null until getMapAsync delivers the map; the display methods run only from that callback, so
     * it is already set when they use it.
     */
    private var mGoogleMap: GoogleMap? = null
    /**
     * Only one of these two lateinit fields is ever initialized, matching isPlanner; reading the
     * other throws UninitializedPropertyAccessException, so every access sits behind an isPlanner
     * check.
     */
    private lateinit var scheduleEmployeeResponse: ScheduleEmployeeResponse
    private lateinit var schedulePlannerResponse: SchedulePlannerResponse

    companion object {
        private const val SCHEDULE_RESPONSE = "schedule_response"
        private const val PLANNER_DETAILS = "planner_details"
        private const val IS_PLANNER = "isplanner"

        /**
         * Stores only the employee payload; onCreate reads SCHEDULE_RESPONSE only when the flag is
         * false, so this payload is read only if isPlanner is false.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            scheduleEmployeeResponse: ScheduleEmployeeResponse,
            isPlanner: Boolean
        ): Intent {
            val intent = Intent(context, SchedulePlannerEmployeeDetailActivity::class.java)
            intent.putExtra(SCHEDULE_RESPONSE, scheduleEmployeeResponse)
            intent.putExtra(IS_PLANNER, isPlanner)
            return intent
        }

        /**
         * Stores only the planner payload; onCreate reads PLANNER_DETAILS only when the flag is
         * true, so this payload is read only if isPlanner is true.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            schedulePlannerResponse: SchedulePlannerResponse,
            isPlanner: Boolean
        ): Intent {
            val intent = Intent(context, SchedulePlannerEmployeeDetailActivity::class.java)
            intent.putExtra(PLANNER_DETAILS, schedulePlannerResponse)
            intent.putExtra(IS_PLANNER, isPlanner)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_schedule_employee)

        // Defaults to false when the extra is absent, so an Intent without the flag is handled as
        // an employee schedule.
        isPlanner = intent.getBooleanExtra(IS_PLANNER, false)
        if (isPlanner) {
            // Precondition: the extra matching the flag must be present, since a null result
            // cannot be cast to the non-null type.
            schedulePlannerResponse =
                intent.getSerializableExtra(PLANNER_DETAILS) as SchedulePlannerResponse
            findViewById<EditText>(R.id.scheduleNameEditText).setText(schedulePlannerResponse.planner)
        } else {
            scheduleEmployeeResponse =
                intent.getSerializableExtra(SCHEDULE_RESPONSE) as ScheduleEmployeeResponse
            findViewById<EditText>(R.id.scheduleNameEditText).setText(scheduleEmployeeResponse.schedule_name)
        }

        // Must run after the payload is assigned, because initView and its map callback read the
        // lateinit fields.
        initView()
    }


    private fun initView() {
        findViewById<RadioButton>(R.id.mapViewRadio).setOnClickListener(this)
        findViewById<RadioButton>(R.id.textViewRadio).setOnClickListener(this)
        changeTitle("Schedule Detail")
        initBaseBackView()

        // If the fragment is not found, no map is requested; because the visit rows are also built
        // inside this callback, the text list then stays empty too.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mMapView) as SupportMapFragment?
        mapFragment?.getMapAsync { googleMap ->
            mGoogleMap = googleMap
            try {
                // Enabling the my-location layer throws SecurityException without location
                // permission; catching it still lets the markers be drawn.
                googleMap.isMyLocationEnabled = true
            } catch (e: SecurityException) {
                e.printStackTrace()
            }

            // An employee schedule with null schedule_details draws nothing on the map and adds no
            // rows.
            if (isPlanner) displaySchedulePlannerMap()
            else scheduleEmployeeResponse.schedule_details?.also { displayScheduleEmployeeMap(it) }
        }

        // Planner payloads are not read for start date, end date or assigned-by, so those rows are
        // hidden.
        if (isPlanner) {
            findViewById<TextView>(R.id.text).text=getString(R.string.schedule_planner_detail)
            findViewById<LinearLayout>(R.id.startDatelayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.endDateLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.assignedByLayout).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.text).text=getString(R.string.schedule_emp_detail)
            findViewById<EditText>(R.id.endDate).setText(scheduleEmployeeResponse.end_date)
            findViewById<EditText>(R.id.startDate).setText(scheduleEmployeeResponse.start_date)
            findViewById<EditText>(R.id.assignedByEdit).setText(scheduleEmployeeResponse.assigned_by)
            findViewById<LinearLayout>(R.id.startDatelayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.endDateLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.assignedByLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Only the two radio ids are handled; each shows one container and hides the other.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.mapViewRadio -> {
                findViewById<LinearLayout>(R.id.mapViewContainer).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.textViewContainer).visibility = View.GONE
            }

            R.id.textViewRadio -> {
                findViewById<LinearLayout>(R.id.mapViewContainer).visibility = View.GONE
                findViewById<LinearLayout>(R.id.textViewContainer).visibility = View.VISIBLE
            }
        }
    }


    /**
     * Walks every planner entry and each of its client visits, skipping null or empty lists and
     * null clients. For example, entries with 2 and 3 clients produce markers and rows Visit 1 to
     * Visit 5, and a null client does not use up a number.
     */
    private fun displaySchedulePlannerMap() {
        var index = 0
        if (!schedulePlannerResponse.planner_details.isNullOrEmpty()) {
            for (plannerDetail in schedulePlannerResponse.planner_details) {
                if (!plannerDetail.client_details.isNullOrEmpty()) {
                    for (clientDetail in plannerDetail.client_details) {
                        run {
                            clientDetail?.let {
                                // Visits are numbered across all planner entries
                                index++
                                val latLng = LatLng(
                                    clientDetail.latitude ?: 0.0,
                                    clientDetail.longitude ?: 0.0
                                )
                                // The camera jumps at zoom 9 to each visit in turn, so it ends on
                                // the last one; null coordinates fall back to 0.0.
                                mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 9f))
                                val marker = when (mGoogleMap) {
                                    null -> null
                                    else -> mGoogleMap!!.addMarker(
                                        MarkerOptions().apply {
                                            // The title joins customer name and branch with a
                                            // space; the snippet joins the entry's dates and
                                            // clock-in time.
                                            title(clientDetail.customer_name + " " + clientDetail.branch)
                                            snippet(plannerDetail.dates + " " + plannerDetail.inclock)
                                            position(latLng)
                                        }
                                    )
                                }
                                // The Maps SDK keeps only one info window open at a time, so after
                                // the loop only the last marker's window stays shown.
                                marker!!.showInfoWindow()

                                // The row gets the same index as the marker, so list and map
                                // numbering match.
                                inflateSchedulePlannerTextDisplay(
                                    plannerDetail,
                                    clientDetail,
                                    index
                                )
                            }
                        }
                    }
                }

            }
        }

    }


    /**
     * Same walk as the planner version, over the employee's schedule entries; an entry with null
     * client_details is skipped.
     */
    private fun displayScheduleEmployeeMap(scheduleDetail: List<ScheduleDetails>) {
        var index = 0
        for (scheduleEmployeeLocationResponse in scheduleDetail) {
            scheduleEmployeeLocationResponse.client_details?.let {
                for (clientDetail in it) {
                    run {
                        clientDetail?.let {
                            // Visits are numbered across all schedule entries
                            index++
                            val latLng = LatLng(
                                clientDetail.latitude ?: 0.0,
                                clientDetail.longitude ?: 0.0
                            )
                            // As in the planner walk, the camera ends centered on the last visit
                            // drawn.
                            mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 9f))
                            val marker = when (mGoogleMap) {
                                null -> null
                                else -> mGoogleMap!!.addMarker(
                                    MarkerOptions().apply {
                                        title(clientDetail.customer_name + " " + clientDetail.branch)
                                        snippet(scheduleEmployeeLocationResponse.dates + " " + scheduleEmployeeLocationResponse.inclock)
                                        position(latLng)
                                    }
                                )
                            }
                            // Each new marker's window replaces the previous one's, so only the
                            // last stays open.
                            marker!!.showInfoWindow()

                            inflateScheduleEmployeeTextDisplay(
                                scheduleEmployeeLocationResponse,
                                clientDetail,
                                index
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * Inflates one visit row and appends it to the text container, so rows appear in the order the
     * walk reaches them. The time line reads, for example, Time (09:00 - 17:00) built from inclock
     * and outclock, and the row's bottom section is hidden.
     */
    @SuppressLint("SetTextI18n")
    private fun inflateScheduleEmployeeTextDisplay(
        scheduleEmployeeLocationResponse: ScheduleDetails,
        clientDetail: ClientDetails,
        index: Int
    ) {
        val linearLayout = View.inflate(getContext(), R.layout.item_applydetail, null)
        // The logo is turned into a URL by AppUtils.getImgUrl only when present; otherwise null is
        // passed to Glide as the load model.
        val request = Glide.with(getContext())
            .load(clientDetail.logo?.let { AppUtils.getImgUrl(it) }).centerCrop()
        // The default head image is used both while loading and on failure.
        request.placeholder(R.mipmap.defalut_phead)
        request.error(R.mipmap.defalut_phead)
        request.into(linearLayout.findViewById<RoundedImageView>(R.id.img_head_itemad))
        linearLayout.findViewById<TextView>(R.id.tv_name_itemad).text = clientDetail.customer_name
        linearLayout.findViewById<TextView>(R.id.tv_approve_itemad).text =
            "Time (" + scheduleEmployeeLocationResponse.inclock + " - " + scheduleEmployeeLocationResponse.outclock + ")"
        linearLayout.findViewById<LinearLayout>(R.id.lay_bottom_itemad).visibility = View.GONE
        linearLayout.findViewById<TextView>(R.id.tv_time_itemad).text = "Visit $index"
        findViewById<LinearLayout>(R.id.textViewContainer).addView(linearLayout)
    }

    /**
     * Differs from the employee version only by logging the resolved logo URL and by taking the
     * clock times from the planner entry.
     */
    @SuppressLint("LongLogTag", "SetTextI18n")
    private fun inflateSchedulePlannerTextDisplay(
        plannerDetail: PlannerDetails,
        clientDetail: ClientDetails,
        index: Int
    ) {
        val linearLayout = View.inflate(getContext(), R.layout.item_applydetail, null)
        // Logs either the resolved URL or the text null under a fixed tag.
        Log.d("Company Logo", clientDetail.logo?.let { AppUtils.getImgUrl(it) }.toString())

        val request = Glide.with(getContext())
            .load(clientDetail.logo?.let { AppUtils.getImgUrl(it) }).centerCrop()
        request.placeholder(R.mipmap.defalut_phead)
        request.error(R.mipmap.defalut_phead)
        request.into(linearLayout.findViewById<RoundedImageView>(R.id.img_head_itemad))
        linearLayout.findViewById<TextView>(R.id.tv_name_itemad).text = clientDetail.customer_name
        linearLayout.findViewById<TextView>(R.id.tv_approve_itemad).text =
            "Time (" + plannerDetail.inclock + " - " + plannerDetail.outclock + ")"
        linearLayout.findViewById<LinearLayout>(R.id.lay_bottom_itemad).visibility = View.GONE
        // The index counts across all planner entries, so numbering continues from one entry to
        // the next.
        linearLayout.findViewById<TextView>(R.id.tv_time_itemad).text = "Visit $index"
        findViewById<LinearLayout>(R.id.textViewContainer).addView(linearLayout)
    }

}
