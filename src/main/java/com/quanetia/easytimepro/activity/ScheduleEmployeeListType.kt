/*
 * Gson type token for deserializing a JSON array into List<ScheduleEmployeeResponse>.
 */
package com.quanetia.easytimepro.activity

import com.quanetia.easytimepro.activity.outdoor.ScheduleEmployeeResponse

import com.google.gson.reflect.TypeToken

class ScheduleEmployeeListType : TypeToken<List<ScheduleEmployeeResponse>>()
