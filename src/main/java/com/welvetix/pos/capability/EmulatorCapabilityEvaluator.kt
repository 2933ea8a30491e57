/*
 * Grants this capability only when the injected platform service reports that the device is not an
 * emulator.
 */
package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CapabilityEvaluator

public class EmulatorCapabilityEvaluator(
    private val platformService: PlatformService
) : CapabilityEvaluator {
    override fun evaluate(): Boolean {
        return !platformService.isOnEmulator()
    }
}
