/*
 * Holds one client's contact, branch and location data; every field is nullable and defaults to
 * null, and Serializable lets it be passed through Java serialization.
 */
package com.quanetia.easytimepro.activity.outdoor

import java.io.Serializable

data class ClientDetails(
    val address: String? = null,
    val contact_person: String? = null,
    val contact_no: String? = null,
    val latitude: Double? = null,
    val id: Int? = null,
    val customer_name: String? = null,
    val cust_id: String? = null,
    val logo: String? = null,
    val branch: String? = null,
    val longitude: Double? = null,
    val punch_radius: Double? = null
): Serializable
