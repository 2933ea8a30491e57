/*
 * Rejects requests while the configured session is invalid, unless the request route matches one
 * of the allowed regex patterns. It reads ConfigurationService through the context's locator and
 * the route from the request, then either throws ZoopException or hands the context to next.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.configuration.ConfigurationService

internal class SessionSecurityMiddleware(
    private val allowedRoutes: Iterable<String>
) : Middleware() {

    override suspend fun handle(context: MiddlewareContext) {

        with(context) {

            val configuration = locator.accessor()[ConfigurationService::class]

            val route = RouteRequestField.route(request)

            // A null route counts as unsafe, so a routeless request fails whenever the session is
            // invalid; patterns must match the whole route, not a substring.
            if (!configuration.session.valid && !(route?.isSafeRoute() ?: false)) {
                throw ZoopException("request forbidden, because you are using invalid session, it mean that you must provide credentials on initialization or use ZoopFoundationPlugin in order to turn into valid session")
            }

            next(context)
        }
    }

    /**
     * This extension function will check if the request route matches any pattern
     * of the [allowedRoutes] list, letting it pass without a valid session.
     * */
    private fun String.isSafeRoute(): Boolean = allowedRoutes.firstOrNull { it.toRegex().matches(this) } != null

}
