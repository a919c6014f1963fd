package com.quanetia.easytimepro.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * An on/off switch with its label; its state is set with setChecked and read with isChecked.
 */
class SwitchButton(context: Context, attrs: AttributeSet?) : SwitchCompat(context, attrs)
