/*
 * Exposes the locator through LocatorAccessor: get throws for an unregistered class, while
 * optional checks registration first and returns null instead.
 */
package com.welvetix.pos.service.locator

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.service.Service
import kotlin.reflect.KClass

class InternalServiceLocatorAccessor(
  private val locator: InternalServiceLocator
) : LocatorAccessor() {
  override fun has(klass: KClass<*>) = locator.isServiceRegistered(klass)

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> get(klass: KClass<T>): T = locator.createOrGetService(klass)!! as T

  override fun <T : Any> optional(klass: KClass<T>): T? {
    return if (has(klass)) get(klass) else null
  }
}
