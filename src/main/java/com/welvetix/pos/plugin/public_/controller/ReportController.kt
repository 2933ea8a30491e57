/*
 * Builds a report for a terminal and returns it as a ReportResponse. handle reads the callback,
 * receipt type, serial number, optional shift id and, except for shift reports, a report filter;
 * processRequest then opens a report context and picks the query by receipt type. Shift reports go
 * to selectShiftReport with the shift id, while consolidated, unsuccessful-transaction and
 * detailed reports go to selectReport with the filter. A null result or any other receipt type
 * ends in a thrown ZoopException.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.extension.suitableCallback
import com.welvetix.pos.extension.suitableReceiptType
import com.welvetix.pos.extension.suitableReportFilter
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.public_.requestBuilder.ReportResponse
import com.welvetix.pos.plugin.public_.requestBuilder.ShiftIdRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.report.ReportData
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class ReportController(
    private val logService: LogService,
    private val reportService: ReportService,
    private val database: Database,
    private val configurationService: ConfigurationService
) : Controller {
    private lateinit var callback: CallbackCallable
    private lateinit var reportType: ReceiptType
    private lateinit var serialNumber: String
    /**
     * Stays nullable and is passed to selectShiftReport as is, so a request without a shift id
     * still reaches that query.
     */
    private var shiftId: Int? = null
    private var reportFilter: ReportFilter? = null
    private var reportData: ReportData? = null

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()
        reportType = request.suitableReceiptType()
        serialNumber = request.suitableSerialNumber().ifEmpty { configurationService.session.terminal }
        shiftId = ShiftIdRequestField.GETTER.shiftId(request)
        // Shift reports skip reading a filter, so their requests need not carry one and
        // reportFilter stays null for them.
        reportFilter = when (reportType) {
            ReceiptType.SHIFT_REPORT -> null
            else -> request.suitableReportFilter()
        }

        logService.log("ZoopFoundationPlugin", "Processing report $reportType")

        processRequest()
    }

    private fun processRequest() {
        val reportContext = reportService.open(database, serialNumber)

        reportData = when (reportType) {
            // A null shift report becomes a ZoopException thrown out of handle, not a callback
            // failure.
            ReceiptType.SHIFT_REPORT -> reportContext.selectShiftReport(shiftId)
                ?: throw ZoopException("No shift found")

            ReceiptType.CONSOLIDATED_REPORT,
            ReceiptType.UNSUCCESSFUL_TRANSACTION_REPORT,
            ReceiptType.DETAILED_REPORT -> reportContext.selectReport(reportType, reportFilter!!)
                ?: throw ZoopException("No report found")
            else -> throw ZoopException("Invalid reportType")
        }

        callback.success(ReportResponse(reportData!!))
    }
}
