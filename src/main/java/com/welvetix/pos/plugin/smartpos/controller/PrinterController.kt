/*
 * Handles a print request by reading a callback, print data and receipt type from the request,
 * then checking the terminal printer's status before printing. handle runs three steps in a fixed
 * order: setCallbacks and setParameters must run before print, because print and its branches read
 * the lateinit fields. A SUCCESS status prints and reports success. Any other status is turned
 * into a Portuguese message, logged and sent to the callback as a ZoopException.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.extension.suitablePrintData
import com.welvetix.pos.plugin.smartpos.extension.suitableReceiptType
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer.Status.*
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPrinterResponse
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class PrinterController(
    private val manufacturer: TerminalManufacturer,
    private val logService: LogService
): Controller {

    /**
     * Filled on each handle call; reading any of these before its setter has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: CallbackCallable
    private lateinit var printData: Printer.PrintData
    private lateinit var receiptType: ReceiptType

    override suspend fun handle(request: Request) {
        setCallbacks(request)
        setParameters(request)
        print(printData, receiptType)
    }

    private fun setCallbacks(request: Request) {
        callback = request.suitableCallback()
    }

    private fun setParameters(request: Request) {
        printData = request.suitablePrintData()
        receiptType = request.suitableReceiptType()
    }

    private fun print(printData: Printer.PrintData, receiptType: ReceiptType) {
        val printer = manufacturer.printer
        // The status is read once, before printing, and decides the whole outcome: success is
        // reported from this check alone.
        val status = printer.status

        if (status == SUCCESS) {
            printer.print(printData, receiptType)
            callback.success(SmartPOSPrinterResponse("Success"))
        } else {
            val error = getStatusAsString(status)
            logService.error("SmartPOS", "Print failure with error: $error")
            callback.fail(ZoopException(error))
        }
    }

    /**
     * The when is exhaustive over all seven statuses, so adding a value to Printer.Status needs a
     * branch here before this compiles.
     */
    private fun getStatusAsString(status: Printer.Status): String = when(status) {
        SUCCESS -> "Sucesso"
        BUSY -> "Impressora ocupada"
        OUT_OF_PAPER -> "Impressora sem papel"
        INVALID_DATA -> "Dados inválidos"
        OVERHEAT -> "Impressora superaquecida"
        LOW_VOLTAGE -> "Voltagem baixa"
        ERROR -> "Erro na impressora"
    }

}
