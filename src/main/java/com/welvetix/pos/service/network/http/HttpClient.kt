/*
 * Contract for sending one HttpRequest from a coroutine and getting back its HttpResponse.
 */
package com.welvetix.pos.service.network.http

import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.HttpResponse

interface HttpClient {
    suspend fun ask(request: HttpRequest): HttpResponse
}
