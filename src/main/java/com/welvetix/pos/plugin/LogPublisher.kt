/*
 * Buffers log lines and, when an error-level line arrives, ships the whole buffer to the event
 * service together with a snapshot of session, device, OS and configuration data. Each incoming
 * line goes through onLog, then addLog, which appends it under a mutex, then onLogAdded, which
 * decides whether to call send. A throttle stamp limits how often send actually launches a post.
 * The post runs in a background coroutine that swaps out the buffer under the same mutex, so lines
 * logged before the swap go out with that event.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.Defaults
import com.welvetix.pos.Zoop
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.ZoopApi
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlin.math.abs

class LogPublisher(
    private val configurationService: ConfigurationService,
    private val zecService: ZECService,
    private val platformService: PlatformService,
) : LogService.Interceptor {

    /**
     * Serves both as the buffer cap and as the initial capacity of every fresh buffer created by
     * drainPendingLogs.
     */
    private var maxLogLines = 150
    private var pendingLogs: MutableList<LogEvent.Log> = ArrayList(maxLogLines)
    /**
     * Only lines at these two levels can trigger a dispatch; lines at other levels just wait in
     * the buffer and are sent along with the next triggering line.
     */
    private var targetOutboundLevels: ArrayList<LogLevel> = ArrayList<LogLevel>(2).apply {
        add(LogLevel.Critical)
        add(LogLevel.Error)
    }

    /**
     * Holds a future instant (dispatch time plus dispatchTick), not the dispatch time itself; see
     * computeDispatchTime.
     */
    private var lastDispatchingTime: Long = 0
    private var dispatchTick = 3000

    override fun onLog(level: LogLevel, category: String, message: String) {
        // While this flag is off nothing is buffered, so lines from that period are never sent,
        // even after it is turned back on.
        if (!configurationService.sendErrorLogs) return

        val log = LogEvent.Log(
            timestamp = Clock.System.now().toEpochMilliseconds(),
            level = level,
            category = category,
            message = message,
        )

        addLog(log)
    }

    private fun addLog(log: LogEvent.Log) {
        // onLog is not a suspend function, so the calling thread blocks here until the mutex is
        // free, for example while drainPendingLogs is swapping buffers.
        runBlocking {
            mutex.withLock {
                // When the buffer is full, the oldest entry is dropped before appending, so the
                // size stays at 150 or below.
                if (pendingLogs.size > maxLogLines - 1) {
                    pendingLogs.removeAt(0)
                }

                pendingLogs.add(log)
            }
        }
        // Runs after the lock is released, so send never runs while this thread holds the mutex.
        onLogAdded(log)
    }

    private fun onLogAdded(log: LogEvent.Log) {
        if (!targetOutboundLevels.contains(log.level)) return
        send()
    }

    private fun send() {
        if (pendingLogs.isEmpty()) return

        // Skips when the stored stamp is within 3000 ms of now, in either direction.
        if (abs(lastDispatchingTime - Clock.System.now().toEpochMilliseconds()) < dispatchTick) return

        // The stamp is set before the coroutine starts, so the throttle counts from when a post is
        // scheduled, not from when it finishes.
        computeDispatchTime()

        // Failures inside the post are routed to the handler below, which discards them.
        GlobalScope.launch(Dispatchers.Default + coroutineExceptionHandler) {
            // The event is built inside the coroutine, so session, device and configuration values
            // are read when it runs, not when the triggering line was logged.
            val event = LogEvent(
                origin = "sdk_log",
                credentials = ZECService.Event.Credentials(
                    configurationService.session.marketplace,
                    configurationService.session.seller,
                    configurationService.session.terminal,
                ),
                version = LogEvent.Version(
                    api = ZoopApi.version.name,
                    core = Zoop.version.name,
                    plugins = Zoop.plugins.associate { it::class.simpleName to it.version.name },
                ),
                device = LogEvent.Device(
                    model = platformService.device.model,
                    serial = configurationService.session.terminal,
                    manufacturer = platformService.device.manufacturer,
                    name = platformService.device.name,
                    type = platformService.device.type,
                    brand = platformService.device.manufacturer,
                    product = platformService.device.product,
                ),
                os = LogEvent.OperationSystem(
                    name = platformService.os.name,
                    release = platformService.os.version,
                    api = platformService.os.version,
                ),
                configuration = LogEvent.Configuration(
                    packageName = platformService.application.id,
                    applicationVersion = platformService.application.version,
                    logLevel = configurationService.logLevel,
                    timeout = configurationService.timeout,
                    isStrictMode = configurationService.isStrictMode,
                    metricSendInterval = Defaults.metricsSendInterval,
                    environment = configurationService.environment,
                    zoopApi = configurationService.zoopApi,
                    zoopNewApi = configurationService.zoopNewApi,
                    zoopTechApi = configurationService.zoopTechApi,
                ),
                network = platformService.device.network,
                power = platformService.device.power,
                logs = drainPendingLogs(),
            )

            // The buffer has already been replaced, so if this post fails the drained lines are
            // not put back.
            zecService.postEvent(event)
        }
    }

    private fun computeDispatchTime() {
        // Example: a dispatch at t=10000 stores 13000; a line at 14000 gives |13000-14000|=1000
        // and is skipped; one at 16000 gives 3000 and is sent, so dispatches are at least 6000 ms
        // apart.
        lastDispatchingTime = Clock.System.now().toEpochMilliseconds() + dispatchTick
    }

    private val mutex: Mutex = Mutex()

    // Takes the buffered logs (newest first) and starts a fresh buffer.
    private suspend fun drainPendingLogs(): List<LogEvent.Log> {
        return mutex.withLock {
            val snapshot: MutableList<LogEvent.Log> = pendingLogs
            pendingLogs = ArrayList(maxLogLines)
            snapshot
        }.reversed()
    }

    /**
     * Empty handler: any exception from a launched post is dropped without logging.
     */
    private val coroutineExceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }

    /**
     * Serializable payload handed to ZECService.postEvent; its fields mirror the values gathered
     * in send.
     */
    @Serializable
    data class LogEvent(
        override val origin: String,
        override val credentials: ZECService.Event.Credentials,
        val version: Version?,
        val device: Device?,
        val os: OperationSystem?,
        val configuration: Configuration,
        val network: PlatformService.Network?,
        val power: PlatformService.Power?,
        val logs: List<Log>,
    ) : ZECService.Event {

        @Serializable
        data class Version(
            val api: String,
            val core: String,
            val plugins: Map<String?, String>,
        )

        @Serializable
        data class Device(
            val model: String,
            val manufacturer: String,
            val serial: String,
            val type: String,
            val brand: String,
            val name: String,
            val product: String,
        )

        @Serializable
        data class OperationSystem(
            val name: String,
            val release: String,
            val api: String,
        )

        @Serializable
        data class Configuration(
            val packageName: String,
            val applicationVersion: String,
            val logLevel: LogLevel,
            val timeout: Long,
            val isStrictMode: Boolean,
            val metricSendInterval: Long,
            val environment: Environment,
            val zoopApi: String,
            val zoopNewApi: String,
            val zoopTechApi: String,
        )

        /**
         * One buffered line; timestamp is epoch milliseconds taken in onLog.
         */
        @Serializable
        data class Log(
            val timestamp: Long,
            val level: LogLevel,
            val category: String,
            val message: String,
        )
    }
}
