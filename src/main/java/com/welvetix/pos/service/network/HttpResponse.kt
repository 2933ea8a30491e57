package com.welvetix.pos.service.network

import kotlinx.serialization.json.Json

/**
 * Answer of HttpClient.ask: the status code (-1 when no answer came) and the body text.
 */
data class HttpResponse(
    val statusCode: Int,
    val content: String
) {
    val isSuccess: Boolean
        get() = statusCode in 200..299

    /**
     * Decodes the body as T, skipping keys T does not know.
     */
    inline fun <reified T> to(): T = json.decodeFromString(content)

    companion object {
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }
}
