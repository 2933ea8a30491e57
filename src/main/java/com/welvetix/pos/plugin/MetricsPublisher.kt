/*
 * Gathers device network readings into a queue on a background loop and, once a send interval has
 * passed, posts them as one event to the ZEC service. run starts a coroutine that wakes every
 * minute and fires each Task whose interval has elapsed. The only task reads the network state
 * into a Data record. addMetric appends under the mutex, then checkpoint decides whether dueTime
 * has passed. If so, send drains the whole queue into a MetricEvent, together with session,
 * version, device, OS and configuration details.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.Defaults
import com.welvetix.pos.Zoop
import com.welvetix.pos.plugin.MetricsPublisher.MetricEvent.Data
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.ZECService.Event.Credentials
import com.welvetix.pos.type.ZoopApi
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

class MetricsPublisher(
    private val configurationService: ConfigurationService,
    private val zecService: ZECService,
    private val platformService: PlatformService
) {
    private var started = false
    /**
     * Shared between the polling coroutine's appends and the drain in send, so every read or write
     * of its contents goes through mutex.
     */
    private var pendingMetrics = mutableListOf<MetricEvent.Data>()
    private val mutex = Mutex()
    /**
     * Set from construction time, so the first send can happen only after one full
     * Defaults.metricsSendInterval, however early metrics are queued.
     */
    private var dueTime = newDueTime()

    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
        exception.printStackTrace()
    }

    fun run() {
        if (started) return
        GlobalScope.launch(Dispatchers.IO + coroutineExceptionHandler) {
            started = true
            val tasks = listOf(
                Task(10.minutes.inWholeMilliseconds) {
                    addNetworkMetrics()
                }
            )

            while (true) {
                val plugins = Zoop.plugins
                // Tasks run only when some registered plugin is not a ZoopFoundationPlugin and
                // sending is enabled; all() is true on an empty list, so with no plugins nothing
                // is collected.
                if (
                    !plugins.all { it is ZoopFoundationPlugin } &&
                    configurationService.sendMetrics
                ) {
                    val now = Clock.System.now().toEpochMilliseconds()
                    tasks.forEach { task ->
                        if (now - task.lastRunTime >= task.interval) {
                            task.function()
                            // Records the tick's start time rather than the finish time, so a slow
                            // task does not push its next run later.
                            task.lastRunTime = now
                        }
                    }
                }
                delay(1.minutes)
            }
        }
    }

    private suspend fun addNetworkMetrics() {
        addMetric(
            Data(
                networkType = platformService.device.network.networkType,
                networkOperator = platformService.device.network.networkOperator,
                apn = platformService.device.network.apn,
                metrics = listOf(
                    MetricEvent.Metric(
                        name = "signalStrength",
                        value = platformService.device.network.networkSignalLevel
                    )
                )
            )
        )
    }

    private suspend fun addMetric(metric: Data) {
        mutex.withLock {
            pendingMetrics.add(metric)
        }
        // Sending is driven by arrivals, so a due send waits until the next metric is queued.
        checkpoint()
    }

    private suspend fun checkpoint() {
        // Both conditions are needed. An empty queue leaves dueTime untouched, so the next metric
        // sent after the deadline goes out at once.
        if (inOverDue() && pendingMetrics.isNotEmpty()) {
            send()
            setNewDueTime()
        }
    }

    private suspend fun send() {
        val event = MetricEvent(
            origin = "sdk_metric",
            credentials = Credentials(
                marketplace = configurationService.session.marketplace,
                seller = configurationService.session.seller,
                terminal = configurationService.session.terminal
            ),
            version = LogPublisher.LogEvent.Version(
                api = ZoopApi.version.name,
                core = Zoop.version.name,
                plugins = Zoop.plugins.associate {
                    // Plugins of the same class share a key, so only the last one's version is
                    // kept.
                    it::class.simpleName to it.version.name
                },
            ),
            device = LogPublisher.LogEvent.Device(
                model = platformService.device.model,
                manufacturer = platformService.device.manufacturer,
                serial = configurationService.session.terminal,
                type = platformService.device.type,
                brand = platformService.device.manufacturer,
                name = platformService.device.name,
                product = platformService.device.product,
            ),
            os = LogPublisher.LogEvent.OperationSystem(
                name = platformService.os.name,
                release = platformService.os.version,
                api = platformService.os.version,
            ),
            configuration = LogPublisher.LogEvent.Configuration(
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
            power = platformService.device.power,
            data = drainAndGetPendingMetrics()
        )

        zecService.postEvent(event)
    }

    // Metrics are sent at most once every three hours
    private fun newDueTime() = Clock.System.now().toEpochMilliseconds() + Defaults.metricsSendInterval
    private fun inOverDue() =
        dueTime - Clock.System.now().toEpochMilliseconds() < 0
    private fun setNewDueTime() {
        dueTime = newDueTime()
    }

    private fun drainAndGetPendingMetrics(): MutableList<Data> {
        val result = mutableListOf<Data>()
        // Mutex is not reentrant. This works because send is reached after addMetric has released
        // the lock.
        runBlocking {
            mutex.withLock {
                while (pendingMetrics.isNotEmpty()) {
                    // Removing from index 0 keeps the oldest-first order in the returned list.
                    result.add(pendingMetrics.removeAt(0))
                }
            }
        }
        return result
    }

    /**
     * Serialized as the ZEC event body, reusing LogPublisher's nested types for the shared context
     * fields.
     */
    @Serializable
    data class MetricEvent(
        override val origin: String,
        override val credentials: Credentials,
        val version: LogPublisher.LogEvent.Version?,
        val device: LogPublisher.LogEvent.Device?,
        val os: LogPublisher.LogEvent.OperationSystem?,
        val configuration: LogPublisher.LogEvent.Configuration,
        val power: PlatformService.Power?,
        val data: List<Data>
    ) : ZECService.Event {
        @Serializable
        data class Data(
            val networkType: String,
            val networkOperator: String,
            val apn: String?,
            val metrics: List<Metric>
        )

        @Serializable
        data class Metric(
            val name: String,
            val value: Int,
        )
    }

    /**
     * lastRunTime is changed by the polling loop after each run, which makes every Task stateful.
     */
    private data class Task(
        val interval: Long,
        var lastRunTime: Long = 0,
        val function: suspend () -> Unit
    )
}
