package androidx.lifecycle.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * Collects initializers for view models and builds a factory from them.
 */
class InitializerViewModelFactoryBuilder {
    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    /**
     * Adds an [initializer] for the view model of the given [clazz] class.
     */
    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (CreationExtras) -> T
    ) {
        // Each call appends, so repeated classes are kept; all initializers go to the factory in
        // insertion order.
        initializers += ViewModelInitializer(
            clazz.java,
            initializer
        )
    }

    /**
     * Creates a factory with all added initializers.
     */
    fun build(): ViewModelProvider.Factory =
        InitializerViewModelFactory(*initializers.toTypedArray())
}
