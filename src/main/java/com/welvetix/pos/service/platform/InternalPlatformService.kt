/*
 * Answers platform queries on Android: connectivity, device-integrity heuristics (developer mode,
 * root, emulator, blocklisted apps) and snapshots of device, OS and application data. Battery
 * figures come from a receiver registered once at construction. Network details are fetched fresh
 * from NetworkService each time device is read, and the other getters also read system state at
 * call time.
 */
package com.welvetix.pos.service.platform

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import com.welvetix.pos.Zoop
import com.welvetix.pos.type.ApplicationData
import java.io.File
import java.util.Locale

class InternalPlatformService(
    private val context: Context,
) : PlatformService {

    private val batteryStatusReceiver: BatteryStatusReceiver
    private val networkService = NetworkService(context)
    /**
     * Compared by exact package name against installed apps in forbiddenAppInstalled.
     */
    private val forbiddenApplicationIds: List<String>

    init {
        batteryStatusReceiver = BatteryStatusReceiver()
        // Registered in init so battery values start updating as soon as the service exists; the
        // battery broadcast is sticky, so the current state is delivered soon after registering.
        batteryStatusReceiver.registerReceiver(context)
        forbiddenApplicationIds = listOf("de.robv.android.xposed.installer", "com.saurik.substrate")
    }


    override fun runOnAndroid(action: (context: Context) -> Unit) = action(context)

    override fun runOniOS(action: () -> Unit) {
        TODO("Not yet implemented")
    }

    override fun checkConnectivity(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network: Network? = connectivityManager.activeNetwork
        val networkCapabilities: NetworkCapabilities? =
            connectivityManager.getNetworkCapabilities(network)

        // A null active network yields null capabilities and thus false; transports other than
        // Wi-Fi and cellular, such as Ethernet, also report false.
        return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
            NetworkCapabilities.TRANSPORT_CELLULAR)
        )
    }

    override fun isDeveloperMode(): Boolean {
        // Defaults to 0 when the setting is absent, so a missing setting counts as not in
        // developer mode.
        return Settings.Secure.getInt(context.contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            0) == 1
    }

    override fun isLoggedAsRoot(): Boolean {
        val searchPaths = arrayOf("/sbin",
            "/system/bin",
            "/system/xbin",
            "/data/local/xbin",
            "/data/local/bin",
            "/system/sd/xbin",
            "/system/bin/failsafe",
            "/data/local")
        // True if an su binary exists in any listed directory, e.g. /system/xbin/su.
        return searchPaths.any { File("$it/su").exists() }
    }

    override fun isOnEmulator(): Boolean {
        // True if any single build marker matches, or if both brand and device start with generic;
        // only the droid4x and nox checks ignore case.
        return (Build.MANUFACTURER.contains("Genymotion") || Build.MODEL.contains("google_sdk") || Build.MODEL.lowercase(
            Locale.ROOT).contains("droid4x")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.HARDWARE == "goldfish"
                || Build.HARDWARE == "vbox86" || Build.HARDWARE.lowercase(Locale.ROOT)
            .contains("nox") || Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT == "sdk" || Build.PRODUCT == "google_sdk"
                || Build.PRODUCT == "sdk_x86" || Build.PRODUCT == "vbox86p" || Build.PRODUCT.lowercase(
            Locale.ROOT).contains("nox") || Build.BOARD.lowercase(Locale.ROOT)
            .contains("nox"))
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
    }

    override val device: PlatformService.Device get() {
        val network = networkService.getNetworkInfo()
        // Battery level and status are whatever the receiver last cached: 100 and an empty string
        // before any broadcast.
        val power = PlatformService.Power(batteryStatusReceiver.level,
            batteryStatusReceiver.statusString,
            Zoop.uptime)

        return PlatformService.Device(Build.MODEL,
            Build.MANUFACTURER,
            Build.SERIAL,
            Build.TYPE,
            Build.DEVICE,
            Build.PRODUCT,
            network,
            power)
    }

    /**
     * Reports the SDK level as text, for example 33 becomes "33".
     */
    override val os: PlatformService.OS get() = PlatformService.OS("Android", Build.VERSION.SDK_INT.toString())

    override val application: ApplicationData get() {
        val appVersion = context.packageManager.getPackageInfo(context.packageName,
            0).versionName.orEmpty()
        val appPackage = context.packageName

        return ApplicationData(appVersion, appPackage)
    }

    override val forbiddenAppInstalled: Boolean get() {
        val packageManager: PackageManager = context.packageManager

        // Subject to the platform's package-visibility rules, so only packages visible to this app
        // are checked.
        val listOfInstalledApp = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)


        // Returns true when an installed package id appears in forbiddenApplicationIds.
        return listOfInstalledApp.any { app ->
            forbiddenApplicationIds.contains(app.packageName)
        }
    }
}
