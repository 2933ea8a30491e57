/*
 * Grants this capability only when the injected platform service reports that developer mode is
 * off.
 */
package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CapabilityEvaluator

public class DeveloperModeCapabilityEvaluator(
    private val platformService: PlatformService
) : CapabilityEvaluator {
    override fun evaluate(): Boolean {
        return !platformService.isDeveloperMode()
    }
}
