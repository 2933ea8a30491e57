package com.welvetix.pos.service.locator

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.service.Service
import kotlin.reflect.KClass

class InternalServiceLocatorAccessor(
  private val locator: InternalServiceLocator
) : LocatorAccessor() {
  override fun has(klass: KClass<*>) = locator.isServiceRegistered(klass)

  /**
   * For a registered class this always yields an instance; an unregistered one throws
   * IllegalArgumentException.
   */
  override fun get(klass: KClass<*>): Service = locator.createOrGetService(klass)!!

  override fun optional(klass: KClass<*>): Service? {
    // Returns null instead of throwing when nothing is registered for klass.
    return if (has(klass)) get(klass) else null
  }
}
