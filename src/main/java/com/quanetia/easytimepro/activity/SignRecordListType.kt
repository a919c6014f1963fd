/*
 * Gson type token for deserializing a JSON array into List<SignRecordM>.
 */
package com.quanetia.easytimepro.activity

import com.quanetia.easytimepro.bean.SignRecordM

import com.google.gson.reflect.TypeToken

class SignRecordListType : TypeToken<List<SignRecordM>>()
