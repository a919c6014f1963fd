package androidx.lifecycle.v0

import androidx.lifecycle.m0
import androidx.lifecycle.n0
import kotlin.reflect.KClass

/**
 * Collects initializers for view models and builds a factory from them.
 */
class c_2 {
    private val a_4 = mutableListOf<f_2<*>>()

    /**
     * Adds an [initializer] for the view model of the given [clazz] class.
     */
    fun <T : m0> a(
        clazz: KClass<T>,
        initializer: (a) -> T
    ) {
        // Each call appends, so repeated classes are kept; all initializers go to the factory in
        // insertion order.
        a_4 += f_2(
            clazz.java,
            initializer
        )
    }

    /**
     * Creates a factory with all added initializers.
     */
    fun b(): n0.b =
        androidx.lifecycle.v0.b(*a_4.toTypedArray())
}
