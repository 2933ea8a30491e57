/*
 * Registry contract that maps path strings to controllers, with lookup, removal and listing of
 * paths.
 */
package com.welvetix.pos.service.route

import com.welvetix.pos.service.Service

interface RouteService : Service {

  fun add(path: String, controller: Controller)

  fun find(path: String): Controller?

  fun remove(path: String)

  fun all(): Iterable<String>
}
