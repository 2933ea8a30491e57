/*
 * Carries the locator service that each Plugin receives at construction.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.api.service.locator.LocatorService

data class Parameters(
    val locator: LocatorService
)
