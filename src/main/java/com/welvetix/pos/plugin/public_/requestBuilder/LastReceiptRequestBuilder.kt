/*
 * Builds a request for the last receipt with a route and a serial number. Its callback receives a
 * LastReceiptResponse that carries one TransactionData.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.RequestBuilderBase

class LastReceiptRequestBuilder
    : RequestBuilderBase<LastReceiptRequestBuilder>()
    , RouteRequestField<LastReceiptRequestBuilder>
    , SerialNumberRequestField<LastReceiptRequestBuilder>
    , CallbackRequestField<LastReceiptRequestBuilder, LastReceiptResponse> {

    override fun route(route: String) = super<RouteRequestField>.route(route)

    override fun serialNumber(serialNumber: String) = super<SerialNumberRequestField>.serialNumber(serialNumber)

    // The Callback's type argument must stay LastReceiptResponse to match the CallbackRequestField
    // supertype.
    override fun callback(callback: Callback<LastReceiptResponse>) = super<CallbackRequestField>.callback(callback)
}
