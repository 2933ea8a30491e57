/*
 * Fluent builder that collects the parts of one HTTP request. Each setter stores one value and
 * returns the same builder so calls chain. bodyAsJSON serializes an object into the body,
 * replacing any earlier body. build copies the header and query maps into a new HttpRequest, so
 * later builder calls do not change a request already built.
 */
package com.welvetix.pos.service.network

import com.welvetix.pos.plugin.LogPublisher
import com.welvetix.pos.plugin.MetricsPublisher
import com.welvetix.pos.service.zec.InternalZECService
import com.welvetix.pos.service.zec.ZECService

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

class HttpRequestBuilder {
    /**
     * Unset fields keep these defaults: empty base URL, path and body, GET method, and a timeout
     * of Int.MAX_VALUE milliseconds.
     */
    private var baseUrl: String = ""
    private var path: String = ""
    private val header: MutableMap<String, String> = mutableMapOf()
    private val query: MutableMap<String, String> = mutableMapOf()
    private var timeout: Int = Int.MAX_VALUE
    private var method: HttpMethod = HttpMethod.GET
    private var body: String = ""

    fun baseUrl(url: String): HttpRequestBuilder {
        this.baseUrl = url
        return this
    }

    fun path(path: String): HttpRequestBuilder {
        this.path = path
        return this
    }

    /**
     * Setting the same key again overwrites its earlier value, so each header and query key holds
     * one value.
     */
    fun header(key: String, value: String): HttpRequestBuilder {
        this.header[key] = value
        return this
    }

    fun query(key: String, value: String): HttpRequestBuilder {
        this.query[key] = value
        return this
    }

    fun timeout(milliseconds: Int): HttpRequestBuilder {
        this.timeout = milliseconds
        return this
    }

    fun method(method: HttpMethod): HttpRequestBuilder {
        this.method = method
        return this
    }

    fun body(content: String): HttpRequestBuilder {
        this.body = content
        return this
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun bodyAsJSON(obj: Any): HttpRequestBuilder {
        // A new Json instance is built on every call. Its module registers LogEvent and
        // MetricEvent as subclasses of ZECService.Event, so a value typed as Event can be encoded
        // through its runtime subclass.
        val json =  Json {
            serializersModule = SerializersModule {
                polymorphic(ZECService.Event::class) {
                    subclass(LogPublisher.LogEvent::class)
                    subclass(MetricsPublisher.MetricEvent::class)
                }
            }
        }
        // Each branch smart-casts obj, so the reified encodeToString picks the serializer for that
        // static type. In the ZECService.Event branch, encoding goes through the polymorphic
        // module, which adds a class discriminator to the JSON.
        this.body = when(obj) {
            is LogPublisher.LogEvent -> json.encodeToString(obj)
            is MetricsPublisher.MetricEvent -> json.encodeToString(obj)
            is ZECService.Event -> json.encodeToString(obj)
            is InternalZECService.ConfirmRequestBody -> json.encodeToString(obj)
            is InternalZECService.PaymentsTransactionIdSendSmsRequestBody -> json.encodeToString(obj)
            is InternalZECService.ReceiptIdSendSmsRequestBody -> json.encodeToString(obj)
            is InternalZECService.StartPaymentRequestBody -> json.encodeToString(obj)
            is InternalZECService.PaymentRequestBody -> json.encodeToString(obj)
            is InternalZECService.ApiSettingsRequestBody -> json.encodeToString(obj)
            is InternalZECService.Params -> json.encodeToString(obj)
            is InternalZECService.ConfirmSuperChargeRequestBody -> json.encodeToString(obj)
            is InternalZECService.RevertSuperChargeRequestBody -> json.encodeToString(obj)
            else -> json.encodeToString(obj)
        }
        return this
    }

    fun build(): HttpRequest {
        // toMutableMap makes fresh copies of the header and query maps for the request.
        return HttpRequest(
            baseUrl,
            path,
            header.toMutableMap(),
            query.toMutableMap(),
            timeout,
            method,
            body,
        )
    }
}
