/*
 * Wraps the rest of the chain and catches only ZoopException, so any other throwable still
 * propagates.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.plugin.PluginConstants
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.log.LogService

class HeimdallMiddleware: Middleware() {
    override suspend fun handle(context: MiddlewareContext) {
        CallbackRequestField.callback(context.request).also {callback ->
            context.locator.accessor().optional(LogService::class)
                .also { logger -> try {
                    next(context)
                } catch (e: ZoopException) {
                    // With no callback the error is logged and swallowed; with one, it is logged
                    // and reported through start, fail and complete in that order. Logging is
                    // skipped when no LogService is registered.
                    if (callback == null) {
                        logger?.critical(PluginConstants.LOG_CATEGORY, "unhandled error caught: ${e.message ?: "unknown"}")
                    } else {
                        logger?.critical(PluginConstants.LOG_CATEGORY, "${e.message ?: "Heimdall protected the user from crash app"}")
                        callback.start()
                        callback.fail(e)
                        callback.complete()
                    }
                }}
        }
    }
}
