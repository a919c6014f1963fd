/*
 * Gives Gson the full generic type List<SignRecordM>, so a JSON array can be parsed into sign
 * records.
 */
package com.quanetia.easytimepro.activity

import com.google.gson.reflect.TypeToken
import com.quanetia.easytimepro.bean.SignRecordM

class CurrentDataListType : TypeToken<List<SignRecordM>>()
