/*
 * Builds a report request from a route, a serial number, a receipt type, a report filter and an
 * optional shift id, and delivers a ReportResponse to its callback. Each override calls the
 * default setter of its field interface, which writes into the builder's fields under that
 * interface's key.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.ReceiptTypeRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.RequestBuilderBase

class ReportRequestBuilder
    : RequestBuilderBase<ReportRequestBuilder>()
    , RouteRequestField<ReportRequestBuilder>
    , ReceiptTypeRequestField<ReportRequestBuilder>
    , ReportFilterRequestField<ReportRequestBuilder>
    , ShiftIdRequestField<ReportRequestBuilder>
    , SerialNumberRequestField<ReportRequestBuilder>
    , CallbackRequestField<ReportRequestBuilder, ReportResponse> {

    override fun route(route: String) = super<RouteRequestField>.route(route)

    override fun serialNumber(serialNumber: String) = super<SerialNumberRequestField>.serialNumber(serialNumber)

    override fun callback(callback: Callback<ReportResponse>) = super<CallbackRequestField>.callback(callback)

    override fun receiptType(type: ReceiptType) = super<ReceiptTypeRequestField>.receiptType(type)

    // Stored under the reportFilter key, which ReportFilterRequestField.reportFilter(request)
    // reads back.
    override fun reportFilter(filter: ReportFilter) = super<ReportFilterRequestField>.reportFilter(filter)

    // Passing null still stores an entry, because ShiftIdRequestField wraps the id in Data; a
    // reader then gets null, the same as if no id had been set.
    override fun shiftId(shiftId: Int?) = super<ShiftIdRequestField>.shiftId(shiftId)
}
