package com.quanetia.easytimepro.share

/**
 * The menu tile whose sub-menu is open.
 */
enum class OpenType {
    NONE, REQUEST, MY_STATUS, ANNOUNCEMENT, APPROVALS, OUTDOOR
}
