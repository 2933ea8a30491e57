/*
 * Builds a service, resolving its dependencies through the supplied locator accessor.
 */
package com.welvetix.pos.service.locator

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.service.Service

fun interface ServiceCreator<T : Service> {
  fun create(locator: LocatorAccessor): T
}
