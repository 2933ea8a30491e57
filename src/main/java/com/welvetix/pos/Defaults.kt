package com.welvetix.pos

import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel

/**
 * Suggested defaults that give subscribers a base point for setting up their own configuration.
 */
object Defaults {
    val environment: Environment = Environment.Production

    val logLevel: LogLevel = LogLevel.None

    const val strictMode = true

    const val sendMetrics = false

    /**
     * Milliseconds: 600,000 ms is 10 minutes.
     */
    const val networkMetricsInterval: Long = 600_000 // 10min

    /**
     * 60 * 60 * 3 * 1,000 = 10,800,000 ms, which is 3 hours.
     */
    const val metricsSendInterval: Long = 60 * 60 * 3 * 1_000L // 3 hours

    const val sendErrorLogs = false

    const val passwordPromptThreshold: Long = 20_000L

    /**
     * Long.MAX_VALUE leaves the transaction value unbounded by default.
     */
    const val maxTransactionValue = Long.MAX_VALUE

    /**
     * The timeout for network operations
     */
    const val timeout = 30_000L

    const val jitter: Long = 30_000L

    const val displayMessageDelay: Long = 2_000L
}
