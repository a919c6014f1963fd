/*
 * Gson type token for deserializing a JSON array into List<CategoryM>.
 */
package com.quanetia.easytimepro.activity

import com.quanetia.easytimepro.bean.CategoryM

import com.google.gson.reflect.TypeToken

class WorkCodeListType : TypeToken<List<CategoryM>>()
