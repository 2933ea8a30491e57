/*
 * Builds the middleware chain one registration at a time, then runs it for a request starting from
 * the head. The locator is shared with every run through the context.
 */
package com.welvetix.pos.service.chain

import com.welvetix.pos.api.service.locator.LocatorService
import com.welvetix.pos.type.Request

internal class InternalChainService(
    private val locator: LocatorService
) : ChainService {

    private var head: Middleware? = null

    /**
     * Each new middleware becomes the head and links to the previous head, so the last one
     * registered runs first: after use(A) then use(B), the chain runs B and then A.
     */
    override fun use(middleware: Middleware) {
        head?.let(middleware::setNext)
        head = middleware
    }

    internal suspend fun process(request: Request) {
        val context = MiddlewareContext(
            locator = locator,
            request = request
        )
        // If no middleware was registered, processing does nothing.
        head?.handle(context)
    }
}
