/*
 * Handles the FPS, FPF and END commands through state kept on the gateway. FPS finishes the chip,
 * or uses a fixed reply for magstripe, and on success stores the receipts and output and sets
 * firstPhaseSuccessful. FPF clears that flag and sends CPF through dryRun. END marks the flow
 * finished and sends CPS with the stored receipts only if the flag is still set. FPS and FPF
 * return a PPComp_Status with code 0 or the failure code; END and any other value return null.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.TerminalCommandExecutionResult

internal suspend fun InternalSmartEMVTerminalGateway.startSuperChargeFlowStep(
    value: Any?,
): EMVCommand? {
    when (value) {
        is EMVCommands.Shared.FPS -> {
            logService?.log("ZoopFoundationPlugin", "Command received: ${value.payload}")
            val terminalResultFPS = if (isMagstripe) {
                // Magstripe has no chip to finish, so a fixed successful reply is used
                TerminalCommandExecutionResult.OK("000000000|")
            } else {
                gateway.terminal.execute(PinPadCommands.FinishChip(getFncInput(value)))
            }

            return if (terminalResultFPS.isOk()) {
                sendMessageToTerminal(
                    ErrorMessage("Enviando confirmação", "    ENVIANDO      CONFIRMACAO   ")
                )

                // Receipts are kept here so that a later END can put them into CPS.
                receiptData = Pair(value.customerReceipt.invoke(), value.establishmentReceipt.invoke())

                logService?.warn("ZoopFoundationPlugin", "FNC was processed during FPS successfully")
                val res = terminalResultFPS as TerminalCommandExecutionResult.OK
                val status = EMVCommands.Shared.PPComp_Status()
                // Code 0 marks success, and data carries the terminal output, e.g. "000000000|"
                // for magstripe.
                status.code.invoke(byteArrayOf(0))
                status.data.invoke(res.output.encodeToByteArray())
                // The flag is set only on this path, right after receiptData, which is what lets
                // END read receiptData with !!.
                firstPhaseSuccessful = true
                fncCommandOutput = res.output
                status
            } else {
                val error = terminalResultFPS as TerminalCommandExecutionResult.Fail
                val status = EMVCommands.Shared.PPComp_Status()
                // The error code is narrowed to one byte by toByte, e.g. 300 becomes 44.
                status.code.invoke(byteArrayOf(error.error.code.toByte()))
                status.data.invoke(error.message.encodeToByteArray())
                firstPhaseSuccessful = false
                status
            }
        }
        is EMVCommands.Shared.FPF -> {
            logService?.log("ZoopFoundationPlugin", "Command received: ${value.payload}")
            var emvCommand: EMVCommand
            // A hasFnc of 0 means no chip finish is run, so an empty OK result is used without
            // calling the terminal.
            val terminalResultFPF = if (value.hasFnc.invoke() == 0L) {
                TerminalCommandExecutionResult.OK()
            } else {
                val command = PinPadCommands.FinishChip(getFncInput(value, false))
                gateway.terminal.execute(command)
            }
            // FPF clears the flag whatever its outcome, so an END after it sends no CPS.
            firstPhaseSuccessful = false

            if (terminalResultFPF.isOk()) {
                val res = terminalResultFPF as TerminalCommandExecutionResult.OK
                fncCommandOutput = res.output
                val status = EMVCommands.Shared.PPComp_Status()
                status.code.invoke(byteArrayOf(0))
                // Unlike FPS, success here reports code 0 with empty data.
                status.data.invoke("".encodeToByteArray())
                emvCommand = status
            } else {
                val error = terminalResultFPF as TerminalCommandExecutionResult.Fail
                val status = EMVCommands.Shared.PPComp_Status()
                status.code.invoke(byteArrayOf(error.error.code.toByte()))
                status.data.invoke(error.message.encodeToByteArray())
                emvCommand = status
            }

            // CPF is sent with the FPF message whether the finish succeeded or failed, before the
            // status is returned.
            val cpf = EMVCommands.Shared.CPF()
            cpf.message.invoke(value.message.invoke())
            gateway.dryRun(cpf)

            return emvCommand
        }
        is EMVCommands.Shared.END -> {
            // Every END marks the flow finished, whatever the earlier phase did.
            paymentFlowFinished = true

            if (firstPhaseSuccessful) {
                logService?.log("ZoopFoundationPlugin", "End was received")
                val cps = EMVCommands.Shared.CPS()
                // receiptData was set by the successful FPS that raised the flag.
                cps.customerReceipt.invoke(receiptData!!.first)
                cps.vendorReceipt.invoke(receiptData!!.second)

                gateway.dryRun(cps)
            }
        }
    }

    // FPS and FPF return early, so only END and unmatched values reach here.
    return null
}
