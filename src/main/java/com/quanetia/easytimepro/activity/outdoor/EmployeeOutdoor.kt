package com.quanetia.easytimepro.activity.outdoor

/**
 * An employee whose outdoor visits may be reported, as outdoor_schedule_employee sends it; id is
 * what outdoor_schedule_report takes as employee_id.
 */
data class EmployeeOutdoor(val id: String = "", val emp_name: String? = null, val emp_code: String? = null)
