package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CapabilityEvaluator

public class HookCapabilityEvaluator(
    private val platformService: PlatformService
) : CapabilityEvaluator {
    /**
     * Returns true when the platform reports a forbidden app is installed.
     */
    override fun evaluate(): Boolean {
        return platformService.forbiddenAppInstalled
    }
}
