/*
 * Builds a network snapshot (type, operator, signal level, APN) for the active connection.
 * getNetworkInfo picks one path by connection type: Wi-Fi reads RSSI and SSID from WifiManager,
 * while mobile combines a generation class, operator name, a bar-based signal level and the
 * preferred APN from the telephony content provider. Any other case yields a fixed default. Both
 * paths scale signal to 0–100.
 */
package com.welvetix.pos.service.platform

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

class NetworkService(private val context: Context) {

    fun getNetworkInfo(): PlatformService.Network {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // No active network gives a null type and falls to the default snapshot.
        return when (connectivityManager.activeNetworkInfo?.type) {
            ConnectivityManager.TYPE_WIFI -> getWifiNetworkInfo()
            ConnectivityManager.TYPE_MOBILE -> getMobileNetworkInfo(telephonyManager)
            else -> getDefaultNetworkInfo()
        }
    }

    private fun rssiToSignalStrength(
        rssi: Int,
        rssiMin: Int = -100,
        rssiMax: Int = 0,
    ): Int {
        // Clamps, then scales linearly with integer division: rssi -65 gives (35*100)/100 = 35;
        // -120 clamps to -100 and gives 0; anything at or above 0 gives 100.
        val rssiClamped = Math.min(rssiMax, Math.max(rssiMin, rssi))
        val rssiRange = rssiMax - rssiMin
        return ((rssiClamped - rssiMin) * 100) / rssiRange
    }

    private fun getWifiNetworkInfo(
    ): PlatformService.Network {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectionInfo = wifiManager.connectionInfo

        // The SSID fills the apn field and the operator is left empty.
        return PlatformService.Network(networkType = "WiFi",
            networkOperator = "",
            networkSignalLevel = rssiToSignalStrength(connectionInfo.rssi),
            apn = connectionInfo.ssid)
    }


    /**
     * Any exception from the APN query or column read is swallowed, and the snapshot is then
     * returned with apn null; a cursor with no rows also gives null.
     */
    @SuppressLint("MissingPermission")
    private fun getMobileNetworkInfo(
        telephonyManager: TelephonyManager,
    ): PlatformService.Network {
        val networkClass = getNetworkClassCompat(telephonyManager)

        val networkOperator = telephonyManager.networkOperatorName
        val signalStrength = getSignalLevelCompat(telephonyManager)
        val apnUri = Uri.parse("content://telephony/carriers/preferapn")
        try {
            val cursor = context.contentResolver.query(apnUri, null, null, null, null)
            // use closes the cursor whether or not reading succeeds.
            val apn = cursor?.use {
                if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndex("apn")) else null
            }

            return PlatformService.Network(networkType = networkClass,
                networkOperator = networkOperator!!,
                networkSignalLevel = signalStrength,
                apn = apn)
        } catch (e: Throwable) {
            // suppressed
        }

        return PlatformService.Network(networkType = networkClass,
            networkOperator = networkOperator!!,
            networkSignalLevel = signalStrength,
            apn = null)
    }

    private fun getDefaultNetworkInfo(): PlatformService.Network {
        // Fixed fallback with an empty operator, a full signal of 100 and no APN.
        return PlatformService.Network("Desconhecido", "", 100, null)
    }

    /**
     * Lint permission checks are silenced, so any permission these telephony reads need must
     * already be granted; API 24+ uses dataNetworkType, older versions use networkType.
     */
    @SuppressLint("MissingPermission")
    private fun getNetworkClassCompat(telephonyManager: TelephonyManager): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getNetworkClass(telephonyManager.dataNetworkType)
        } else {
            getNetworkClass(telephonyManager.networkType)
        }
    }

    private fun getSignalLevelCompat(telephonyManager: TelephonyManager): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ a null signalStrength reports 100.
            telephonyManager.signalStrength?.let { parseSignalLevel(it.level) } ?: 100
        } else {
            getSignalLevelPreP(telephonyManager)
        }
    }

    @SuppressLint("MissingPermission")
    private fun getSignalLevelPreP(telephonyManager: TelephonyManager): Int {
        // Only the first reported cell is used; an empty or null list, or an unlisted cell type,
        // gives 100.
        val cellInfo = telephonyManager.allCellInfo?.firstOrNull()
        return when (cellInfo) {
            is CellInfoGsm -> parseSignalLevel(cellInfo.cellSignalStrength.level)
            is CellInfoCdma -> parseSignalLevel(cellInfo.cellSignalStrength.level)
            is CellInfoLte -> parseSignalLevel(cellInfo.cellSignalStrength.level)
            is CellInfoWcdma -> parseSignalLevel(cellInfo.cellSignalStrength.level)
            else ->100
        }
    }

    private fun getNetworkClass(networkType: Int): String {
        // Groups radio technologies into generations; NETWORK_TYPE_UNKNOWN and any unlisted type
        // give Unknown.
        return when (networkType) {
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_IDEN -> "2G"

            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_UMTS -> "3G"

            TelephonyManager.NETWORK_TYPE_LTE -> "4G"
            TelephonyManager.NETWORK_TYPE_NR -> "5G"

            else -> "Unknown"
        }
    }

    /**
     * Maps the platform's 0–4 signal bars to percent, e.g. level 3 gives 75; out-of-range values
     * give 100.
     */
    private fun parseSignalLevel(level: Int): Int = when (level) {
        0 -> 0
        1 -> 25
        2 -> 50
        3 -> 75
        4 -> 100
        else -> 100
    }
}
