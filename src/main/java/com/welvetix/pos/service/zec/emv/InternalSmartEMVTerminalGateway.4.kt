package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.terminal.PinPadCommands

// Asynchronous finish of a payment: choosing between reversal and confirmation, reporting the
// outcome to the terminal, closing the terminal, and resetting the payment state.
//
// Members used here but declared elsewhere in the class:
//   fun getCancellationToken(): Request.CancellationToken?
//   fun dryRun(command: EMVCommand)
//   suspend fun sendMessageToTerminal(errorMessage: ErrorMessage)
//   private suspend fun finishChargeFlow()
internal class InternalSmartEMVTerminalGateway : EMVSmartTerminalGateway() {

    lateinit var gateway: InternalEMVTerminalGateway
    private lateinit var transactionUniqueIdentifier: String

    lateinit var fncCommandOutput: String
    // customer receipt first, vendor receipt second
    lateinit var receiptData: Pair<String, String>

    private val zecService: ZECService
    private var logService: LogService? = null

    /**
     * Volatile so that a write from another coroutine or thread is seen here before the branch
     * choice is made.
     */
    @Volatile
    var paymentFlowFinished: Boolean = false
    /**
     * Selects confirm over revert, both here and in finishAsynchronously.
     */
    var firstPhaseSuccessful = false



    /**
     * When paymentFlowFinished is already true, neither branch runs, but the terminal is still
     * closed and the flags are reset. Cancellation returns early and skips all three steps.
     */
    private suspend fun asyncFinishIfNecessary() {
        // On cancellation, finish the charge flow and skip the asynchronous finish
        if (this.cancellationToken?.isCancelRequested() == true) {
            finishChargeFlow()
            return
        }

        // We haven't yet marked the payment as consistent
        else if (!paymentFlowFinished && !firstPhaseSuccessful) {
            logService?.log("ZoopFoundationPlugin", "!paymentFlowFinished")
            // then we need to revert the transaction
            sendMessageToTerminal(ErrorMessage(
                "Enviando reversão",
                "    ENVIANDO        REVERSAO    "
            ))
            val reverted = finishAsynchronously()

            if (!reverted) {
                val consistencyErrorMessage = EMVCommands.Shared.CPF()
                consistencyErrorMessage.message("Transação será revertida em até 1 hora")
                gateway.dryRun(consistencyErrorMessage)
            }
            else {
                val consistencyErrorMessage = EMVCommands.Shared.CPF()
                consistencyErrorMessage.message("Falha na transação")
                this.gateway.dryRun(consistencyErrorMessage)
            }

        }
        // We have marked the transaction as consistent but didn't finish it (sent confirmation to server)
        else if (!paymentFlowFinished && firstPhaseSuccessful) {

            sendMessageToTerminal(
                ErrorMessage(
                "Reenviando confirmação",
                "   REENVIANDO     CONFIRMACAO   "

            ))

            // then we need to confirm the transaction

            val didConfirm = this.finishAsynchronously()
            if (didConfirm) {
                logService?.log("ZoopFoundationPlugin", "ran CPS from async finish")
                val cpsReceipt = EMVCommands.Shared.CPS()
                // receiptData is lateinit and must be set whenever firstPhaseSuccessful is true.
                cpsReceipt.customerReceipt(receiptData.first)
                cpsReceipt.vendorReceipt(receiptData.second)
                this.gateway.dryRun(cpsReceipt)
            }
            else {
                val consistencyErrorMessage = EMVCommands.Shared.CPF()
                consistencyErrorMessage.message("Necessário checar transação no dashboard")
                this.gateway.dryRun(consistencyErrorMessage)
            }

        }


        // Runs on every non-cancelled path, after any message has been shown.
        gateway.terminal.execute(PinPadCommands.Close("CLO000"))
        gateway.terminate()
        // Reset last so the next payment starts as unconfirmed and unfinished.
        this.resetFinishTransactionParameters()

    }

    /**
     * Only a ZoopException becomes false. Any other exception propagates to the caller, which then
     * skips the close, terminate and reset steps.
     */
    private suspend fun finishAsynchronously(): Boolean {
        if (!firstPhaseSuccessful) {
            // revert process
            return try {
                zecService.revertScrAsynchronously("revert", "timeout", transactionUniqueIdentifier)
            } catch (err: ZoopException) {

                logService?.error("ZoopFoundationPlugin", "Failed in revert with exception ${err.stackTraceToString()}")
                false
            }
        } else {
            return try {
                // fncCommandOutput and transactionUniqueIdentifier are lateinit and must be set
                // before confirmation is attempted, or access throws.
                zecService.confirmScrAsynchronously("confirm", fncCommandOutput, transactionUniqueIdentifier)
            } catch (err: ZoopException) {
                logService?.error("ZoopFoundationPlugin", "Failed in confirm with exception ${err.stackTraceToString()}")
                false
            }
        }
    }

    private fun resetFinishTransactionParameters() {
        firstPhaseSuccessful = false
        paymentFlowFinished = false
    }

}
