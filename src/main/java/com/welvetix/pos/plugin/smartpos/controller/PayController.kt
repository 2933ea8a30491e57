/*
 * Runs one card payment on a smart POS terminal and reports the outcome through the request's
 * callbacks. handle stores the request's callbacks, builds the SCR charge command and sets up a
 * gateway from table, LOP and DWK data stored in the database, then starts the command. While the
 * command runs, each command bound in pay arrives one at a time. Table loads are buffered and
 * saved, LOP and DWK data are stored and pushed to the gateway, ECC asks for a CVV, and CPS or CPF
 * ends in callback success or fail. Most request state lives in fields that handle overwrites, so
 * handle must run first.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.UserInput
import com.welvetix.pos.collection.UserInputType
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.entity.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopNetworkException
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.exception.ZoopSystemUnavailableException
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.plugin.smartpos.extension.*
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSMenuOptions
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPaymentResponse
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.PinCallbackRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.transactionparser.ParseTransactionData
import com.welvetix.pos.service.transactionparser.TransactionParser
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.emv.EMVCommand
import com.welvetix.pos.service.zec.emv.EMVCommands
import com.welvetix.pos.service.zec.emv.EMVSmartTerminalGateway
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.thread

/**
 * Holds the current request's state in fields. A new handle call replaces them, except the
 * table-load buffer and currentTableIndex, which only the TLI, TLR and TLE commands change.
 */
class PayController(
    private val zecService: ZECService,
    private val configurationService: ConfigurationService,
    private val logService: LogService,
    private val manufacturer: TerminalManufacturer,
    private val database: Database,
    private val transactionParser: TransactionParser,
    private val transactionService: TransactionService,
) : Controller
{
    // Set in setCallbacks. Reading any of these lateinit fields before the first handle call
    // throws UninitializedPropertyAccessException.
    private lateinit var callback: CallbackCallable
    private lateinit var pinCallback: CallbackCallable
    private lateinit var userInputCallback: CallbackCallable
    private lateinit var messageCallback: CallbackCallable
    private lateinit var selectionCallback: CallbackCallable
    private lateinit var cancellationToken: Request.CancellationToken
    private lateinit var gateway: EMVSmartTerminalGateway
    // Built per request in setChargeCommand. handleChargeProcessingFailed later reads its amount,
    // timestamp and installments back to describe the failed charge.
    private lateinit var superChargeCommand: EMVCommands.V25.SCR
    // Read from the manufacturer once, at construction, so every request uses the same terminal
    // object.
    private val terminal = manufacturer.terminal
    private var autoPrintEstablishmentReceipt = true
    // Refilled in place by applicationMenuEventHandler. It is never reassigned, because
    // menuOptions keeps a reference to it.
    private val paymentOptions = mutableListOf<MenuOptionsData>()
    private val menuOptions = UserSelection(paymentOptions)
    private var paymentType: Option = Option.UNKNOWN
    // Acquirer of the most recent TLR. TLE uses it to choose which stored table to delete.
    private var currentTableIndex = 0
    // Buffers the TLR rows received between a TLI and its TLE, so the whole table is written only
    // once TLE arrives.
    private val tlrEntitiesCache = mutableListOf<TLREntity>()
    // Cleared on each request and set only by FPS. A charge that succeeds without an FPS is stored
    // with a null id.
    private var transactionId: String? = null

    // The order matters here. setChargeCommand writes session.terminal, which setupGateway then
    // uses as the key for its database lookups. The cancellation token must also be stored before
    // setupGateway copies it into the gateway.
    override suspend fun handle(request: Request) {
        cancellationToken = request.cancellationToken
        transactionId = null
        autoPrintEstablishmentReceipt = request.suitableAutoPrint()
        setCallbacks(request)
        setChargeCommand(request)
        setupGateway()
        pay()
    }

    private fun setCallbacks(request: Request) {
        this.callback = request.suitableCallback()
        this.messageCallback = request.suitableMessageCallback()
        this.pinCallback = request.suitablePinCallback()
        this.selectionCallback = request.suitableSelectionCallback()
        this.userInputCallback = request.suitableUserInputCallback()
    }

    // Copies the request's amount, option, installments, reference and metadata into a fresh SCR
    // command, and keeps the payment option for receipt parsing and failure records.
    private fun setChargeCommand(request: Request) {
        val amount = request.suitableAmount()
        val paymentType = request.suitableOption()
        val installments = request.suitableInstallments()
        // Must run before serialNumber is set below, since that line reads the session terminal
        // that this call updates.
        setPaymentDeviceSerialNumber(request)
        this.paymentType = paymentType
        val reference = request.suitableReferenceId()
        val metadata = request.suitableMetadata()

        logService.log("PayController", "reference = $reference")

        this.superChargeCommand = EMVCommands.V25.SCR().also {
            it.amount(amount.toInt())
            it.paymentType(paymentType.code)
            it.installments(installments)
            it.responseMode(1)
            it.timestamp(System.currentTimeMillis().toString())
            it.serialNumber(configurationService.session.terminal)
            it.referenceId(reference)
            // An empty metadata map is sent as an empty string; any other map is sent as its
            // toString text, such as {key=value}.
            it.metadata(if (metadata.keys.isEmpty()) "" else metadata.toString())
        }
    }

    // Overwrites the session-wide terminal serial. Every database read and write in this
    // controller afterwards is keyed by it.
    private fun setPaymentDeviceSerialNumber(request: Request) {
        configurationService.session.terminal = request.suitableSerialNumber(
            manufacturer.terminalSystem.getSerialNumber(),
            logService
        )
    }

    // Builds the gateway and preloads what is cached for this terminal. If no table records are
    // found, the list is empty. acquirer and applicationType are padded to two characters, so 3
    // becomes "03", and contactlessAction is true only for the exact string "1".
    private fun setupGateway() {
        val gateway = zecService.connectSmartGateway({ zecService.openPOSEMVChannel() }, { terminal }, database)

        val tableRecord = database.statement.getTableRecord(configurationService.session.terminal)?.run {
            map {
                EMVSmartTerminalGateway.TableRecord(
                    it.registryId,
                    it.requiredEmvFlags,
                    it.optionalEmvFlags,
                    it.contactlessAction == "1",
                    it.acquirer.toString().padStart(2, '0'),
                    it.aidSize,
                    it.aid,
                    it.applicationType.toString().padStart(2, '0'),
                    it.realAcquirer
                )
            }
        } ?: listOf()
        gateway.tableRecord = tableRecord

        val lop = database.statement.getLopData(configurationService.session.terminal)?.run {
            // A stored LOP row is used only when its id equals the current terminal. Otherwise the
            // gateway starts with no LOP data.
            if (id == configurationService.session.terminal) {
                EMVSmartTerminalGateway.LOPData(
                    creditProductsLength,
                    creditProducts,
                    debitProductsLength,
                    debitProducts
                )
            } else {
                null
            }
        }
        gateway.lop = lop

        // When no DWK row exists, gateway.dwk is null.
        val dwkData = database.statement.getDwkData(configurationService.session.terminal)?.run {
            EMVSmartTerminalGateway.DWKData(
                encryptionMode,
                publicKey,
                publicKeyExponent
            )
        }
        gateway.dwk = dwkData
        // The handlers are fields that read the callback fields each time they fire, so after each
        // handle call they reach that request's callbacks.
        terminal.pinEventHandler = pinEventHandler
        terminal.applicationMenuEventHandler = applicationMenuEventHandler
        terminal.applicationMessageEventHandler = messageHandler
        terminal.menuOptions = menuOptions
        gateway.setMessageHandler(messageHandler)
        logService.info("SmartPOS", "using ${manufacturer.name} manufacturer")
        logService.info("SmartPOS", "terminal type ${terminal.type} of family ${terminal.family}")

        gateway.cancellationToken = cancellationToken

        this.gateway = gateway
    }

    // Registers one handler for the listed command classes, then starts the charge.
    private suspend fun pay() {
        gateway.bindGroup(
            *arrayOf(
                EMVCommands.Shared.CPS::class,
                EMVCommands.Shared.CPF::class,
                EMVCommands.Shared.LOP::class,
                EMVCommands.Shared.DWK::class,
                EMVCommands.Shared.END::class,
                EMVCommands.Shared.TLR::class,
                EMVCommands.Shared.TLE::class,
                EMVCommands.Shared.FPS::class,
                EMVCommands.Shared.ECC::class,
                EMVCommands.Shared.TLI::class,
            )
        ) {
            // ECC is the only case that returns a command. Every other case falls through to
            // return null.
            when (it) {
                is EMVCommands.Shared.ECC -> return@bindGroup handleECC()
                is EMVCommands.Shared.FPS -> this.transactionId = it.transactionId()
                is EMVCommands.Shared.CPS -> handleChargeProcessingSuccessful(it.vendorReceipt(), it.customerReceipt())
                is EMVCommands.Shared.CPF -> handleChargeProcessingFailed(it.message())
                is EMVCommands.Shared.LOP -> {
                    // Stores the LOP data keyed by terminal and also hands it to the live gateway,
                    // so this session and later ones both see it.
                    it.apply {
                        val creditProducts = creditProducts()
                        val creditProductsLength = creditProductsLength().toInt()
                        val debitProducts = debitProducts()
                        val debitProductsLength = debitProductsLength().toInt()

                        val lopEntity = LOPEntity(
                            configurationService.session.terminal,
                            creditProducts,
                            creditProductsLength,
                            debitProducts,
                            debitProductsLength
                        )
                        database.statement.insertLopData(lopEntity)
                        gateway.lop = EMVSmartTerminalGateway.LOPData(
                            creditProductsLength,
                            creditProducts,
                            debitProductsLength,
                            debitProducts
                        )
                    }
                }
                is EMVCommands.Shared.DWK -> {
                    // Same pattern as LOP: the DWK data is persisted for later requests and
                    // applied to the current gateway at once.
                    it.apply {
                        val encryptionMode = encryptionMode().toInt()
                        val publicKey = publicKey()
                        val publicKeyExponent = publicKeyExponent()

                        val dwkEntity = DWKEntity(
                            configurationService.session.terminal,
                            encryptionMode,
                            publicKey,
                            publicKeyExponent
                        )
                        database.statement.insertDwkData(dwkEntity)
                        gateway.dwk = EMVSmartTerminalGateway.DWKData(
                            encryptionMode,
                            publicKey,
                            publicKeyExponent
                        )
                    }
                }
                is EMVCommands.Shared.TLI -> tlrEntitiesCache.clear()
                is EMVCommands.Shared.TLR -> {
                    it.apply {
                        // Each TLR overwrites this index, so the delete in TLE uses the acquirer
                        // of the last TLR received.
                        currentTableIndex = acquirer().toInt()
                        val tableEntity = TLREntity().from(
                            it,
                            configurationService.session.terminal,
                            gateway.realAcquirer
                        )

                        tlrEntitiesCache.add(tableEntity)
                    }
                }
                is EMVCommands.Shared.TLE -> {
                    // delete the last table for a given payment device and record a new one
                    transactionService.open(database).deleteTableLoad(configurationService.session.terminal, currentTableIndex)
                    // The gateway's table records are replaced with only the buffered rows, mapped
                    // the same way as in setupGateway.
                    gateway.tableRecord = tlrEntitiesCache.map {
                        EMVSmartTerminalGateway.TableRecord(
                            it.registryId,
                            it.requiredEmvFlags,
                            it.optionalEmvFlags,
                            it.contactlessAction == "1",
                            it.acquirer.toString().padStart(2, '0'),
                            it.aidSize,
                            it.aid,
                            it.applicationType.toString().padStart(2, '0'),
                            it.realAcquirer
                        )
                    }
                    database.statement.insertTabledRecord(tlrEntityList = this.tlrEntitiesCache)
                    // Cleared after the insert so the next table load starts empty.
                    tlrEntitiesCache.clear()
                }
                is EMVCommands.Shared.END -> {
                    // END shuts the gateway down asynchronously; see handleFlowEnd.
                    handleFlowEnd()
                }
            }
            return@bindGroup null
        }
        logService.trace("SmartPOS", "Supercharge command: $superChargeCommand")
        logService.log("SmartPOS", "going to pay")
        try {
            // Failures raised while the command runs are handled below. Results that arrive as
            // commands are handled in the bound handler above.
            gateway.startCommand(superChargeCommand)
        } catch (throwable: Throwable) {
            // Only these connection-level failures are recorded as unsuccessful. Any other
            // throwable is logged; either way the caller gets callback.fail.
            when (throwable) {
                is ZoopTimeoutException,
                is ZoopNetworkException,
                is ZoopSystemUnavailableException,
                is ZoopClosedConnectionException,
                -> handleChargeProcessingFailed(throwable.message ?: "", throwable)
                else -> {
                    logService.error("SmartPOS", throwable.stackTraceToString())
                    callback.fail(throwable)
                }
            }
        }
    }

    private val messageHandler = object : ApplicationMessageHandler {
        override suspend fun handle(type: ApplicationMessageHandler.MessageType, data: String) {
            messageCallback.notify(MessageCallbackRequestField.MessageData(type, data))
        }
    }

    // Asks for the CVV. A null or blank entry, or a timeout, yields code 0x0d with empty data.
    // Otherwise the code is 0x00 and the data is the CVV's bytes; for example, "123" sends three
    // bytes and code 0x00.
    private suspend fun handleECC(): EMVCommand {
        // ask the user for the card's CVV
        val cvv = UserInput(UserInputType.CVV).let {
            userInputCallback.notify(it)
            try {
                it.getInput().takeIf { input -> !input.isNullOrBlank() }
            } catch (e: ZoopTimeoutException) {
                logService.log("SmartPOS", e.stackTraceToString())
                null
            }
        }
        val code = if (cvv == null) 0x0d else 0x00

        return EMVCommands.Shared.PPComp_Status().also {
            it.data(cvv.orEmpty().toByteArray())
            it.code(byteArrayOf(code.toByte()))
        }
    }

    // Parses the receipts into transaction data, attaches the FPS id and card fingerprint, stores
    // the transaction, optionally prints the establishment copy, and then reports success.
    private fun handleChargeProcessingSuccessful(vendorReceipt: String, customerReceipt: String) {
        val sellerData = sanitizeReceipt(vendorReceipt)
        val clientData = sanitizeReceipt(customerReceipt)

        val transactionData = transactionParser.parseTransactionData(
            ParseTransactionData(sellerData = sellerData, customerData = clientData, paymentType = paymentType),
        ).also {
            // The transactionId comes from FPS. If no FPS has arrived in this request, it is null.
            it.transactionId = this.transactionId
            it.cardFingerprint = terminal.cardFingerprint
        }

        val transactionEntity = transactionData.from(
            configurationService.session.terminal,
            this.transactionId
        )
        database.statement.insertTransaction(transactionEntity)
        if (autoPrintEstablishmentReceipt) {
            // Printing runs on its own thread, so callback.success below does not wait for it. A
            // print failure cannot change the reported result.
            thread {
                val printer = manufacturer.printer

                // If the printer does not report SUCCESS, printing is skipped with a warning
                // rather than attempted.
                val printerStatus = printer.status
                if (printerStatus != Printer.Status.SUCCESS) {
                    logService.warn("SmartPOS", "The seller receipt could not be printed due to the printer status. Status: $printerStatus")
                } else {
                    printer.print(Printer.PrintData(transactionData), ReceiptType.ESTABLISHMENT)
                }
            }
        }

        callback.success(
            SmartPOSPaymentResponse(
                transaction = "",
                transactionData = transactionData
            )
        )
    }

    // Logs the raw receipt, then turns each '@' into a newline, so "A@B" becomes "A\nB".
    private fun sanitizeReceipt(receipt: CharSequence): String {
        logService.log("SmartPOS",receipt.toString())
        return receipt
                    // receipts use '@' as the line separator
                    .replace("@".toRegex(), "\n")
    }

    // Logs the error, writes an unsuccessful-transaction row built from the current SCR command,
    // then fails the callback. When an exception is given it is passed on as is; otherwise a
    // ZoopPaymentException wraps the message.
    private fun handleChargeProcessingFailed(errorMessage: String, exception: Throwable? = null) {
        val throwable = when (exception != null) {
            true -> {
                logService.error("SmartPOS", exception.message ?: errorMessage)
                exception
            }
            false -> {
                logService.error("SmartPOS", errorMessage)
                ZoopPaymentException(errorMessage)
            }
        }
        // The check is case-sensitive. "canceled by user" gives aborted, while "Cancelled" with a
        // capital C gives failed.
        val status = if (errorMessage.contains("cancel")) "aborted" else "failed"

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // The SCR timestamp is epoch milliseconds. It is formatted in the JVM's default time zone
        // as date, a space, then hours and minutes.
        val dateTime = superChargeCommand.timestamp().toLong().let {
            val localTime = Date(it)
            formatter.format(localTime)
        }
        val amount = superChargeCommand.amount().toInt()
        val paymentType = paymentType.code
        val installments = superChargeCommand.installments().toInt()
        // The pattern contains exactly one space, so the split always yields a date part and an
        // hour part.
        val (date, hour) = dateTime.split(" ")
        val unsuccessfulTransactionEntity = UnsuccessfulTransactionEntity(
            value = amount,
            paymentType = paymentType,
            installments = installments,
            date = date,
            hour = hour,
            status = status,
            cause = errorMessage,
            serialNumber = configurationService.session.terminal
        )
        database.statement.insertUnsuccessfulTransaction(unsuccessfulTransactionEntity)
        callback.fail(throwable)
    }

    // Terminates from a GlobalScope coroutine so the bound handler returns at once. The coroutine
    // is not tied to the request or its cancellation token.
    private fun handleFlowEnd() {
        GlobalScope.launch {
            gateway.terminate()
        }
    }

    // Forwards each PIN event from the terminal to the current request's pin callback.
    private val pinEventHandler = Terminal.PinEventHandler {
        pinCallback.notify(PinCallbackRequestField.PinData(it))
    }
    private val applicationMenuEventHandler = Terminal.ApplicationMenuEventHandler { title, options, defaultOption ->
        paymentOptions.clear()
        // paymentOptions backs menuOptions, the same UserSelection given to the terminal, so
        // refilling it in place updates the selection sent below.
        options.forEachIndexed { index, option ->
            paymentOptions.add(index, option)
        }
        // Sends the shared selection, along with the terminal's title and default option, to the
        // request's selection callback.
        selectionCallback.notify(SmartPOSMenuOptions(menuOptions, title, defaultOption))
    }
}
