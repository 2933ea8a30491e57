/*
 * Base class that runs each message through the registered filters and interceptors, then forwards
 * it to the optional Logger only if it passes the threshold. Subclasses implement the per-level
 * methods and call baseLog. Filters get only the message text and return nothing, so they cannot
 * alter or stop what interceptors and the logger receive.
 */
package com.welvetix.pos.service.log

import com.welvetix.pos.service.Service
import com.welvetix.pos.type.LogLevel

/**
 * Service which handle all logs.
 *
 * You don't want to call this directly. You should use it the following way:
 *
 *  ```
 *  import com.welvetix.pos.service.log.LogService
 *
 *  class SomeClass(private val Log: LogService) {
 *      fun doFoo() {
 *          Log.log("SomeClass", "doing foo")
 *      }
 *  }
 *  ```
 */
abstract class LogService(private val logger: Logger?): Service {
    interface Filter {
        fun apply(message: String)
    }

    interface Logger {
        fun log(
            level: LogLevel,
            category: String,
            message: String
        )
    }

    interface Interceptor {
        fun onLog(
            level: LogLevel,
            category: String,
            message: String
        )
    }

    private val filters = mutableListOf<Filter>()
    private val interceptors = mutableListOf<Interceptor>()

    /**
     * Threshold compared by enum ordinal, so which levels pass depends on LogLevel's declaration
     * order. It starts as None until a subclass or caller sets it.
     */
    var level: LogLevel = LogLevel.None

    /**
     * Adding the same filter or interceptor twice registers it twice. Each remove call takes out
     * one matching entry and returns false if none is registered.
     */
    fun addFilter(filter: Filter): Boolean = filters.add(filter)
    fun removeFilter(filter: Filter): Boolean = filters.remove(filter)
    fun addInterceptor(interceptor: Interceptor): Boolean = interceptors.add(interceptor)
    fun removeInterceptor(interceptor: Interceptor): Boolean = interceptors.remove(interceptor)

    protected fun baseLog(
        level: LogLevel,
        category: String,
        message: String
    ) {
        // Filters and interceptors run for every message, including ones the threshold later
        // suppresses.
        filters.forEach {
            it.apply(message)
        }
        interceptors.forEach {
            it.onLog(level, category, message)
        }
        // For example, with a threshold ordinal of 3, levels with ordinals 0 to 3 reach the logger
        // and 4 and above are dropped. A null logger outputs nothing.
        if (level.ordinal <= this.level.ordinal) {
            logger?.log(level, category, message)
        }
    }

    abstract fun error(category: String, message: String)
    abstract fun critical(category: String, message: String)
    abstract fun info(category: String, message: String)
    abstract fun warn(category: String, message: String)
    abstract fun log(category: String, message: String)
    abstract fun trace(category: String, message: String)
    abstract fun metric(category: String, spentTimeInMilli: Long, action: String)
}
