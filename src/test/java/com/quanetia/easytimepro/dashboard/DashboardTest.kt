/*
 * Exercises the dashboard after login. It covers the punch settings and dialog, today's punch list
 * and its pull-to-refresh, the exception pie for month and week, and the map fix with its marker.
 * It also covers how mock locations are handled and where the recent-punches and menu buttons
 * lead. Expected values are asked of the server through ask(), so the checks follow whatever data
 * the server holds rather than fixed numbers. The Places shadow answers reverse geocoding, so
 * fix() decides the street the dashboard stores. The private helpers read the list after a forced
 * layout, read the pie's private data by reflection, and collect a dialog's text views in tree
 * order.
 */
package com.quanetia.easytimepro.dashboard

import com.quanetia.easytimepro.read
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.hedan.piechart_library.PieChartBean
import com.hedan.piechart_library.PieChartView
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.answered
import com.quanetia.easytimepro.activity.LoginActivity
import com.quanetia.easytimepro.activity.MainActivity
import com.quanetia.easytimepro.activity.MapsActivity
import com.quanetia.easytimepro.activity.MenuActivity
import com.quanetia.easytimepro.activity.RecentPunchesActivity
import com.quanetia.easytimepro.activity.RecentPunchesPerson
import com.quanetia.easytimepro.activity.outdoor.ScheduleEmployeeResponse
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(shadows = [Places::class])
class DashboardTest : AppTest() {
    private fun rows(main: MainActivity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.rlvRecordMain)
        // A RecyclerView creates its rows only when laid out, so it is measured and laid out at a
        // fixed 1080×2000 before its children are counted. Rows beyond that height would not be
        // counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun slices(main: MainActivity): List<String> {
        // Each slice is rendered as its colour in hex ARGB plus its trimmed label; for example,
        // colour 0xffff3366 with label " 2 " gives "ffff3366 2".
        return (main.findViewById<PieChartView>(R.id.pieView).read("data") as List<PieChartBean>).map { "${Integer.toHexString(it.color)} ${it.label.trim()}" }
    }

    /** The texts [view] shows, in order. */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The slices the dashboard should draw for the server's counts of [period]. */
    private fun expectedSlices(period: Int): List<String> {
        // Asks for the summary of the period as of now, in epoch seconds.
        val summary = ask("ClockIn", "pull_exception_summary", "period" to period, "current_day" to System.currentTimeMillis() / 1000) as JSONObject
        // These colours pair by index with the five counts below.
        val colours = listOf("ffff3366", "ffa2cb3c", "ff0494e3", "fff6b621", "ff5bd7a3")
        // Zero counts are dropped, so no empty slice is expected. For example, late 2, absent 1
        // and all others 0 give ["ffff3366 2", "ff0494e3 1"].
        return listOf("late_count", "early_leave_count", "absent_count", "leave_count", "overtime_count").withIndex()
            .filter { summary.getInt(it.value) > 0 }.map { "${colours[it.index]} ${summary.getInt(it.value)}" }
    }

    @Test
    fun theDashboardKeepsTheCompanysPunchSettingsAndOffersItsPunchTypesAndWorkCodes() {
        val main = login("1004", "david123")
        gps(true)
        val punch = punchDialog(main)
        // Login must have stored the company's flags as preferences: all three flags are "0",
        // attendance punching is 1 and outdoor is 0.
        assertEquals(listOf("0", "0", "0"), listOf("ISPhoto", "ISWorkCOde", "ISFuncationKey").map { PreferencesUtils.getString(it) })
        assertEquals(listOf(1, 0), listOf("ATTENDANCE_PUNCH_STATUS", "Outdoor_status").map { PreferencesUtils.getInt(it) })
        assertEquals("Overtime Out", text(punch, R.id.spinner_function))
        assertEquals("Home Office", text(punch, R.id.spinner_wordcode))
        // The punch-type group stays hidden for this user.
        assertEquals(View.GONE, punch.findViewById<View>(R.id.punchGroup).visibility)
    }

    @Test
    fun todaysPunchesAreListedAndPullingTheListReloadsThem() {
        val main = login("1003", "carla123")
        answered()
        // User 1003 has no punch today yet, so the list starts empty.
        assertEquals(0, rows(main).size)
        val time = System.currentTimeMillis() / 1000
        // The punch is written to the server directly, past the UI, so only a reload can bring it
        // into the list.
        ask("ClockIn", "upload_transaction", "punch_time" to time, "punch_type" to "0", "location" to "Hamburg office, reception")
        main.findViewById<TwinklingRefreshLayout>(R.id.twinklingRefreshLayout).startRefresh()
        // Polled, because the reload answers asynchronously.
        waitUntil("the punch") { rows(main).size == 1 }
        val row = rows(main)[0]
        // The row shows the punch time in TimeUtils.timedate's default format and the location
        // text unchanged.
        assertEquals(TimeUtils.timedate(time), text(row, R.id.tv_time_itemmain))
        assertEquals("Hamburg office, reception", text(row, R.id.tv_ads_itemmain))
    }

    @Test
    fun theStatisticsPieShowsTheExceptionsOfTheMonthOrTheWeek() {
        val main = login("1003", "carla123")
        // expectedSlices(2) is matched against the pie as first shown, and expectedSlices(1) after
        // rb_house_check_2 is tapped.
        val month = expectedSlices(2)
        waitUntil("the month's statistics") { slices(main) == month }
        main.findViewById<View>(R.id.rb_house_check_2).performClick()
        val week = expectedSlices(1)
        waitUntil("the week's statistics") { slices(main) == week }
        main.findViewById<View>(R.id.rb_house_check_1).performClick()
        // Going back must redraw the first period's slices rather than keep the week's.
        waitUntil("the month's statistics again") { slices(main) == month }
    }

    private fun tap(map: View, x: Float, y: Float) {
        // Both events share one timestamp and point, which makes a single tap.
        val now = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun theMapMarksTheFixAndKeepsItsPlaceAndATapOnItOpensTheMapScreen() {
        // The fix is set before login.
        fix(53.5436, 9.9886)
        val main = login("1003", "carla123")
        // The address is stored only after geocoding, so the preference is polled; the coordinates
        // are then stored as strings.
        waitUntil("the place of the fix") { PreferencesUtils.getString("location_address").contains("Am Sandtorkai 1") }
        assertEquals("53.5436", PreferencesUtils.getString("location_lat"))
        assertEquals("9.9886", PreferencesUtils.getString("location_lng"))
        assertFalse(PreferencesUtils.getBoolean("IsMock", true))
        val map = main.findViewById<MapView>(R.id.mMapView)
        // The camera's position is read from the map's saved state, under map_camera_lat and
        // map_camera_lng.
        val camera = Bundle().also { map.onSaveInstanceState(it) }
        assertEquals(53.5436, camera.getDouble("map_camera_lat"), 1e-6)
        assertEquals(9.9886, camera.getDouble("map_camera_lng"), 1e-6)
        @Suppress("UNCHECKED_CAST")
        val marker = (map.read("map")!!.read("markers") as List<Marker>).last()
        assertEquals("You Are Here" to LatLng(53.5436, 9.9886).toString(), marker.title to marker.position.toString())
        // A tap just above the centre and one near the lower-left corner must each open
        // MapsActivity.
        tap(map, map.width / 2f, map.height / 2f - 4)
        follow(main, MapsActivity::class.java)
        tap(map, 4f, map.height - 4f)
        follow(main, MapsActivity::class.java)
        // The title opens the map screen as well, and that screen's own map must centre on the
        // fix.
        main.findViewById<View>(R.id.tv_title_main).performClick()
        val full = follow(main, MapsActivity::class.java).findViewById<MapView>(R.id.mapView)
        waitUntil("the map screen's camera") { Bundle().also { full.onSaveInstanceState(it) }.getDouble("map_camera_lat") == 53.5436 }

        // with the permission taken back, the next start asks for it and the map starts on the grant
        val app = shadowOf(main.application)
        // Denying the permission before the next login makes the new dashboard request it.
        // Granting it and delivering the result by hand replays the grant callback.
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val again = follow(start(LoginActivity::class.java), MainActivity::class.java)
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        again.onRequestPermissionsResult(shadowOf(again).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The list is captured once and then polled, so the map must add to this same list rather
        // than replace it.
        val markers = again.findViewById<MapView>(R.id.mMapView).read("map")!!.read("markers") as List<*>
        waitUntil("the marker") { markers.isNotEmpty() }
    }

    @Test
    fun aMockFixIsNotTakenAndWithoutGpsThePunchAsksForTheLocationSettings() {
        val main = login("1003", "carla123")
        // A mock fix is refused: a warning toast, IsMock set to true and no latitude stored.
        fix(48.0, 11.0, mock = true)
        waitUntil("the warning") { toast() == "Detected proxy location." }
        assertTrue(PreferencesUtils.getBoolean("IsMock", false))
        assertEquals("", PreferencesUtils.getString("location_lat"))

        // With GPS off, tapping punch shows a dialog. Its first two texts are the GPS title and
        // note, and its last text view leads to the settings.
        gps(false)
        main.findViewById<View>(R.id.img_click).performClick()
        val texts = texts(dialog()!!.window!!.decorView)
        assertEquals(listOf(main.getString(R.string.GPSTitle), main.getString(R.string.GPSNote)), texts.take(2).map { it.text.toString() })
        texts.last().performClick()
        // That last text opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun aPunchWaitingForAFixIsDroppedWithItsWaitOnAMockFix() {
        gps(true)
        val main = login("1003", "carla123")
        // With GPS on but no fix yet, OK leaves a waiting dialog up; the mock fix below must
        // dismiss it.
        punchDialog(main).findViewById<View>(R.id.bt_ok).performClick()
        val waiting = dialog()!!
        assertTrue(waiting.isShowing)
        fix(48.0, 11.0, mock = true)
        waitUntil("the warning") { toast() == "Detected proxy location." }
        assertFalse(waiting.isShowing)
    }

    @Test
    fun theRecentPunchesOpenAsOnesOwnForAnEmployeeAndAsEveryonesOtherwise() {
        var main = login("1003", "carla123")
        main.findViewById<View>(R.id.ll_recent).performClick()
        // User 1003 gets their own list, with their pin passed as PersonPin.
        assertEquals("1003", follow(main, RecentPunchesPerson::class.java).intent.getStringExtra("PersonPin"))
        // Cleared between the logins, so the second user starts without the first user's info.
        AppUtils.resetUserInfo()
        main = login("1001", "anna123")
        main.findViewById<View>(R.id.ll_recent).performClick()
        // User 1001 gets the other list screen.
        follow(main, RecentPunchesActivity::class.java)
    }

    @Test
    fun theMenuButtonOpensTheMenuWithTheDaysSchedules() {
        val main = login("1003", "carla123")
        answered()
        main.findViewById<View>(R.id.base_menu).performClick()
        // Time is advanced before the menu is followed.
        later(1000)
        val menu = follow(main, MenuActivity::class.java)
        // The day's schedules travel as a serializable extra, and this user has exactly one.
        val schedules = menu.intent.getSerializableExtra("ScheduleEmployeeResponseList") as List<*>
        assertEquals("Hamburg customer visits", (schedules.single() as ScheduleEmployeeResponse).schedule_name)
    }
}
