/*
 * Describes the host platform: OS and device details, including network and power readings,
 * application data, checks for developer mode, root, emulators and forbidden apps, connectivity,
 * and hooks that run code only on a given platform.
 */
package com.welvetix.pos.service.platform

import android.content.Context
import com.welvetix.pos.service.Service
import com.welvetix.pos.type.ApplicationData
import kotlinx.serialization.Serializable

interface PlatformService : Service {
    val os: OS
    val device: Device
    val application: ApplicationData
    fun isDeveloperMode(): Boolean
    /**
     * Exposed as a property, unlike the other checks, which are functions.
     */
    val forbiddenAppInstalled: Boolean
    fun isLoggedAsRoot(): Boolean
    fun isOnEmulator(): Boolean
    fun checkConnectivity(): Boolean
    /**
     * The action gets the Context as its parameter; runOniOS passes none.
     */
    fun runOnAndroid(action: (context: Context) -> Unit)
    fun runOniOS(action: () -> Unit)

    /**
     * Not marked Serializable, though its Network and Power parts are.
     */
    data class  Device(
        val model: String,
        val manufacturer: String,
        val serial: String,
        val type: String,
        val name: String,
        val product: String,
        val network: Network,
        val power: Power
    )

    data class OS(val name: String, val version: String)

    @Serializable
    data class Power(val batteryLevel: Int, val batteryStatus: String, val uptime: Long)

    /**
     * apn is the only nullable field.
     */
    @Serializable
    data class Network(val networkType: String, val networkOperator: String, val networkSignalLevel: Int, val apn: String?)
}
