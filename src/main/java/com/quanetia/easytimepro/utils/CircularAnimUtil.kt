/*
 * Starts an activity behind a growing circle of colour. startActivity puts an oval on the window's
 * decor at the centre of the tapped view and scales it until it covers the window. It then
 * launches the intent with a fade and removes the circle after one more duration.
 */
package com.quanetia.easytimepro.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
        val cx = location[0] + trigger.width / 2f
        val cy = location[1] + trigger.height / 2f
        // The circle starts as wide as the trigger's longer side, and at least 1 pixel, so the
        // scale below never divides by zero.
        val start = maxOf(trigger.width, trigger.height, 1)
        val circle = View(activity)
        circle.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(activity, colorRes))
        }
        decor.addView(circle, FrameLayout.LayoutParams(start, start))
        circle.x = cx - start / 2f
        circle.y = cy - start / 2f
        // The scale is set so the diameter becomes twice the distance to the farthest window
        // corner. With the centre of a 1080x1920 window and a 100-pixel start, hypot(540, 960) is
        // about 1101, which gives a scale of about 22.
        val scale = 2 * hypot(maxOf(cx, decor.width - cx), maxOf(cy, decor.height - cy)) / start
        val grow = AnimatorSet()
        grow.playTogether(ObjectAnimator.ofFloat(circle, "scaleX", 1f, scale), ObjectAnimator.ofFloat(circle, "scaleY", 1f, scale))
        grow.duration = DURATION
        grow.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                activity.startActivity(intent)
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                decor.postDelayed({ decor.removeView(circle) }, DURATION)
            }
        })
        grow.start()
    }
}
