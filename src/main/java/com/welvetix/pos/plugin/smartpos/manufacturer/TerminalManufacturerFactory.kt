/*
 * Supplies the terminal-maker implementation for the app: build ignores every input and always
 * returns a new PaxTerminalManufacturer. It passes along the platform, log and configuration
 * services that the factory holds, and creates a fresh instance on each call.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer

import com.welvetix.pos.plugin.smartpos.manufacturer.pax.PaxTerminalManufacturer
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService

class TerminalManufacturerFactory(
    private val platformService: PlatformService,
    private val logService: LogService,
    private val configurationService: ConfigurationService
) {
    fun build(): TerminalManufacturer {
        return PaxTerminalManufacturer(platformService, logService, configurationService)
    }
}
