/*
 * Stops the chain when the foundation plugin reports absent capabilities, and otherwise passes the
 * request on.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.exception.ZoopCapabilityException
import com.welvetix.pos.plugin.ZoopFoundationPlugin
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext

internal class CapabilityValidatorMiddleware(private val foundationPlugin: ZoopFoundationPlugin): Middleware() {
    override suspend fun handle(context: MiddlewareContext) {
        foundationPlugin.capability.evaluate().also { eval ->
            if (eval.absents.count() > 0) {
                // Absent names are joined, so camera and nfc give "camera, nfc". The exception is
                // thrown when the request has no callback and is otherwise passed to
                // callback.fail; either way the chain ends here.
                val capabilities = eval.absents.joinToString(", ")
                CallbackRequestField.callback(context.request).also { callback ->
                    ZoopCapabilityException(capabilities).also { exception ->
                        if (callback == null) throw exception else callback.fail(exception)
                    }
                }
                return
            }
        }

        next(context)
    }
}
