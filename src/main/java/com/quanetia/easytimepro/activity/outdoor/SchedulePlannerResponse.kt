/*
 * Serializable holder of a planner id, name and its detail entries.
 */
package com.quanetia.easytimepro.activity.outdoor

import java.io.Serializable

data class SchedulePlannerResponse(
    val id: Int? = null, val planner :String? = null, val planner_details:List<PlannerDetails> = ArrayList()
): Serializable
