package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopNetworkException
import com.welvetix.pos.exception.ZoopSystemUnavailableException
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.exception.ZoopUnavailableConnectivityException
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.Option

class InternalSmartEMVTerminalGateway : EMVSmartTerminalGateway() {
    private var applicationType: Int = 0
    private lateinit var dwkPanOutput: String
    internal lateinit var gateway: InternalEMVTerminalGateway
    private lateinit var getCardOutput: String
    private lateinit var goOnChipOutput: String
    internal var isMagstripe: Boolean = false
    private var logService: LogService? = null
    private lateinit var superChargeCommand: EMVCommands.V25.SCR
    private lateinit var transactionUniqueIdentifier: String
    private var entryMode: String = ""

    // Runs a super-charge (SCR) payment: sub-commands, payment type choice, then the SCR command itself
    @Throws(ZoopTimeoutException::class)
    private suspend fun startSuperChargeFlow(
        paymentType: Int
    ) {
        logService?.info("ZoopFoundationPlugin", "Starting SCR payment")

        val appVersionComplete = getApplicationVersion()
        transactionUniqueIdentifier = getUniqueTransactionIdentifier()

        val subCommandsSuccesses = processScrSubCommands(paymentType)
        if(!subCommandsSuccesses) {
            finishChargeFlow()
            return
        }

        // Installments entered by the user win; otherwise the value already held by the SCR
        // command is kept.
        val effectiveInstallments = userInputInstallments ?: paymentType.let { superChargeCommand.installments.invoke() }
        logService?.info("ZoopFoundationPlugin", "Installments: $effectiveInstallments")
        logService?.info("ZoopFoundationPlugin", "Payment type: $paymentType")

        // Magstripe keeps the requested payment type only at exactly one installment. Chip maps
        // applicationType 1 to credit (one installment) or credit with installments (more than
        // one), and every other case to debit.
        val paymentTypeFromGCR = if(isMagstripe){
            if(effectiveInstallments != 1L ) Option.CREDIT_WITH_INSTALLMENTS.code else paymentType
        }else{
            if(applicationType == 1 &&  effectiveInstallments == 1L ){
                Option.CREDIT.code
            }
            else if(applicationType == 1 &&  effectiveInstallments > 1L )
                Option.CREDIT_WITH_INSTALLMENTS.code
            else
                Option.DEBIT.code
        }

        logService?.info("ZoopFoundationPlugin", "Payment type from GCR: $paymentTypeFromGCR")

        val commandObject = superChargeCommand.apply {
            dwkOutput.invoke(dwkPanOutput)
            // Lengths are taken from the same GCR and GOC outputs sent below, so the two always
            // match.
            gcrLength.invoke(getCardOutput.length)
            gocLength.invoke(goOnChipOutput.length)
            // The version must be at least 9 characters and the identifier at least 30, or
            // substring throws before the command is built.
            clientVersion.invoke(appVersionComplete.substring(0, 9))
            entryMode.invoke(this@InternalSmartEMVTerminalGateway.entryMode)
            gcrOutput.invoke(getCardOutput)
            gocOutput.invoke(goOnChipOutput)
            uniqueIdentifier.invoke(transactionUniqueIdentifier.substring(0, 30))
            this.paymentType.invoke(paymentTypeFromGCR)
            this.installments.invoke(effectiveInstallments)
            this.amount.invoke(userInputAmount ?: this.amount.invoke())
        }

        logService?.info("ZoopFoundationPlugin", "Starting SCR command with params $commandObject")

        // Handlers are bound before startCommand so the FPS, FPF, END and RMC replies to this SCR
        // reach this block.
        gateway.bindGroup(
            arrayOf(
                EMVCommands.Shared.FPS::class,
                EMVCommands.Shared.FPF::class,
                EMVCommands.Shared.END::class,
                EMVCommands.Shared.RMC::class
            )
        ) {
            when (it) {
                is EMVCommands.Shared.END -> it.toRMC()
                is EMVCommands.Shared.RMC -> {
                    logService?.log("ZoopFoundationPlugin", "[Debug]: Handling RMC", Constants.LogLevel.NONE.value)
                    val text = it.texto()
                    // The message starts 9 characters after the start of "XML:", which skips the
                    // 4-character marker and 5 more. It ends at "TXN:". If either marker is
                    // missing, indexOf gives -1 and substring can throw.
                    var errorMessage = text.substring(text.indexOf("XML:") + 9, text.indexOf("TXN:"))
                    // The lazy pattern removes each opening or closing tag on its own, so the text
                    // between tags is kept.
                    errorMessage = errorMessage.replace("<\\/?.*?>".toRegex(), "")
                    val err = ErrorMessage(errorMessage)
                    sendMessageToTerminal(err)
                    // Send asynchronous message to cloud in case none of the end command come
                    asyncFinishIfNecessary()
                }
                is EMVCommands.Shared.FPS -> {
                    logService?.log("ZoopFoundationPlugin", "[Debug]: Authorized ")
                    var amt = it.amount()
                    // The amount is shown with a comma as the decimal separator on the terminal.
                    amt = amt.replace(".", ",")
                    val err = ErrorMessage("Processando transação", " AUTORIZADO \n    $amt    \n PODE RETIRAR O  \n     CARTAO     ")
                    sendMessageToTerminal(err)
                }

                is EMVCommands.Shared.FPF -> {
                    logService?.log("ZoopFoundationPlugin", "[Debug]: Handling FPF")
                    cloud.toEMVCommand(it)?.also { info ->
                        val toSend = info.toJSON()
                        logService?.log("ZoopFoundationPlugin", headerOut + "BindGroup SCR Send after login: " + toSend)
                        val status = cloud.sendMessageAndReportStatus(toSend)

                        if (status) {
                            val err = ErrorMessage("Enviando att Manager", "  ENVIANDO        \n    TRANSACAO    ")
                            sendMessageToTerminal(err)
                            // The FPF was forwarded to the cloud, so the gateway now waits for the
                            // ATT reply.
                            gateway.setWaitingATT(true)
                        } else {
                            logService?.log("ZoopFoundationPlugin", "[Debug]: Failed to connect to cloud")

                            gateway.dryRun(mountCPFCommand("Falha de conexão"))
                            finishChargeFlow()
                        }
                    }
                }
            }
        }

        logService?.log("ZoopFoundationPlugin","transaction unique identifier: $transactionUniqueIdentifier")

        try{
            val errorMessage = ErrorMessage("Enviando transação","    ENVIANDO       TRANSACAO    ")
            sendMessageToTerminal(errorMessage)
            gateway.startCommand(commandObject)

        } catch (e: ZoopException) {
            logService?.log("ZoopFoundationPlugin", "catch ZoopException " + e.stackTraceToString())

            when(e){
                is ZoopUnavailableConnectivityException -> {
                    val command = EMVCommands.Shared.CPF().apply { message.invoke("Falha de conexão") }
                    gateway.dryRun(command)

                    finishChargeFlow()
                }
                is ZoopTimeoutException, is ZoopSystemUnavailableException, is ZoopNetworkException,  is ZoopClosedConnectionException-> {
                    val superchargeWasSent = gateway.channel.getSuperChargeWasSent()
                    logService?.log("ZoopFoundationPlugin","superchargeWasSent? $superchargeWasSent")
                    val isChannelAlive = gateway.channel.isAlive()
                    logService?.log("ZoopFoundationPlugin","is channel alive? $isChannelAlive")
                    // A timeout or network error is absorbed only if the SCR reached the terminal
                    // and the channel is still open. Otherwise the caller sees the error.
                    if(isChannelAlive&&superchargeWasSent){
                        asyncFinishIfNecessary()
                    }else{
                        throw e
                    }

                }
                else -> throw e
            }
        } catch (e: Throwable) {
            logService?.error("ZoopFoundationPlugin", "Failed in SCR with exception " + e.stackTraceToString())

            val command = EMVCommands.Shared.CPF().apply { message.invoke("Falha na transação") }
            gateway.dryRun(command)

            finishChargeFlow()
        }
    }
}
