/*
 * Runs the app's home screen, a ring of tiles around a central punch button, and all the punch
 * logic behind that button. Five tiles (request, status, announcement, approvals, outdoor) open a
 * CustomArcMenu whose item positions map to screens through openType, and the other tiles start a
 * screen directly. The center view checks location permission, starts fused location updates and
 * opens the Photo dialog. Each location fix is geocoded on a background thread, and coordinates
 * and address are stored in preferences, which the attendance and outdoor submit calls read. A
 * camera thumbnail comes back through onActivityResult and is turned into the Base64 strImgHead,
 * while function keys, work codes, schedules and customers are loaded in onCreate and feed the
 * dialog's spinners when the dialog's view is built.
 */
package com.quanetia.easytimepro.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.flyco.animation.BounceEnter.BounceTopEnter
import com.flyco.animation.SlideExit.SlideBottomExit
import com.flyco.dialog.widget.base.BaseDialog
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.gson.Gson
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.outdoor.ClientDetails
import com.quanetia.easytimepro.activity.outdoor.ClientListActivity
import com.quanetia.easytimepro.activity.outdoor.MyReportActivity
import com.quanetia.easytimepro.activity.outdoor.OutdoorTrackReportActivity
import com.quanetia.easytimepro.activity.outdoor.ScheduleEmployeeListActivity
import com.quanetia.easytimepro.activity.outdoor.ScheduleEmployeeResponse
import com.quanetia.easytimepro.activity.outdoor.SchedulePlannerMyScheduleActivity
import com.quanetia.easytimepro.activity.reimbursement.ReimbursementActivity
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.CategoryM
import com.quanetia.easytimepro.bean.GAddress
import com.quanetia.easytimepro.bean.GAddressMList
import com.quanetia.easytimepro.control.ActivityCollector
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.share.OpenType
import com.quanetia.easytimepro.share.RequestType
import com.quanetia.easytimepro.share.UserRoleEnum
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.widget.NonLeakDialog
import com.quanetia.easytimepro.widget.arcmenu.CustomArcMenu
import com.quanetia.easytimepro.widget.arcmenu.DataBean
import com.quanetia.easytimepro.widget.spinner.NiceSpinner
import io.github.francoiscampbell.circlelayout.CircleLayout
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Handles clicks on the home tiles itself through View.OnClickListener, and is an EventBus
 * subscriber from onCreate until onDestroy.
 */
class MenuActivity : BaseActivity(), View.OnClickListener {
    /**
     * Header icons for the arc menus, indexed by menu: 0 request, 1 status, 2 announcement, 3
     * approvals, 4 outdoor, as initMenuSelect reads them.
     */
    private val imgIdsArray = intArrayOf(
        R.mipmap.ic_action_43,
        R.mipmap.img_status_menu,
        R.mipmap.ic_action_47,
        R.mipmap.ic_action_49,
            R.mipmap.ic_outdoor
    )
    /**
     * Item icons shared by every arc menu and matched to menuNamesArray by index; the outdoor
     * menus reuse the first two or four of them.
     */
    private val imgMenuIdsArray = intArrayOf(R.mipmap.ic_action_55,
        R.mipmap.ic_action_54,
        R.mipmap.ic_action_53,
        R.mipmap.ic_action_52,
        R.mipmap.ic_action_58,
        R.mipmap.zk_reimburse)
    /**
     * Icons for the public and private announcement items, in the same order as
     * announcementNameArray.
     */
    private val imgAnnounceArray = intArrayOf(R.mipmap.ic_action_57,R.mipmap.ic_action_56)
    /**
     * Header labels for the first four menus; the outdoor header uses the literal "Outdoor"
     * because this array has only four entries.
     */
    private val tvNamesArray = intArrayOf(R.string.Request, R.string.MStatus, R.string.Announcement, R.string.Approvals)
    /**
     * Item labels matched index for index with imgMenuIdsArray; the request menu skips index 4,
     * the schedule entry.
     */
    private val menuNamesArray = intArrayOf(R.string.Menu_Leave, R.string.Menu_Ot, R.string.Menu_MP, R.string.Menu_T, R.string.Schedule, R.string.Reimbursement)
    /**
     * Outdoor menu for any role other than employee, shown as positions 1 to 4 after the header.
     */
    private val outdoorMenusArray = intArrayOf(R.string.customer_details, R.string.schedule_planner, R.string.schedule_employee, R.string.outdoor_track_report)
    /**
     * Outdoor menu for the employee role, shown as positions 1 and 2.
     */
    private val outdoorMenusEmployeeArray = intArrayOf(R.string.my_schedule,R.string.report)
    /**
     * Read once when the activity object is constructed, so a later change to the preference is
     * not seen until the activity is recreated; 0 hides the outdoor tile and the outdoor punch,
     * and 1 shows them.
     */
    private val outDoorStatus = PreferencesUtils.getInt("Outdoor_status")
    private val announcementNameArray = intArrayOf(R.string.MPublic,R.string.MPrivate)
    /**
     * Replaced by the "category" reply in onCreate; bt_ok turns the function spinner's index into
     * a code by indexing this list.
     */
    private var functionKeyList: MutableList<CategoryM> = ArrayList()
    private val functionKeyNamesList = mutableListOf<String>()
    /**
     * Replaced by the "work_code" reply; every entry also gets a name in workCodeNamesList, so
     * spinner index n is always workCodeList[n].
     */
    private var workCodeList: MutableList<CategoryM> = ArrayList()
    private val workCodeNamesList = mutableListOf<String>()
    /**
     * Rebuilt each time the outdoor section is set up, holding "UnScheduled" at index 0 and
     * "Scheduled" at index 1, which the schedule type listener and out_bt_ok rely on.
     */
    private val scheduleTypeList = mutableListOf<String>()
    private val outdoorPunchTypeList = mutableListOf<String>()
    /**
     * companyList and clientDetailList are filled together from the scheduled data, so
     * companyList[n] names clientDetailList[n].
     */
    private var companyList = mutableListOf<String>()
    private var clientDetailList = mutableListOf<ClientDetails>()
    /**
     * One name per ScheduleEmployeeResponse in the same order, so a schedule spinner index also
     * indexes scheduleEmployeeResponseArrayList.
     */
    private var scheduleNameList = mutableListOf<String>()
    /**
     * Set at the end of onCreate; locationUpdates reads it, so it must run after onCreate.
     */
    private lateinit var locationRequest: LocationRequest

    private var mFusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Base64 JPEG of the latest photo; cleared when a dialog view is built and when the dialog
     * detaches, and sent as "capture" by both submit paths.
     */
    var strImgHead = ""

    /**
     * Function key and work code chosen by the last bt_ok press.
     */
    private var strPunchType = ""
    private var outdoorPunchType = ""
    private var strWorkCode = ""
    /**
     * Role string from preferences, compared against UserRoleEnum values to pick visible tiles and
     * the outdoor menu.
     */
    private var strRole:String? = null
    /**
     * A value of 0.0 means no position has been accepted yet; both OK buttons refuse to submit
     * while either coordinate is 0.0.
     */
    private var latCurrent: Double = 0.toDouble()
    private var longCurrent: Double = 0.toDouble()
    /**
     * Filled by the geocoder thread or by a "GetAds_Result" event; an empty value also blocks both
     * punch submits.
     */
    private var strAddressCurrent = ""
    /**
     * The dialog opened by the last center tap; onActivityResult delivers camera images to it and
     * the settings result reopens it.
     */
    private var photo: Photo? = null
    /**
     * The tile that last toggled the arc menu; a second tap on the same tile reuses the items, and
     * tapping the menu itself closes it around this view.
     */
    private var lastAnimView: View? = null
    /**
     * Set by the tile click just before the menu opens and read later by the menu item listener to
     * map a position to a screen.
     */
    private var openType = OpenType.NONE
    /**
     * Schedules passed in the intent; when this is empty the outdoor dialog uses the customer list
     * from getCompaniesData instead.
     */
    private var scheduleEmployeeResponseArrayList = mutableListOf<ScheduleEmployeeResponse>()
    /**
     * Names and details from the "customers" reply, appended in the same order, so the company
     * spinner index also picks the client id.
     */
    private var unScheduledCompanyList = mutableListOf<String>()
    private var unScheduledClientDetailList: List<ClientDetails> = ArrayList()
    private val gson = Gson()
    /**
     * One list reused by every arc menu, cleared and refilled whenever a different tile is tapped.
     */
    private val dataBeans = ArrayList<DataBean>()
    /**
     * 1 shows the attendance punch section; if this and outDoorStatus are both 0, the center
     * button refuses to punch.
     */
    private var appPunchStatus = PreferencesUtils.getInt("ATTENDANCE_PUNCH_STATUS")

    /**
     * Silently ignores a null intent so callers need no null check.
     */
    private fun openActivity(intent: Intent?) {
        if (intent == null) {
            return
        }
        startActivity(intent)
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a new private file and returns its file Uri,
     * which onActivityResult then loads back through Glide; any IOException goes up to the
     * caller's catch.
     */
    @Throws(IOException::class)
    private fun getTempImgUri(context: Context, bitmap: Bitmap): Uri {
        val file = createImageFile(context)
        val fo: FileOutputStream
        fo = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo)
        fo.flush()
        return Uri.fromFile(file)
    }

    /**
     * Builds an "Img" folder under the app-private directory and creates a uniquely named temp
     * file in it, using the current millisecond time as the prefix; returns null if creation
     * fails.
     */
    private fun createImageFile(context: Context): File? {
        val timeStamp = System.currentTimeMillis().toString()
        val dir = context.getDir("easyTimePro", Context.MODE_PRIVATE)
        val fileDir = File(dir.absolutePath + "/Img")
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        try {
            return File.createTempFile(timeStamp, ".jpg", fileDir.absoluteFile)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Handles two separate cases in turn: the camera result for either punch section, and the
     * result of the location-settings prompt started by locationUpdates.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {//获得返回值
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Both camera request codes share one path; without an output Uri the camera returns
            // only a thumbnail in the "data" extra, which is what is read here.
            TAKE_PICTURE,TAKE_OUTDOOR_PICTURE -> if (resultCode == Activity.RESULT_OK) {
                try {
                    val bundle = data!!.extras
                    val bitmap = bundle!!.get("data") as Bitmap?
                    val tempUriPhoto = getTempImgUri(getContext(),bitmap!!)
                    LogUtil.d("tempUriPhoto path ::  " + tempUriPhoto)
                    Glide.with(this)
                        .asBitmap()
                        .load(tempUriPhoto)
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                // requestCode picks the target image: TAKE_OUTDOOR_PICTURE (5)
                                // fills the outdoor image, TAKE_PICTURE (0) the attendance one;
                                // strImgHead is set only once Glide delivers, so a press on OK
                                // before that finds it empty.
                                photo?.setImageInsideDialog(resource!!, requestCode == TAKE_OUTDOOR_PICTURE)
                                strImgHead = AppUtils.bitmapToBase64(resource)
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                LogUtil.d(TAG," onloadfailed")
                            }

                            // Nothing needs clearing, because the loaded bitmap is handed straight
                            // to the dialog and converted to a string.
                            override fun onLoadCleared(drawable: Drawable?) {}
                        })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // When the user turns location on from the system prompt, the dialog that was held back
        // because GPS was off is shown now; on cancel only a warning is shown.
        if (requestCode == REQUEST_CHECK_SETTINGS) {

            when (resultCode) {
                RESULT_OK -> {
                    if (photo != null) {
                        photo!!.show()
                    }
                }
                RESULT_CANCELED -> {
                    AppUtils.showToast(
                        getContext(),
                        " Gps denied, Location may not work  "
                    )
                }
            }
        }
    }

    /**
     * Matches the register call in onCreate so that no events reach a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The five menu tiles store openType before calling initMenuSelect, because the item listener
     * reads openType when an item is later tapped.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // A tap on the arc menu itself closes it, animating back toward the last tile.
            R.id.aremenu -> findViewById<CustomArcMenu>(R.id.aremenu).toggleMenu(lastAnimView)
            R.id.lay_Request -> {
                openType = OpenType.REQUEST
                initMenuSelect(openType, v)
            }
            R.id.lay_Settings -> {
                openType = OpenType.MY_STATUS
                initMenuSelect(openType, v)
            }
            R.id.lay_Announcement -> {
                openType = OpenType.ANNOUNCEMENT
                initMenuSelect(openType, v)
            }
            R.id.lay_Approvals -> {
                openType = OpenType.APPROVALS
                initMenuSelect(openType, v)
            }
            R.id.lay_outdoor ->{
                openType = OpenType.OUTDOOR
                initMenuSelect(openType, v)
            }
            R.id.lay_Contact -> openActivity(ContactActivity.newIntent(getContext(), 0, null))
            R.id.lay_exit_menu -> signOut()
            R.id.lay_Attendance -> openActivity(Intent(getContext(), AttendanceActivity::class.java))
            R.id.lay_Reports -> openActivity(Intent(getContext(), ReportActivity::class.java))
            R.id.lay_Notifications -> openActivity(Intent(getContext(), NotificationsActivity::class.java))
            R.id.lay_Profile -> openActivity(Intent(getContext(), ProfileActivity::class.java))
            R.id.lay_Schedule -> openActivity(Intent(getContext(), ScheduleActivity::class.java))
            // The flag is written by the location callback and kept in preferences, so it stays
            // set until a later fix is found not to be mocked.
            R.id.centerView -> if(PreferencesUtils.getBoolean("IsMock",false)){
                AppUtils.showToast(this, "Proxy location in use, Punch disabled")
            }else{
                // A new dialog on every tap, so earlier selections are not carried over; the field
                // is replaced before the permission callback can show it.
                photo = Photo(getContext())
                // The block runs as the action for the fine location permission; inside it,
                // punching is refused only when both the attendance and outdoor switches are 0.
                checkPermission(
                    {
                        if (appPunchStatus == 0 && outDoorStatus == 0) {
                            AppUtils.showToast(getContext(), "Attendance punch is disable, contact Admin ")
                        } else {
                            // Updates start every time; the dialog is shown at once only if GPS is
                            // already on, otherwise it waits for the settings prompt result in
                            // onActivityResult.
                            locationUpdates()
                            if (AppUtils.isGPSEnabled(getContext())) {
                                photo?.show()
                            }
                        }
                    },
                    R.string.address,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
        }
    }

    /**
     * Places the arc menu's center for the chosen menu, rebuilds its items only when a different
     * tile was tapped, then toggles it open or closed and remembers the tile. Example: on a 1080
     * by 1920 screen, x is 540 and y is 960, so the request menu is centered at (525, 980).
     */
    private fun initMenuSelect(type: OpenType, view: View) {
        val x = AppUtils.getPhoneWidth(getContext()) / 2
        val y = AppUtils.getPhoneHeight(getContext()) / 2
        when (type) {
            OpenType.REQUEST -> findViewById<CustomArcMenu>(R.id.aremenu).setPoint(
                Point(x - 15, y + 20)
            )
            OpenType.MY_STATUS -> findViewById<CustomArcMenu>(R.id.aremenu).setPoint(
                Point(x - 15, y - 30))
            // The announcement menu is placed from the tile's own left and top rather than the
            // screen center; with left 300 it goes to x 100 when both Approvals and Reports are
            // hidden, or x 200 otherwise, 10dp below the tile's top.
            OpenType.ANNOUNCEMENT -> {
                val top = findViewById<LinearLayout>(R.id.lay_Announcement).top
                val left = findViewById<LinearLayout>(R.id.lay_Announcement).left
                findViewById<CustomArcMenu>(R.id.aremenu).setPoint(
                    if (findViewById<LinearLayout>(R.id.lay_Approvals).visibility == View.GONE
                        && findViewById<LinearLayout>(R.id.lay_Reports).visibility == View.GONE
                    ) Point(left / 3, top + AppUtils.dp2px(getContext(), 10f))
                    else Point(left * 2 / 3, top + AppUtils.dp2px(getContext(), 10f))
                )
            }
            OpenType.APPROVALS -> findViewById<CustomArcMenu>(R.id.aremenu).setPoint(
                Point(x + 10, y - 30))
            OpenType.OUTDOOR -> findViewById<CustomArcMenu>(R.id.aremenu).setPoint(
                Point(x + 20, y + 30))
            // Returns before toggling, so no menu opens and lastAnimView is left unchanged.
            OpenType.NONE -> return
            else -> {
            }
        }
        // Compares by identity: tapping the same tile again skips the rebuild and only toggles,
        // which closes the open menu.
        if (lastAnimView !== view) {
            dataBeans.clear()
            when (type) {
                OpenType.REQUEST -> {
                    // Index 4 (Schedule) is left out, so the items are Leave, Overtime, Manual
                    // punch, Training and Reimbursement; after the header goes in at 0 they sit at
                    // positions 1 to 5, as the item listener expects.
                    for (i in 0..5) {
                        if(i != 4){
                            val dataBean = DataBean(
                                imgMenuIdsArray[i],
                                getContext().resources.getString(menuNamesArray[i])
                            )
                            dataBeans.add(dataBean)
                        }

                    }
                    val dataBean = DataBean(
                        imgIdsArray[0],
                        getContext().resources.getString(tvNamesArray[0])
                    )
                    dataBeans.add(0, dataBean)
                    findViewById<CustomArcMenu>(R.id.aremenu).setDataBeans(
                        layoutInflater,
                        dataBeans
                    )
                }
                OpenType.MY_STATUS -> {
                    // Takes the first five items, Schedule included, so with the header at 0 the
                    // items sit at positions 1 to 5.
                    for (i in 0..4) {
                        val dataBean = DataBean(
                            imgMenuIdsArray[i],
                            getContext().resources.getString(menuNamesArray[i])
                        )
                        dataBeans.add(dataBean)
                    }
                    val dataBean = DataBean(
                        imgIdsArray[1],
                        getContext().resources.getString(tvNamesArray[1])
                    )
                    dataBeans.add(0, dataBean)
                    findViewById<CustomArcMenu>(R.id.aremenu).setDataBeans(
                        layoutInflater,
                        dataBeans
                    )
                }
                OpenType.ANNOUNCEMENT -> {
                    // Public and private announcements become positions 1 and 2 once the header is
                    // inserted.
                    for (i in 0..1) {
                        val dataBean = DataBean(
                            imgAnnounceArray[i],
                            getContext().resources.getString(announcementNameArray[i])
                        )
                        dataBeans.add(dataBean)
                    }
                    val dataBean = DataBean(
                        imgIdsArray[2], getContext().resources.getString(tvNamesArray[2])
                    )
                    dataBeans.add(0,dataBean)
                    findViewById<CustomArcMenu>(R.id.aremenu).setDataBeans(
                        layoutInflater,
                        dataBeans
                    )
                }
                OpenType.APPROVALS -> {
                    // All six items are added, so positions 1 to 6 run from Leave to
                    // Reimbursement, matching the approvals mapping.
                    for (i in 0..5) {
                        val dataBean = DataBean(
                            imgMenuIdsArray[i],
                            getContext().resources.getString(menuNamesArray[i])
                        )
                        dataBeans.add(dataBean)
                    }
                    val dataBean = DataBean(
                        imgIdsArray[3], getContext().resources.getString(tvNamesArray[3])
                    )
                    dataBeans.add(0,dataBean)
                    findViewById<CustomArcMenu>(R.id.aremenu).setDataBeans(
                        layoutInflater,
                        dataBeans
                    )
                }
                OpenType.OUTDOOR -> {
                    // An employee gets the two-item outdoor menu; any other role, including an
                    // empty one, gets the four-item menu.
                    if(!TextUtils.isEmpty(strRole) && strRole == UserRoleEnum.EMPLOYEE.value){
                        // Reuses the first two general item icons, paired with the employee
                        // labels.
                        for (i in outdoorMenusEmployeeArray.indices) {
                            val dataBean = DataBean(
                                imgMenuIdsArray[i],
                                getContext().resources.getString(outdoorMenusEmployeeArray[i])
                            )
                            dataBeans.add(dataBean)
                        }
                        val dataBean = DataBean(
                            imgIdsArray[4], "Outdoor"
                        )
                        dataBeans.add(0,dataBean)
                        findViewById<CustomArcMenu>(R.id.aremenu).setDataBeans(
                            layoutInflater,
                            dataBeans
                        )
                    }else{
                        // Reuses the first four general item icons for the four outdoor entries.
                        for (i in outdoorMenusArray.indices) {
                            val dataBean = DataBean(
                                imgMenuIdsArray[i],
                                getContext().resources.getString(outdoorMenusArray[i])
                            )
                            dataBeans.add(dataBean)
                        }
                        val dataBean = DataBean(
                            imgIdsArray[4], "Outdoor"
                        )
                        dataBeans.add(0,dataBean)
                        findViewById<CustomArcMenu>(R.id.aremenu).setDataBeans(
                            layoutInflater,
                            dataBeans
                        )
                    }

                }
                else -> {
                }
            }
        }
        // Always toggles, even when the items were kept, so the same call opens a closed menu and
        // closes an open one.
        findViewById<CustomArcMenu>(R.id.aremenu).toggleMenu(view)
        lastAnimView = view
    }

    /**
     * Sets tile visibility from the outdoor switch and the user's role, then animates the exit
     * tile in and installs the menu item listener.
     */
    private fun initView() {
        toolbarHide()
        findViewById<TextView>(R.id.base_title).visibility = View.GONE
        if (outDoorStatus == 0) {
            findViewById<LinearLayout>(R.id.lay_outdoor).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.lay_outdoor).visibility = View.VISIBLE
        }
        strRole = PreferencesUtils.getString("UserRole")
        // The role must be a numeric string because parseInt is applied; a value of 0 or below
        // skips all role-based visibility and the angle offset.
        if (!TextUtils.isEmpty(strRole) && Integer.parseInt(strRole.toString()) > 0) {
            // Admin shows Reports and Approvals; Approver shows Approvals but hides Reports; any
            // other role hides Contact and Approvals and leaves Reports as the layout sets it.
            if(strRole == UserRoleEnum.ADMIN.value){
                findViewById<LinearLayout>(R.id.lay_Reports).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.lay_Approvals).visibility = View.VISIBLE
            }else if(strRole == UserRoleEnum.APPROVER.value){
                findViewById<LinearLayout>(R.id.lay_Reports).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lay_Approvals).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.lay_Contact).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lay_Approvals).visibility = View.GONE
            }
            findViewById<CircleLayout>(R.id.lay_menu).setAngleOffset(0f)
        }
        findViewById<TextView>(R.id.tv_exit_menu).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        findViewById<FrameLayout>(R.id.lay_exit_menu).visibility = View.VISIBLE
        YoYo.with(Techniques.SlideInDown).duration(1500).playOn(findViewById<FrameLayout>(R.id.lay_exit_menu))
        // Starts the menu at the exact screen center; initMenuSelect moves it before each opening.
        findViewById<CustomArcMenu>(R.id.aremenu).setPoint(
            Point(
                resources.displayMetrics.widthPixels / 2,
                resources.displayMetrics.heightPixels / 2
            )
        )
        // Closes the menu first, then maps the tapped position to an intent for the current
        // openType; position 0 is always the header.
        findViewById<CustomArcMenu>(R.id.aremenu).setOnMenuItemClickListener { view: View?, pos: Int ->
            findViewById<CustomArcMenu>(R.id.aremenu).toggleMenu(lastAnimView)
            var requestType: RequestType?
            var intent: Intent? = null
            when (openType) {
                OpenType.REQUEST -> {
                    requestType = null
                    when (pos) {
                        1 -> requestType = RequestType.LEAVE
                        2 -> requestType = RequestType.OVERTIME
                        3 -> requestType = RequestType.MANUAL_PUNCH
                        4 -> requestType = RequestType.TRAINING
                        5 -> requestType = RequestType.REIMBRUSEMENT
                    }
                    // Position 0 is the header, and any unmapped position leaves requestType null,
                    // so nothing is started.
                    if (requestType == null) return@setOnMenuItemClickListener
                    // Reimbursement has its own screen; the other request types share
                    // RequestActivity with the type passed in.
                    if ( requestType == RequestType.REIMBRUSEMENT)
                        intent = ReimbursementActivity.newIntent(getContext())
                    else
                        intent = RequestActivity.newIntent(getContext(), requestType)
                }
                OpenType.MY_STATUS -> {
                    requestType = null
                    when (pos) {
                        1 -> requestType = RequestType.LEAVE
                        2 -> requestType = RequestType.OVERTIME
                        3 -> requestType = RequestType.MANUAL_PUNCH
                        4 -> requestType = RequestType.TRAINING
                        5 -> requestType = RequestType.SCHEDULE
                        6 -> requestType = RequestType.REIMBRUSEMENT
                    }
                    if (requestType == null) return@setOnMenuItemClickListener
                    // The status screen receives the type under the "MY_STATUS_TYPE" extra.
                    intent = Intent(getContext(), MyStatusActivity::class.java)
                    intent.putExtra("MY_STATUS_TYPE", requestType)
                }
                OpenType.ANNOUNCEMENT -> {
                    // Position 1 maps to 1 and position 2 to 2, in the public and private order of
                    // the announcement items.
                    var acmType:Int?=null
                    when (pos) {
                        1 -> acmType = 1
                        2 -> acmType = 2
                    }
                    if (acmType == null) return@setOnMenuItemClickListener
                    intent = AnnouncementActivity.Companion.newInstance(getContext(),acmType)

                }
                OpenType.APPROVALS -> {
                    requestType = null
                    when (pos) {
                        1 -> requestType = RequestType.LEAVE
                        2 -> requestType = RequestType.OVERTIME
                        3 -> requestType = RequestType.MANUAL_PUNCH
                        4 -> requestType = RequestType.TRAINING
                        5 -> requestType = RequestType.SCHEDULE
                        6 -> requestType = RequestType.REIMBRUSEMENT
                    }
                    if (requestType == null) return@setOnMenuItemClickListener
                    intent = Intent(getContext(), ApprovalsActivity::class.java)
                    // The approvals screen receives the type under the "RequestType" extra.
                    intent.putExtra("RequestType", requestType)
                }
                // Uses the same role test as menu building, so the positions line up with the
                // items shown; the boolean passed to the schedule screen is true only for
                // employees.
                OpenType.OUTDOOR -> {
                    if(!TextUtils.isEmpty(strRole) && strRole == UserRoleEnum.EMPLOYEE.value){
                        when (pos) {
                            1 -> intent = SchedulePlannerMyScheduleActivity.newIntent(getContext(),true)
                            2 -> intent = MyReportActivity.newIntent(getContext())
                        }
                    }else{
                        when (pos) {
                            1 -> intent = ClientListActivity.newIntent(getContext())
                            2 -> intent = SchedulePlannerMyScheduleActivity.newIntent(getContext(),false)
                            3 -> intent = ScheduleEmployeeListActivity.newIntent(getContext())
                            4 -> intent = OutdoorTrackReportActivity.newIntent(getContext())
                        }
                    }

                }
                OpenType.NONE -> TODO()
            }
            // A position with no mapping leaves intent null, so nothing is started.
            if(intent != null){
                startActivity(intent)
            }
        }
    }

    /**
     * Works only with fine location granted: it first checks that the device settings meet
     * locationRequest, then asks for updates; if the settings need a change, it shows the system
     * prompt, whose answer arrives in onActivityResult under REQUEST_CHECK_SETTINGS.
     */
    private fun locationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(locationRequest)
            // Always shows the prompt when location is off, which lets the settings check resolve
            // to RESOLUTION_REQUIRED.
            builder.setAlwaysShow(true)
            val client = LocationServices.getSettingsClient(this)
            val task = client.checkLocationSettings(builder.build())
            task.addOnCompleteListener { task ->
                try {
                    // Throws ApiException when the settings check failed, which moves control to
                    // the catch block below.
                    task.getResult(ApiException::class.java)
                    mFusedLocationClient?.requestLocationUpdates(
                        locationRequest, object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                val tempLocation: Location =  locationResult.lastLocation
                                // A mocked fix sets the persistent flag and disables the center
                                // button; any later genuine fix clears the flag and enables it
                                // again.
                                if(AppUtils.checkMockLocations(this@MenuActivity, tempLocation)){
                                    Log.e("IsMock:::","mock")
                                    AppUtils.showToast(this@MenuActivity, "Detected Proxy Location, Punch disabled.")
                                    PreferencesUtils.putBoolean("IsMock",true)
                                    findViewById<ImageView>(R.id.centerView).isEnabled = false
                                }else{
                                    PreferencesUtils.putBoolean("IsMock",false)
                                    findViewById<ImageView>(R.id.centerView).isEnabled = true
                                // Only fixes with both coordinates above 0 are stored, so a fix at
                                // 0 or below leaves the previous values and address in place.
                                if (tempLocation.latitude > 0 && tempLocation.longitude > 0) {
                                    latCurrent = tempLocation.latitude
                                    longCurrent = tempLocation.longitude
                                    // Every accepted fix starts a separate geocoding thread, and
                                    // the newest finished lookup wins.
                                    getAddress(getContext(), tempLocation.latitude, tempLocation.longitude)
                                    // Stored as strings, because both submit methods send these
                                    // preference values rather than latCurrent and longCurrent.
                                    PreferencesUtils.putString(
                                        "location_lat",
                                        "" + tempLocation.latitude
                                    )
                                    PreferencesUtils.putString(
                                        "location_lng",
                                        "" + tempLocation.longitude
                                    )
                                }
                                LogUtil.d(TAG,"addOnCompleteListener " + tempLocation.latitude + "  " + tempLocation.longitude)
                            }}
                        }, Looper.myLooper()
                    )
                } catch (exception: ApiException) {
                    if (exception.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            val resolvable = exception as ResolvableApiException
                            resolvable.startResolutionForResult(
                                this,
                                REQUEST_CHECK_SETTINGS
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            LogUtil.d("IntentSender.SendIntentException" + e.message)
                        } catch (e: ClassCastException) {
                            LogUtil.d("ClassCastException" + e.message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the coordinates to at most one English address on a new thread, because
     * getFromLocation blocks, and serializes it as a JSON list of one GAddress.
     */
    private fun getAddress(context:Context?, lat: Double, lng: Double) {
        Thread {
            var addressStr = ""
            val geocoder = if(context != null) Geocoder(context, Locale.ENGLISH) else null
            var addressList: MutableList<Address>? = null
            try {
                // Any failure, including a null context that makes geocoder null so the !! throws,
                // is caught and leaves addressStr empty.
                addressList = geocoder!!.getFromLocation(lat, lng, 1)
                val gAddressMList =  GAddressMList()
                if (addressList != null && addressList.size > 0) {
                    // With a maximum of one result the loop runs once, so addressStr is the JSON
                    // of a one-element list built from the first address line, the country code
                    // and the country name.
                    for (index in addressList.indices) {
                        val gAddress = GAddress()
                        val gAddressList = mutableListOf<GAddress>()
                        gAddressList.clear()
                        val addresses = HashMap<Int, String>()
                        addresses[0] = addressList[index].getAddressLine(0)
                        gAddress.setmAddressLines(addresses)
                        gAddress.setmCountryCode(addressList[index].countryCode)
                        gAddress.setCountryName(addressList[index].countryName)
                        gAddressList.add(gAddress)
                        gAddressMList.setgAddressList(gAddressList)
                        val json = Gson().toJson(gAddressList)
                        if(index > 0){
                            addressStr = json
                            break
                        }else{
                            addressStr = json
                        }
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }


            // location_address is overwritten only with a non-empty result. A failed lookup keeps
            // the previous address. The address found is also the current one that the punch
            // buttons require.
            if (lat != 0.toDouble() && lng != 0.toDouble()) {
                if(addressStr.isNotEmpty()) { PreferencesUtils.putString("location_address", addressStr); strAddressCurrent = addressStr }
            }
        }.start()
    }

    /**
     * Sets up the screen in this order: listeners, the function key and work code requests, the
     * schedule or customer data, initView, then the location request and client that the center
     * button needs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        EventBus.getDefault().register(this)
        findViewById<LinearLayout>(R.id.lay_Settings).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_Notifications).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_Announcement).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_Reports).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_Approvals).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_Contact).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_Attendance).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_Profile).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_Request).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_Schedule).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.lay_exit_menu).setOnClickListener(this)
        findViewById<ImageView>(R.id.centerView).setOnClickListener(this)
        findViewById<CustomArcMenu>(R.id.aremenu).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_outdoor).setOnClickListener(this)
        // Sent without parameters and without a blocking flag; the dialog reads
        // functionKeyNamesList only when its view is built, so a dialog opened before this reply
        // has no function keys.
        SoapUtil.getInstance(getContext())
            .call(
                PreferencesUtils.getString("IPAddress") + "BioTimeAppManualLog/soap",
                "category", null, false,
                null, object : SoapClient.ISoapUtilCallback {
                    override fun onSuccess(data: Any?, response: SoapSerializationEnvelope?, msg: String?) {
                        LogUtil.d(TAG, "category onSuccess $data")
                        functionKeyList.clear()
                        // The whole list is replaced with the server result. Entries with an empty
                        // name get no spinner label and are dropped, so spinner index n is
                        // functionKeyList[n].
                        functionKeyList = gson.fromJson(data.toString(),object : com.google.gson.reflect.TypeToken<List<CategoryM?>?>(){}.type)
                        functionKeyList.removeAll { it.name.isNullOrEmpty() }
                        functionKeyNamesList.clear()
                        functionKeyList.forEach {
                            if(it.name.isNotEmpty()){
                                functionKeyNamesList.add(it.name)
                            }

                        }
                    }

                    override fun onFailure(e: Exception?, msg: String?) {
                    }

                    override fun onFinish(code: String?, msg: String?) {
                        LogUtil.d(TAG,"category getPunchType onFinish")
                    }
                })
        // Unlike the category reply, empty names are kept, so the names list mirrors workCodeList
        // one for one.
        SoapUtil.getInstance(getContext())
            .call(PreferencesUtils.getString("IPAddress") + "BioTimeAppManualLog/soap", "work_code", SoapParams(), false,
                null, object : SoapClient.ISoapUtilCallback {
                    override fun onSuccess(data: Any?, response: SoapSerializationEnvelope?, msg: String?) {
                        LogUtil.d(TAG, "work_code$data")
                        workCodeList.clear()
                        workCodeList = gson.fromJson(data.toString(),object : com.google.gson.reflect.TypeToken<List<CategoryM?>?>(){}.type)
                        workCodeNamesList.clear()
                        workCodeList.forEach {
                            workCodeNamesList.add(it.name)
                        }
                    }

                    override fun onFailure(e: Exception?, msg: String?) {
                        e?.printStackTrace()
                    }

                    override fun onFinish(
                        code: String?, msg: String?
                    ) {
                        LogUtil.d(TAG,"onFinish work_code  str_result_Code & str_msg " + code + msg)
                    }

                })

        // The extra is present only when newIntent got a non-empty list.
        if (intent.hasExtra(SCHEDULE_EMPLOYEE_RESPONSE_LIST)) {
            @Suppress("UNCHECKED_CAST")
            scheduleEmployeeResponseArrayList = intent.getSerializableExtra(SCHEDULE_EMPLOYEE_RESPONSE_LIST) as MutableList<ScheduleEmployeeResponse>
        }
        // Flattens schedules into spinner data. Example: two schedules with two clients and one
        // client give two schedule names and three companies; schedule_details, client_details and
        // each customer_name must be non-null, as !! is applied.
        if(scheduleEmployeeResponseArrayList.size > 0){
            scheduleEmployeeResponseArrayList.forEach{scheduleEmployeeResponse->
                scheduleNameList.add(scheduleEmployeeResponse.schedule_name ?: "")
                scheduleEmployeeResponse.schedule_details!!.forEach { scheduleDetail->
                    if (scheduleDetail != null) {
                        scheduleDetail.client_details!!.forEach {clientDetail->
                            if(clientDetail != null){
                                clientDetailList.add(clientDetail)
                                companyList.add(clientDetail.customer_name!!)
                            }
                        }
                    }

                }
            }
        }else{
            // With no schedules passed in, the outdoor dialog falls back to the server's customer
            // list.
            getCompaniesData()
        }

        initView()
        // Updates every 5000 ms, and no more often than every 3000 ms.
        locationRequest = LocationRequest.create().setPriority(100).setInterval(5000).setFastestInterval(3000)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    /**
     * Requests the customer list with an empty search and the current page number, and stores
     * names and details in matching order for the unscheduled company spinner.
     */
    private fun getCompaniesData(){
        val params = SoapParams()
        params.put("search_item", "")
        params.put("page_num",pageNum)
        SoapUtil.getInstance(getContext()).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppOutDoorManagement/soap", "customers", params, false,
            null, object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(data: Any?, response: SoapSerializationEnvelope?, msg: String?) {
                    LogUtil.d(TAG, "BioTimeAppOutDoorManagement $data")
                    val clientDetails: List<ClientDetails> = Gson().fromJson(data.toString(),object : com.google.gson.reflect.TypeToken<List<ClientDetails?>?>(){}.type)
                    clientDetails.forEach {
                        unScheduledCompanyList.add(it.customer_name!!)
                    }
                    unScheduledClientDetailList = clientDetails
                }

                override fun onFailure(e: Exception?, msg: String?) {
                }

                override fun onFinish(code: String?, msg: String?) {
                }
            })
        // Runs as soon as the request is issued and does not wait for the reply.
        hideProgressDialog()
    }

    /**
     * Replaces the close animation with a fade; any failure there is only logged.
     */
    override fun finish() {
        super.finish()
        try {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.d(e.toString())
        }
    }

    /**
     * Sends "sign_out" and then immediately clears local data and opens login, without waiting for
     * the reply; the callbacks only log and dismiss the dialog.
     */
    private fun signOut() {
        val progressDialog = NonLeakDialog(getContext())
        val params = SoapParams()
        params.put("isCloud", PreferencesUtils.getBoolean("isCloudConfig",false))
        // The company value is the stored ServicePort only for cloud setups; otherwise an empty
        // string is sent, for example "" when isCloudConfig is false.
        params.put("company", if(PreferencesUtils.getBoolean("isCloudConfig",false))PreferencesUtils.getString("ServicePort","") else "")
        SoapUtil.getInstance(getContext())
            .call(PreferencesUtils.getString("IPAddress") + "BioTimeAppLogin/soap", "sign_out", params, true,
                null, object : SoapClient.ISoapUtilCallback {
                    override fun onSuccess(data: Any?, response: SoapSerializationEnvelope?, msg: String?) {
                        LogUtil.d(TAG, "onSuccess")
                    }

                    override fun onFailure(e: Exception?, msg: String?) {
                    }

                    override fun onFinish(code: String?, msg: String?) {
                        LogUtil.d(TAG, "onFinish")
                        progressDialog.dismiss()
                    }
                })
        logOutResetData()
    }

    /**
     * Starts LoginActivity with Login_Type "1" after clearing the activity stack and stored user
     * data.
     */
    private fun logOutResetData() {
        ActivityCollector.finishAll()
        AppUtils.resetUserInfo()
        val intent = Intent(getContext(), LoginActivity::class.java)
        intent.putExtra("Login_Type", "1")
        startActivity(intent)
    }

    /**
     * Sends an attendance punch with time in whole epoch seconds (1234567 ms becomes 1234), empty
     * strings for a missing code or photo, location fields from preferences, and the device time
     * zone id such as "UTC".
     */
    private fun submitAttendancePunchRecord(punchType: String?, workCode: String?) {
        val progressDialog = NonLeakDialog(getContext())
        val params = SoapParams()
        params.put("punch_time", System.currentTimeMillis() / 1000)
        params.put("punch_type", if (TextUtils.isEmpty(punchType)) "" else punchType)
        params.put("work_code", if (TextUtils.isEmpty(workCode)) "" else workCode)
        params.put("capture", if (!TextUtils.isEmpty(strImgHead)) strImgHead else "")
        params.put("longitude", PreferencesUtils.getString("location_lng"))
        params.put("latitude", PreferencesUtils.getString("location_lat"))
        params.put("location", PreferencesUtils.getString("location_address"))
        params.put("timezone", TimeZone.getDefault().id)
        SoapUtil.getInstance(getContext())
            .call(PreferencesUtils.getString("IPAddress") + "BioTimeAppClockIn/soap", "upload_transaction", params, true,
                null, object : SoapClient.ISoapUtilCallback {
                    override fun onSuccess(data: Any?, response: SoapSerializationEnvelope?, msg: String?) {
                        LogUtil.d(TAG, "upload_transaction onSuccess $data")
                    }

                    override fun onFailure(e: Exception?, msg: String?) {
                        e?.printStackTrace()
                    }

                    override fun onFinish(code: String?, msg: String?) {
                        progressDialog.dismiss()
                    }
                })
    }

    /**
     * Sticky, so the most recent sticky "GetAds_Result" posted before registration is still
     * delivered; it overwrites the current position and address on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(message: MessageEvent) {
        LogUtil.d(TAG, "onEventBus => message.name " + message.getName() + message.d_value1 + message.d_value2 + message.text1)
        val name = message.getName()
        // Events without a name are dropped, and any name other than "GetAds_Result" has no
        // effect.
        if (TextUtils.isEmpty(name)) return
        when (name) {
            "GetAds_Result" -> {
                latCurrent = message.d_value1
                longCurrent = message.d_value2
                strAddressCurrent = message.text1
            }
        }
    }

    /**
     * Gives the inner dialog the outdoor switch value read at construction.
     */
    fun getOutDoorStatus(): Int {
        return outDoorStatus
    }

    companion object {
        /**
         * The camera request codes let onActivityResult tell which image view gets the photo;
         * REQUEST_CHECK_SETTINGS marks the location-settings prompt.
         */
        private const val TAKE_PICTURE = 0
        private const val TAKE_OUTDOOR_PICTURE = 5
        private const val REQUEST_CHECK_SETTINGS = 1
        private const val SCHEDULE_EMPLOYEE_RESPONSE_LIST = "ScheduleEmployeeResponseList"
        @JvmStatic
        fun newIntent(context: Context, scheduleEmployeeResponseArrayList: List<ScheduleEmployeeResponse>): Intent {
            val intent = Intent(context, MenuActivity::class.java)
            if (scheduleEmployeeResponseArrayList.size > 0) {
                intent.putExtra(SCHEDULE_EMPLOYEE_RESPONSE_LIST, scheduleEmployeeResponseArrayList as Serializable)
            }
            return intent
        }
    }

    /**
     * The punch dialog. It holds an attendance section (photo, work code, function key) and an
     * outdoor section (schedule type, schedule, company, punch type, summary, photo), and as an
     * inner class it reads and writes the activity's photo, location and list fields. onCreateView
     * builds it, setUiBeforShow wires listeners, onClick validates and submits, and
     * onDetachedFromWindow resets the shared state.
     */
    inner class Photo(context: Context) : BaseDialog<Photo>(context), View.OnClickListener {
        /**
         * Snapshots of the required-photo, required-work-code and required-function-key flags;
         * only the string "1" makes a field mandatory.
         */
        private var strOldIsp = ""
        private var strOldIswc = ""
        private var strOldIsFk = ""
        var dialogView: View? = null
        private var selectedScheduleId = ""
        private var selectedScheduleName = ""
        /**
         * -1 means no client picked, and the scheduled outdoor punch refuses that value.
         */
        private var selectedClientId = -1
        private var selectedClientName = ""
        private var summaryStr:String? = null
        init {
            setCanceledOnTouchOutside(false)
        }

        /**
         * Builds the dialog at 0.85 width scale, shows a "required" marker for each mandatory
         * field, fills the spinners and chooses which sections are visible.
         */
        @SuppressLint("SetTextI18n")
        override fun onCreateView(): View? {
            widthScale(0.85f)
            showAnim(BounceTopEnter())
            dismissAnim(SlideBottomExit())
            dialogView = View.inflate(context, R.layout.dialog_punch, null)
            dialogView?.let {

                LogUtil.d("outDoorStatus","outDoorStatus"+getOutDoorStatus())
                strOldIsp = PreferencesUtils.getString("ISPhoto")!!
                strOldIswc = PreferencesUtils.getString("ISWorkCOde")!!
                strOldIsFk = PreferencesUtils.getString("ISFuncationKey")!!
                if (!TextUtils.isEmpty(strOldIsp) && strOldIsp == "1") {
                    it.findViewById<TextView>(R.id.tv_isforce_photo).visibility = View.VISIBLE
                } else {
                    it.findViewById<TextView>(R.id.tv_isforce_photo).visibility = View.GONE
                }
                if (!TextUtils.isEmpty(strOldIswc) && strOldIswc == "1") {
                    it.findViewById<TextView>(R.id.tv_isforce_wc).visibility = View.VISIBLE
                } else {
                    it.findViewById<TextView>(R.id.tv_isforce_wc).visibility = View.GONE
                }
                if (!TextUtils.isEmpty(strOldIsFk) && strOldIsFk == "1") {
                    it.findViewById<TextView>(R.id.tv_isforce_fk).visibility = View.VISIBLE
                } else {
                    it.findViewById<TextView>(R.id.tv_isforce_fk).visibility = View.GONE
                }
                // Work code defaults to the last entry and function key to the first; bt_ok later
                // reads these indices back.
                if (workCodeNamesList.size != 0) {
                    it.findViewById<NiceSpinner>(R.id.spinner_wordcode)
                        .attachDataSource(workCodeNamesList)
                    it.findViewById<NiceSpinner>(R.id.spinner_wordcode).setMSelectedIndex(workCodeNamesList.size - 1)
                }
                if (functionKeyNamesList.size != 0) {
                    it.findViewById<NiceSpinner>(R.id.spinner_function).attachDataSource(functionKeyNamesList)
                    it.findViewById<NiceSpinner>(R.id.spinner_function).setMSelectedIndex(0)
                }

                // With attendance on and outdoor off only the attendance section shows and the tab
                // row is hidden; with both on the tabs show and the outdoor section waits for the
                // radio switch; with attendance off and outdoor on only the outdoor section shows,
                // without the attendance radio.
                if(appPunchStatus == 1){
                    it.findViewById<LinearLayout>(R.id.lineContainer).visibility = View.VISIBLE
                    it.findViewById<LinearLayout>(R.id.attPunchLayout).visibility = View.VISIBLE
                    if(getOutDoorStatus() == 0){
                        it.findViewById<LinearLayout>(R.id.outdoorPunchLayout).visibility = View.GONE
                        it.findViewById<View>(R.id.line).visibility = View.GONE
                        it.findViewById<RadioButton>(R.id.outdoorPunchRadio).visibility = View.GONE
                        it.findViewById<LinearLayout>(R.id.lineContainer).visibility = View.GONE
                    }else{
                        it.findViewById<LinearLayout>(R.id.outdoorPunchLayout).visibility = View.GONE
                        showOutdoorViews(it)
                    }
                }else{
                    it.findViewById<LinearLayout>(R.id.attPunchLayout).visibility = View.GONE
                    it.findViewById<LinearLayout>(R.id.lineContainer).visibility = View.GONE
                    if(getOutDoorStatus() == 1){
                        it.findViewById<LinearLayout>(R.id.outdoorPunchLayout).visibility = View.VISIBLE
                        it.findViewById<RadioButton>(R.id.attPunchRadio).visibility = View.GONE
                        it.findViewById<View>(R.id.line).visibility = View.GONE
                        showOutdoorViews(it)
                    }
                }
                // Clears any photo left from an earlier dialog so it is not sent with this punch.
                strImgHead = ""
            }
            return dialogView
        }

        /**
         * Sets up the outdoor section: the schedule type spinner switches between a typed company
         * name at index 0 and the schedule and company spinners at any other index, and the punch
         * type, schedule and company spinners are filled.
         */
        private fun showOutdoorViews(it: View) {
            if (getOutDoorStatus() == 1) {
                it.findViewById<NiceSpinner>(R.id.scheduleTypeSpinner).addOnItemClickListener { _, _, selectedIndex, _ ->
                    findViewById<LinearLayout>(R.id.scheduleNameLayout).let {
                        if (selectedIndex != 0) {
                            it.visibility = View.VISIBLE
                            showUnscheduledLayout(true)
                        }else{
                            it.visibility = View.GONE
                            showUnscheduledLayout(false)
                        }
                    }
                }
                if (getOutDoorStatus() == 1) {
                    scheduleTypeList.clear()
                    scheduleTypeList.add("UnScheduled")
                    scheduleTypeList.add("Scheduled")
                    it.findViewById<NiceSpinner>(R.id.scheduleTypeSpinner).attachDataSource(scheduleTypeList)
                    it.findViewById<NiceSpinner>(R.id.scheduleTypeSpinner).setMSelectedIndex(0)
                    showUnscheduledLayout(false)
                    // Without schedules the spinner stays on "UnScheduled" and a note explains
                    // why.
                    if(scheduleEmployeeResponseArrayList.size <= 0){
                        dialogView?.findViewById<TextView>(R.id.errorText)?.text = "Schedule not set. Default type is unscheduled"
                        dialogView?.findViewById<NiceSpinner>(R.id.scheduleTypeSpinner)?.setMSelectedIndex(scheduleTypeList.indexOf("UnScheduled"))
                        dialogView?.findViewById<NiceSpinner>(R.id.scheduleTypeSpinner)?.isEnabled =true
                    }
                }
                outdoorPunchTypeList.clear()
                // The punch type spinner lists PunchTypeEnum names in declared order, and
                // submitOutdoorPunchRecord compares the chosen name with CHECK_IN.
                val punchTypeEnums = PunchTypeEnum.values()
                punchTypeEnums.forEach {
                    outdoorPunchTypeList.add(it.punchTypeName)
                }
                it.findViewById<NiceSpinner>(R.id.outdoor_spinner_function).attachDataSource(outdoorPunchTypeList)
                // The schedule name spinner defaults to the last schedule.
                if(scheduleNameList.size > 0){
                    it.findViewById<NiceSpinner>(R.id.scheduleNameSpinner).attachDataSource(scheduleNameList)
                    it.findViewById<NiceSpinner>(R.id.scheduleNameSpinner).setMSelectedIndex(scheduleNameList.size - 1)
                }

                // The company list comes from the customer reply when no schedules exist,
                // otherwise from the flattened schedule clients; it defaults to the last entry,
                // and an empty list returns early leaving the spinner unfilled.
                if(scheduleEmployeeResponseArrayList.size <= 0){
                    if(unScheduledCompanyList.size <= 0){
                        return
                    }else{
                        it.findViewById<NiceSpinner>(R.id.companyNameSpinner).attachDataSource(ArrayList(unScheduledCompanyList))
                        it.findViewById<NiceSpinner>(R.id.companyNameSpinner).setMSelectedIndex(unScheduledCompanyList.size - 1)
                    }
                }else{
                    if(companyList.size <= 0){
                        return
                    }else{
                        it.findViewById<NiceSpinner>(R.id.companyNameSpinner).attachDataSource(ArrayList(companyList))
                        it.findViewById<NiceSpinner>(R.id.companyNameSpinner).setMSelectedIndex(companyList.size - 1)
                    }
                }
            }
        }

        /**
         * Shows either the free-text company field (unscheduled) or the company spinner with its
         * label and the schedule name row (scheduled).
         */
        private fun showUnscheduledLayout(showLayout:Boolean){
            if(!showLayout){
                dialogView?.findViewById<TextView>(R.id.lbl_company)?.visibility = View.GONE
                dialogView?.findViewById<NiceSpinner>(R.id.companyNameSpinner)?.visibility = View.GONE
                dialogView?.findViewById<LinearLayout>(R.id.scheduleNameLayout)?.visibility = View.GONE
                dialogView?.findViewById<AutoCompleteTextView>(R.id.companyNameEt)?.visibility = View.VISIBLE
            }else{
                dialogView?.findViewById<TextView>(R.id.lbl_company)?.visibility = View.VISIBLE
                dialogView?.findViewById<NiceSpinner>(R.id.companyNameSpinner)?.visibility = View.VISIBLE
                dialogView?.findViewById<LinearLayout>(R.id.scheduleNameLayout)?.visibility = View.VISIBLE
                dialogView?.findViewById<AutoCompleteTextView>(R.id.companyNameEt)?.visibility = View.GONE
            }
        }

        /**
         * Resets the photo, punch type and schedule or client choice held in shared fields, so the
         * next dialog does not inherit them.
         */
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            strImgHead = ""
            outdoorPunchType = ""
            selectedScheduleId = ""
            selectedScheduleName = ""
            selectedClientId = -1
            dialogView?.findViewById<ImageView>(R.id.outdoor_img_camera_pp)?.setImageBitmap(null)
            dialogView?.findViewById<ImageView>(R.id.img_camera_pp)?.setImageBitmap(null)
            dialogView?.findViewById<EditText>(R.id.summary)?.setText("")
            dialogView?.invalidate()
        }

        override fun setUiBeforShow() {
            // Posts a "GetAds" request with value 1 each time the dialog is about to show.
            EventBus.getDefault().post(MessageEvent("GetAds", 1))

            findViewById<ImageView>(R.id.dismissImage).setOnClickListener(this)
            findViewById<Button>(R.id.outdoor_cancel).setOnClickListener(this)
            findViewById<Button>(R.id.bt_cancel).setOnClickListener(this)
            findViewById<FrameLayout>(R.id.lay_camera_pp).setOnClickListener(this)
            findViewById<FrameLayout>(R.id.out_lay_camera_pp).setOnClickListener(this)
            findViewById<Button>(R.id.bt_ok).setOnClickListener(this)
            findViewById<Button>(R.id.out_bt_ok).setOnClickListener(this)
            // Switches between the two sections and moves the tab indicator; INVISIBLE keeps the
            // hidden indicator's space so the tabs do not shift.
            findViewById<RadioGroup>(R.id.punchGroup).setOnCheckedChangeListener { _, checkId->
                if (findViewById<RadioButton>(R.id.attPunchRadio).id == checkId) {
                    findViewById<LinearLayout>(R.id.attPunchLayout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.outdoorPunchLayout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.attIndicator).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.outdoorIndicator).visibility = View.INVISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.attPunchLayout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.outdoorPunchLayout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.attIndicator).visibility = View.INVISIBLE
                    findViewById<LinearLayout>(R.id.outdoorIndicator).visibility = View.VISIBLE
                }
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onClick(v: View) {
            when (v.id) {
                // Resolves the chosen codes, then checks in turn the required photo, the required
                // work code, the required function key and a known location, showing a toast and
                // stopping at the first failure; otherwise it submits and closes at once without
                // waiting for the reply.
                R.id.bt_ok -> {
                    val wcIndex = findViewById<NiceSpinner>(R.id.spinner_wordcode).mSelectedIndex
                    val fkIndex = findViewById<NiceSpinner>(R.id.spinner_function).mSelectedIndex
                    try {
                        // An index equal to the list size gives "", so with three function keys
                        // index 3 means none; any other bad index lands in the catch, which clears
                        // both codes.
                        strPunchType = if (fkIndex == functionKeyList.size) "" else functionKeyList[fkIndex].code
                        strWorkCode = if (wcIndex == workCodeList.size) "" else workCodeList[wcIndex].code
                    } catch (e: Exception) {
                        strPunchType = ""
                        strWorkCode = ""
                    }
                    if (!TextUtils.isEmpty(strOldIsp) && strOldIsp == "1") {
                        if (TextUtils.isEmpty(strImgHead)) {
                            AppUtils.showToast(
                                getContext(),
                                getString(R.string.NophotoTip))
                            return
                        }
                    }
                    if (!TextUtils.isEmpty(strOldIswc) && strOldIswc == "1") {
                        if (TextUtils.isEmpty(strWorkCode)) {
                            AppUtils.showToast(
                                getContext(),
                                getString(R.string.workcode_required)
                            )
                            return
                        }
                    }
                    if (!TextUtils.isEmpty(strOldIsFk) && strOldIsFk == "1") {
                        if (TextUtils.isEmpty(strPunchType)) {
                            AppUtils.showToast(
                                getContext(),
                                getString(R.string.NOFK))
                            return
                        }
                    }
                    // The test uses the in-memory position and address, but the request sends the
                    // values stored in preferences.
                    if (latCurrent == 0.0 || longCurrent == 0.0 || TextUtils.isEmpty(strAddressCurrent)) {
                        AppUtils.showToast(
                            getContext(),
                            getString(R.string.noLocation)
                        )
                        return
                    }
                    submitAttendancePunchRecord(strPunchType, strWorkCode)
                    dismiss()
                }
                R.id.dismissImage, R.id.bt_cancel, R.id.outdoor_cancel -> dismiss()
                // The camera starts only once the permission check passes; the result arrives in
                // the activity's onActivityResult with TAKE_PICTURE.
                R.id.lay_camera_pp -> {
                    checkPermission(
                        { fireIntent(TAKE_PICTURE) },
                        R.string.camera,
                        Manifest.permission.CAMERA
                    )
                }
                // Same as the attendance camera but with TAKE_OUTDOOR_PICTURE, so the photo lands
                // in the outdoor image view.
                R.id.out_lay_camera_pp -> {
                    checkPermission(
                        { fireIntent(TAKE_OUTDOOR_PICTURE) },
                        R.string.camera,
                        Manifest.permission.CAMERA
                    )
                }
                // Reads every outdoor spinner, resolves the schedule and client from the parallel
                // lists, then checks photo, punch type, client (scheduled only), summary and
                // location, writing the first failure into errorText before submitting.
                R.id.out_bt_ok ->{
                    dialogView?.let {
                        val punchTypeIndex = it.findViewById<NiceSpinner>(R.id.outdoor_spinner_function).mSelectedIndex
                        val scheduleType = it.findViewById<NiceSpinner>(R.id.scheduleTypeSpinner).mSelectedIndex
                        val scheduleNameIndex = it.findViewById<NiceSpinner>(R.id.scheduleNameSpinner).mSelectedIndex
                        val companyNameIndex = it.findViewById<NiceSpinner>(R.id.companyNameSpinner).mSelectedIndex
                        summaryStr = it.findViewById<EditText>(R.id.summary).text?.toString()?.trim()
                        // Same convention as the attendance codes: an index equal to the list size
                        // or an invalid one gives "", which the punch type check then rejects.
                        outdoorPunchType = try {
                            if (punchTypeIndex == outdoorPunchTypeList.size) "" else outdoorPunchTypeList[punchTypeIndex]
                        } catch (e: Exception) {
                            ""
                        }
                        val selectedScheduleType = scheduleTypeList[scheduleType]
                        if( scheduleEmployeeResponseArrayList.size != 0){
                            // scheduleNameList was built in the same order as
                            // scheduleEmployeeResponseArrayList, so the schedule spinner index
                            // selects the matching response.
                            selectedScheduleId = scheduleEmployeeResponseArrayList[scheduleNameIndex].id ?: ""
                            selectedScheduleName = scheduleEmployeeResponseArrayList[scheduleNameIndex].schedule_name.let { it ?: "" }
                        }
                        if(scheduleEmployeeResponseArrayList.size <= 0){
                            // The company index picks a client from whichever list filled the
                            // company spinner: unscheduled customers when no schedules exist,
                            // otherwise the flattened schedule clients.
                            if(unScheduledClientDetailList.size != 0)selectedClientId = unScheduledClientDetailList[companyNameIndex].id ?: -1
                        }else{
                            if(clientDetailList.size != 0) selectedClientId = clientDetailList[companyNameIndex].id ?: -1
                        }
                        if (TextUtils.isEmpty(strImgHead)) {
                            it.findViewById<TextView>(R.id.errorText).text = " **"+getString(R.string.outdoor_no_photo)
                            return
                        }else it.findViewById<TextView>(R.id.errorText).text = ""
                        if (outdoorPunchType.isEmpty()) {
                            it.findViewById<TextView>(R.id.errorText).text = " **"+getString(R.string.no_punch_type)
                            return
                        }else it.findViewById<TextView>(R.id.errorText).text = ""
                        // A typed company name is sent only for unscheduled punches; a scheduled
                        // punch identifies the client by id alone.
                        val companyName = if(selectedScheduleType == "Scheduled") "" else (findViewById<AutoCompleteTextView>(R.id.companyNameEt).text).toString()
                        if(selectedScheduleType == "Scheduled"){
                            if( selectedScheduleName.isNotEmpty() )
                                it.findViewById<TextView>(R.id.errorText).text = ""
                            if(selectedClientId < 0){
                                it.findViewById<TextView>(R.id.errorText).text =  " ** Client Name is required"
                                return
                            }else{
                                it.findViewById<TextView>(R.id.errorText).text = ""
                            }
                        }else{
                            // An unscheduled punch sends no schedule, even if one was picked
                            // before switching type.
                            selectedScheduleId = ""
                            selectedScheduleName = ""
                        }
                        if(summaryStr.isNullOrEmpty()){
                            it.findViewById<TextView>(R.id.errorText).text = " ** Please add Summary"
                            return
                        }else{
                            it.findViewById<TextView>(R.id.errorText).text = ""
                        }

                        LogUtil.d("validateSubmit"," " + outdoorPunchType + " selectedScheduleType "+selectedScheduleType+" selectedScheduleName "+
                                selectedScheduleName + " selectedScheduleId " + selectedScheduleId +
                                " selectedClientName " + selectedClientId + " ")
                        // The progress dialog opens before the location check and is closed again
                        // if no location is known.
                        showProgressDialog(true)
                        if (latCurrent == 0.0 || longCurrent == 0.0 || TextUtils.isEmpty(strAddressCurrent)) {
                            hideProgressDialog()
                            AppUtils.showToast(getContext(), getString(R.string.noLocation))
                            return
                        }
                        submitOutdoorPunchRecord(
                            scheduleType = selectedScheduleType,
                            scheduleId = selectedScheduleId,
                            clientId = selectedClientId,
                            summary = summaryStr,
                            selClientName = companyName,
                            isEnabled = true
                        )
                        // Closes right away; the request's callbacks update errorText and only
                        // make it visible again if the dialog is still showing.
                        dismiss()
                    }
                }
            }
        }

        /**
         * A plain capture intent with no output Uri, started from the activity so the thumbnail
         * result reaches MenuActivity.onActivityResult.
         */
        private fun fireIntent(requestCode:Int){
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            this@MenuActivity.startActivityForResult(intent, requestCode)
        }

        /**
         * Sends the outdoor punch with the local date ("yyyy-MM-dd") and time ("HH:mm:ss"),
         * schedule_type 0 for "Scheduled" and 1 otherwise, and punch_type 0 for the CHECK_IN name
         * and 1 for any other. Example: an unscheduled check-out sends schedule_type 1 and
         * punch_type 1 along with the typed client name.
         */
        private fun submitOutdoorPunchRecord(scheduleType:String,
                                             scheduleId:String,
                                             clientId: Int,
                                             summary: String?,
                                             selClientName:String,isEnabled:Boolean){
            // errorText is hidden while the request runs; onFailure writes the server message into
            // it and onFinish shows it again while the dialog is still open.
            dialogView?.findViewById<TextView>(R.id.errorText)?.visibility = View.GONE
            val strUrl = "${PreferencesUtils.getString("IPAddress")}BioTimeAppOutDoorManagement/soap"
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val params = SoapParams()

            val dateString = simpleDateFormat.format(Date())
            val timeString = timeFormat.format(Date())

            params.put("date",dateString)
            params.put("schedule_type",if(scheduleType != "Scheduled") 1 else 0)
            params.put("punch_type", if(outdoorPunchType != PunchTypeEnum.CHECK_IN.punchTypeName) 1 else 0)
            params.put("punch_time",timeString)
            // A blank id made only of spaces is sent as an empty string.
            val selScheduleId = if(scheduleId.isBlank()) "" else scheduleId
            params.put("schedule_id",selScheduleId)
            params.put("client_id",clientId)
            params.put("summary",summary)
            params.put("client_name",if(scheduleType == "Scheduled")"" else selClientName)
            params.put("longitude",PreferencesUtils.getString("location_lng"))
            params.put("latitude",PreferencesUtils.getString("location_lat"))
            params.put("capture", if (!TextUtils.isEmpty(strImgHead)) strImgHead else "")
            params.put("address",PreferencesUtils.getString("location_address"))
            LogUtil.d(TAG, "submitOutdoorPunchRecord ${params.getParamsList()}")
            SoapUtil.getInstance(this@MenuActivity).call(
                strUrl,
                "apply", params, isEnabled,
                null,
                object : SoapClient.ISoapUtilCallback {
                    override fun onSuccess(data: Any?, response: SoapSerializationEnvelope?, msg: String?) {
                        LogUtil.d(TAG, "onSuccess $data")
                        LogUtil.d("statusinformation"," " + latCurrent + " "
                                + longCurrent + " "
                                + strAddressCurrent)
                    }

                    override fun onFailure(e: Exception?, msg: String?) {
                        if (!TextUtils.isEmpty(msg)) {
                            dialogView?.findViewById<TextView>(R.id.errorText)?.text = "** "+msg
                        }
                    }

                    override fun onFinish(
                        code: String?, msg: String?
                    ) {
                        hideProgressDialog()
                        try {
                            if (isShowing) {
                                dialogView?.findViewById<TextView>(R.id.errorText)?.visibility = View.VISIBLE
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        }

        /**
         * Puts the photo into the outdoor or attendance image view; if the dialog's view has not
         * been built yet, the image is dropped.
         */
        fun setImageInsideDialog(avatar: Bitmap,isOutDoor:Boolean) {
            var img:ImageView? = null
            img = if(isOutDoor) dialogView?.findViewById<ImageView>(R.id.outdoor_img_camera_pp) else dialogView?.findViewById<ImageView>(R.id.img_camera_pp)
            if(img == null){
                return
            }
            img.setImageBitmap(avatar)
        }
    }

}
