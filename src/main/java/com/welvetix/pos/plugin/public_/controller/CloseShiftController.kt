/*
 * Closes a shift for a terminal. handle reads the callback, serial number and closed-shifts report
 * data from the request, opens a report context on the database for that serial number, passes the
 * data to closeShift and then reports success. The lateinit fields are all set in handle before
 * they are read.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.extension.suitableCallback
import com.welvetix.pos.extension.suitableClosedShiftsReportData
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class CloseShiftController(
    private val logService: LogService,
    private val reportService: ReportService,
    private val database: Database,
    private val configurationService: ConfigurationService
) : Controller {
    private lateinit var callback: CallbackCallable
    private lateinit var serialNumber: String
    private lateinit var data: ClosedShiftsReportData

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()
        serialNumber = request.suitableSerialNumber().ifEmpty { configurationService.session.terminal }
        data = request.suitableClosedShiftsReportData()

        // Success is sent only after closeShift returns; if it throws, the exception leaves handle
        // and the callback is never called.
        reportService.open(database, serialNumber).closeShift(data)
        callback.success(true)
    }
}
