/*
 * Gives Gson the full generic type List<ClientDetails>, so a JSON array can be parsed into client
 * details.
 */
package com.quanetia.easytimepro.activity

import com.google.gson.reflect.TypeToken
import com.quanetia.easytimepro.activity.outdoor.ClientDetails

class CompaniesDataType : TypeToken<List<ClientDetails>>()
