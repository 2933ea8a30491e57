/*
 * Tells the caller whether stored payment data exists for a terminal. handle resolves the callback
 * and serial number from the request, then processRequest queries the database statement and
 * answers through the callback. processRequest reads the lateinit fields, so it must only run
 * after handle has set them.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.extension.suitableCallback
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class AsyncPaymentDataController(
    private val logService: LogService,
    private val database: Database,
    private val configurationService: ConfigurationService
) : Controller {
    private lateinit var callback: CallbackCallable
    private lateinit var serialNumber: String

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()
        // An empty serial number from the request falls back to the session's terminal.
        serialNumber = request.suitableSerialNumber().ifEmpty { configurationService.session.terminal }

        logService.log("ZoopFoundationPlugin", "Processing AsyncPaymentData")
        processRequest()
    }

    private fun processRequest() {
        val hasTableLoad = database.statement.hasTableLoad(serialNumber)
        val hasDwkData = database.statement.hasDwkData(serialNumber)

        // Fails only when both checks are false; either kind of stored data alone is enough for
        // success.
        if (!hasTableLoad && !hasDwkData) {
            callback.fail(ZoopException("No data found, a payment must be made first"))
            return
        }

        callback.success(true)
    }
}
