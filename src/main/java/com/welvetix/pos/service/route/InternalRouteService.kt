/*
 * In-memory route table keyed by path; adding an existing path replaces its controller.
 */
package com.welvetix.pos.service.route

class InternalRouteService : RouteService {

    private val controllers = mutableMapOf<String, Controller>()

    override fun add(path: String, controller: Controller) {
        controllers[path] = controller
    }

    override fun find(path: String): Controller? = controllers[path]

    override fun remove(path: String) {
        controllers.remove(path)
    }

    /**
     * Returns a snapshot list of paths that later route changes do not affect.
     */
    override fun all(): Iterable<String> = controllers.keys.toList()
}
