/*
 * Compile-time base URLs, grouped as production and staging pairs for three payment HTTP APIs and
 * one websocket endpoint.
 */
package com.welvetix.pos

internal object BuildConfiguration {
    const val PRODUCTION_NEW_API_PAYMENTS_URL = "https://payments.api.acme-pay.example"
    const val STAGING_NEW_API_PAYMENTS_URL = "https://payments.api.staging.acme-pay.example"

    const val PRODUCTION_API_PAYMENTS_URL = "https://api.payments.acme-pay.example"
    const val STAGING_API_PAYMENTS_URL = "https://api.payments.staging.acme-pay.example"

    const val PRODUCTION_TECH_API_PAYMENTS_URL = "https://api.acme-pay.example"
    const val STAGING_TECH_API_PAYMENTS_URL = "https://payments.api.staging.acme-tech.example"

    /**
     * Both websocket URLs use the wss scheme, meaning WebSocket connections over TLS.
     */
    const val PRODUCTION_ZOOP_WEBSOCKET_URL = "wss://ws.acme-pay.example"
    const val STAGING_ZOOP_WEBSOCKET_URL = "wss://ws-staging.acme-pay.example"
}
