package com.quanetia.easytimepro.utils.superjson

import com.google.gson.Gson

object JsonUtil {
    /** The JSON object read into a new instance of cls. */
    fun jsonToBean(json: String, cls: Class<*>): Any? = Gson().fromJson(json, cls)
}
