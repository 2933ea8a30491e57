package com.welvetix.pos.api.service.locator

/**
 * Exposes the accessor used to look up registered services by type.
 */
public interface LocatorService {
    public fun accessor(): LocatorAccessor
}
