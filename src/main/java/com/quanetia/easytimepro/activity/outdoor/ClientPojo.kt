/*
 * Serializable holder for a client's name, numeric id and customer id.
 */
package com.quanetia.easytimepro.activity.outdoor

import java.io.Serializable

data class ClientPojo(val customer_name: String? = null, val id: Int? = null, val cust_id: String? = null) :
    Serializable
