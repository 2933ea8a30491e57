/*
 * Sends HttpRequest values through a lazily built OkHttp client and turns each reply into an
 * HttpResponse holding the status code and body text. ask builds the URL from baseUrl, query and
 * path, copies the headers, and sets the method and body. Only then does it run the blocking call
 * on the IO dispatcher. Transport failures surface as ZoopException, while any status code, error
 * codes included, is returned rather than thrown.
 */
package com.welvetix.pos.service.network.http

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.HttpResponse
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class InternalHttpClient (
    configurationService: ConfigurationService
): HttpClient {
    // MARK: Properties
    private val client by lazy {
        // Built on the first ask, so the configured timeout, in milliseconds, is read once and
        // later changes to it do not reach this instance.
        OkHttpClient.Builder()
            .connectTimeout(configurationService.timeout, TimeUnit.MILLISECONDS)
            .readTimeout(configurationService.timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(configurationService.timeout, TimeUnit.MILLISECONDS)
            .build()
    }

    // MARK: Main interface
    override suspend fun ask(request: HttpRequest): HttpResponse {
        // Runs outside the exception wrapper, so a baseUrl OkHttp cannot parse escapes as the
        // NullPointerException from makeUrl rather than as ZoopException.
        val url = makeUrl(request)
        val requestBuilder = Request.Builder().url(url)
        // Filled inside the lambda below, because enforceZoopException hands back no value.
        var result: HttpResponse? = null

        addRequestHeader(requestBuilder, request)
        embedBody(requestBuilder, request)

        withContext(Dispatchers.IO) {
            enforceZoopException {
                val nativeRequest = requestBuilder.build()
                // The request's timeout bounds the whole call; the configured one still bounds each
                // connect, read and write.
                val nativeResponse = client.newCall(nativeRequest)
                    .apply { timeout().timeout(request.timeout.toLong(), TimeUnit.MILLISECONDS) }
                    .execute()
                val code = nativeResponse.code
                // string() reads the whole body into memory and closes it; a response without a
                // body yields an empty string.
                val body = nativeResponse.body?.string() ?: ""
                result = HttpResponse(code, body)
            }
        }

        return result ?: HttpResponse(-1, "")
    }

    // MARK: Utilities
    private fun makeUrl(request: HttpRequest): HttpUrl {
        // Query pairs are percent-encoded by addQueryParameter. The path loses its outer slashes
        // and is split, so "/v1/sales/" adds the segments v1 and sales, each encoded as one
        // segment.
        return request.baseUrl
            .toHttpUrlOrNull()!!
            .newBuilder().apply {
                request.query
                    .forEach { (key, value) ->
                        addQueryParameter(key, value)
                    }
            }
            .apply {
                request.path
                    .trim { it == '/' }
                    .split('/')
                    .forEach { pathSegment ->
                        addPathSegment(pathSegment)
                    }
            }
            .build()
    }

    private fun addRequestHeader(requestBuilder: Request.Builder, request: HttpRequest) {
        request.header
            .forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }
    }

    private fun embedBody(requestBuilder: Request.Builder, request: HttpRequest) {
        // OkHttp needs a non-null body for POST, PUT and PATCH, so an empty request body becomes a
        // zero-length text/plain body instead of none.
        val mediaType = "application/json".toMediaTypeOrNull()
        val body = when {
            request.body.isNotEmpty() -> request.body.toRequestBody(mediaType)
            else -> "".toRequestBody("text/plain".toMediaTypeOrNull())
        }

        when (request.method) {
            // GET drops the body built above, and any method not listed keeps the builder's
            // default, which is GET.
            HttpMethod.GET -> requestBuilder.get()
            HttpMethod.POST -> requestBuilder.method("POST", body)
            HttpMethod.PUT -> requestBuilder.method("PUT", body)
            HttpMethod.DELETE -> requestBuilder.method("DELETE", body)
            HttpMethod.PATCH -> requestBuilder.method("PATCH", body)
            HttpMethod.TRACE -> requestBuilder.method("TRACE", body)
            else -> {}
        }
    }

    /**
     * Turns IOException into ZoopException, and turns the IllegalStateException OkHttp raises for
     * a call executed twice into one with that message. Any other exception passes through
     * unchanged, and the statement's result is discarded.
     */
    private inline fun <T> enforceZoopException(statement: () -> T) {
        try {
            statement()
        } catch (ex: IOException) {
            throw ZoopException(ex)
        } catch (ex: IllegalStateException) {
            throw ZoopException(ex, "call already executed")
        }
    }
}
