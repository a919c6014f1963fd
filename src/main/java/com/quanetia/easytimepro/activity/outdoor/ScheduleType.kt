package com.quanetia.easytimepro.activity.outdoor

/**
 * Which outdoor visits a report asks for: the scheduled ones (schedule_type 0) or the unscheduled
 * ones (schedule_type 1).
 */
enum class ScheduleType {
    SCHEDULED, UNSCHEDULED
}
