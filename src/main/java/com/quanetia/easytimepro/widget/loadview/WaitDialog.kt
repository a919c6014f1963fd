package com.quanetia.easytimepro.widget.loadview

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A spinner with a message, shown while a request runs.
 */
class WaitDialog(context: Context, message: String) : Dialog(context) {

    init {
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        content.gravity = Gravity.CENTER
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        content.setPadding(padding, padding, padding, padding)
        content.addView(ProgressBar(context))
        content.addView(TextView(context).apply { text = message })
        setContentView(content)
    }

    companion object {
        @JvmStatic
        fun create(context: Context, message: String, cancelListener: DialogInterface.OnCancelListener?): WaitDialog {
            val dialog = WaitDialog(context, message)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnCancelListener(cancelListener)
            return dialog
        }
    }
}
