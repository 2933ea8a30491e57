/*
 * Dispatches the request to the controller that RouteService finds for the request's route, and
 * wraps the call in the callback's start, fail and complete.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.RouteService

class RouteMiddleware: Middleware() {
    override suspend fun handle(context: MiddlewareContext) {
        context.locator.accessor().also { accessor ->
            val routeService = accessor.get(RouteService::class)
            val logger       = accessor.optional(LogService::class)

            // When the request carries no route, nothing is dispatched and next is not called.
            context.request.also { request ->
                RouteRequestField.route(request)?.also { path ->
                    CallbackRequestField.callback(request).also { callback ->
                        routeService.find(path)?.also { controller ->
                            try {
                                // A throwable from the controller goes to callback.fail instead of
                                // propagating, and complete runs in every case.
                                callback?.start()
                                controller.handle(context.request)
                            } catch (e: Throwable) {
                                callback?.fail(e)
                            } finally {
                                callback?.complete()
                            }
                            // The chain continues after a found controller, whether or not it
                            // failed; when no controller matches, the path is only logged as
                            // critical and next is skipped.
                            next(context)
                        } ?: run {
                            "not found controller to \"$path\"".also { message ->
                                logger?.critical("${this::class.simpleName ?: "RouteMiddleware"}", message)
                            }
                        }
                    }
                }
            }
        }
    }
}
