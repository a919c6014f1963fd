package com.quanetia.easytimepro.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import kotlin.math.hypot

/**
 * Opens a screen with a circle of colour that grows from the view that was tapped.
 */
object CircularAnimUtil {
    private const val DURATION = 400L

    fun startActivity(activity: Activity, intent: Intent, trigger: View?, @ColorRes colorRes: Int) {
        val decor = activity.window.decorView as ViewGroup
        if (trigger == null || !trigger.isAttachedToWindow) {
            activity.startActivity(intent)
            return
        }
        val location = IntArray(2)
        trigger.getLocationInWindow(location)
        val cx = location[0] + trigger.width / 2
        val cy = location[1] + trigger.height / 2
        val cover = ImageView(activity)
        cover.setBackgroundColor(ContextCompat.getColor(activity, colorRes))
        decor.addView(cover, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val radius = hypot(maxOf(cx, decor.width - cx).toFloat(), maxOf(cy, decor.height - cy).toFloat())
        val reveal = ViewAnimationUtils.createCircularReveal(cover, cx, cy, trigger.width / 2f, radius)
        reveal.duration = DURATION
        reveal.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                activity.startActivity(intent)
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                decor.postDelayed({ decor.removeView(cover) }, DURATION)
            }
        })
        reveal.start()
    }
}
