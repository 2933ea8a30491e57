/*
 * Zoop is a process-wide entry point that registers the SDK's services in a service locator,
 * builds a session from caller-supplied data, and keeps a container of plugins. initialize first
 * registers the common and platform service factories. It then resolves ConfigurationService to
 * store a Valid or Invalid session, sets the enabled flag, and only after that plugs the
 * foundation plugin, because plug refuses to run while the flag is false. The configuration
 * setters, the interceptor methods, post and enqueue all check that flag first and then reach
 * services through the locator. shutdown reverses setup by unplugging every plugin, clearing the
 * locator and clearing the flag.
 */
package com.welvetix.pos

import android.content.Context

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.plugin.Parameters
import com.welvetix.pos.plugin.Plugin
import com.welvetix.pos.plugin.ZoopFoundationPlugin
import com.welvetix.pos.service.chain.ChainService
import com.welvetix.pos.service.chain.InternalChainService
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.configuration.InternalConfigurationService
import com.welvetix.pos.service.datastore.DataStoreService
import com.welvetix.pos.service.datastore.InternalDataStoreService
import com.welvetix.pos.service.eventbus.EventBusService
import com.welvetix.pos.service.eventbus.InternalEventBusService
import com.welvetix.pos.service.locator.InternalServiceLocator
import com.welvetix.pos.service.log.InternalLogService
import com.welvetix.pos.service.log.InternalLogger
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.network.InternalNetworkService
import com.welvetix.pos.service.network.NetworkService
import com.welvetix.pos.service.platform.InternalPlatformService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.preferences.InternalPreferencesService
import com.welvetix.pos.service.preferences.PreferencesService
import com.welvetix.pos.service.preferences.storage.InternalStorage
import com.welvetix.pos.service.report.InternalReportService
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.InternalRouteService
import com.welvetix.pos.service.route.RouteService
import com.welvetix.pos.service.transactionparser.InternalTransactionParser
import com.welvetix.pos.service.transactionparser.TransactionParser
import com.welvetix.pos.service.transactionservice.InternalTransactionService
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.InternalZECService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.Capability
import com.welvetix.pos.type.CapabilityEvaluatorContainer
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.Session
import com.welvetix.pos.type.TestParameters
import com.welvetix.pos.type.Version
import com.welvetix.pos.utils.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.reflect.KClass

object Zoop {
    /**
     * Holds the service registrations; each factory receives an accessor, it, through which it
     * resolves its own dependencies.
     */
    private val locator = InternalServiceLocator()
    internal val plugins = PluginContainer()

    fun isInitialized() = enabled.get()

    private val enabled = AtomicBoolean(false)

    /**
     * Captured when the Zoop object is first loaded, not when initialize runs, so uptime counts
     * from first access; e.g. first touched at 1000 ms and read at 4500 ms gives 3500.
     */
    private val initialTime = System.currentTimeMillis()

    internal val uptime: Long get() = System.currentTimeMillis() - initialTime

    /**
     * The version line prints on every call, but an already enabled SDK returns SUCCESS without
     * running the initializer again. Otherwise the five steps run in order, and any Throwable,
     * including a ZoopException from an empty credential, turns into FAIL.
     */
    fun initialize(context: Context, initializer: ((InitializeData) -> Unit)? = null): InitResult {
        println("[DEBUG][ZoopFoundationPlugin] Core version: ${version.name}")
        if (isInitialized()) return InitResult.SUCCESS

        return try {
            setupCommonServices()
            setupPlatformServices(context)
            loadInitializationData(initializer)
            // Must come before setupFoundationPlugin, because plug throws while the flag is still
            // false.
            enableSDK()
            setupFoundationPlugin()

            InitResult.SUCCESS
        } catch (exception: Throwable) {
            exception.printStackTrace()
            // Undoes the steps that ran (services, flag, plugins), so the next initialize starts anew.
            shutdown()

            InitResult.FAIL
        }
    }

    private fun setupCommonServices() {
        // ConfigurationService needs PreferencesService, which is registered only in
        // setupPlatformServices; the factory looks it up through the accessor when it runs, not at
        // registration.
        locator.addSingleton(ConfigurationService::class) { InternalConfigurationService(it.get(PreferencesService::class)) }
        // These singletons are built right away and the same instance is handed out on every lookup
        InternalRouteService().let { service -> locator.addSingleton(RouteService::class) { service } }
        InternalChainService(locator).let { service -> locator.addSingleton(ChainService::class) { service } }
        InternalEventBusService().let { service -> locator.addSingleton(EventBusService::class) { service } }
        InternalTransactionParser().let { service -> locator.addSingleton(TransactionParser::class) { service } }
        locator.addTransient(ReportService::class) { InternalReportService() }
        locator.addTransient(TransactionService::class) { InternalTransactionService(it.get(ConfigurationService::class)) }
        locator.addSingleton(ZECService::class) {
            InternalZECService(
                configurationService = it.get(ConfigurationService::class),
                networkService = it.get(NetworkService::class),
                platformService = it.get(PlatformService::class),
                logService = it.optional(LogService::class),
                transactionService = it.get(TransactionService::class)
            )
        }
    }

    /**
     * Each factory here captures context, so the services built from them hold the Context passed
     * to initialize.
     */
    private fun setupPlatformServices(context: Context) {
        locator.addSingleton(LogService::class) { InternalLogService(InternalLogger(), it.get(ConfigurationService::class)) }
        locator.addTransient(PlatformService::class) { InternalPlatformService(context) }
        locator.addTransient(PreferencesService::class) { InternalPreferencesService(InternalStorage(context)) }
        locator.addTransient(NetworkService::class) { InternalNetworkService(it.get(ConfigurationService::class)) }
        locator.addTransient(DataStoreService::class) {
            InternalDataStoreService(
                context,
                it.get(ConfigurationService::class),
                it.get(LogService::class)
            )
        }
    }

    /**
     * Runs the caller's initializer on a fresh InitializeData. With no initializer, or with
     * credentials left null, the session is Invalid but still takes any endpoints. This is the
     * first step that resolves a service, so both registration steps must come before it.
     */
    private fun loadInitializationData(initializer: ((InitializeData) -> Unit)?) {
        val data = InitializeData()

        initializer?.invoke(data)

        if (data.credentials == null) setInvalidSession(data) else setValidSession(data)
    }

    private fun setInvalidSession(data: InitializeData) {
        // The cast fails, and initialize returns FAIL, if the registered ConfigurationService is
        // not InternalConfigurationService.
        val configuration = locator.accessor().get(ConfigurationService::class) as InternalConfigurationService
        val session = Session.Invalid()

        data.endpoints?.let {
            session.lambdaEndpoint(it.lambdaEndpoint)
            session.hostEndpoint(it.hostEndpoint)
            session.asyncConfirmEndpoint(it.asyncConfirmEndpoint)
        }

        configuration.session = session
    }

    private fun setValidSession(data: InitializeData) {
        val configuration = locator.accessor().get(ConfigurationService::class) as InternalConfigurationService
        // Cannot be null here, since loadInitializationData calls this only when credentials is
        // non-null.
        val credentials = data.credentials!!
        val endpoints = data.endpoints

        // Throws before the configuration's session is replaced, so a bad credential leaves the
        // old session in place and initialize returns FAIL.
        credentials.validCredentials()

        val session = Session.Valid()
        session.marketplace(credentials.marketplace)
        session.seller(credentials.seller)
        // The terminal is carried over from the session the configuration already holds;
        // credentials supply none.
        session.terminal(configuration.session.terminal)
        session.accessKey(credentials.accessKey)

        endpoints?.let {
            session.lambdaEndpoint(it.lambdaEndpoint)
            session.hostEndpoint(it.hostEndpoint)
            session.asyncConfirmEndpoint(it.asyncConfirmEndpoint)
        }

        configuration.session = session
    }

    /**
     * Only empty strings are rejected, checked in this order; e.g. an empty marketplace throws
     * with the marketplace message and the seller and accessKey checks never run.
     */
    private fun InitializeData.Credentials.validCredentials() {
        if (marketplace.isEmpty()) throw ZoopException("marketplace not provided on initialization")
        if (seller.isEmpty()) throw ZoopException("seller not provided on initialization")
        if (accessKey.isEmpty()) throw ZoopException("accessKey not provided on initialization")
    }

    private fun setupFoundationPlugin() {
        plug(ZoopFoundationPlugin(constructorParameters()))
    }

    private fun enableSDK() {
        // compareAndSet leaves the flag untouched if it is already true.
        enabled.compareAndSet(false, true)
    }

    fun shutdown() {
        // unplug removes the plugin it is given, so the container shrinks on every pass and the
        // loop ends once it is empty.
        while (plugins.isNotEmpty()) {
            unplug(plugins.first())
        }

        // Drops every registration, so a later initialize must register all services again.
        locator.clear()
        disableSDK()
    }

    private fun disableSDK() {
        enabled.compareAndSet(true, false)
    }

    fun constructorParameters() = Parameters(locator)

    /**
     * The plugin is added before initialize is called on it, so it is already findable while it
     * initializes; returning Zoop lets plug calls be chained.
     */
    fun <T : Plugin> plug(plugin: T): Zoop {
        throwsIfSystemUninitialized("plug(...)")

        plugins.add(plugin)
        plugin.initialize()

        return this
    }

    /**
     * terminate runs only for plugins that report themselves initialized, but removal happens
     * either way. No enabled check is made here, so shutdown can use it while undoing a failed
     * initialize.
     */
    fun unplug(plugin: Plugin): Zoop {
        if (plugin.isInitialized) plugin.terminate()
        plugins.remove(plugin)

        return this
    }

    inline fun <reified T : Plugin> hasPlugin() = hasPlugin(T::class)

    fun hasPlugin(klass: KClass<*>) = plugins.find(klass) != null

    /**
     * Yields null both when no plugin matches and when the match is not a T.
     */
    inline fun <reified T : Plugin> findPlugin() = findPlugin(T::class) as? T

    fun findPlugin(klass: KClass<*>) = plugins.find(klass)

    fun getPlugins() = plugins.toList().asIterable()

    /**
     * Every setter below throws ZoopException before initialize has succeeded, and otherwise
     * writes straight to the ConfigurationService resolved from the locator.
     */
    fun setLogLevel(level: LogLevel) {
        throwsIfSystemUninitialized("setLogLevel(...)")

        locator.accessor().get(ConfigurationService::class).logLevel = level
    }

    fun setEnvironment(environment: Environment) {
        throwsIfSystemUninitialized("setEnvironment(...)")
        locator.accessor().get(ConfigurationService::class).environment = environment
    }

    fun setStrict(value: Boolean) {
        throwsIfSystemUninitialized("setStrict(...)")

        locator.accessor().get(ConfigurationService::class).isStrictMode = value
    }

    fun setTimeout(time_in_milliseconds: Long) {
        throwsIfSystemUninitialized("setTimeout(...)")

        locator.accessor().get(ConfigurationService::class).timeout = time_in_milliseconds
    }

    fun setPasswordPromptThreshold(value: Long) {
        throwsIfSystemUninitialized("setPasswordPromptThreshold(...)")

        locator.accessor().get(ConfigurationService::class).passwordPromptThreshold = value
    }

    fun setMaxTransactionValue(value: Long) {
        throwsIfSystemUninitialized("setMaxTransactionValue(...)")

        locator.accessor().get(ConfigurationService::class).maxTransactionValue = value
    }

    fun setSendErrorLogs(value: Boolean) {
        throwsIfSystemUninitialized("setSendErrorLogs(...)")

        locator.accessor().get(ConfigurationService::class).sendErrorLogs = value
    }

    fun setSendMetrics(value: Boolean) {
        throwsIfSystemUninitialized("setSendMetrics(...)")

        locator.accessor().get(ConfigurationService::class).sendMetrics = value
    }

    fun addLogInterceptor(interceptor: LogService.Interceptor) {
        throwsIfSystemUninitialized("addLogInterceptor(...)")

        locator.accessor().get(LogService::class).addInterceptor(interceptor)
    }

    fun removeLogInterceptor(interceptor: LogService.Interceptor) {
        throwsIfSystemUninitialized("removeLogInterceptor(...)")

        locator.accessor().get(LogService::class).removeInterceptor(interceptor)
    }

    /**
     * Writes through a cast to InternalConfigurationService, which throws ClassCastException if a
     * different implementation is registered.
     */
    fun setTestParameters(testParameters: TestParameters) {
        throwsIfSystemUninitialized("setTestParameters(...)")

        (locator.accessor().get(ConfigurationService::class) as InternalConfigurationService).testParameters = testParameters
    }

    fun post(request: Request) {
        throwsIfSystemUninitialized("post(...)")

        // Returns before the request is processed; the coroutine runs on GlobalScope, so it is
        // tied to no caller lifecycle, and its outcome or failure never reaches post's caller.
        GlobalScope.launch(Dispatchers.Default) { getFoundation().processRequest(request) }
    }

    /**
     * Unlike post, suspends the caller until processRequest finishes, so its exceptions propagate
     * to the caller.
     */
    suspend fun enqueue(request: Request) {
        throwsIfSystemUninitialized("enqueue(...)")
        getFoundation().processRequest(request)
    }

    /**
     * Combines each plugin's capability with +, left to right; with plugins A, B and C the result
     * is (A + B) + C. No enabled check is made.
     */
    fun getGlobalCapability() = plugins.map { it.capability }.reduce { acc, capability -> acc + capability }

    /**
     * For each plugin, keeps only the requested names its capability lists and adds that name's
     * evaluator; e.g. names a and b against a plugin offering b and c add only b. Names no plugin
     * offers are dropped, and no enabled check is made.
     */
    fun queryCapability(vararg names: String): Capability {
        val container = CapabilityEvaluatorContainer()
        plugins
            .map { it.capability }
            .map { it to names.asIterable().intersect(it.getAllCapabilitiesName()) }
            .filter { it.second.isNotEmpty() }
            .forEach { (capability, capabilityNames) ->
                capabilityNames.forEach { capabilityName ->
                    container.add(
                        capabilityName,
                        capability.getCapabilityEvaluator(capabilityName)
                    )
                }
            }
        return Capability(container)
    }

    fun createDashboardActivationRequestBuilder() =
        ZoopFoundationPlugin.createDashboardActivationRequestBuilder()

    val version: Version get() = ZoopFoundationPlugin.VERSION

    private fun throwsIfSystemUninitialized(methodName: String) {
        if (!isInitialized()) throw ZoopException("cannot call method $methodName while sdk system is uninitialized")
    }

    private fun throwsIfSystemInitialized(methodName: String) {
        if (isInitialized()) throw ZoopException("cannot call method $methodName after sdk get initialized")
    }

    /**
     * The non-null assertion throws NullPointerException when no ZoopFoundationPlugin is plugged,
     * for example after shutdown; post and enqueue reach it only after their enabled check.
     */
    internal fun getFoundation() = (findPlugin(ZoopFoundationPlugin::class) as? ZoopFoundationPlugin)!!
}
