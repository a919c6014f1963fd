/*
 * Captures the generic list type so Gson can parse recent-punch JSON arrays.
 */
package com.quanetia.easytimepro.activity

import com.quanetia.easytimepro.bean.RecentPunchesM
import com.google.gson.reflect.TypeToken

class RecentPunchesListType : TypeToken<List<RecentPunchesM?>?>()
