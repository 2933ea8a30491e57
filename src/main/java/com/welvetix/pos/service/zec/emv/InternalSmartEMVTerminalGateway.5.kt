package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserInputType
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.Option

class InternalSmartEMVTerminalGateway : EMVSmartTerminalGateway() {

    private var logService: LogService? = null
    lateinit var gateway: InternalEMVTerminalGateway

    private var applicationType: Int = 0
    private lateinit var getTimeStampOutput: String
    private lateinit var getCardOutput: String
    private var creditOption: Int = 0
    private var isGtsInvalid: Boolean = false
    private lateinit var initialCommand: EMVCommand

    // region Command Handler

    private suspend fun processScrSubCommands(paymentType: Int): Boolean {
        // The acquirer code is the first two digits of the credit products, falling back to the
        // debit products when credit has fewer than two characters.
        val acquirer = if (lop!!.creditProducts.length >= 2) {
            lop!!.creditProducts.substring(0, 2).toInt()
        } else {
            lop!!.debitProducts.substring(0, 2).toInt()
        }

        if (!executeOpenFlow(0)) return false

        if (!executeGetTimeStampFlow(acquirer)) return false
        // An all-zero timestamp is invalid: reset and restart the initial command
        if (getTimeStampOutput != "0000000000") {
            if (!executeDefineWKPanFlow()) return false
        } else {
            resetGateway()
            isGtsInvalid = true
            startCommand(initialCommand)
            return false
        }

        if (!executeGetCardFlow(acquirer, paymentType)) return false

        // Characters 3 and 4 of the card output hold the application type; type 0 is rejected for
        // card-inserted starts.
        applicationType = getCardOutput.substring(3, 5).toInt()
        if (paymentStartedByCardInserted && applicationType == 0) {
            gateway.dryRun(EMVCommands.Shared.CPF().apply {
                message("Inicie a venda pelo menu")
            })
            return false
        }
        cardApplicationTypeHandler?.handle(Option.fromBc(applicationType))

        if (paymentStartedByCardInserted) {
            if (!requestUserInput(UserInputType.AMOUNT)) return false
        }
        // The amount is non-null here because the card-inserted condition guarantees it was
        // requested just above.
        if (paymentStartedByCardInserted &&
            applicationType == 1 &&
            userInputAmount!! >= 1000L
        ) {
            if (!requestCreditOption()) return false
            cardApplicationTypeHandler?.handle(Option.fromBc(creditOption))
            if (isCreditWithInstallments) {
                if (!requestUserInput(UserInputType.INSTALLMENTS)) return false
            }
        }

        return executeGoOnChipFlow(getCardOutput)
    }

    // endregion

    private suspend fun requestCreditOption(): Boolean {
        val selection = UserSelection(
            listOf(
                MenuOptionsData("À vista", 0),
                MenuOptionsData("Parcelado", 1)
            )
        )
        creditOptionsMenuEventHandler?.handle(selection)

        // A timeout or an empty selection yields null, which shows a cancellation or failure
        // message and makes the method return false.
        val index: Int? = try {
            val data: MenuOptionsData? = selection.getSelected()
            val selectedIndex = data?.index
            isCreditWithInstallments = selectedIndex == 1
            // 99 marks credit with installments and 1 marks single-payment credit; this value is
            // then passed to Option.fromBc.
            creditOption = if (isCreditWithInstallments) 99 else 1
            selectedIndex
        } catch (e: ZoopTimeoutException) {
            logService?.warn("ZoopFoundationPlugin", "timed out on userInput installments")
            null
        }
        if (index == null) {
            if (cancellationToken?.isCancelRequested == true) {
                sendMessageToTerminal(ErrorMessage(
                    "Operação cancelada",
                    "   OPERACAO CANCELADA   "
                ))
            } else {
                sendMessageToTerminal(ErrorMessage(
                    "Falha na transação",
                    "   FALHA NA TRANSACAO   "
                ))
            }
        }
        return index != null
    }
}
