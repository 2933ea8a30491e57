/*
 * Builds a request for closed shifts with a route and a serial number. Its callback receives a
 * ClosedShiftsResponse that wraps the list of shifts.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.RequestBuilderBase

class ClosedShiftsRequestBuilder
    : RequestBuilderBase<ClosedShiftsRequestBuilder>()
    , RouteRequestField<ClosedShiftsRequestBuilder>
    , SerialNumberRequestField<ClosedShiftsRequestBuilder>
    , CallbackRequestField<ClosedShiftsRequestBuilder, ClosedShiftsResponse> {

    override fun route(route: String) = super<RouteRequestField>.route(route)

    override fun serialNumber(serialNumber: String) = super<SerialNumberRequestField>.serialNumber(serialNumber)

    // Typed to ClosedShiftsResponse so that it matches the second type argument of
    // CallbackRequestField.
    override fun callback(callback: Callback<ClosedShiftsResponse>) = super<CallbackRequestField>.callback(callback)
}
