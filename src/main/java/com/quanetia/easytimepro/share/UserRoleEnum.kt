package com.quanetia.easytimepro.share

/**
 * The roles the server gives a login; value is the stored "UserRole".
 */
enum class UserRoleEnum(val value: String) {
    EMPLOYEE("1"), ADMIN("2"), APPROVER("3")
}
