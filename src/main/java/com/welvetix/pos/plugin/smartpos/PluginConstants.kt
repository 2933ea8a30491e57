/*
 * Holds the names shared across the plugin: the database name, the log category, one preferences
 * key and the route strings that requests are addressed by. Several routes start with "public/"
 * and the rest with "SmartPOS/".
 */
package com.welvetix.pos.plugin.smartpos

object PluginConstants {
    /**
     * This is not a compile-time constant because it comes from reflection. If simpleName returns
     * null, "SmartPOS" is used instead.
     */
    val DATABASE_NAME: String = SmartPOSPlugin::class.simpleName ?: "SmartPOS"

    const val LOG_CATEGORY = "SmartPOS"

    const val PREFERENCES_KEY__ACTIVATION_HASH = "zoop.sdk.smartpos.terminal.activationHash"

    const val ROUTE__PAY = "SmartPOS/pay"

    const val ROUTE__VOID = "SmartPOS/void"

    const val ROUTE__CLOSED_SHIFTS = "SmartPOS/closedShifts"

    const val ROUTE__CLOSE_SHIFT = "SmartPOS/closeShift"

    const val ROUTE__DB_MIGRATION = "SmartPOS/dbMigration"

    const val ROUTE__CARD_DETECTION = "public/SmartPOS/cardDetection"

    const val ROUTE__CARD_FINGERPRINT = "SmartPOS/cardFingerprint"

    const val ROUTE__REPORTS = "SmartPOS/reports"

    const val ROUTE__PIX = "SmartPOS/pix"

    const val ROUTE__LAST_RECEIPT = "SmartPOS/last_receipt"

    const val ROUTE__PRINTER = "SmartPOS/printer"

    const val ROUTE__TABLE_LOAD = "SmartPOS/tableLoad"

    const val ROUTE__ZOOP_KEY = "public/SmartPOS/zoopKey"

    const val ROUTE__ASYNC_PAYMENT = "SmartPOS/asyncPayment"

    const val ROUTE__ASYNC_PAYMENT_DATA = "SmartPOS/asyncPaymentData"

    const val ROUTE__API_SETTINGS = "public/SmartPOS/apiSettings"
    const val ROUTE__PUBLIC_DEVICE = "public/SmartPOS/publicDevice"
}
