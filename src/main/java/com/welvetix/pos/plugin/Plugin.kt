/*
 * Base class for plugins. Subclasses must supply version, target API, database reset and
 * termination, and may override initialize and configureCapability. Service lookups go through the
 * accessor that the locator in Parameters hands out. An atomic flag records initialization:
 * subclasses set it, and anyone can read it.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.service.Service
import com.welvetix.pos.type.Capability
import com.welvetix.pos.type.CapabilityEvaluatorContainer
import com.welvetix.pos.type.Version
import com.welvetix.pos.utils.AtomicBoolean

abstract class Plugin protected constructor(private val parameters: Parameters) {


    private val initialized = AtomicBoolean(false)


    protected fun <R, T : Service> locator():
            LocatorAccessor.ByDelegator<R, T> {
        return locatorAccessor()
            .ByDelegator()
    }


    protected fun locatorAccessor(): LocatorAccessor {
        return parameters.locator.accessor()
    }


    private fun getPluginName(): String {
        return this::class.simpleName ?: this::class.toString()
    }


    protected fun setIsInitialized(value: Boolean) {
        // The expected value is the opposite of the new one, so the flag changes only when it
        // differs; a repeated call with the same value leaves it as it is.
        initialized.compareAndSet(!value, value)
    }


    val isInitialized: Boolean
        get() = initialized.get()


    val capability: Capability
        get() {
            val container = CapabilityEvaluatorContainer()
            configureCapability(container)
            return Capability(container)
        }


    protected open fun configureCapability(container: CapabilityEvaluatorContainer) {
    }


    abstract val version: Version


    abstract val targetApi: TargetApi


    open fun initialize() {
    }


    abstract fun resetDatabaseIfNecessary()


    abstract fun terminate()


    data class TargetApi(
        val major: String,
        val minor: String,
        val patch: String
    ) {
        // Joins the three parts with dots, so major "1", minor "4" and patch "0" give "1.4.0".
        override fun toString(): String {
            return "$major.$minor.$patch"
        }
    }
}
