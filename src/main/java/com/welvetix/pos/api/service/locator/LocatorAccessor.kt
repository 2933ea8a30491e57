package com.welvetix.pos.api.service.locator

import com.welvetix.pos.multiplatform.createPropertyInspector
import com.welvetix.pos.service.Service
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * Contract for accessing services by in common ways
 * (instead of using the [inline] fun approach)
 */
public abstract class LocatorAccessor {
    /**
     * Searches for the service of type [klass]
     * and return it, or null if not found
     * @param klass the type to use in lookup
     * @return the found service, or `null`
     */
    public abstract fun <T : Any> optional(klass: KClass<T>): T?

    /**
     * Searches for the service of type [klass]
     * and return it.
     * @param klass the type to use in lookup
     * @return the found service
     */
    public abstract operator fun <T : Any> get(klass: KClass<T>): T

    /**
     * Checks if there is any service instance that matches
     * the requested service's type [klass]
     * @param klass the type to use in lookup
     * @return `true` if found one, `false` otherwise
     */
    public abstract fun has(klass: KClass<*>): Boolean

    /**
     * Chooses the delegate once, when the property is declared, from whether its declared type is
     * nullable.
     */
    public inner class ByDelegator<R, T : Service> {
        @Suppress("UNCHECKED_CAST")
        public operator fun provideDelegate(
            thisRef: R,
            property: KProperty<*>
        ): ReadOnlyProperty<R, T> {
            val optional = property.createPropertyInspector().isNullable
            // A nullable property gets a delegate that yields null when no service matches,
            // instead of failing.
            return (if (optional) NullableProperty<R, T>() else NotNullableProperty<R, T>()) as ReadOnlyProperty<R, T>
        }
    }

    private inner class NotNullableProperty<R, T : Service> : ReadOnlyProperty<R, T> {
        @Suppress("UNCHECKED_CAST")
        override operator fun getValue(thisRef: R, property: KProperty<*>): T {
            // The lookup key is the property's declared type, resolved again on every read.
            val klass = property.createPropertyInspector().classifier as KClass<*>
            // Goes through get, so a missing service is handled however get handles it.
            return this@LocatorAccessor[klass] as T
        }
    }

    private inner class NullableProperty<R, T : Service> : ReadOnlyProperty<R, T?> {
        @Suppress("UNCHECKED_CAST")
        override operator fun getValue(thisRef: R, property: KProperty<*>): T? {
            val klass = property.createPropertyInspector().classifier as KClass<*>
            // Checking has first gives null for a missing service; as? also gives null if the
            // match isn't a T.
            return if (this@LocatorAccessor.has(klass))
                this@LocatorAccessor[klass] as? T else null
        }
    }

    /** Delegate provider **/
    public fun <R, T : Service> by(): ByDelegator<R, T> {
        return ByDelegator()
    }
}
