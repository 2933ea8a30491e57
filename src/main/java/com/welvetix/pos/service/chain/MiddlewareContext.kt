/*
 * Carries the locator and the request into each middleware of a run.
 */
package com.welvetix.pos.service.chain

import com.welvetix.pos.api.service.locator.LocatorService
import com.welvetix.pos.type.Request

data class MiddlewareContext(
    val locator: LocatorService,
    val request: Request
)
