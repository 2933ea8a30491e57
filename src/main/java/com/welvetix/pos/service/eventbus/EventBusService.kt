/*
 * Contract for an event bus that fires events and registers or removes handler functions.
 */
package com.welvetix.pos.service.eventbus

import com.welvetix.pos.service.Service
import kotlin.reflect.KFunction

interface EventBusService : Service {
  fun fire(event: Any)

  fun subscribe(subject: KFunction<Unit>)

  fun unsubscribe(subject: KFunction<Unit>)
}
