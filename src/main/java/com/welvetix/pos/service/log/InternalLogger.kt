/*
 * Writes each LogLevel to the android.util.Log priority of matching meaning. Information and
 * Metric share info, Error and Critical share error, and Debug and Log share debug.
 */
package com.welvetix.pos.service.log

import android.util.Log

import com.welvetix.pos.type.LogLevel

class InternalLogger: LogService.Logger {
    override fun log(level: LogLevel, category: String, message: String) {
        // Levels not listed here match the empty else branch, so nothing is written for them.
        when(level) {
            LogLevel.Information, LogLevel.Metric -> Log.i(category, message)
            LogLevel.Warning -> Log.w(category, message)
            LogLevel.Error, LogLevel.Critical -> Log.e(category, message)
            LogLevel.Trace -> Log.v(category, message)
            LogLevel.Debug, LogLevel.Log -> Log.d(category, message)
            else -> {}
        }
    }
}
