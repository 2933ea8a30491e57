/*
 * Caches the latest battery charge status text and level from the system battery-changed broadcast
 * so other code can read them on demand; until registerReceiver is called and a broadcast arrives,
 * the fields keep their defaults.
 */
package com.welvetix.pos.service.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryStatusReceiver : BroadcastReceiver() {
    var statusString = ""

    var level = 100

    fun registerReceiver(context: Context) {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        context.registerReceiver(this, intentFilter)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)

        statusString = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "Discharging"
            BatteryManager.BATTERY_STATUS_FULL -> "Full"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Not charging"
            else -> "Unknown"
        }

        // A null intent leaves the previous level in place, but a missing level extra still stores
        // -1.
        if (level != null) {
            this.level = level
        }
    }
}
