/*
 * Exposes PAX system services from the NeptuneLite DAL behind the `TerminalSystem` interface. The
 * `init` block obtains the system and communication managers from the device. Serial number, debug
 * flag, APN, time settings, settings-menu password and navigation keys are then forwarded to them
 * directly. The minimum OS version checks do not consult the device.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax

import android.os.Build
import com.pax.dal.IDalCommManager
import com.pax.dal.ISys
import com.pax.dal.entity.ENavigationKey
import com.pax.dal.entity.ETermInfoKey
import com.pax.neptunelite.api.NeptuneLiteUser
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalSystem
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService

internal class PaxSystem(
    platformService: PlatformService,
    private val logService: LogService
) : TerminalSystem {

    private lateinit var iSys: ISys
    private lateinit var commManager: IDalCommManager
    /**
     * Never reassigned here, so `getMinimumOSVersion` always returns 0.
     */
    private var minimumOSVersion: Int = 0

    init {
        platformService.runOnAndroid { context ->
            val dal = NeptuneLiteUser.getInstance().getDal(context)
            iSys = dal.sys
            commManager = dal.commManager
        }
    }

    override fun getMinimumOSVersion(): Int {
        return minimumOSVersion
    }

    override fun hasMinimumOSVersionRequired() = true

    /**
     * Falls back to `Build.SERIAL` when the terminal-info map has no entry for the serial-number
     * key.
     */
    override fun getSerialNumber(): String =
        iSys.termInfo[ETermInfoKey.SN] ?: Build.SERIAL

    override fun isDebugDevice(): Boolean = iSys.isDebug

    /**
     * Returns the DAL's integer result from `switchAPN` unchanged; callers must interpret its
     * meaning themselves.
     */
    override fun setApn(apnCredentials: TerminalSystem.ApnCredentials): Int =
        commManager.switchAPN(
            apnCredentials.name,
            apnCredentials.host,
            apnCredentials.user,
            apnCredentials.password,
            apnCredentials.authType
        )

    override fun setAutoTime(enabled: Boolean) = iSys.enableAutoTime(enabled)

    override fun setAutoTimeZone(enabled: Boolean) = iSys.enableAutoTimeZone(enabled)

    override fun setTimeZone(timeZone: String) = iSys.setTimeZone(timeZone)

    override fun setMenuPasswordEnabled(enabled: Boolean) = iSys.setSettingsNeedPassword(enabled)

    /**
     * Maps each `TerminalSystem` key one-to-one onto the PAX `ENavigationKey` of the same name.
     */
    override fun setNavigationKeyEnabled(key: TerminalSystem.NavigationKey, enabled: Boolean) {
        when(key) {
            TerminalSystem.NavigationKey.BACK -> iSys.enableNavigationKey(ENavigationKey.BACK, enabled)
            TerminalSystem.NavigationKey.HOME -> iSys.enableNavigationKey(ENavigationKey.HOME, enabled)
            TerminalSystem.NavigationKey.RECENT -> iSys.enableNavigationKey(ENavigationKey.RECENT, enabled)
        }
    }

}
