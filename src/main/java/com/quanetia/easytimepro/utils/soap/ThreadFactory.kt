package com.quanetia.easytimepro.utils.soap

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The threads that SOAP calls run on.
 */
object ThreadFactory {
    private val executor: Executor = Executors.newCachedThreadPool()

    @JvmStatic
    fun getExecutorService(): Executor = executor
}
