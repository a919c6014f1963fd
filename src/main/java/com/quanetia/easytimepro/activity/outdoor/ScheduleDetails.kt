/*
 * Has the same fields as PlannerDetails, but uses a read-only List and a camelCase clientId.
 */
package com.quanetia.easytimepro.activity.outdoor

import java.io.Serializable

data class ScheduleDetails(
    val inclock: String?=null,
    val client_details: List<ClientDetails>?=null,
    val outclock: String?=null,
    val dates: String?=null,
    val clientId: Int?=null
):Serializable
