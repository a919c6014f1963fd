/*
 * Supplies five fixed colours parsed from hex strings; callers invoke the shared instance like a
 * function.
 */
package com.quanetia.easytimepro.activity

import android.graphics.Color

/**
 * Supplies the fixed list of colours.
 */
internal class ColorPalette : () -> IntArray {
    override operator fun invoke(): IntArray{
        // Builds a new array on every call.
        return intArrayOf(
            Color.parseColor("#ff3366"),Color.parseColor("#a2cb3c"),
            Color.parseColor("#0494e3"),Color.parseColor("#f6b621"),
            Color.parseColor("#5bd7a3")
        )
    }

    companion object {
        val instance = ColorPalette()
    }
}
