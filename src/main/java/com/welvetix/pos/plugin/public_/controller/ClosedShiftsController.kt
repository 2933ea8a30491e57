/*
 * Lists a terminal's closed shifts. handle resolves the callback and serial number, falling back
 * to the session terminal when the request gives an empty one, fetches the closed shifts from a
 * report context, logs each one, and wraps the list in a ClosedShiftsResponse for the callback.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.extension.suitableCallback
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.public_.requestBuilder.ClosedShiftsResponse
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class ClosedShiftsController(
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

        val shifts = reportService.open(database, serialNumber).getClosedShifts()

        logService.log("ZoopFoundationPlugin", "Processing closedShifts returned: ")
        // One log line per shift; an empty list logs only the header line above and still reports
        // success with no shifts.
        shifts.forEach { logService.log("ZoopFoundationPlugin", "index: ${it.index} with title: ${it.title}") }

        callback.success(ClosedShiftsResponse(shifts))
    }
}
