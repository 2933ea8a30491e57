/*
 * Reified shortcuts that register or remove a service under the type argument T rather than the
 * runtime class of the value passed.
 */
package com.welvetix.pos.service.locator

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.Service

@Throws(ZoopException::class)
inline fun <reified T : Service> InternalServiceLocator.addSingleton(instance: T) {
  // The given instance is returned on every create, so the singleton cache holds that same object.
  addSingleton(T::class, object : ServiceCreator<T> {
    override fun create(locator: LocatorAccessor): T {
      return instance
    }
  })
}

@Throws(ZoopException::class)
inline fun <reified T : Service> InternalServiceLocator.addSingleton(
  creator: ServiceCreator<T>
) {
  addSingleton(T::class, creator)
}

@Throws(ZoopException::class)
inline fun <reified T : Service> InternalServiceLocator.addTransient(
  creator: ServiceCreator<T>
) {
  addTransient(T::class, creator)
}

inline fun <reified T : Service> InternalServiceLocator.remove() {
  remove(T::class)
}
