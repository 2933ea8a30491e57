/*
 * Single-method contract for handling a routed request; it may suspend and throw.
 */
package com.welvetix.pos.service.route

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.type.Request

fun interface Controller {

    @Throws(ZoopException::class, InterruptedException::class)
    suspend fun handle(request: Request)
}
