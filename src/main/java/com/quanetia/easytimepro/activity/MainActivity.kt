/*
 * The app's main screen. It shows a map with the device's position, today's punches in a list and
 * a pie chart of attendance exceptions, and it submits attendance or outdoor punches through the
 * Photo dialog. Every server call is a SOAP request whose URL starts with the "IPAddress"
 * preference, and the results fill shared lists that the dialog reads by spinner index. Location
 * fixes pass through setLocationAndMarkerOptions into preferences and a background
 * reverse-geocode, which can post a waiting punch to the handler. Event-bus messages and lifecycle
 * callbacks set flags that onResume and the refresh listener act on.
 */
package com.quanetia.easytimepro.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.flyco.animation.BounceEnter.BounceEnter
import com.flyco.animation.BounceEnter.BounceTopEnter
import com.flyco.animation.SlideExit.SlideBottomExit
import com.flyco.dialog.widget.NormalDialog
import com.flyco.dialog.widget.base.BaseDialog
import com.hedan.piechart_library.PieChartBean
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.outdoor.ClientDetails
import com.quanetia.easytimepro.activity.outdoor.ClientPojo
import com.quanetia.easytimepro.activity.outdoor.ScheduleEmployeeResponse
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.CategoryM
import com.quanetia.easytimepro.bean.GAddress
import com.quanetia.easytimepro.bean.GAddressMList
import com.quanetia.easytimepro.bean.SettingM
import com.quanetia.easytimepro.bean.SignRecordM
import com.quanetia.easytimepro.bean.SummaryM
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.BitmapHelper
import com.quanetia.easytimepro.utils.CircularAnimUtil
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.MiPictureHelper
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.widget.CustomMessageDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.dialog_punch.*
import kotlinx.android.synthetic.main.dialog_punch.view.*
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * onMapReady registers this activity as the map's click, marker and my-location listener. Each of
 * those opens MapsActivity, and only onMyLocationButtonClick does so without a permission check.
 */
class MainActivity : BaseActivity(), OnMapReadyCallback, LocationListener,
    GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    /**
     * Base64 text of the photo taken in the dialog, sent as "capture" by both submit paths. Empty
     * means no photo: bt_ok rejects that when ISPhoto is "1", and out_bt_ok always rejects it.
     * onCreateView clears it, and onDetachedFromWindow clears it unless a punch is waiting for a
     * location.
     */
    var strImgHead = ""
    var gson: Gson? = Gson()

    /**
     * Set by the "UPClockData" event and consumed by onResume, which then starts a pull refresh.
     */
    private var isClockIn = false
    /**
     * True while a confirmed punch waits for a location fix. Either the getAddress thread clears
     * it and posts the submit, or a mock fix in setLocationAndMarkerOptions clears it and drops
     * the punch.
     */
    private var isSubmitData = false
    /**
     * Set by a pull refresh. getCurrentData's onFinish clears it and then loads statistics, so the
     * punch list and the chart refresh one after the other.
     */
    private var isRefresh = false
    /**
     * Set by the "ReData" event. onResume clears it without acting on it.
     */
    private var isReData = false
    private var adapter: RecordAdapter? = null
    /**
     * Starts at 1 and is set to 1 again by "UPClockData". The next pull refresh resets it to 0 and
     * skips re-fetching punch types and work codes. Later refreshes fetch those lists only when
     * they are empty.
     */
    private var refreshType = 1
    /**
     * One color per exception category, in the order getAttendanceStatistics uses: late, early
     * leave, absent, leave, overtime.
     */
    private val colors = intArrayOf(
        Color.parseColor("#ff3366"),
        Color.parseColor("#a2cb3c"),
        Color.parseColor("#0494e3"),
        Color.parseColor("#f6b621"),
        Color.parseColor("#5bd7a3")
    )
    /**
     * Punch-type categories from the "category" call, with blank names removed. spinner_function
     * is built from this list in the same order, so a spinner index is an index here.
     */
    private var functionKeyList = ArrayList<CategoryM>()
    /**
     * Work codes from the "work_code" call, kept unfiltered. spinner_wordcode is built from it in
     * the same order.
     */
    private var workCodeList = ArrayList<CategoryM>()
    /**
     * The same instance is handed to RecordAdapter. getCurrentData clears and refills it in place,
     * so notifyDataSetChanged is enough to show new rows.
     */
    private val listRecord = ArrayList<SignRecordM>()
    private val lists = ArrayList<PieChartBean>()
    /**
     * bt_ok sets these codes. The handler reads them again when a delayed submit fires, so they
     * must not change between the click and that post.
     */
    private var strPunchType = ""
    private var strWorkCode = ""
    private val workCodeNamesList = ArrayList<String>()
    private val functionKeyNamesList = ArrayList<String>()
    /**
     * JSON text of the last reverse-geocoded address, or empty when the lookup failed.
     * setUiBeforShow empties it, so bt_ok submits at once only after a new lookup has finished
     * since the dialog opened.
     */
    private var strAdsCurrent = ""
    private var mGoogleMap: GoogleMap? = null
    /**
     * Only locationCallback writes these, and setUiBeforShow resets them to 0.0. So 0.0 means no
     * callback fix has arrived since the dialog was shown.
     */
    private var latCurrent = 0.0
    private var longCurrent = 0.0
    private var mLocationRequest: LocationRequest? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var tempUri: Uri? = null
    private var photo: Photo? = null
    private var mImgCameraPp: ImageView? = null
    private var mTvIsForcePhoto: TextView? = null
    private var mTvIsForceWc: TextView? = null
    private var mTvIsForceFk: TextView? = null
    /**
     * Read once when the activity is constructed. A new "Outdoor_status" saved by getData does not
     * change this instance, and it gates every outdoor feature below.
     */
    private val outDoorStatus = PreferencesUtils.getInt("Outdoor_status")

    /**
     * Replaced as a whole when "my_schedule" succeeds. When it is empty, the dialog falls back to
     * unscheduled mode and takes clients from the customer lists.
     */
    private var scheduleEmployeeResponseArrayList: MutableList<ScheduleEmployeeResponse> = arrayListOf()
    /**
     * One name per schedule, in the same order as scheduleEmployeeResponseArrayList, with "" for a
     * null name. This keeps scheduleNameSpinner indices aligned with that list.
     */
    private var scheduleNameList: MutableList<String> = arrayListOf()
    /**
     * Parallel to clientDetailList: each non-null client across every schedule detail adds one
     * entry to both lists. A companyNameSpinner index therefore selects the matching
     * ClientDetails.
     */
    private var companyList: MutableList<String> = arrayListOf()
    private var clientDetailList: MutableList<ClientDetails> = arrayListOf()
    /**
     * Filled from the "customers" call. Its names go into unScheduledCompanyList in the same
     * order, so indices match when there are no schedules.
     */
    private var unScheduledClientDetailList: MutableList<ClientDetails> = arrayListOf()
    private var unScheduledCompanyList: MutableList<String> = arrayListOf()
    /**
     * Holds "UnScheduled" at index 0 and "Scheduled" at index 1. The spinner listeners hide the
     * schedule-name row for position 0.
     */
    private val scheduleTypeList : MutableList<String> = arrayListOf()
    /**
     * The size of the last "customers" result. The outdoor section of the dialog appears only when
     * this is above zero.
     */
    private var companiesDataCount = 0
    /**
     * Names of every PunchTypeEnum value, in declaration order, used as outdoor_spinner_function's
     * data.
     */
    private val outdoorPunchTypeList : MutableList<String> = arrayListOf()
    /**
     * The outdoor punch type name chosen in out_bt_ok. It is compared with the CHECK_IN and
     * CHECK_OUT names for validation and for the request code.
     */
    private var outdoorPunchType = ""

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat("HH:mm aaa", Locale.ENGLISH)
        simpleDateFormat.timeZone = calendar.timeZone
        base_title?.apply {
            setText(R.string.app_name)
        }
        ll_recent.setOnClickListener(this)
        img_click.setOnClickListener(this)
        tv_title_main.setOnClickListener(this)
        rb_house_check_1.setOnClickListener(this)
        rb_house_check_2.setOnClickListener(this)
        // initView runs before initData because getCurrentData's callback notifies the adapter
        // that initView creates.
        initView()
        initPermission(bundle)
        initData()
        // Registration lets onEventBus receive messages. onDestroy unregisters.
        EventBus.getDefault().register(this)
        if (outDoorStatus == 1) {
            // Requests today's schedules, with current_day in Unix seconds. The result text is
            // parsed as a JSON array of ScheduleEmployeeResponse.
            SoapUtil.getInstance(this@MainActivity).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppOutDoorManagement/soap", "my_schedule", SoapParams().apply { put("current_day", System.currentTimeMillis() / 1000) }, false, null, object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                    LogUtil.d(TAG, "my_schedule $result")
                    scheduleEmployeeResponseArrayList.clear()
                    scheduleEmployeeResponseArrayList = Gson().fromJson<MutableList<ScheduleEmployeeResponse>>(result.toString(), object : TypeToken<MutableList<ScheduleEmployeeResponse?>?>() {}.type)
                    LogUtil.e(TAG, "my_schedule ${scheduleEmployeeResponseArrayList.toString()}")

                    scheduleNameList.clear()
                    companyList.clear()
                    clientDetailList.clear()

                    // Example: schedule S1 has one detail with clients A and B, and schedule S2
                    // has null details. The result is scheduleNameList [S1, S2], companyList [A,
                    // B] and clientDetailList holding A's and B's details.
                    for (scheduleEmployee in scheduleEmployeeResponseArrayList) {
                        (scheduleEmployee.schedule_name ?: "").let {
                            scheduleNameList.add(it)
                            LogUtil.d(TAG, "scheduleNameList : ${scheduleEmployee.schedule_name}")
                        }
                        val schedule_details = scheduleEmployee.schedule_details
                        if (!schedule_details.isNullOrEmpty()){
                            for (schDetails in schedule_details) {
                                schDetails?.let {
                                    for (cliDetails in schDetails.client_details!!) {
                                        cliDetails?.let {
                                            clientDetailList.add(it)
                                            companyList.add(cliDetails.customer_name!!)
                                            Log.d(TAG, "clientDetails : ${cliDetails.customer_name}")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onFailure(exception: Exception?, message: String?) {
                    exception?.printStackTrace()
                }

                override fun onFinish(str_result_Code: String?, str_msg: String?) {
                    LogUtil.d(TAG, "onFinish BioTimeAppManualLog  str_result_Code & str_msg $str_result_Code$str_msg")
                }
            })

            // Runs at the same time as "my_schedule". The dialog uses whichever lists are filled
            // when it opens.
            getCompaniesData()
        }
    }

    /**
     * Returns at once unless fine or coarse location is granted. The result is passed to
     * setLocationAndMarkerOptions, which ignores null, and a failure is only logged. Later fixes
     * go to locationCallback.
     */
    @Synchronized
    private fun buildGoogleApiClient() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Runs once per call, right after the permission check, to place the marker from the
        // cached fix before the continuous updates requested below arrive.
        mFusedLocationClient!!.lastLocation.addOnFailureListener { LogUtil.d(TAG, " onFailureListener" + it.message) }
                .addOnSuccessListener { location ->
                    setLocationAndMarkerOptions(location)
                }

        mLocationRequest = LocationRequest.create()
        mLocationRequest?.setPriority(100)
        mLocationRequest?.setInterval(0L)
        mLocationRequest?.setFastestInterval(1000L)
        // Updates are delivered on the main looper, so locationCallback can touch the map and the
        // views directly.
        mFusedLocationClient!!.requestLocationUpdates(mLocationRequest!!, locationCallback, Looper.getMainLooper())
    }

    private fun checkLocationEnabled() {
        // Shows showSettingsAlert only when both the GPS and the network providers are off. Either
        // one enabled is enough to pass.
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled =
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!gpsEnabled && !networkEnabled) {
            showSettingsAlert(context)
        }
    }

    private fun getAddress(context: Context?, latitude: Double, longitude: Double) {

        // Geocoder lookups block, so they run on a new thread. Only the final flag check goes back
        // to the main thread, through the handler.
        Thread {
            var strOfObjects = ""

            val geocoder = context?.let { Geocoder(it, Locale.ENGLISH) }
            try {
                // A null context leaves geocoder null, and the assertion then throws into the
                // catch below, leaving strOfObjects empty. At most one address is requested.
                val addresses = geocoder!!.getFromLocation(latitude, longitude, 1)
                val gAddressMList = GAddressMList()
                var gAddressM: GAddress
                if (addresses != null) {
                    if (addresses.size > 0) {
                        // Each pass serialises a one-element list holding the address's first
                        // line, country code and country name, overwriting strOfObjects. The loop
                        // stops after index 1, so at most two results are read.
                        for (i in addresses.indices) {
                            gAddressM = GAddress()
                            val tempList = ArrayList<GAddress>()
                            tempList.clear()
                            val mapTemp = HashMap<Int, String>()
                            mapTemp[0] = addresses[i].getAddressLine(0)
                            gAddressM.setmAddressLines(mapTemp)
                            gAddressM.setmCountryCode(addresses[i].countryCode)
                            gAddressM.setCountryName(addresses[i].countryName)
                            tempList.add(gAddressM)
                            gAddressMList.setgAddressList(tempList)
                            strOfObjects = Gson().toJson(tempList)
                            if (i > 0) {
                                break
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            LogUtil.d(TAG, "getAddress $strOfObjects")
            // Written from the worker thread. An empty value here makes bt_ok take the waiting
            // path on its next click.
            strAdsCurrent = strOfObjects
            // A failed lookup leaves the last good "location_address" in place, and submitRecord
            // sends that.
            if (!TextUtils.isEmpty(strOfObjects)) {
                PreferencesUtils.putString("location_address", strOfObjects)
            }
            // The flag is tested and cleared under the activity's lock before posting, so a pending
            // submit is posted at most once per isSubmitData setting, even when two lookups end
            // together. The handler runs it on the main thread, where submitRecord creates dialogs.
            synchronized(this@MainActivity) {
                if (isSubmitData) {
                    isSubmitData = false
                    handler.sendEmptyMessage(1)
                }
            }
        }.start()
    }

    /**
     * Any message posted here submits with the strPunchType and strWorkCode chosen in the dialog,
     * with showWaitDialog false. submitRecord's onFinish then hides the progress dialog that bt_ok
     * showed.
     */
    var handler = Handler(Looper.getMainLooper(), Handler.Callback {
        submitRecord(strPunchType, strWorkCode, false)
        false
    })

    /**
     * Receives the continuous updates requested in buildGoogleApiClient. A fix is used only after
     * onMapReady has stored the map.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val location = locationResult.lastLocation
            // ignore fixes less accurate than 100 m
            if (location.accuracy > 100.0f) {
                return
            }
            if (mGoogleMap != null) {
                // Clearing first leaves only the marker that setLocationAndMarkerOptions adds for
                // this fix.
                mGoogleMap?.clear()
                latCurrent = location.latitude
                longCurrent = location.longitude
                setLocationAndMarkerOptions(location)
            }
        }
    }

    /**
     * onClick passes 2 for rb_house_check_1 and 1 for rb_house_check_2, and initData and the
     * refresh chain pick the same values. SummaryM::class.java makes the result arrive as a
     * SummaryM.
     */
    private fun getAttendanceStatistics(period: Int) {
        val url = PreferencesUtils.getString("IPAddress") + "BioTimeAppClockIn/soap"
        val parameters = SoapParams().apply {
            put("period", period)
            put(
                "current_day",
                System.currentTimeMillis() / 1000
            )
        }
        SoapUtil.getInstance(context).call(
                url,
                "pull_exception_summary",
                parameters,
                true,
            SummaryM::class.java,
                object : SoapClient.ISoapUtilCallback {
                    override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                        LogUtil.d(result.toString())
                        val summaryM = result as SummaryM
                        // Cleared first so the chart holds only this response's counts.
                        lists.clear()
                        val lateNumber: Int = summaryM.getLate_count()
                        val earlyNumber: Int = summaryM.getEarly_leave_count()
                        val absentNumber: Int = summaryM.getAbsent_count()
                        val leaveCount: Int = summaryM.getLeave_count()
                        val overTimeNumber: Int = summaryM.getOvertime_count()
                        // Zero counts get no slice. Example: late 3, early 0, absent 1, leave 0,
                        // overtime 2 gives three slices colored colors[0], colors[2] and
                        // colors[4], labelled "3 ", "1 " and "2 ".
                        if (lateNumber > 0) {
                            lists.add(
                                PieChartBean(
                                    colors[0],
                                    lateNumber,
                                    "$lateNumber "
                                )
                            )
                        }
                        if (earlyNumber > 0) {
                            lists.add(
                                PieChartBean(
                                    colors[1],
                                    earlyNumber,
                                    "$earlyNumber "
                                )
                            )
                        }
                        if (absentNumber > 0) {
                            lists.add(
                                PieChartBean(
                                    colors[2],
                                    absentNumber,
                                    "$absentNumber "
                                )
                            )
                        }
                        if (leaveCount > 0) {
                            lists.add(
                                PieChartBean(
                                    colors[3],
                                    leaveCount,
                                    "$leaveCount "
                                )
                            )
                        }
                        if (overTimeNumber > 0) {
                            lists.add(
                                PieChartBean(
                                    colors[4],
                                    overTimeNumber,
                                    "$overTimeNumber "
                                )
                            )
                        }
                        pieView.setTextColor(resources.getColor(R.color.white))
                        pieView.setShowPercent(false)
                        pieView.setStyle(1)
                        pieView.setData(lists)
                        pieView.start()
                    }

                    override fun onFailure(exception: Exception?, message: String?) {}
                    // Both refresh indicators stop here, after success or failure, so a pull
                    // refresh that chained into this call ends when it finishes.
                    override fun onFinish(str_result_Code: String?, str_msg: String?) {
                        LogUtil.d(TAG, "  getAttendanceStatistics onFinish")
                        twinklingRefreshLayout.finishRefreshing()
                        twinklingRefreshLayout.finishLoadmore()
                    }
                })
    }

    private fun getCompaniesData() {
        // Requests customers with an empty search_item. onCreate calls this once, and the result
        // is what unscheduled outdoor punches choose from.
        SoapUtil.getInstance(this).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppOutDoorManagement/soap", "customers", SoapParams().apply { put("search_item", ""); put("page_num", pageNum); put("current_day", System.currentTimeMillis() / 1000) }, false, null, object : SoapClient.ISoapUtilCallback {
            override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                LogUtil.d(TAG, "BioTimeAppOutDoorManagement $result")
                val companiesList = Gson().fromJson<MutableList<ClientDetails>>(result.toString(), object : TypeToken<MutableList<ClientDetails?>?>() {}.type)
                companiesDataCount = companiesList.size

                // Names are appended in server order, and unScheduledClientDetailList is set to
                // that same list, so a companyNameSpinner index maps to the matching customer.
                for (company in companiesList) {
                    unScheduledCompanyList.add(company.customer_name!!)
                }
                unScheduledClientDetailList = companiesList
            }
            override fun onFailure(exception: Exception?, message: String?) {
                exception?.printStackTrace()
            }

            override fun onFinish(str_result_Code: String?, str_msg: String?) {
            }

        })
        // Runs as soon as the request is issued, not from its callbacks.
        hideProgressDialog()
    }

    fun getCurrentData(showWaitDialog: Boolean) {
        val url = PreferencesUtils.getString("IPAddress") + "BioTimeAppClockIn/soap"
        // Only page 1 of today's transactions is requested, with current_day in Unix seconds.
        val parameters = SoapParams().apply {
            put(
                "current_day",
                System.currentTimeMillis() / 1000
            )
            put("page_num", 1)
        }
        SoapUtil.getInstance(context)
                .call(url, "pull_transaction", parameters, showWaitDialog, null, object : SoapClient.ISoapUtilCallback {
            override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                LogUtil.d(TAG, "BioTimeAppClockIn $result")
                listRecord.clear()
                val records = Gson().fromJson<List<SignRecordM>>(result.toString(), object : TypeToken<List<SignRecordM?>?>() {}.type)
                // Each record is rebuilt with only its source, describe text, punch time and punch
                // type. RecordAdapter reads nothing else.
                for (i in records.indices) {
                    val signRecordM = SignRecordM()
                    signRecordM.setSource(records[i].getSource())
                    signRecordM.setDescribe(records[i].getDescribe())
                    signRecordM.setPunch_time(records[i].getPunch_time())
                    signRecordM.setPunch_type(records[i].getPunch_type())
                    listRecord.add(signRecordM)
                }
                adapter?.notifyDataSetChanged()
            }

            override fun onFailure(exception: Exception?, message: String?) {}
            override fun onFinish(str_result_Code: String?, str_msg: String?) {
                LogUtil.d(TAG, "BioTimeAppClockInonFinish $str_result_Code")
                twinklingRefreshLayout.finishRefreshing()
                twinklingRefreshLayout.finishLoadmore()
                // Only a pull refresh sets isRefresh. The statistics period follows the checked
                // radio button: 2 for rb_house_check_1, otherwise 1.
                if (isRefresh) {
                    isRefresh = false
                    getAttendanceStatistics(if (rb_house_check_1.isChecked) 2 else 1)
                }
            }
        })
    }

    private fun getData() {
        // pull_setting takes no parameters. The result arrives as a SettingM and is cached in
        // preferences for the dialog and for the next launch.
        SoapUtil.getInstance(context).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppSetting/soap",
            "pull_setting",
            null,
            false,
            SettingM::class.java,
            object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                    LogUtil.d(TAG, "getData $result")
                    val settingM: SettingM = result as SettingM
                    val strIsp = settingM.getEnable_capture()
                    val strIswc = settingM.getEnable_workcode()
                    val strIsfk = settingM.getEnable_funckey()
                    // These strings are compared with "1" to decide whether a photo, work code or
                    // function key is required.
                    PreferencesUtils.putString("ISPhoto", strIsp)
                    PreferencesUtils.putString("ISWorkCOde", strIswc)
                    PreferencesUtils.putString("ISFuncationKey", strIsfk)
                    // A null punch status is saved as -1.
                    PreferencesUtils.putInt(
                        "ATTENDANCE_PUNCH_STATUS",
                        settingM.getApp_punch_status() ?: -1
                    )

                    // Only later activity instances see this value, because outDoorStatus is read
                    // once at construction.
                    PreferencesUtils.putInt("Outdoor_status", settingM.getOutdoor_status())

                    // img_click calls getData just before showing the dialog. If the reply arrives
                    // while the dialog is open, the required-field markers are updated in place.
                    try {
                        if (photo != null) {
                            if (photo!!.isShowing()) {
                                if (!TextUtils.isEmpty(strIsp) && strIsp == "1") {
                                    mTvIsForcePhoto?.setVisibility(View.VISIBLE)
                                } else {
                                    mTvIsForcePhoto?.setVisibility(View.GONE)
                                }
                                if (!TextUtils.isEmpty(strIswc) && strIswc == "1") {
                                    mTvIsForceWc?.setVisibility(View.VISIBLE)
                                } else {
                                    mTvIsForceWc?.setVisibility(View.GONE)
                                }
                                if (!TextUtils.isEmpty(strIsfk) && strIsfk == "1") {
                                    mTvIsForceFk?.setVisibility(View.VISIBLE)
                                } else {
                                    mTvIsForceFk?.setVisibility(View.GONE)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(exception: Exception?, message: String?) {}
                override fun onFinish(str_result_Code: String?, str_msg: String?) {
                    LogUtil.d(TAG, "  getData onFinish$str_result_Code")
                }
            })
    }

    private  fun getImageUri(inContext: Context, inImage: Bitmap): Uri? {
        var bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // Saves the camera thumbnail to the MediaStore, titled with the current time in
        // milliseconds, and returns the content URI that getRealPathFromURI resolves to a file
        // path.
        val path: String =
                MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, Calendar.getInstance().timeInMillis.toString(), null)
        return Uri.parse(path)
    }

    /**
     * Entries with blank names are dropped, so spinner indices built from functionKeyList match
     * functionKeyList itself.
     */
    fun getPunchType() {
        SoapUtil.getInstance(context).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppManualLog/soap", "category", null, false, null, object : SoapClient.ISoapUtilCallback {
            override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                // The list is rebuilt from the parsed response, so spinner_function sees only the
                // latest categories.
                functionKeyList.clear()
                val temp: ArrayList<CategoryM> = Gson().fromJson<ArrayList<CategoryM>>(result.toString(), object : TypeToken<ArrayList<CategoryM?>?>() {}.type)
                functionKeyList = temp.filter { !it.getName().isBlank() } as ArrayList<CategoryM>
            }
            override fun onFailure(exception: Exception?, message: String?) {}
            override fun onFinish(str_result_Code: String?, str_msg: String?) {
                LogUtil.d(TAG, "  getPunchType")
            }
        })
    }

    private fun getRealPathFromURI(contentUri: Uri?): String {
        if (contentResolver != null) {
            // A null URI fails the assertion. onActivityResult's catch handles that. The path is
            // read from the first row's DATA column, and "" is returned when the query gives no
            // cursor.
            val cursor: Cursor? = contentResolver.query(contentUri!!, null, null, null, null)
            if (cursor != null) {
                cursor.moveToFirst()
                val idx: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                val path = cursor.getString(idx)
                cursor.close()
                return path
            }
        }
        return ""
    }

    fun getWorkCode() {
        val url = PreferencesUtils.getString("IPAddress") + "BioTimeAppManualLog/soap"
        val parameters = SoapParams()
        SoapUtil.getInstance(context)
                .call(url, "work_code", parameters, false, null, object : SoapClient.ISoapUtilCallback {
            // Unlike getPunchType, this keeps entries with blank names, and the spinner shows them
            // as they are.
            override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                LogUtil.d(TAG, "getWorkCode onSuccess$result")
                workCodeList.clear()
                workCodeList = Gson().fromJson<ArrayList<CategoryM>>(result.toString(), object : TypeToken<ArrayList<CategoryM?>?>() {}.type)
            }
            override fun onFailure(exception: Exception?, message: String?) {}

            override fun onFinish(str_result_Code: String?, str_msg: String?) {
                LogUtil.d(TAG, "getWorkCode onFinish $str_result_Code")
            }
        })
    }

    /**
     * All five requests start at once without waiting for each other. Only getCurrentData shows a
     * wait dialog, and statistics start with period 2, matching rb_house_check_1.
     */
    private fun initData() {
        getData()
        getPunchType()
        getWorkCode()
        getCurrentData(true)
        getAttendanceStatistics(2)
    }

    /**
     * Reloads the punch types, work codes and today's punches, as after an outdoor punch.
     */
    fun callApis() {
        getPunchType()
        getWorkCode()
        getCurrentData(false)
    }

    private fun initMap(bundle: Bundle?) {
        checkPermission(
            Runnable {
                // The map view is given only its own saved state, under MAP_VIEW_BUNDLE_KEY, which
                // onSaveInstanceState writes. getMapAsync then leads to onMapReady.
                var mapViewBundle: Bundle? = null
                if (bundle != null) {
                    mapViewBundle = bundle.getBundle(
                        MAP_VIEW_BUNDLE_KEY
                    )
                }
                mMapView.onCreate(mapViewBundle)
                mMapView.getMapAsync(this)
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    private fun initPermission(bundle: Bundle?) {
        // initMap runs its own fine-location check inside this one. The storage check that follows
        // has an empty action.
        checkPermission(
            Runnable {
                initMap(
                    bundle
                )
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        checkPermission(
            Runnable {},
            R.string.sd,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    private fun initView() {
        val isDebug = AppUtils.isDebugVersion(this)
        initBaseMenuView()
        LogUtil.d(TAG, " isDebug $isDebug")
        base_menu?.visibility = View.VISIBLE
        // MenuActivity gets the loaded schedules through newIntent and both category lists as
        // extras, under the keys exactly as written.
        base_menu?.setOnClickListener {
            val intent = MenuActivity.newIntent(context, scheduleEmployeeResponseArrayList)
            intent.putExtra("List_WC", functionKeyList)
            intent.putExtra("List_FK", workCodeList)
            CircularAnimUtil.startActivity(context, intent, base_menu, R.color.main)
        }
        // Runs once at start-up and prompts for settings when no location provider is enabled.
        checkLocationEnabled()
        rlvRecordMain.layoutManager = LinearLayoutManager(context)
        adapter = RecordAdapter(context, R.layout.item_main_record, listRecord)
        rlvRecordMain.adapter = adapter

        mMapView.setOnClickListener {
            checkPermission(
                Runnable {
                    startActivity(
                        Intent(
                            context, MapsActivity::class.java
                        )
                    )
                },
                R.string.address,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        // Only pull-to-refresh is used; loading more at the bottom is turned off.
        twinklingRefreshLayout.setEnableLoadmore(false)
        twinklingRefreshLayout.setAutoLoadMore(false)
        twinklingRefreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                // Set before the request so getCurrentData's onFinish chains into
                // getAttendanceStatistics.
                isRefresh = true
                getCurrentData(false)
                // A refresh that follows "UPClockData" or the first refresh stops after reloading
                // punches. Later refreshes also fetch punch types and work codes, but only when
                // those lists are still empty.
                if (refreshType == 1) {
                    refreshType = 0
                    return
                }
                if (functionKeyList.size == 0) {
                    getPunchType()
                }
                if (workCodeList.size == 0) {
                    getWorkCode()
                }
           }
        })
    }

    private fun setImageToView(bitmap: Bitmap?) {
        // A null bitmap leaves both the image and strImgHead unchanged. Otherwise the compressed
        // bitmap is both shown and encoded, so the upload matches the preview.
        if (bitmap != null) {
            val mBitmap = BitmapHelper.compressImage(
                bitmap
            )
            mImgCameraPp?.setImageBitmap(
                mBitmap
            )
            strImgHead = AppUtils.bitmapToBase64(mBitmap)
        }
    }

    /**
     * A null location is ignored. A mock fix warns the user, sets "IsMock" and drops a punch that
     * waits for a fix, leaving the saved coordinates and punch button as they were. A real fix
     * enables the button, saves lat and lng as strings for submission, and starts reverse
     * geocoding.
     */
    private fun setLocationAndMarkerOptions(location: Location?) {
        if (location != null) {

            val isMockProviderEnabled = AppUtils.checkMockLocations(this, location)

            if (isMockProviderEnabled) {
                AppUtils.showToast(this, "Detected proxy location.", Toast.LENGTH_LONG)
                PreferencesUtils.putBoolean("IsMock", true)
                if (isSubmitData) {
                    isSubmitData = false
                    hideProgressDialog()
                }
            } else {
                val markerOptions = MarkerOptions()
                img_click.isEnabled = true
                PreferencesUtils.putBoolean("IsMock", false)
                LogUtil.d(TAG, "onConnected onSuccess" + location.latitude + " " + location.longitude)
                val latLng = LatLng(location.latitude, location.longitude)
                getAddress(this, location.latitude, location.longitude)
                PreferencesUtils.putString("location_lat", "" + location.latitude)
                PreferencesUtils.putString("location_lng", "" + location.longitude)
                markerOptions.position(latLng)
                markerOptions.title("You Are Here")
                markerOptions.visible(true)
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_you_are_here))
                mGoogleMap?.addMarker(markerOptions)
                mGoogleMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        latLng,
                        15.10f
                    )
                )
                getAddress(context, location.latitude, location.longitude)
                mLocationRequest = LocationRequest.create()
                mLocationRequest?.setInterval(5000L)
                mLocationRequest?.setFastestInterval(3000L)
                mLocationRequest?.setPriority(102)
                mLocationRequest?.setSmallestDisplacement(0.1f)
                mGoogleMap?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        latLng,
                        15.10f
                    )
                )
            }
        }
    }

    private fun showNoGPS() {
        // The first button only closes the dialog. The second also opens the system location
        // settings.
        val builder = NormalDialog(this)
        builder.content(this.getString(R.string.GPSNote)).title(this.getString(R.string.GPSTitle)).btnText(this.resources.getString(R.string.cancel), this.resources.getString(R.string.ok)).btnTextColor(this.resources.getColor(R.color.main), this.resources.getColor(R.color.main)).showAnim(BounceEnter()).show()
        builder.setOnBtnClickL({
            builder.dismiss()
        }, {
            builder.dismiss()
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

        })
    }

    private fun showSettingsAlert(context: Context) {
        // The positive button opens the location settings screen; cancel just closes the dialog.
        val mAlertDialog = AlertDialog.Builder(context)
        mAlertDialog.setTitle("Location Settings")
        mAlertDialog.setMessage("Location is not enabled. Do you want to go to settings menu ?")
        mAlertDialog.setPositiveButton("Settings") { _, _ ->
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        mAlertDialog.setNegativeButton("Cancel") { dialog, _ ->
            dialog.cancel()
        }
        mAlertDialog.show()
    }

    private fun startLocationUpdates() {
        // Reads the cached last fix once and passes it to setLocationAndMarkerOptions. Continuous
        // updates come only from buildGoogleApiClient. bt_ok's waiting path and the "GetAds" event
        // use this.
        checkPermission(
            Runnable {
                mFusedLocationClient!!.lastLocation.addOnFailureListener { LogUtil.d(TAG,
                    " onFailureListener" + it.message) }.addOnSuccessListener { location ->
                    setLocationAndMarkerOptions(location)
                }
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    private fun submitRecord(functionKey: String?, workCode: String?, showWaitDialog: Boolean) {
        val url = PreferencesUtils.getString("IPAddress") + "BioTimeAppClockIn/soap"
        val parameters = SoapParams()
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat("HH:mm aaa", Locale.ENGLISH)
        simpleDateFormat.timeZone = calendar.timeZone
        // punch_time is Unix seconds. A null or empty function key or work code is sent as "".
        parameters.put("punch_time", System.currentTimeMillis() / 1000)
        parameters.put("punch_type", if (TextUtils.isEmpty(functionKey)) "" else functionKey)
        parameters.put("work_code", if (TextUtils.isEmpty(workCode)) "" else workCode)
        parameters.put(
            "capture",
            if (!TextUtils.isEmpty(strImgHead)) strImgHead else ""
        )
        // Coordinates and address come from preferences written by setLocationAndMarkerOptions and
        // getAddress, not from latCurrent and longCurrent.
        parameters.put("longitude", PreferencesUtils.getString("location_lng"))
        parameters.put("latitude", PreferencesUtils.getString("location_lat"))
        parameters.put("location", PreferencesUtils.getString(
            "location_address"
        ))
        SoapUtil.getInstance(context)
                .call(url, "upload_transaction", parameters, showWaitDialog, null, object : SoapClient.ISoapUtilCallback {
            override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                Log.d(TAG, "upload_transaction onSuccess: $result")
                // result must be JSON object text, or the constructor throws. A non-empty
                // "location" entry is shown to the user before the list reloads.
                val json = JSONObject(result.toString())
                val locationMsg = if (json.has("location")) json.getString("location") else ""
                if(!TextUtils.isEmpty(locationMsg)) {
                    CustomMessageDialog(context,locationMsg, true)
                }
                // Reloads today's punches after a successful upload so the new record appears in
                // the list.
                getCurrentData(false)
            }
            override fun onFailure(exception: Exception?, message: String?) {}
            override fun onFinish(str_result_Code: String?, str_msg: String?) {
                Log.d(TAG, "upload_transaction onFinish: $str_result_Code" + "msg" + str_msg)
                if (!showWaitDialog) {
                    hideProgressDialog()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Log.e("onActivityResult:::","$requestCode   resultCode:: $resultCode")
        when (requestCode) {
            // Decodes the picked file and routes it through setImageToView. A null intent or URI
            // changes nothing.
            CHOOSE_PICTURE -> {
                if (intent != null) {
                    val resultUri: Uri? = intent.getData()
                    try {
                        if (resultUri != null) {
                            var filePath = MiPictureHelper.getPath(context,resultUri)
                            LogUtil.d(TAG, "Picture Path $filePath")
                            var bitmap = BitmapFactory.decodeFile(filePath)
                            setImageToView(bitmap)
                        }

                        } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Both camera request codes take this path. The camera returns a thumbnail in the
            // "data" extra, which is saved, resolved to a file path and reloaded through Glide.
            TAKE_PICTURE,TAKE_OUTDOOR_PICTURE -> try {
                LogUtil.d("onActivityResult :: ")
                var uri : Uri? = null
                // With no thumbnail, uri stays null and getRealPathFromURI's assertion throws into
                // the catch below, so strImgHead is left unchanged.
                val bitmap = intent?.extras?.get("data") as Bitmap?
                if(bitmap != null) {
                    uri = getImageUri(this@MainActivity, bitmap)
                }
                val finalFile = File(getRealPathFromURI(uri))

                LogUtil.d("finalFile path ::  " + finalFile.getAbsolutePath())

                Glide.with(this@MainActivity)
                    .asBitmap().load(finalFile.absolutePath)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // The request code decides whether the image goes into the outdoor or
                            // the attendance preview.
                            photo?.setImageInsideDialog(resource!!, requestCode == TAKE_OUTDOOR_PICTURE)
                            // Set only when Glide finishes loading, so a confirm click made before
                            // then still sees no photo.
                            strImgHead = AppUtils.bitmapToBase64(resource)
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            LogUtil.d(TAG, " onloadfailed")
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            } catch (e: Exception) {
                e.printStackTrace()
            }
            else -> {}
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ll_recent -> {
                // Role "1" opens RecentPunchesPerson with the user's number as "PersonPin". Any
                // other role, including empty, opens RecentPunchesActivity.
                val role = PreferencesUtils.getString("UserRole")

                if (!TextUtils.isEmpty(role) && role == "1") {
                    val intent = Intent(context, RecentPunchesPerson::class.java)
                    intent.putExtra("PersonPin", PreferencesUtils.getString("UserWrokNo"))
                    context.startActivity(intent)
                } else if (!TextUtils.isEmpty(role) && role == "2") {
                    context.startActivity(Intent(context, RecentPunchesActivity::class.java))
                } else {
                    context.startActivity(Intent(context, RecentPunchesActivity::class.java))
                }
            }
            R.id.img_click -> try {
                // Settings are re-read and any empty lists re-fetched before the dialog opens.
                // Replies that arrive later still reach the dialog through getData's live update,
                // but spinners built in onCreateView keep the lists they had then.
                getData()
                if (functionKeyList.size == 0) {
                    getPunchType()
                }
                if (workCodeList.size == 0) {
                    getWorkCode()
                }

                // A new Photo is made on every click, so each dialog starts with fresh selections.
                photo = Photo(this)
                checkPermission(
                    Runnable {
                        // With GPS off, the GPS prompt is shown instead of the punch dialog.
                        if (!AppUtils.isGPSEnabled(context)) {
                            showNoGPS()
                        } else {
                            photo?.show()
                        }
                    },
                    R.string.address,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )


            } catch (e: Exception) {
                e.printStackTrace()
            }
            R.id.tv_title_main -> checkPermission(
                Runnable {
                    startActivity(
                        Intent(
                            context,
                            MapsActivity::class.java
                        )
                    )
                },
                R.string.address,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            // The two radio buttons ask for periods 2 and 1.
            R.id.rb_house_check_1 -> getAttendanceStatistics(2)
            R.id.rb_house_check_2 -> getAttendanceStatistics(1)
        }
    }

    override fun onDestroy() {
        // Unregistered first, so no event reaches the activity while it is being destroyed.
        EventBus.getDefault().unregister(this)
        checkPermission(
            Runnable {
                mMapView.onDestroy()
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        super.onDestroy()
    }

    /**
     * Delivered on the main thread. An empty name is ignored, "CL_SET" is accepted with no action,
     * and any other unlisted name throws IllegalStateException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(message: MessageEvent) {
        val name: String? = message.getName()
        if (TextUtils.isEmpty(name)) {
            return
        }
        when (name) {
            "ReData" -> isReData = true
            "UPClockData" -> {
                refreshType = 1
                isClockIn = true
            }
            "CL_SET" -> {
            }
            "GetAds" -> {
                startLocationUpdates()
            }
            else -> throw IllegalStateException("Unexpected value: $name")
        }
    }

    override fun onLocationChanged(location: Location) {
        // Uses the same path as the fused-provider fixes, without the accuracy filter in
        // locationCallback.
        setLocationAndMarkerOptions(location)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        checkPermission(
            Runnable {
                mMapView.onLowMemory()
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    override fun onMapClick(latLng: LatLng) {
        checkPermission(
            Runnable {
                startActivity(Intent(context, MapsActivity::class.java))
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Stored before enabling my-location so locationCallback can draw as soon as updates
        // arrive.
        mGoogleMap = googleMap
        try {
            // Without location permission this throws SecurityException. The catch still calls
            // buildGoogleApiClient, which returns at its permission check, and the click listeners
            // below are never set.
            googleMap.isMyLocationEnabled = true
        } catch (e: SecurityException) {
            e.printStackTrace()
            buildGoogleApiClient()
            return
        }
        try {
            mGoogleMap?.setOnMapClickListener(this)
            mGoogleMap?.setOnMarkerClickListener(this)
            mGoogleMap?.setOnMyLocationButtonClickListener(this)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        buildGoogleApiClient()
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        checkPermission(
            Runnable {
                startActivity(
                    Intent(
                        context,
                        MapsActivity::class.java
                    )
                )
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // Returning false lets the map also run its default marker behaviour.
        return false
    }

    override fun onMyLocationButtonClick(): Boolean {
        startActivity(Intent(context, MapsActivity::class.java))
        // Returning false lets the map also centre on the user's position.
        return false
    }

    override fun onPause() {
        // Each MapView lifecycle call goes through the same fine-location check that created the
        // map view.
        checkPermission(
            Runnable {
                mMapView.onPause()
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        checkPermission(
            Runnable {
                mMapView.onResume()
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // isReData is only cleared here and nothing else uses it.
        if (isReData) {
            isReData = false
        }
        // startRefresh leads to onRefresh. Because "UPClockData" also set refreshType to 1, that
        // refresh reloads punches and statistics but not the categories.
        if (isClockIn) {
            isClockIn = false
            twinklingRefreshLayout.startRefresh()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reuses or creates the sub-bundle under MAP_VIEW_BUNDLE_KEY. MapView writes its state
        // there, and initMap reads it back on re-creation.
        var mapViewBundle = outState.getBundle(
                MAP_VIEW_BUNDLE_KEY
        )
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle(
                    MAP_VIEW_BUNDLE_KEY,
                    mapViewBundle
            )
        }
        val finalMapViewBundle = mapViewBundle
        checkPermission(
            Runnable {
                mMapView.onSaveInstanceState(
                    finalMapViewBundle
                )
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    override fun onStart() {
        super.onStart()
        checkPermission(
            Runnable {
                mMapView.onStart()
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    override fun onStop() {
        super.onStop()
        checkPermission(
            Runnable {
                mMapView.onStop()
            },
            R.string.address,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    private inner class RecordAdapter(context: Context?, layoutId: Int, datas: List<SignRecordM?>?) :
        CommonAdapter<SignRecordM>(context, layoutId, datas) {
        /**
         * Sources 1, 2 and 3 each set an icon. Any other source leaves the recycled ImageView
         * showing whatever it had before.
         */
        override fun convert(holder: ViewHolder, item: SignRecordM, position: Int) {
            val mTvTimeItemmain = holder.getView<TextView>(R.id.tv_time_itemmain)
            val mImgAdsItemmain = holder.getView<ImageView>(R.id.img_ads_itemmain)
            when (item.getSource()) {
                1 -> mImgAdsItemmain.setImageResource(R.mipmap.img_fprint_green)
                2 -> mImgAdsItemmain.setImageResource(R.mipmap.img_finger_green)
                3 -> mImgAdsItemmain.setImageResource(R.mipmap.ic_action_15)
            }
            val time = item.getPunch_time()
            mTvTimeItemmain.text = TimeUtils.timedate(time)
            holder.setText(R.id.tv_ads_itemmain, "" + item.getDescribe())
            holder.itemView.setOnClickListener { openRecentPunches(this@MainActivity, it) }
        }

        /**
         * Routes by "UserRole" exactly as the ll_recent click does. The clicked view is not used.
         */
        private fun openRecentPunches(mainActivity: MainActivity, view: View) {
            val role = PreferencesUtils.getString("UserRole")

            if (!TextUtils.isEmpty(role) && role == "1") {
                val intent = Intent(mainActivity.context, RecentPunchesPerson::class.java)
                intent.putExtra("PersonPin", PreferencesUtils.getString("UserWrokNo"))
                mainActivity.context.startActivity(intent)
            } else if (!TextUtils.isEmpty(role) && role == "2") {
                mainActivity.context.startActivity(Intent(mainActivity.context, RecentPunchesActivity::class.java))
            } else {
                mainActivity.context.startActivity(Intent(mainActivity.context, RecentPunchesActivity::class.java))
            }
        }
    }

    /**
     * The punch dialog. It has an attendance tab and, when outdoor is on and customers exist, an
     * outdoor tab with schedule, client and summary inputs. Its selections index the activity's
     * shared lists and are reset when it leaves the window.
     */
    inner class Photo(context: Context) : BaseDialog<Photo>(context),
        View.OnClickListener {

        var dialogView: View? = null
        var clientPojos: MutableList<ClientPojo> = arrayListOf()
        var mDepartmentArrayAdapter: DepartmentArrayAdapter? = null
        /**
         * Snapshots of the ISPhoto, ISWorkCOde and ISFuncationKey preferences. bt_ok reads them
         * again before validating.
         */
        private var strOldIsp = ""
        private var strOldIswc = ""
        private var strOldIsfk = ""
        private var summaryStr: String? = null
        private var selectedScheduleId : String = ""
        private var selectedScheduleName : String = ""
        /**
         * -1 means no client has been chosen. out_bt_ok sets it from the selected client's id, or
         * -1 when that id is null.
         */
        private var selectedClientId : Int = -1

        init {
            // Only the close image or a confirm dismisses the dialog; touching outside does not.
            setCanceledOnTouchOutside(false)
        }

        @SuppressLint("SetTextI18n")
        override fun onCreateView(): View? {
            // The layout starts on the attendance tab with the tab switch and its line hidden. The
            // outdoor block below shows them.
            widthScale(0.85f)
            showAnim(BounceTopEnter())
            dismissAnim(SlideBottomExit())
            dialogView = View.inflate(context, R.layout.dialog_punch, null)
            dialogView?.apply {
                attPunchLayout.visibility = View.VISIBLE
                outdoorPunchLayout.visibility = View.GONE
                punchGroup.visibility = View.GONE
                attPunchRadio.isChecked = true
                lineContainer.visibility = View.GONE

                LogUtil.d("outDoorStatus","outDoorStatus"+outDoorStatus)
                strOldIsp = PreferencesUtils.getString(("ISPhoto"))!!
                strOldIswc = PreferencesUtils.getString(("ISWorkCOde"))!!
                strOldIsfk = PreferencesUtils.getString(("ISFuncationKey"))!!
                mTvIsForcePhoto = tv_isforce_photo
                mTvIsForceWc = tv_isforce_wc
                mTvIsForceFk = tv_isforce_fk
                // Shows a marker beside each field whose setting is "1".
                toggleAttendanceVisibilityViews(strOldIsp, strOldIswc, strOldIsfk)
                workCodeNamesList.clear()
                for (workCode in workCodeList) {
                    workCodeNamesList.add(workCode.getName())
                }
                // The default selection is the last index. Example: three work codes [A, B, C]
                // select index 2. bt_ok treats an index equal to the list size as no selection.
                if (workCodeNamesList.size > 0) {
                    spinner_wordcode.attachDataSource(workCodeNamesList)
                    spinner_wordcode.setMSelectedIndex(workCodeNamesList.size - 1)
                }

                functionKeyNamesList.clear()
                for (functionKey in functionKeyList) {
                    functionKeyNamesList.add(functionKey.getName())
                }

                LogUtil.d(TAG, "getFunctionKeyorPunchType functionKeyNamesList " + functionKeyNamesList.toString())

                if (functionKeyNamesList.size > 0) {
                    spinner_function.attachDataSource(functionKeyNamesList)
                    spinner_function.setMSelectedIndex(functionKeyNamesList.size - 1)
                }

                // The outdoor tab is built only when outdoor is on for this activity and
                // "customers" returned at least one entry.
                if (outDoorStatus == 1 && companiesDataCount > 0) {
                    // Position 0, "UnScheduled", hides the schedule-name row and any other
                    // position shows it.
                    scheduleTypeSpinner.addOnItemClickListener{_, _, position, _ ->
                        this@Photo.scheduleNameLayout.visibility = if (position == 0) View.GONE else View.VISIBLE
                    }

                    scheduleTypeList.clear()
                    scheduleTypeList.add("UnScheduled")
                    scheduleTypeList.add("Scheduled")

                    scheduleTypeSpinner.attachDataSource(scheduleTypeList)
                    scheduleTypeSpinner.setMSelectedIndex(0)

                    dialogView?.scheduleNameLayout?.visibility = View.GONE

                    // With no schedules loaded, the type is fixed to "UnScheduled", the spinner is
                    // disabled and the message is shown.
                    if (scheduleEmployeeResponseArrayList.size <= 0) {
                        dialogView?.errorText?.text = "Schedule not set default=unschedule"
                        dialogView?.scheduleNameLayout?.visibility = View.GONE
                        dialogView?.scheduleTypeSpinner?.setMSelectedIndex(scheduleTypeList.indexOf("UnScheduled"))
                        dialogView?.scheduleTypeSpinner?.setEnabled(false)
                    }

                    scheduleTypeSpinner.addOnItemClickListener{_, _, position, _ ->
                        this@Photo.scheduleNameLayout.visibility = if (position == 0) View.GONE else View.VISIBLE
                    }

                    attPunchLayout.visibility = View.VISIBLE
                    outdoorPunchLayout.visibility = View.GONE
                    punchGroup.visibility = View.VISIBLE
                    lineContainer.visibility = View.VISIBLE

                    outdoorPunchTypeList.clear()
                    for (punchType in PunchTypeEnum.values()) {
                        outdoorPunchTypeList.add(punchType.punchTypeName)
                    }
                    outdoor_spinner_function.attachDataSource(outdoorPunchTypeList)
                    if(scheduleNameList.size > 0) {
                        scheduleNameSpinner.attachDataSource(scheduleNameList)
                        scheduleNameSpinner.setMSelectedIndex(scheduleNameList.size - 1)
                    }
                    // Clients come from the schedules when any schedule exists, and otherwise from
                    // the customers. out_bt_ok uses the same test to choose its ClientDetails
                    // list, so indices line up. Copies are passed, so later list changes do not
                    // reach the spinner.
                    if(scheduleEmployeeResponseArrayList.size > 0) {
                        if(companyList.size > 0) {
                            companyNameSpinner.attachDataSource(ArrayList(companyList))
                            companyNameSpinner.setMSelectedIndex(companyList.size - 1)
                        }
                    } else {
                        if(unScheduledCompanyList.size > 0) {
                            companyNameSpinner.attachDataSource(ArrayList(unScheduledCompanyList))
                            companyNameSpinner.setMSelectedIndex(unScheduledCompanyList.size - 1)
                        }
                    }
                }
                // Clears any photo left from an earlier dialog before this one is used.
                strImgHead = ""
            }
            return dialogView
        }

        /**
         * Resets every per-dialog selection and image so the next Photo instance starts empty. The
         * photo stays while a punch waits for a fix (isSubmitData), so that punch still sends it.
         */
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            if (!isSubmitData) strImgHead = ""
            outdoorPunchType = ""
            selectedScheduleId = ""
            selectedScheduleName = ""
            selectedClientId = -1
            dialogView?.apply {
                this.outdoor_img_camera_pp?.setImageBitmap(null)
                this.img_camera_pp?.setImageBitmap(null)
                this.summary?.setText("")
                invalidate()
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onClick(v: View) {
            when (v.id) {
                R.id.bt_ok -> {
                    LogUtil.d(TAG, "ok button clicked")
                    if(dialogView != null) {
                        // Maps spinner indices to codes. An index equal to the list size gives "".
                        // An out-of-range index throws and sets both codes to "".
                        var functionKeyIndex = dialogView!!.spinner_function.mSelectedIndex
                        val workCodeIndex = dialogView!!.spinner_wordcode.mSelectedIndex

                        try {
                            strPunchType = if (functionKeyIndex == functionKeyList.size) "" else functionKeyList[functionKeyIndex].getCode()
                            strWorkCode = if (workCodeIndex == workCodeList.size) "" else workCodeList[workCodeIndex].getCode()

                        } catch (e: Exception) {
                            strPunchType = ""
                            strWorkCode = strPunchType
                        }
                    }
                    // Re-read because getData may have updated the settings after the dialog
                    // opened.
                    strOldIsp = PreferencesUtils.getString(("ISPhoto"))!!
                    strOldIswc = PreferencesUtils.getString(("ISWorkCOde"))!!
                    strOldIsfk = PreferencesUtils.getString(("ISFuncationKey"))!!
                    // Checks run in order: photo, then work code, then function key. The first
                    // failure shows a toast and keeps the dialog open.
                    if (!TextUtils.isEmpty(strOldIsp) && strOldIsp == "1" && TextUtils.isEmpty(strImgHead)) {
                        AppUtils.showToast(context, getString(R.string.NophotoTip))
                        return
                    }
                    if (!TextUtils.isEmpty(strOldIswc) && strOldIswc == "1" && TextUtils.isEmpty(strWorkCode)) {
                        AppUtils.showToast(context, getString(R.string.workcode_required))
                        return
                    }
                    if (!TextUtils.isEmpty(strOldIsfk) && strOldIsfk == "1" && TextUtils.isEmpty(strPunchType)) {
                        AppUtils.showToast(context, getString(R.string.NOFK))
                        return
                    }
                    // Submits at once only with a callback fix and an address from a lookup
                    // finished since the dialog opened. Otherwise it shows progress, reads the
                    // last fix, and marks the punch as waiting; the geocoding thread or the
                    // mock-location path later resolves that.
                    if (latCurrent != 0.0 && longCurrent != 0.0 && !TextUtils.isEmpty(strAdsCurrent)) {
                        submitRecord(strPunchType, strWorkCode, true)
                    } else {
                        showProgressDialog(true)
                        startLocationUpdates()
                        isSubmitData = true
                    }
                    // Dismissed on both paths. onDetachedFromWindow keeps strImgHead while
                    // isSubmitData is true, so the delayed submit still sends the photo.
                    dismiss()
                }
                R.id.out_bt_ok -> {
                    dialogView?.apply {
                        val punchTypeIndex : Int = outdoor_spinner_function.mSelectedIndex
                        val scheduleType : Int = scheduleTypeSpinner.mSelectedIndex
                        val scheduleNameIndex : Int = scheduleNameSpinner.mSelectedIndex
                        val companyNameIndex : Int = companyNameSpinner.mSelectedIndex
                        summaryStr = summary.text?.toString()?.trim()
                        outdoorPunchType = try {
                            if (punchTypeIndex == outdoorPunchTypeList.size) "" else outdoorPunchTypeList[punchTypeIndex]
                        } catch (ex: Exception) {
                            ""
                        }
                        // Index 0 is "UnScheduled" and index 1 is "Scheduled", matching
                        // scheduleTypeList.
                        val selectedScheduleType = scheduleTypeList[scheduleType]

                        // The schedule is taken by scheduleNameSpinner's index from the list that
                        // scheduleNameList mirrors, whatever schedule type is chosen. The
                        // unscheduled branch below clears it again.
                        if(scheduleEmployeeResponseArrayList.size != 0) {
                            selectedScheduleId = scheduleEmployeeResponseArrayList[scheduleNameIndex].id ?: ""
                            selectedScheduleName = scheduleEmployeeResponseArrayList[scheduleNameIndex].schedule_name ?: ""
                        }
                        // Chooses the client list with the same test onCreateView used to fill
                        // companyNameSpinner.
                        if (scheduleEmployeeResponseArrayList.size <= 0) {
                            if(unScheduledClientDetailList.size != 0)
                                selectedClientId = unScheduledClientDetailList[companyNameIndex].id ?: -1
                        } else {
                            if(clientDetailList.size != 0)
                                selectedClientId = clientDetailList[companyNameIndex].id ?: -1
                        }

                        // Validation order: photo, outdoor punch type, then schedule name and
                        // client when "Scheduled", then a summary for CHECK_OUT. Each failure
                        // writes errorText and returns with the dialog still open.
                        if(strImgHead.isEmpty()) {
                            errorText.text = " **"+ getString(R.string.outdoor_no_photo)
                            return
                        } else {
                            errorText.text = ""

                            if(outdoorPunchType.isEmpty()) {
                                errorText.text = " **"+getString(R.string.no_punch_type)
                                return
                            } else {
                                errorText.text = ""

                                if(selectedScheduleType == "Scheduled") {
                                    if(selectedScheduleName.isEmpty()) {
                                        errorText.text = " ** Schedule Name is required"
                                        return
                                    } else {
                                        errorText.text = ""
                                        if(selectedClientId < 0) {
                                            errorText.text = " ** Client Name is required"
                                            return
                                        } else {
                                            errorText.text = ""
                                        }
                                    }
                                } else {
                                    selectedScheduleId = ""
                                    selectedScheduleName = ""
                                }

                                if(outdoorPunchType == PunchTypeEnum.CHECK_OUT.punchTypeName) {
                                    if(summaryStr.isNullOrEmpty()) {
                                        errorText.text = " ** Please add Summary"
                                        return
                                    } else {
                                        errorText.text = ""
                                    }
                                } else {
                                    errorText.text = ""
                                }

                                LogUtil.d("validateSubmit",
                                    " $outdoorPunchType" +
                                            " selectedScheduleType $selectedScheduleType"+
                                            " selectedScheduleName $selectedScheduleName"+
                                            " selectedScheduleId $selectedScheduleId"+
                                            " selectedClientName $selectedClientId"+
                                            " ")
                                // The progress dialog shown here is hidden in
                                // submitOutdoorPunchRecord's onFinish.
                                this@MainActivity.showProgressDialog(true)
                                submitOutdoorPunchRecord(selectedScheduleType, selectedScheduleId, selectedClientId, summaryStr)
                            }
                        }
                    }
                }
                R.id.dismissImage -> dismiss()
                R.id.lay_camera_pp -> checkPermission(Runnable { fireIntent(
                    TAKE_PICTURE
                ) },
                        R.string.camera,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                R.id.out_lay_camera_pp -> checkPermission(Runnable { fireIntent(TAKE_OUTDOOR_PICTURE) },
                    R.string.camera,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        private fun fireIntent(type: Int) {
            // The intent sets no output URI, so the camera returns only a thumbnail in the "data"
            // extra. The type is used as the request code, which onActivityResult uses to pick the
            // preview.
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            tempUri = Uri.fromFile(File(Environment.getExternalStorageDirectory(), "image.jpg"))
            startActivityForResult(captureIntent, type)
        }

        /**
         * Resets the location state so bt_ok waits for a fix that arrives after the dialog opens.
         * It also wires the buttons and the tab switch.
         */
        override fun setUiBeforShow() {
            strAdsCurrent = ""
            latCurrent = 0.0
            longCurrent = 0.0
            dismissImage.setOnClickListener(this)
            lay_camera_pp.setOnClickListener(this)
            out_lay_camera_pp.setOnClickListener(this)
            bt_ok.setOnClickListener(this)
            out_bt_ok.setOnClickListener(this)

            // The checked radio button decides which layout is visible and which indicator is
            // shown. The indicator of the other tab becomes INVISIBLE, so it keeps its space.
            punchGroup.setOnCheckedChangeListener { group, checkedId ->
                if(attPunchRadio.id == checkedId) {
                    attPunchLayout.visibility = View.VISIBLE
                    outdoorPunchLayout.visibility = View.GONE
                    attIndicator.visibility = View.VISIBLE
                    outdoorIndicator.visibility = View.INVISIBLE
                } else {
                    attPunchLayout.visibility = View.GONE
                    outdoorPunchLayout.visibility = View.VISIBLE
                    attIndicator.visibility = View.INVISIBLE
                    outdoorIndicator.visibility = View.VISIBLE
                }
            }
        }

        fun setImageInsideDialog(avatar: Bitmap, isOutdoorPunch: Boolean) {
            Log.e("setImageInsideDialog::", isOutdoorPunch.toString())
            // Ignored when the dialog view has not been created.
            val holderView = dialogView ?: return
            val view = if(isOutdoorPunch) holderView.outdoor_img_camera_pp else holderView.img_camera_pp
            view?.setImageBitmap(avatar)
        }

        fun toggleAttendanceVisibilityViews(strPhoto: String, strWorkCode: String, strFunction: String) {
            dialogView?.apply {
                if (!TextUtils.isEmpty(strPhoto) && strPhoto == "1") {
                    tv_isforce_photo.visibility = View.VISIBLE
                } else {
                    tv_isforce_photo.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(strWorkCode) && strWorkCode == "1") {
                    tv_isforce_wc.visibility = View.VISIBLE
                } else {
                    tv_isforce_wc.visibility = View.GONE
                }
                if (!TextUtils.isEmpty(strFunction) && strFunction == "1") {
                    tv_isforce_fk.visibility = View.VISIBLE
                } else {
                    tv_isforce_fk.visibility = View.GONE
                }
            }
        }

        @SuppressLint("SimpleDateFormat")
        private fun submitOutdoorPunchRecord(selectedScheduleType: String, selectedScheduleId: String?, selectedClientId: Int, summaryStr: String?) {
            dialogView?.errorText?.visibility = View.GONE
            val url = PreferencesUtils.getString("IPAddress") + "BioTimeAppOutDoorManagement/soap"

            val params = SoapParams()
            // Unlike submitRecord's Unix seconds, the date and time go as formatted strings in the
            // device's default time zone.
            val currentDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
            val currentTime = SimpleDateFormat("HH:mm:ss").format(Date())

            params.put("date", currentDate)
            // Example: "Scheduled" is sent as 0 and "UnScheduled" as 1. Likewise, the CHECK_IN
            // name gives punch_type 0 and any other type gives 1.
            params.put("schedule_type", if (selectedScheduleType == "Scheduled") 0 else 1)
            params.put("punch_type", if (outdoorPunchType == PunchTypeEnum.CHECK_IN.punchTypeName) 0 else 1)
            params.put("punch_time", currentTime)
            params.put("schedule_id", selectedScheduleId)
            params.put("client_id", selectedClientId)
            params.put("summary", summaryStr)
            params.put("longitude", PreferencesUtils.getString("location_lng"))
            params.put("latitude", PreferencesUtils.getString("location_lat"))
            params.put(
                "capture",
                if (TextUtils.isEmpty(strImgHead)) "" else strImgHead
            )

            SoapUtil.getInstance(this@MainActivity).call(url, "apply", params, true, null, object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                    LogUtil.d(TAG, "apply onSuccess $result")
                    // Dismissing triggers onDetachedFromWindow, which resets the photo and
                    // selections for the next punch.
                    dismiss()
                }

                override fun onFailure(exception: Exception?, message: String?) {
                    exception?.printStackTrace()
                    // A non-empty server message replaces errorText's text. The text becomes
                    // visible in onFinish.
                    if (!TextUtils.isEmpty(message)) dialogView?.errorText?.text = "** $message"
                }

                // Hides the progress dialog from out_bt_ok. errorText, hidden when the request
                // started, is shown again only if the dialog is still open.
                override fun onFinish(str_result_Code: String?, str_msg: String?) {
                    hideProgressDialog()
                    if (isShowing) dialogView?.errorText?.visibility = View.VISIBLE
                }
            })
        }
    }

    companion object {
        /**
         * Request codes for startActivityForResult. onActivityResult routes by these, and
         * TAKE_OUTDOOR_PICTURE sends the image to the outdoor preview.
         */
        private const val TAKE_PICTURE = 0
        private const val CHOOSE_PICTURE = 1
        private const val TAKE_OUTDOOR_PICTURE = 5

        /**
         * Shared by initMap and onSaveInstanceState to store and restore the map view's state.
         */
        private const val MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey"
    }
}
