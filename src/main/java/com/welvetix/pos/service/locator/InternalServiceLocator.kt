/*
 * Registry that maps service classes to creators and builds services on request, keeping singleton
 * instances in a cache. Each class is registered once, through addSingleton or addTransient.
 * createOrGetService then either returns the cached singleton, creating it on first use, or builds
 * a new transient on every call. Creators receive a fresh accessor wrapping this locator, so they
 * can resolve other services.
 */
package com.welvetix.pos.service.locator

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.api.service.locator.LocatorService
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.Service
import kotlin.reflect.KClass

class InternalServiceLocator : LocatorService {
  private val CATEGORY = "InternalServiceLocator"

  private val creators = mutableMapOf<KClass<*>, Instantiator>()
  private val serviceInstances = mutableMapOf<KClass<*>, Service>()

  data class Instantiator(
    val isSingleton: Boolean,
    val creator: ServiceCreator<*>
  )

  @Throws(ZoopException::class)
  fun <T : Service> addSingleton(
    klass: KClass<*>,
    creator: ServiceCreator<T>
  ) {
    registerService(klass, Instantiator(true, creator))
  }

  @Throws(ZoopException::class)
  fun <T : Service> addTransient(
    klass: KClass<*>,
    creator: ServiceCreator<T>
  ) {
    registerService(klass, Instantiator(false, creator))
  }

  @Throws(ZoopException::class)
  private fun registerService(klass: KClass<*>, instantiator: Instantiator) {
    throwsIfAlreadyRegistered(klass)
    creators[klass] = instantiator
  }

  @Throws(ZoopException::class)
  private fun throwsIfAlreadyRegistered(klass: KClass<*>) {
    // A second registration for the same class throws, even when the two registrations differ in
    // lifetime.
    if (creators.containsKey(klass)) {
      throw ZoopException("service for $klass already registered")
    }
  }

  /**
   * The creator and any cached singleton are dropped, so a service registered again is created
   * anew.
   */
  fun remove(klass: Any) {
    // Keys are KClass values, so an argument of any other kind matches nothing.
    creators.remove(klass)
    serviceInstances.remove(klass)
  }

  fun isServiceRegistered(klass: Any): Boolean {
    return creators.containsKey(klass)
  }

  internal fun createOrGetService(klass: KClass<*>): Service? {
    // An unregistered class raises IllegalArgumentException here, not ZoopException.
    val instantiator = creators[klass]
      ?: throw IllegalArgumentException("non registered \"$klass\" as service")
    // This is true only on the first request for a singleton: two calls for one singleton run its
    // creator once, while two calls for a transient run it twice.
    val shouldCreate = instantiator.isSingleton && !serviceInstances.containsKey(klass)

    return when {
      instantiator.isSingleton -> {
        if (shouldCreate) {
          serviceInstances[klass] = instantiator.creator.create(accessor())
        }
        serviceInstances[klass]
      }
      else -> instantiator.creator.create(accessor())
    }
  }

  override fun accessor(): LocatorAccessor {
    return InternalServiceLocatorAccessor(this)
  }

  internal fun clear() {
    creators.clear()
    serviceInstances.clear()
  }
}
