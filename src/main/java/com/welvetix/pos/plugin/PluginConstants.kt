/*
 * Shared string constants: a log category, capability identifiers and route patterns. The public
 * routes are regular expressions whose middle segment matches one or more digit or word
 * characters.
 */
package com.welvetix.pos.plugin

object PluginConstants {


    const val LOG_CATEGORY = "ZoopFoundationPlugin"

    const val CAPABILITY_HOOK = "ZOOP_STANDARD_CAPABILITY_HOOK"
    const val CAPABILITY_DEVELOPER_MODE = "ZOOP_STANDARD_CAPABILITY_DEVELOPER_MODE"
    const val CAPABILITY_PRIVILEGED_MODE = "ZOOP_STANDARD_CAPABILITY_PRIVILEGED_MODE"
    const val CAPABILITY_EMULATOR = "ZOOP_STANDARD_CAPABILITY_EMULATOR"

    const val ROUTE__KEY_VALIDATION = "public/[\\d\\w]+/zoopKey"
    const val ROUTE__API_SETTINGS = "public/[\\d\\w]+/apiSettings"
    const val ROUTE__CARD_DETECTION = "public/[\\d\\w]+/cardDetection"
    const val ROUTE__PUBLIC_DEVICE = "public/[\\d\\w]+/publicDevice"
    /**
     * Unlike the public routes, this one is a literal path with no pattern.
     */
    const val ROUTE__DASHBOARD_ACTIVATION = "ZoopFoundationPlugin/dashboard_activation"

}
