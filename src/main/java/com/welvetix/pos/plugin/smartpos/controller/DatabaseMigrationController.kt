/*
 * Imports transaction and closed-shift records carried in a request into the local database, but
 * only when the calling application has one fixed id. handle runs three steps in order:
 * validateRequest throws before anything is read or written, setParameters stores the callback and
 * both lists in fields, and processRequest inserts each non-empty list and then reports success.
 * Before each insert, every record's serialNumber is overwritten with the current session
 * terminal, so incoming serial numbers are not kept.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.entity.ClosedShiftsEntity
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.requestBuilder.ListClosedShiftsEntityRequestField
import com.welvetix.pos.plugin.smartpos.requestBuilder.ListTransactionEntityRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

internal class DatabaseMigrationController(
    private val database: Database,
    private val configurationService: ConfigurationService,
    private val platformService: PlatformService,
) : Controller {
    private lateinit var callback: CallbackCallable
    private var transactionEntities: List<TransactionEntity>? = null
    private var closedShiftEntities: List<ClosedShiftsEntity>? = null

    override suspend fun handle(request: Request) {
        // A rejected application throws here, before the callback is assigned, so the caller sees
        // the exception and no callback is called.
        validateRequest()
        setParameters(request)
        processRequest()
    }

    private fun validateRequest() {
        if (platformService.application.id != "com.welvetix.checkout.app") {
            throw ZoopException("This application cannot insert transactionData to db")
        }
    }

    private fun setParameters(request: Request) {
        callback = request.suitableCallback()
        transactionEntities =
            ListTransactionEntityRequestField.listTransactionEntity(request)
        closedShiftEntities =
            ListClosedShiftsEntityRequestField.listClosedShiftsEntity(request)
    }

    private fun processRequest() {
        // A null or empty list skips its insert entirely, and success(true) at the end is still
        // sent, even when nothing was written.
        transactionEntities.orEmpty().takeIf { it.isNotEmpty() }?.let { transactionEntities ->
            transactionEntities.forEach {
                it.serialNumber = configurationService.session.terminal
            }
            database.statement.insertTransactionList(transactionEntities)
        }

        closedShiftEntities.orEmpty().takeIf { it.isNotEmpty() }?.let { closedShiftEntities ->
            closedShiftEntities.forEach {
                it.serialNumber = configurationService.session.terminal
            }
            database.statement.insertClosedShiftList(closedShiftEntities)
        }

        callback.success(true)
    }
}
