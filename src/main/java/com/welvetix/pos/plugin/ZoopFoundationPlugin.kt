/*
 * Plugs a request-processing chain, a log interceptor, one dashboard-activation route and four
 * platform capability checks into the service host. The initialize method builds the middleware
 * chain, adds the log interceptor and registers the route. It then marks the plugin initialized
 * and only after that starts publishing metrics. The terminate method removes just the route and
 * clears the flag; it leaves the chain and the interceptor in place. Incoming requests go through
 * processRequest into the same chain, and the capability evaluators reach the host container only
 * in strict mode.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.capability.DeveloperModeCapabilityEvaluator
import com.welvetix.pos.capability.EmulatorCapabilityEvaluator
import com.welvetix.pos.capability.HookCapabilityEvaluator
import com.welvetix.pos.capability.PrivilegedModeCapabilityEvaluator
import com.welvetix.pos.middleware.ApplicationEventNotifierMiddleware
import com.welvetix.pos.middleware.CapabilityValidatorMiddleware
import com.welvetix.pos.middleware.HeimdallMiddleware
import com.welvetix.pos.middleware.LogReportMiddleware
import com.welvetix.pos.middleware.RouteMiddleware
import com.welvetix.pos.middleware.SessionSecurityMiddleware
import com.welvetix.pos.middleware.TransactionLimitMiddleware
import com.welvetix.pos.plugin.public_.controller.DashboardActivationController
import com.welvetix.pos.service.chain.ChainService
import com.welvetix.pos.service.chain.InternalChainService
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.DataStoreService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.route.RouteService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.Capability
import com.welvetix.pos.type.CapabilityEvaluatorContainer
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.Version

internal class ZoopFoundationPlugin(parameters: Parameters) : ServicePlugin(parameters) {

    private val platformService: PlatformService by locator()
    private val configurationService: ConfigurationService by locator()
    private val chainService: ChainService by locator()
    private val logService: LogService by locator()
    private val zecService: ZECService by locator()
    private val routeService: RouteService by locator()
    private val dataStoreService: DataStoreService by locator()
    /**
     * This initializer reads three locator-delegated services while the object is being
     * constructed, before initialize runs, so the locator must already resolve them at that point.
     */
    private val metricsPublisher: MetricsPublisher = MetricsPublisher(configurationService, zecService, platformService)

    override val version = VERSION
    override val targetApi = TargetApi(major = "3", minor = "+", patch = "+")

    override fun initialize() {
        super.initialize()

        setupChain()

        logService.addInterceptor(
            LogPublisher(configurationService, zecService, platformService)
        )

        registerRoutes()

        // The flag is set only after the chain, the interceptor and the route are in place, and
        // metrics start last.
        setIsInitialized(true)

        metricsPublisher.run()
    }

    /**
     * This reverses only the route and the flag, so a later initialize call runs setupChain and
     * adds the interceptor again on the same services.
     */
    override fun terminate() {

        unregisterRoutes()

        setIsInitialized(false)
    }

    override fun resetDatabaseIfNecessary() {
        logService.log(DATABASE_NAME, "No need to reset data on $DATABASE_NAME")
    }

    /**
     * The located chain service must actually be an InternalChainService; otherwise the cast
     * throws ClassCastException.
     */
    internal suspend fun processRequest(request: Request) {
        (chainService as InternalChainService).process(request)
    }

    override fun configureCapability(container: CapabilityEvaluatorContainer) {
        super.configureCapability(container)

        // Outside strict mode, the container keeps only what the base class configured.
        if (!configurationService.isStrictMode) return

        val foundationCapability = getFoundationCapability()
        // Each name from a freshly built Capability is copied into the host container under that
        // same key with its own evaluator, so the four evaluators are added.
        foundationCapability.getAllCapabilitiesName().forEach {
            container.add(
                key = it,
                value = foundationCapability.getCapabilityEvaluator(key = it)
            )
        }
    }

    /**
     * Each call builds a new container holding four evaluators, each backed by platformService and
     * keyed by the public constants below.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun getFoundationCapability(): Capability {
        val capabilityEvaluatorContainer = CapabilityEvaluatorContainer()

        capabilityEvaluatorContainer.add(
            key = CAPABILITY_DEVELOPER_MODE,
            value = DeveloperModeCapabilityEvaluator(platformService)
        )
        capabilityEvaluatorContainer.add(
            key = CAPABILITY_PRIVILEGED_MODE,
            value = PrivilegedModeCapabilityEvaluator(platformService)
        )
        capabilityEvaluatorContainer.add(
            key = CAPABILITY_HOOK,
            value = HookCapabilityEvaluator(platformService)
        )
        capabilityEvaluatorContainer.add(
            key = CAPABILITY_EMULATOR,
            value = EmulatorCapabilityEvaluator(platformService)
        )

        return Capability(capabilityEvaluatorContainer)
    }

    private fun setupChain() {
        // Middleware is added in call order, so RouteMiddleware is registered first and
        // HeimdallMiddleware last.
        chainService.use(RouteMiddleware())
        chainService.use(ApplicationEventNotifierMiddleware())
        chainService.use(CapabilityValidatorMiddleware(this))
        chainService.use(LogReportMiddleware())
        chainService.use(TransactionLimitMiddleware())
        // Read as regular expressions, [\d\w]+ matches one or more letters, digits or underscores,
        // so "public/abc123/zoopKey" fits the second entry; ROUTE is listed as it stands.
        val routesWithoutSecureSession = listOf(
            ROUTE,
            "public/[\\d\\w]+/zoopKey",
            "public/[\\d\\w]+/apiSettings",
            "public/[\\d\\w]+/cardDetection",
            "public/[\\d\\w]+/publicDevice"
        )
        chainService.use(SessionSecurityMiddleware(routesWithoutSecureSession))
        chainService.use(HeimdallMiddleware())
    }

    private fun registerRoutes() {
        // The path is bound to this one controller; unregisterRoutes removes it by the same key.
        routeService.add(
            ROUTE,
            DashboardActivationController(configurationService, zecService, logService)
        )
    }

    private fun unregisterRoutes() {
        routeService.remove(
            ROUTE
        )
    }

    companion object {
        internal val VERSION = Version(
            "5.1.2",
            "HEAD",
            "1e17d3a240f0a76f0b5bc4438b4f6361adb867b3"
        )

        /**
         * This evaluates to the class's simple name, "ZoopFoundationPlugin".
         */
        internal val DATABASE_NAME = ZoopFoundationPlugin::class.simpleName.toString()

        const val CAPABILITY_DEVELOPER_MODE = "ZOOP_STANDARD_CAPABILITY_DEVELOPER_MODE"
        const val CAPABILITY_PRIVILEGED_MODE = "ZOOP_STANDARD_CAPABILITY_PRIVILEGED_MODE"
        const val CAPABILITY_HOOK = "ZOOP_STANDARD_CAPABILITY_HOOK"
        const val CAPABILITY_EMULATOR = "ZOOP_STANDARD_CAPABILITY_EMULATOR"

        /**
         * The route registration, the session-security exemption list and the request builder all
         * share this one value.
         */
        private const val ROUTE = "ZoopFoundationPlugin/dashboard_activation"

        /**
         * Requests from this builder carry ROUTE already, so they reach
         * DashboardActivationController without the caller knowing the path.
         */
        @JvmStatic
        fun createDashboardActivationRequestBuilder(): DashboardActivateRequestBuilder =
            DashboardActivateRequestBuilder().route(ROUTE)
    }
}
