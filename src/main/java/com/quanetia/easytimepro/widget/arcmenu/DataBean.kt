package com.quanetia.easytimepro.widget.arcmenu

import androidx.annotation.DrawableRes

/**
 * One item of a CustomArcMenu: its icon and its name.
 */
class DataBean(@DrawableRes val imgId: Int, val name: String)
