package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CapabilityEvaluator

public class HookCapabilityEvaluator(
    private val platformService: PlatformService
) : CapabilityEvaluator {
    /**
     * Returns true only when the platform reports no forbidden app installed.
     */
    override fun evaluate(): Boolean {
        return !platformService.forbiddenAppInstalled
    }
}
