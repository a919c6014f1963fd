package com.quanetia.easytimepro.activity

/**
 * The tabs of My Status; value is the approve_status asked of my_application (1 pending,
 * 2 approved, 3 rejected). The APPROVALS tab opens on its approved list.
 */
enum class ApproveType(val value: Int) {
    PENDING(1), APPROVALS(2), APPROVED(2), REJECTED(3)
}
