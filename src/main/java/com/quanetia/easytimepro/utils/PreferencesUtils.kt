/*
 * Reads and writes settings in the private SharedPreferences file "EasyTimePro". The file is
 * fetched through the application context on each access, so no call may come before the
 * application's onCreate has set that context. Writes use apply, so they reach disk in the
 * background.
 */
package com.quanetia.easytimepro.utils

import android.content.Context
import android.content.SharedPreferences
import com.quanetia.easytimepro.base.EasyTimeProApplication

/**
 * The app's settings and login state, kept in one SharedPreferences file.
 */
object PreferencesUtils {
    private val preferences: SharedPreferences
        get() = EasyTimeProApplication.context.getSharedPreferences("EasyTimePro", Context.MODE_PRIVATE)

    /** The stored text, or "" when none is stored. */
    @JvmStatic
    fun getString(key: String): String = getString(key, "")

    @JvmStatic
    fun getString(key: String, defValue: String): String = preferences.getString(key, defValue) ?: defValue

    @JvmStatic
    fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean = false): Boolean = preferences.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    /**
     * A key that was never stored gives 0, which callers cannot tell apart from a stored 0.
     */
    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }
}
