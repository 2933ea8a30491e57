/*
 * A Plugin that is also a Service; it is not a singleton unless a subclass overrides isSingleton.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.service.Service

abstract class ServicePlugin(parameters: Parameters) : Plugin(parameters),
    Service {
    open fun isSingleton() = false
}
