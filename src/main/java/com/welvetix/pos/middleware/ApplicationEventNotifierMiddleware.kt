/*
 * While the rest of the chain runs, forwards each ApplicationEvent from the event bus to the
 * application callback carried by the request.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.event.ApplicationEvent
import com.welvetix.pos.requestfield.ApplicationCallbackRequestField
import com.welvetix.pos.service.eventbus.EventBusService
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.type.CallbackCallable

class ApplicationEventNotifierMiddleware: Middleware() {
    override suspend fun handle(context: MiddlewareContext) {
        class EventHandler(private val callback: CallbackCallable) {
            fun onEvent(event: ApplicationEvent) { callback.notify(event) }
        }

        // Without an application callback the chain just continues; with one, a handler is
        // subscribed only for the duration of next and is unsubscribed in finally, even when a
        // later middleware throws.
        ApplicationCallbackRequestField.applicationCallback(context.request)?.also {callback ->
            context.locator.accessor()
                .get(EventBusService::class).also {service ->
                    EventHandler(callback).also { handler ->
                        service.subscribe(handler::onEvent)
                        try {
                            next(context)
                        } finally {
                            service.unsubscribe(handler::onEvent)
                        }
                    }
                }
        } ?: run {
            next(context)
        }
    }
}
