package com.quanetia.easytimepro.activity

/**
 * The outdoor punch types, in the order the punch dialog lists them; punchTypeName is the text
 * shown (and compared) for each.
 */
enum class PunchTypeEnum(val punchTypeName: String) {
    CHECK_IN("Check In"), CHECK_OUT("Check Out")
}
