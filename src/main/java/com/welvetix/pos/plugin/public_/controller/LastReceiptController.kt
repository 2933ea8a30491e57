/*
 * Returns a terminal's latest transaction as a LastReceiptResponse. handle sets the callback and
 * serial number and logs, then processRequest opens a report context and reads latestTransaction.
 * processRequest depends on those lateinit fields, so it must run only after handle has set them.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.extension.suitableCallback
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.public_.requestBuilder.LastReceiptResponse
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class LastReceiptController(
    private val logService: LogService,
    private val reportService: ReportService,
    private val database: Database,
    private val configurationService: ConfigurationService
) : Controller {
    private lateinit var callback: CallbackCallable
    private lateinit var serialNumber: String

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()
        serialNumber = request.suitableSerialNumber().ifEmpty { configurationService.session.terminal }

        logService.log("ZoopFoundationPlugin", "Processing last receipt")
        processRequest()
    }

    private fun processRequest() {
        // A null latestTransaction is thrown as a ZoopException instead of being passed to
        // callback.fail, so the error leaves handle for the caller and the callback gets no
        // answer.
        val transaction = reportService
            .open(database, serialNumber)
            .latestTransaction ?: throw ZoopException("No transaction found")

        callback.success(LastReceiptResponse(transaction))
    }
}
