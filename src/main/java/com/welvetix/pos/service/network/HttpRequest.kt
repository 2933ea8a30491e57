/*
 * Holds every part of one request, as produced by HttpRequestBuilder.build.
 */
package com.welvetix.pos.service.network

data class HttpRequest(
    val baseUrl: String,
    val path: String,
    val header: Map<String, String>,
    val query: Map<String, String>,
    val timeout: Int,
    val method: HttpMethod,
    val body: String
)
