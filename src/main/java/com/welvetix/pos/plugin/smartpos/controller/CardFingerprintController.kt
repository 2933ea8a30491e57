/*
 * Reads a card on the smart POS terminal to build a card fingerprint and brand without charging
 * anything. handle first points the terminal's cancellation token, message handler and menu
 * handler at this controller, loads EMV table records for the session terminal from the database,
 * and binds the request's callbacks. It then runs the pin-pad sequence open, get timestamp and get
 * card, and close runs even when a step fails. The steps share state through lateinit fields:
 * tableRecord, response and getTimeStampOutput. Any failure surfaces as a ZoopException carrying
 * the mapped error message.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableMessageCallback
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSCardFingerprintResponse
import com.welvetix.pos.plugin.smartpos.utils.getCardBrand
import com.welvetix.pos.plugin.smartpos.utils.getPanNumber
import com.welvetix.pos.plugin.smartpos.utils.makeCardFingerprint
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.zec.emv.EMVCommands
import com.welvetix.pos.service.zec.emv.EMVSmartTerminalGateway
import com.welvetix.pos.service.zec.emv.getErrorMessage
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Per-request state lives in fields, so each handle call overwrites the callbacks, response and
 * table records left by the previous call.
 */
class CardFingerprintController(
    private val manufacturer: TerminalManufacturer,
    private val configurationService: ConfigurationService,
    private val database: Database,
    private val logService: LogService
) : Controller {

    private lateinit var callback: CallbackCallable
    private lateinit var messageCallback: CallbackCallable
    /**
     * Holds the result of the latest terminal command; getCardParameters returns whatever the get
     * card step left here.
     */
    private lateinit var response: TerminalCommandExecutionResult
    /**
     * Raw GTS output; its first ten characters become the last table load timestamp in the GCR
     * command.
     */
    private lateinit var getTimeStampOutput: String
    private lateinit var tableRecord: Iterable<EMVSmartTerminalGateway.TableRecord>

    /**
     * The menu handler refills this list in place rather than replacing it, because menuOptions
     * was built over this list.
     */
    private val paymentOptions = mutableListOf<MenuOptionsData>()
    private val menuOptions = UserSelection<MenuOptionsData>(paymentOptions)
    private val terminal = manufacturer.terminal

    private val messageHandler: ApplicationMessageHandler =
        object : ApplicationMessageHandler {
            override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
                messageCallback.notify(MessageCallbackRequestField.MessageData(type, message))
            }
        }

    /**
     * Replaces the offered options and immediately selects the first, so no user choice is
     * awaited; with no options nothing is selected.
     */
    private val applicationMenuEventHandler: Terminal.ApplicationMenuEventHandler =
        Terminal.ApplicationMenuEventHandler { _, options, _ ->
            paymentOptions.clear()
            // The list was just cleared, so inserting at each index simply appends the items in
            // their original order.
            options.forEachIndexed { index, item -> paymentOptions.add(index, item) }
            menuOptions.items.firstOrNull()?.let {
                menuOptions.select(it)
            }
        }

    /**
     * If setParameters throws, for example because no tables exist, the callbacks are never bound.
     */
    override suspend fun handle(request: Request) {
        setParameters(request)
        setCallbacks(request)
        processRequest()
    }

    private fun setParameters(request: Request) {
        terminal.cancellationToken = request.cancellationToken
        terminal.applicationMessageEventHandler = messageHandler
        terminal.applicationMenuEventHandler = applicationMenuEventHandler
        terminal.menuOptions = menuOptions

        val tableRecord = mutableListOf<EMVSmartTerminalGateway.TableRecord>()
        // A null result from the query is treated like zero rows and ends in the exception below.
        database.statement.getTableRecord(configurationService.session.terminal)?.forEach { table ->
            val registryId: Int = table.registryId
            val requiredEmvFlags: String = table.requiredEmvFlags
            val optionalEmvFlags: String = table.optionalEmvFlags
            // Only the exact string "1" enables contactless; any other value disables it.
            val contactlessActionsFlags = table.contactlessAction == "1"
            // Pads to two digits, so acquirer 5 becomes "05"; values of two or more digits are
            // unchanged.
            val acquirer: String = table.acquirer.toString().padStart(2, '0')
            val aid: String = table.aid
            val aidSize: Int = table.aidSize
            val applicationType: String = table.applicationType.toString().padStart(2, '0')
            val realAcquirer: Int = table.realAcquirer

            tableRecord.add(
                EMVSmartTerminalGateway.TableRecord(
                    registryId, requiredEmvFlags, optionalEmvFlags,
                    contactlessActionsFlags, acquirer, aidSize, aid,
                    applicationType, realAcquirer
                )
            )
        }

        if (tableRecord.isEmpty()) {
            throw ZoopException("Tabela não disponível, realize uma venda para atualizar as tabelas")
        } else {
            this.tableRecord = tableRecord
        }
    }

    private fun setCallbacks(request: Request) {
        callback = request.suitableCallback()
        messageCallback = request.suitableMessageCallback()
    }

    private suspend fun processRequest() {
        // The cast holds because a failed get card result has already thrown inside
        // handleResponse.
        val result = this.getCardParameters() as TerminalCommandExecutionResult.OK
        // A null fingerprint is sent as an empty string, and the brand stays null when no PAN is
        // found.
        val fingerprint = makeCardFingerprint(cardParameters = result.output).orEmpty()
        val cardNumber = getPanNumber(data = result.output)
        val cardBrand = cardNumber?.let { getCardBrand(pan = it) }
        callback.success(SmartPOSCardFingerprintResponse(fingerprint, cardBrand))
    }

    private suspend fun getCardParameters(): TerminalCommandExecutionResult {
        try {
            // OPEN - OPN000
            processOpn()

            // GET TIME STAMP - GTS002 + adquirente
            processGts()

            // GET CARD - GCR + parâmetros do GTS
            processGcr()
        } finally {
            // CLOSE - CLO000, also when a step above throws
            finishRequest()
        }

        // Reached only when every step succeeded, so this is the accepted get card result.
        return response
    }

    private suspend fun processOpn() {
        response = terminal.execute(
            command = PinPadCommands.Open("OPN000")
        ).also {
            this.handleResponse(it)
        }
    }

    private suspend fun processGts() {
        response = terminal.execute(
            command = PinPadCommands.GetTimeStamp("GTS002${tableRecord.first().acquirer.padStart(2, '0')}")
        ).also {
            this.handleResponse(it)
        }

        getTimeStampOutput = (response as TerminalCommandExecutionResult.OK).output
        // An output of ten zeros is treated as tables never loaded and raises the same error as an
        // empty table set.
        if (getTimeStampOutput == "0000000000") {
            throw ZoopException("Tabela não disponível, realize uma venda para atualizar as tabelas")
        }
    }

    private suspend fun processGcr() {
        // Sempre dar a possibilidade de ativar contactless no primeiro get card
        var allowContactless = tableRecord.any { it.contactlessEnabled }
        // There is no attempt counter; the loop ends only through a break or an exception.
        while (true) {
            val getCardCommand = this.assembleGetCardInput(allowContactless)

            logService.log("SmartPOS", "CardFingerPrintController - GCR input: ${getCardCommand.input}")

            response = terminal.execute(getCardCommand)

            if (response.isOk())
                break

            when ((response as TerminalCommandExecutionResult.Fail).error) {
                // Notifies the user and retries the same command without removing the card or
                // changing the contactless flag.
                PinPadError.CONTACTLESS_ON_DEVICE -> {
                    messageCallback.notify(
                        response = getErrorMessage(pinPadError = PinPadError.CONTACTLESS_ON_DEVICE).appError
                    )
                    continue
                }
                else -> {}
            }

            val failure = response as TerminalCommandExecutionResult.Fail
            val shouldFallback = (failure.error == PinPadError.FALLBACK)
            val shouldContactlessFallback = failure.error.isContactlessFallbackNeeded()
            val isFailedToReadCard = this.isFailedToReadCard(failure.error)

            // Any other error leaves the loop, and handleResponse below turns it into an
            // exception.
            if (!shouldFallback && !shouldContactlessFallback && !isFailedToReadCard) {
                break
            }

            val message = getErrorMessage(pinPadError = failure.error).appError
            messageCallback.notify(message)

            // FALLBACK sends a check event before retrying. A read failure removes the card and
            // retries with contactless unchanged. A contactless fallback error removes the card
            // and retries without contactless.
            if (shouldFallback) {
                terminal.execute(PinPadCommands.CheckEvent("CKE0040100"))
            } else {
                if (isFailedToReadCard) {
                    terminal.execute(PinPadCommands.RemoveCard("RMC000"))
                } else {
                    terminal.execute(PinPadCommands.RemoveCard("RMC000"))
                    allowContactless = false
                }
            }
        }

        handleResponse(response)
    }

    /**
     * Errors that force the next attempt to run without contactless.
     */
    private fun PinPadError.isContactlessFallbackNeeded() =
        when (this) {
            PinPadError.CONTACTLESS_FALLBACK,
            PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE,
            PinPadError.INVALID_DATA -> true
            else -> false
        }

    /**
     * Read errors that retry after asking for the card to be removed.
     */
    private fun isFailedToReadCard(pinPadError: PinPadError) =
        when (pinPadError) {
            PinPadError.MAGNETIC_CARD_READING,
            PinPadError.DUMB_CARD,
            PinPadError.CARD_CHIP_ERROR,
            PinPadError.NFC_COMMUNICATION -> true
            else -> false
        }

    /**
     * A successful result returns silently; a failure is logged and rethrown with its mapped
     * message.
     */
    private fun handleResponse(result: TerminalCommandExecutionResult) {
        if (result.isFail()) {
            val failure = result as TerminalCommandExecutionResult.Fail
            logService.error("SmartPOS", "CardFingerPrintController - Error: ${failure.error}")

            val message = getErrorMessage(pinPadError = failure.error).appError
            throw ZoopException(message)
        }
    }

    private fun assembleGetCardInput(allowContactless: Boolean): PinPadCommands.GetCard =
        with(getCurrentDateAndTime()) {
            // toInt throws NumberFormatException if the stored acquirer is not numeric.
            val acquirer = tableRecord.first().acquirer.toInt()

            EMVCommands.Shared.GCR().apply {
                AID(99)
                this.acquirer(acquirer)
                // A zero amount, since the card is only read and no payment is made.
                amount(0)
                products("")
                // Converting to Int drops leading zeros; for the time, "093015" becomes 93015.
                transactionDate(first.toInt())
                transactionTime(second.toInt())
                // substring needs at least ten characters of GTS output and throws on anything
                // shorter.
                lastTableLoadTimestamp(this@CardFingerprintController.getTimeStampOutput.substring(0, 10).toLong())
                // Both checks must pass: the loop still allows contactless and at least one table
                // record enables it.
                contactlessEnabled(if (allowContactless && tableRecord.any { it.contactlessEnabled }) 1 else 0)
            }.toString()
        }.let {
            PinPadCommands.GetCard(it)
        }

    private fun getCurrentDateAndTime(): Pair<String, String> {
        val date = Date(System.currentTimeMillis())
        // Formats date and time separated by a space, and splitting on that space yields exactly
        // two parts.
        val dateTimeString = SimpleDateFormat("yyMMdd HHmmss").format(date).split(" ")
        return Pair(dateTimeString[0], dateTimeString[1])
    }

    /**
     * The close result is not checked, so a close failure never replaces an earlier exception or a
     * successful read.
     */
    private suspend fun finishRequest() {
        terminal.execute(
            command = PinPadCommands.Close("CLO000")
        )
    }
}
