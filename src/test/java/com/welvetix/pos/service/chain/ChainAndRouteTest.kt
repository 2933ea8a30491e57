/*
 * Runs requests through InternalChainService with four middlewares and two routes, and records
 * what each callback sees. setUp registers the route and configuration services in the locator
 * that the chain was built with. It then adds a route that stores its request, one that throws,
 * and the middlewares. Tests check the callback order on success and failure, rejection of a route
 * outside the session pattern, and the amount limit. A last test checks that a singleton
 * registered again after removal comes from its new creator.
 */
package com.welvetix.pos.service.chain

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.middleware.HeimdallMiddleware
import com.welvetix.pos.middleware.RouteMiddleware
import com.welvetix.pos.middleware.SessionSecurityMiddleware
import com.welvetix.pos.middleware.TransactionLimitMiddleware
import com.welvetix.pos.requestfield.AmountRequestField
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.configuration.InternalConfigurationService
import com.welvetix.pos.service.locator.InternalServiceLocator
import com.welvetix.pos.service.locator.addSingleton
import com.welvetix.pos.service.locator.remove
import com.welvetix.pos.service.preferences.InternalPreferencesService
import com.welvetix.pos.service.preferences.storage.MemoryStorage
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.route.InternalRouteService
import com.welvetix.pos.service.route.RouteService
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.RequestBuilderBase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ChainAndRouteTest {
    /**
     * Combines the route, amount and callback fields so a test can set whichever it needs.
     */
    private class Builder : RequestBuilderBase<Builder>(), RouteRequestField<Builder>,
        AmountRequestField<Builder>, CallbackRequestField<Builder, String>

    /**
     * Failures are stored by the exception's simple class name, so tests can compare which
     * exception type arrived.
     */
    private class Recorder : Callback<String>() {
        val events = mutableListOf<String>()
        override fun onStart() { events += "start" }
        override fun onSuccess(response: String) { events += "success:$response" }
        override fun onFail(error: Throwable) { events += "fail:${error::class.simpleName}" }
        override fun onComplete() { events += "complete" }
    }

    /**
     * JUnit makes a new instance for each test, so the locator, routes, configuration, chain and
     * handled list start empty every time.
     */
    private val locator = InternalServiceLocator()
    private val routes = InternalRouteService()
    private val configuration = InternalConfigurationService(InternalPreferencesService(MemoryStorage()))
    private val chain = InternalChainService(locator)
    private val handled = mutableListOf<Request>()

    @Before
    fun setUp() {
        // These services must be in the locator before any request is processed.
        locator.addSingleton<RouteService>(routes)
        locator.addSingleton<ConfigurationService>(configuration)
        routes.add("Pay/pay", Controller { request -> handled += request })
        routes.add("Pay/fail", Controller { throw ZoopException("declined") })
        // Registered last runs first: Heimdall, session, limit, then route.
        chain.use(RouteMiddleware())
        chain.use(TransactionLimitMiddleware())
        // Only routes matching "Pay/.*" are allowed here. "Other/pay" is rejected with a
        // ZoopException and never reaches its controller.
        chain.use(SessionSecurityMiddleware(listOf("Pay/.*")))
        chain.use(HeimdallMiddleware())
    }

    /**
     * Blocks until processing finishes, so the assertions see the final callback events.
     */
    private fun run(builder: Builder) = runBlocking { chain.process(builder.build()) }

    @Test
    fun routedControllerRunsBetweenStartAndComplete() {
        val callback = Recorder()
        run(Builder().route("Pay/pay").amount(100L).callback(callback))
        assertEquals(1, handled.size)
        // The controller never calls onSuccess, so only start and complete are recorded.
        assertEquals(listOf("start", "complete"), callback.events)
    }

    @Test
    fun controllerFailureGoesToTheCallback() {
        val callback = Recorder()
        run(Builder().route("Pay/fail").callback(callback))
        // The thrown ZoopException reaches onFail, and onComplete still follows it.
        assertEquals(listOf("start", "fail:ZoopException", "complete"), callback.events)
    }

    @Test
    fun unsafeRouteWithInvalidSessionIsRejectedThroughHeimdall() {
        routes.add("Other/pay", Controller { request -> handled += request })
        val callback = Recorder()
        run(Builder().route("Other/pay").callback(callback))
        assertTrue(handled.isEmpty())
        assertEquals(listOf("start", "fail:ZoopException", "complete"), callback.events)
    }

    @Test
    fun amountAboveTheLimitFailsBeforeTheRoute() {
        // With a limit of 100, an amount of exactly 100 passes.
        configuration.maxTransactionValue = 100L
        // No callback is set, and the request still reaches the controller.
        run(Builder().route("Pay/pay").amount(100L))
        assertEquals(1, handled.size)

        val callback = Recorder()
        run(Builder().route("Pay/pay").amount(101L).callback(callback))
        assertEquals(1, handled.size)
        // 101 is over the limit. It fails with this exception and the controller is never called,
        // so handled stays at 1.
        assertEquals(listOf("start", "fail:ZoopPaymentInvalidTransactionValueException", "complete"), callback.events)
    }

    @Test
    fun singletonRegisteredAgainAfterRemovalComesFromItsNewCreator() {
        val replacement = InternalRouteService()
        // Resolving once first creates the singleton, so the check below shows the re-registered
        // one replaces it.
        locator.accessor().get(RouteService::class)
        locator.remove<RouteService>()
        locator.addSingleton<RouteService>(replacement)

        assertTrue(locator.accessor().get(RouteService::class) === replacement)
    }
}
