/*
 * Terminal system that reports fixed values: serial number 12345678, minimum OS version 0, a debug
 * device, and an OS that always meets the requirement. Every setting change is ignored.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.google

import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalSystem

class GoogleSystem : TerminalSystem {
    override fun getMinimumOSVersion(): Int = 0

    override fun getSerialNumber(): String = "12345678"

    override fun hasMinimumOSVersionRequired(): Boolean {
        return true
    }

    override fun isDebugDevice(): Boolean {
        return true
    }

    /**
     * Returns 0 without using the credentials.
     */
    override fun setApn(apnCredentials: TerminalSystem.ApnCredentials): Int {
        return 0
    }

    override fun setAutoTime(enabled: Boolean) {

    }

    override fun setAutoTimeZone(enabled: Boolean) {

    }

    override fun setMenuPasswordEnabled(enabled: Boolean) {

    }

    override fun setNavigationKeyEnabled(key: TerminalSystem.NavigationKey, enabled: Boolean) {

    }

    override fun setTimeZone(timeZone: String) {

    }
}
