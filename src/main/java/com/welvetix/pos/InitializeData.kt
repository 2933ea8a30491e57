/*
 * Mutable holder for initialization input, filled through builder-style blocks that create the
 * credentials and endpoint groups.
 */
package com.welvetix.pos

data class InitializeData(
    internal var credentials: Credentials? = null,
    internal var endpoints: Endpoints? = null
) {
    /**
     * Each call replaces the whole credentials object with a new one, so any field not set in this
     * block falls back to an empty string.
     */
    fun credentials(loader: Credentials.() -> Unit) {
        this.credentials = Credentials().apply(loader)
    }

    /**
     * Works the same way as credentials: calling it again discards every previously set endpoint.
     */
    fun endpoints(loader: Endpoints.() -> Unit) {
        this.endpoints = Endpoints().apply(loader)
    }

    data class Credentials(
        var marketplace: String = "",
        var seller: String = "",
        var accessKey: String = ""
    )

    data class Endpoints(
        var lambdaEndpoint: String = "",
        var hostEndpoint: String = "",
        var asyncConfirmEndpoint: String = ""
    )
}
