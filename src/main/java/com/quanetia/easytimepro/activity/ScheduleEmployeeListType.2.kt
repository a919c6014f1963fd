package com.quanetia.easytimepro.activity

import com.google.gson.reflect.TypeToken
import com.quanetia.easytimepro.activity.outdoor.ScheduleEmployeeResponse

class ScheduleEmployeeListType : TypeToken<List<ScheduleEmployeeResponse>>()
