/*
 * Holds one employee's schedule assignment as received, with every field nullable and defaulting
 * to null, and is Serializable so it can travel as an Intent extra.
 */
package com.quanetia.easytimepro.activity.outdoor

import java.io.Serializable

data class ScheduleEmployeeResponse(
    val end_date: String? = null,
    val schedule_details: List<ScheduleDetails>? = null,
    val emp_code: String? = null,
    val employee_id: String? = null,
    val employee_name: String? = null,
    val id: String? = null,
    val assigned_by: String? = null,
    val schedule_name: String? = null,
    val start_date: String? = null,
    val photo: String? = null
) : Serializable
