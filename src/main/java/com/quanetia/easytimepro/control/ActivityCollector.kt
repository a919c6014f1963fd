package com.quanetia.easytimepro.control

import android.app.Activity

/**
 * The activities that are open, so that the app can tell which screens run and close them.
 */
object ActivityCollector {
    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun isContainsActivity(cls: Class<*>): Boolean = activities.any { it.javaClass == cls }

    fun finishAll() {
        activities.toList().forEach { if (!it.isFinishing) it.finish() }
        activities.clear()
    }

    fun finishAllExceptOne(cls: Class<*>) {
        activities.filter { it.javaClass != cls }.forEach {
            if (!it.isFinishing) it.finish()
            activities.remove(it)
        }
    }
}
