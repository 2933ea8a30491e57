/*
 * Facade that forwards device settings and queries to the manufacturer's TerminalSystem, so
 * outside callers deal with one object. The constructor is internal, so instances come from
 * TerminalManufacturer.publicDevice, which lazily creates one per manufacturer. Each call reads
 * manufacturer.terminalSystem afresh.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.terminal

class PublicDevice internal constructor(private val manufacturer: TerminalManufacturer) {

    fun setApn(apnCredentials: TerminalSystem.ApnCredentials) {
        // The Int that TerminalSystem.setApn returns is dropped here.
        manufacturer.terminalSystem.setApn(apnCredentials)
    }

    /**
     * Starts as false whatever the device's real state is. The getter returns only the last value
     * set through this property and never asks the device.
     */
    var menuPasswordEnabled: Boolean = false
        set(enabled) {
            field = enabled
            manufacturer.terminalSystem.setMenuPasswordEnabled(enabled)
        }

    fun setNavigationKeyEnabled(key: TerminalSystem.NavigationKey, enabled: Boolean) =
        manufacturer.terminalSystem.setNavigationKeyEnabled(key, enabled)

    fun setAutoTimeZone(enabled: Boolean) =
        manufacturer.terminalSystem.setAutoTimeZone(enabled)

    fun setAutoTime(enabled: Boolean) =
        manufacturer.terminalSystem.setAutoTime(enabled)

    fun setTimeZone(timeZone: String) =
        manufacturer.terminalSystem.setTimeZone(timeZone)

    val serialNumber: String
        get() = manufacturer.terminalSystem.getSerialNumber()

    fun getDebugDevice(): Boolean =
        manufacturer.terminalSystem.isDebugDevice()

    fun hasMinimumOSVersionRequired(): Boolean =
        manufacturer.terminalSystem.hasMinimumOSVersionRequired()
}
