/*
 * Grants this capability only when the injected platform service does not report a root login.
 */
package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CapabilityEvaluator

public class PrivilegedModeCapabilityEvaluator(
    private val platformService: PlatformService
) : CapabilityEvaluator {
    override fun evaluate(): Boolean {
        return !platformService.isLoggedAsRoot()
    }
}
