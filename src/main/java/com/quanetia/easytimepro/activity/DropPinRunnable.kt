package com.quanetia.easytimepro.activity

import android.os.Handler
import android.os.SystemClock
import android.view.animation.BounceInterpolator

import com.google.android.gms.maps.model.Marker

/**
 * Class to animate dropping the pin marker onto the Google maps
 * @property startTime start of the animation
 * @property duration length of the animation
 * @property handler Handler
 */
class DropPinRunnable(
    private val startTime: Long,
    private val interpolator: BounceInterpolator,
    private val duration: Int,private val marker: Marker,private val handler: Handler
) : Runnable {

    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - startTime
        // t falls from 1 to 0 as the bounce plays over duration ms. It is clamped at 0 once
        // elapsed passes duration.
        val t = Math.max(
            1 - interpolator.getInterpolation(elapsed.toFloat() / duration),
            0f
        )
        // The second argument is 1 + 14 * t: 15 at t = 1, down to 1.0 at t = 0.
        marker.setAnchor(0.5f, 1.0f + 14 * t)

        // Reposts every 15 ms until t reaches 0.
        if (t > 0.0) {
            // Post again 15ms later.
            handler.postDelayed(this, 15)
        } else {
            marker.showInfoWindow()
        }
    }
}
