package com.quanetia.easytimepro.base

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

/**
 * The application: keeps its context for the code that has none at hand.
 */
class EasyTimeProApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }
}
