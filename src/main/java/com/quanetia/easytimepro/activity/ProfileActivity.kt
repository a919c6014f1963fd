/*
 * Shows the user's profile and a selectable strip of daily work-time figures, both fetched over
 * SOAP from an endpoint built from the saved "IPAddress" preference. onCreate sets up the views,
 * draws an empty eight-slot selector, then issues the profile request followed by the work-time
 * request. The work-time response refills the two shared lists, redraws the selector and wires its
 * selection to setWorkTime, which reads listWorkTime by index. A "ReData" event repeats both
 * requests, while a RESULT_OK return from the settings screen repeats only the work-time request.
 */
package com.quanetia.easytimepro.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.ProfileM
import com.quanetia.easytimepro.bean.ProfileWorkTimeM
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import kotlinx.android.synthetic.main.activity_profile.*
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileActivity : BaseActivity() {
    /**
     * One item per day in server order; selector slot i maps to listWorkTime[i - 1] because
     * listStrings holds a blank slot at index 0.
     */
    private val listWorkTime = mutableListOf<ProfileWorkTimeM.ItemsBean>()
    private val listStrings = mutableListOf<String>()
    /**
     * Resolved once in initView and reused by both setComponents calls, where the first two slots
     * share color1 and every slot gets color0 as its second color.
     */
    private var color0 = 0
    private var color1 = 0
    private var color2 = 0
    private var color3 = 0
    private var color4 = 0
    private var color5 = 0
    private var color6 = 0
    private var color7 = 0

    companion object {
        // Request code used when opening SettingActivity
        private const val SETTINGS_UPDATE_REQUEST = 99
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        tag = ProfileActivity::class.java.name
        initView()
        // Paired with the unregister in onDestroy so events stop reaching this activity once it is
        // destroyed.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initView() {
        //更换标题
        changeTitle(resources.getString(R.string.Profile))

        initBaseMenuView()
        initBaseRefreshView()
        base_menu.visibility = View.VISIBLE
        base_menu.setOnClickListener {
            finish()
        }
        refresh.visibility = View.VISIBLE
        refresh.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.img_set))
        refresh.setOnClickListener {
            // The result comes back through onActivityResult under this same request code.
            startActivityForResult(Intent(context, SettingActivity::class.java), SETTINGS_UPDATE_REQUEST)
        }

        color0 = ContextCompat.getColor(this, R.color.main)
        color1 = ContextCompat.getColor(this, R.color.bg_default01)
        color2 = ContextCompat.getColor(this, R.color.bg_default02)
        color3 = ContextCompat.getColor(this, R.color.bg_default03)
        color4 = ContextCompat.getColor(this, R.color.bg_default04)
        color5 = ContextCompat.getColor(this, R.color.bg_default05)
        color6 = ContextCompat.getColor(this, R.color.bg_default06)
        color7 = ContextCompat.getColor(this, R.color.bg_default07)

        try {
            // Both lists are still empty here, so the selector gets count 0 and no labels until
            // the work-time response redraws it.
            layout_navigation.setComponents(8, listWorkTime.size, listStrings.toTypedArray(),
                intArrayOf(color1, color1, color2, color3, color4, color5, color6, color7),
                intArrayOf(color0, color0, color0, color0, color0, color0, color0, color0))
            layout_navigation.setPercent(7)
            layout_navigation.setChecked(1)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The flag reaches only the profile call; the work-time call always passes false.
        getData(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(message: MessageEvent) {
        val name = message.name
        // A null or empty name returns early, and only "ReData" triggers a reload, with the flag
        // false.
        if (TextUtils.isEmpty(name)) return
        if (name == "ReData") {
            getData(false)
        }
    }

    private fun getData(show: Boolean) {
        getPersonalInformation(show)
    }

    private fun getPersonalInformation(show: Boolean) {
        // The stored address is prefixed to the path with no separator added. Both failure and
        // finish callbacks are empty, so a failed profile request leaves the fields as they were.
        SoapUtil.getInstance(this).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppProfile/soap",
            "profile", null, show, ProfileM::class.java, object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, method: String?) {
                    LogUtil.d(tag, "getPersonalInformation onSuccess $result")
                    showData(result as ProfileM)
                }

                override fun onFailure(e: Exception?, str: String?) {
                }

                override fun onFinish(method: String?, str_result_Code: String?) {
                }
            })

        // Issued right after the profile call, without using its result; each response fills
        // different views.
        getWorkTimeData()
    }

    //获取数据，并且更新界面
    private fun getWorkTimeData() {
        val url = PreferencesUtils.getString("IPAddress") + "BioTimeAppProfile/soap"
        val params = SoapParams()
        // The current time is sent in whole seconds since the epoch.
        params.put("current_day", System.currentTimeMillis() / 1000)

        SoapUtil.getInstance(this).call(url, "work_time", params, false,
            ProfileWorkTimeM::class.java, object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, method: String?) {
                    LogUtil.d(tag, "BioTimeAppProfile $result")

                    val workTime = result as ProfileWorkTimeM
                    listWorkTime.clear()
                    listStrings.clear()
                    // The !! throws if items is null.
                    listWorkTime.addAll(workTime.items!!)
                    // Shows the last day's values, the slot checked below, before the selector is
                    // rebuilt. With an empty list this does nothing.
                    setWorkTime(listWorkTime.size - 1)

                    val totalWorkTime = workTime.total_work_time

                    if (!TextUtils.isEmpty(totalWorkTime)) {
                        if (totalWorkTime!!.contains(":")) {
                            // For example "38:15" puts "38" in the hours view and "15" in the
                            // minutes view; text without a colon leaves both unchanged.
                            val hoursAndMinutes = totalWorkTime.split(":".toRegex()).toTypedArray()
                            tv_htime_pf.text = hoursAndMinutes[0]
                            tv_mtime_pf.text = hoursAndMinutes[1]
                        }
                    }

                    for (item in listWorkTime) {
                        listStrings.add(item.work_time!!)
                    }
                    if (listStrings.size > 0) {
                        // The blank leading slot makes slot 1 the first day. With no items no
                        // blank is added, and the padding below fills all eight.
                        listStrings.add(0, " ")
                    }

                    //不足7天站位
                    val count = listWorkTime.size
                    // For example 5 items give 1 blank + 5 labels + 2 padding = 8 slots. With more
                    // than 7 items the list is longer than 8 and is not trimmed.
                    if (listStrings.size < 8) {
                        for (i in listStrings.size until 8) {
                            listStrings.add(" ")
                        }
                    }

                    try {
                        layout_navigation.setComponents(8, count, listStrings.toTypedArray(),
                            intArrayOf(color1, color1, color2, color3, color4, color5, color6, color7),
                            intArrayOf(color0, color0, color0, color0, color0, color0, color0, color0))
                        // Computes ((2 * count - 1) * (90 / 7) / 180) * 100, truncated toward
                        // zero; for count 7 that is 13 * 12.857 / 180 * 100 = 92.86, giving 92.
                        layout_navigation.setPercent((((count + count - 1).toFloat() * (90 / 7F) / 180) * 100).toInt())
                        // Selects slot count, the last day, which matches the setWorkTime(size -
                        // 1) call above.
                        layout_navigation.setChecked(count)
                        // Subtracting 1 undoes the blank slot; choosing slot 0 gives -1, which
                        // setWorkTime ignores.
                        layout_navigation.setOnCheckedChangeListener { index, _, _ ->
                            setWorkTime(index - 1)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        LogUtil.d(e.message)
                    }

                }

                override fun onFailure(e: Exception?, str: String?) {
                    LogUtil.e(tag, "onFailure BioTimeAppProfile$str")
                }

                override fun onFinish(str_result_Code: String?, str_msg: String?) {
                    LogUtil.d(tag, "onFinish  str_result_Code $str_result_Code str_msg $str_msg")
                }
            })
    }

    private fun showData(data: ProfileM) {
        // The !! throws if photo is null. With both caches turned off the image is fetched again
        // on every call, and the same icon shows while loading and on error.
        val request = Glide.with(context).asBitmap().load(AppUtils.getImgUrl(data.photo!!))
        request.diskCacheStrategy(DiskCacheStrategy.NONE)
        request.skipMemoryCache(true)
        request.placeholder(R.mipmap.ic_action_37)
        request.error(R.mipmap.ic_action_37)
        request.into(img_head_pf)

        tv_name_pf.text = data.name
        tv_workno_pf.text = data.pin
        tv_department_pf.text = data.department
        tv_desig_pf.text = data.position
        tv_ads_pf.text = data.area
    }

    fun setWorkTime(index: Int) {
        // getOrNull returns null for any index outside the list, including -1, so the texts keep
        // their previous values.
        val item = listWorkTime.getOrNull(index) ?: return
        tv_worktime_pf.text = item.work_time
        tv_remaining_pf.text = item.remaining_time
        tv_overtime_pf.text = item.overtime
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the settings request refetches work time; the profile is not
        // reloaded.
        if (resultCode == RESULT_OK && requestCode == SETTINGS_UPDATE_REQUEST) {
            layout_navigation.invalidate()
            getWorkTimeData()
            LogUtil.d(tag, "onActivityResult  $requestCode resultCode $resultCode")
        }
    }
}
