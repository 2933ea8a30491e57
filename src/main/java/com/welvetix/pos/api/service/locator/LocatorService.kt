package com.welvetix.pos.api.service.locator

import com.welvetix.pos.service.Service

/**
 * Exposes the accessor used to look up registered services by type.
 */
public interface LocatorService {
    public fun accessor(): LocatorAccessor
}

/**
 * Checks whether the service type [T] can be found
 * @return `true` if found, `false` otherwise
 */
public inline fun <reified T : Service> LocatorAccessor.has(): Boolean {
    return has(T::class)
}

/**
 * Gets the service type [T] from the registry
 * @return the found service instance
 */
public inline fun <reified T : Service> LocatorAccessor.get(): T {
    // Checked cast on the reified type: a found service of another type throws ClassCastException.
    return get(T::class) as T
}

/**
 * Gets the service type [T] from the registry
 * @return optional service instance, `null` if not found
 */
public inline fun <reified T : Service> LocatorAccessor.optional(): T? {
    // A found service of another type also yields null here.
    return optional(T::class) as? T
}
