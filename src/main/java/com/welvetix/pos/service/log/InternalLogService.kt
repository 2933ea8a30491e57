/*
 * Turns each level-specific logging call into a single call to baseLog with the matching LogLevel.
 * Before each message it reloads the output threshold from the configuration service. Metric calls
 * first format a duration message and then follow the same path.
 */
package com.welvetix.pos.service.log

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.type.LogLevel

class InternalLogService(logger: LogService.Logger?, private val configuration: ConfigurationService): LogService(logger) {
    override fun log(category: String, message: String) = output(LogLevel.Log, category, message)
    override fun info(category: String, message: String) = output(LogLevel.Information, category, message)
    override fun warn(category: String, message: String) = output(LogLevel.Warning, category, message)
    override fun error(category: String, message: String) = output(LogLevel.Error, category, message)
    override fun critical(category: String, message: String) = output(LogLevel.Critical, category, message)
    override fun trace(category: String, message: String) = output(LogLevel.Trace, category, message)
    override fun metric(category: String, spentTimeInMilli: Long, action: String) {
        // For example, action "sync" with 120 ms gives "sync took 120ms to complete".
        val message = "${action} took ${spentTimeInMilli}ms to complete"
        output(LogLevel.Metric, category, message)
    }

    private fun output(logLevel: LogLevel, category: String, message: String) {
        // The threshold is re-read on every call, so a changed configuration log level applies to
        // the very next message.
        level = configuration.logLevel
        baseLog(logLevel, category, message)
    }
}
