package com.quanetia.easytimepro.requests

import com.quanetia.easytimepro.read
import android.app.Activity
import android.os.Looper
import android.view.View
import com.bigkoo.pickerview.lib.WheelView
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime

/*
 * Helpers of the tests of requests, approvals, schedule, attendance and reports: a tap, the
 * picker replacement driven as a user does (wheels, then the picker layout's OK button), and a
 * look into the stand-in server's store.
 */

/** Taps a view, then lets the main thread run what the tap posted (ButterKnife takes the next tap only then). */
fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Turns the options picker now shown to item [index] and presses its OK. */
fun Activity.pickOption(index: Int) {
    findViewById<WheelView>(R.id.options1).currentItem = index
    click(R.id.lay_ok_dialog)
}

/**
 * Turns the time picker now shown to [time] (a day up to the 28th, so any month holds it) and
 * presses its OK. Hidden wheels are turned too: the picker keeps their values (the second).
 */
fun Activity.pickTime(time: LocalDateTime) {
    val values = mapOf(R.id.year to time.year, R.id.month to time.monthValue, R.id.day to time.dayOfMonth,
        R.id.hour to time.hour, R.id.min to time.minute, R.id.second to time.second)
    for ((id, value) in values) {
        val wheel = findViewById<WheelView>(id)
        val adapter = wheel.adapter
        wheel.currentItem = (0 until adapter.itemsCount).first { adapter.getItem(it) == "%02d".format(value) }
    }
    click(R.id.lay_ok_dialog)
}

/** The applications the stand-in server holds, each as its fields by name. */
fun AppTest.applications(): List<Map<String, Any?>> {
    val list = server.store().read("applications") as List<*>
    return list.map { app -> app!!.javaClass.declaredFields.associate { it.name to app.read(it.name) } }
}
