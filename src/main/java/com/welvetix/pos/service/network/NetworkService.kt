package com.welvetix.pos.service.network

import com.welvetix.pos.service.Service
import com.welvetix.pos.service.network.http.HttpClient
import com.welvetix.pos.service.network.websocket.WebsocketClient

/**
 * Service which handle all internal network.
 *
 * You don't want to call this directly. You should use it the following way:
 *
 *  ```
 *  import com.welvetix.pos.service.network.NetworkService
 *
 *  class SomeClass(private val NetworkService: NetworkService) {
 *      fun makeHttpRequest() {
 *          val client = NetworkService.makeHttpClient()
 *          val request =
 *          NetworkService.makeRequestBuilder()
 *          .baseUrl("https://google.com")
 *          .path("/foo")
 *          .header("User-Agent", "Android Smart Phone")
 *          .timeout(30000) // 30 seconds in milliseconds
 *          .method(HttpMethod.GET)
 *          .query("zip_code", "12345")
 *          .query("no_address", "true")
 *          .build()
 *
 *          val statusCode = client.request(request)
 *      }
 *  }
 *  ```
 */

interface NetworkService: Service {
    fun makeHttpClient(): HttpClient

    fun makeWebsocketClient(): WebsocketClient

    /**
     * Each call returns a fresh builder, so requests never share headers, query or body.
     * Implementations only supply the clients.
     */
    fun makeRequestBuilder(): HttpRequestBuilder {
        return HttpRequestBuilder()
    }
}
