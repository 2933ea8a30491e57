/*
 * Builds a request carrying a route, a serial number and a callback that receives a Boolean. Each
 * setter reuses the default from its field interface, on top of RequestBuilderBase.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.RequestBuilderBase

class AsyncPaymentDataRequestBuilder
    : RequestBuilderBase<AsyncPaymentDataRequestBuilder>()
    , RouteRequestField<AsyncPaymentDataRequestBuilder>
    , SerialNumberRequestField<AsyncPaymentDataRequestBuilder>
    , CallbackRequestField<AsyncPaymentDataRequestBuilder, Boolean> {

    // Each override names its supertype with super<...>, so that interface's default setter runs
    // unchanged.
    override fun route(route: String) = super<RouteRequestField>.route(route)

    override fun serialNumber(serialNumber: String) = super<SerialNumberRequestField>.serialNumber(serialNumber)

    override fun callback(callback: Callback<Boolean>) = super<CallbackRequestField>.callback(callback)
}
