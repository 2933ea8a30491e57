/*
 * System-level settings and device information that each manufacturer implements, reached through
 * TerminalManufacturer.terminalSystem. PublicDevice forwards most of its calls here.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.terminal

interface TerminalSystem {

    fun getSerialNumber(): String

    fun isDebugDevice(): Boolean

    /**
     * Returns an Int whose meaning is left to each implementation.
     */
    fun setApn(apnCredentials: ApnCredentials): Int

    fun setMenuPasswordEnabled(enabled: Boolean)

    fun setNavigationKeyEnabled(key: NavigationKey, enabled: Boolean)

    fun setAutoTimeZone(enabled: Boolean)

    fun setAutoTime(enabled: Boolean)

    fun setTimeZone(timeZone: String)

    fun getMinimumOSVersion(): Int

    fun hasMinimumOSVersionRequired(): Boolean

    /**
     * The password is held as a plain String, and authType is a raw Int.
     */
    data class ApnCredentials(
        val name: String,
        val host: String,
        val user: String,
        val password: String,
        val authType: Int
    )

    enum class NavigationKey {
        BACK, HOME, RECENT,
    }
}
