/*
 * Gson type token for deserializing a JSON array into List<ClientPojo>.
 */
package com.quanetia.easytimepro.activity

import com.quanetia.easytimepro.activity.outdoor.ClientPojo

import com.google.gson.reflect.TypeToken

class ClientPojoListType : TypeToken<List<ClientPojo>>()
