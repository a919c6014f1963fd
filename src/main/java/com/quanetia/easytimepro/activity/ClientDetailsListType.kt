/*
 * Gson type token for deserializing a JSON array into List<ClientDetails>.
 */
package com.quanetia.easytimepro.activity

import com.quanetia.easytimepro.activity.outdoor.ClientDetails

import com.google.gson.reflect.TypeToken

class ClientDetailsListType : TypeToken<List<ClientDetails>>()
