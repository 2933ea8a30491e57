/*
 * Traces a dump of each request under this class's simple name when a LogService is registered,
 * then always continues the chain.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.log.LogService

class LogReportMiddleware: Middleware() {
    override suspend fun handle(context: MiddlewareContext) {
        context.locator.accessor().optional(LogService::class)?.also {
            it.trace("${this::class.simpleName ?: "LogReportMiddleware"}", context.request.dump())
        }
        next(context)
    }
}
