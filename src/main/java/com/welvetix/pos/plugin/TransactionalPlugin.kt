/*
 * Provides a base for payment plugins. Initialize registers a pay route named after the concrete
 * class, then calls onInitialize. Terminate removes that route, then calls onTerminate. Each
 * request on the route runs the activation steps unless isTerminalActive returns true, then runs
 * the pre, main and post transaction hooks in that order. Subclasses supply the activation, the
 * transaction and the lifecycle hooks.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.route.RouteService
import com.welvetix.pos.type.Request

abstract class TransactionalPlugin(
    parameters: Parameters,
) : Plugin(parameters) {

    /**
     * simpleName is null for anonymous classes, so those fall back to the fixed name; a subclass
     * named CardPlugin gets the route "CardPlugin/pay".
     */
    private val pluginName = this::class.simpleName ?: "TransactionalPlugin"
    private val payRoute = "$pluginName/pay"

    private val route by locator<TransactionalPlugin, RouteService>()
    private val configuration by locator<TransactionalPlugin, ConfigurationService>()

    final override fun initialize() {
        super.initialize()

        registerRoutes()
        onInitialize()
    }

    private fun registerRoutes() {
        route.add(payRoute, PayController())
    }

    private suspend fun ensureTerminalActive() {

        // Checks for terminal activation and does terminal
        // activation steps if active is false

        if (isTerminalActive()) return

        preTerminalActive(configuration)

        activeTerminal(configuration)

        postTerminalActive(configuration)

    }

    private suspend fun internalMakeTransaction(request: Request) {

        preTransaction(request)

        makeTransaction(request)

        postTransaction(request)

    }

    final override fun terminate() {
        unregisterRoutes()
        onTerminate()
    }

    private fun unregisterRoutes() {
        route.remove(payRoute)
    }

    abstract suspend fun isTerminalActive(): Boolean

    abstract suspend fun activeTerminal(configuration: ConfigurationService)

    open suspend fun preTransaction(request: Request) {
    }

    abstract suspend fun makeTransaction(request: Request)

    open suspend fun postTransaction(request: Request) {
    }

    // Callbacks

    open suspend fun preTerminalActive(configuration: ConfigurationService) {
    }

    open suspend fun postTerminalActive(configuration: ConfigurationService) {
    }

    abstract fun onInitialize()

    abstract fun onTerminate()

    // Controller

    inner class PayController : Controller {

        override suspend fun handle(request: Request) {
            // Activation is checked on every request; if any activation step throws, the
            // transaction steps never run.
            ensureTerminalActive()
            internalMakeTransaction(request)
        }

    }

    companion object {

        @JvmStatic
        fun createPaymentRequestBuilder() {
        }
    }


}
