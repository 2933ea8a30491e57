/*
 * Builds a close-shift request from a route, a serial number, a closed-shifts report payload and a
 * callback that receives a Boolean. Each override passes straight to the default setter of the
 * matching field interface.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.RequestBuilderBase

class CloseShiftRequestBuilder
    : RequestBuilderBase<CloseShiftRequestBuilder>()
    , RouteRequestField<CloseShiftRequestBuilder>
    , ClosedShiftsDataRequestField<CloseShiftRequestBuilder>
    , SerialNumberRequestField<CloseShiftRequestBuilder>
    , CallbackRequestField<CloseShiftRequestBuilder, Boolean> {

    override fun route(route: String) = super<RouteRequestField>.route(route)

    // Stores the payload under the closedShiftsData key, which
    // ClosedShiftsDataRequestField.closedShiftsReportData(request) reads back from the built
    // Request.
    override fun closedShiftsReportData(value: ClosedShiftsReportData) = super<ClosedShiftsDataRequestField>.closedShiftsReportData(value)

    override fun serialNumber(serialNumber: String) = super<SerialNumberRequestField>.serialNumber(serialNumber)

    // The Boolean here must match the second type argument of CallbackRequestField declared above.
    override fun callback(callback: Callback<Boolean>) = super<CallbackRequestField>.callback(callback)
}
