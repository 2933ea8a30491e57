/*
 * Runs one card payment on a smart POS terminal: handle stores the request's flags and callbacks,
 * builds a charge command, connects an EMV gateway seeded with stored table, LOP and DWK data,
 * then starts the command. Gateway responses come back through one bound handler that persists
 * refreshed LOP, DWK and table records, keeps the transaction id, and ends in a success or failure
 * path. Success parses the receipts, stores the transaction, may print the seller receipt, and
 * calls callback.success; failure stores an unsuccessful-transaction row and calls callback.fail.
 * Terminal and gateway events such as PIN, menus, messages, user input and card application are
 * forwarded to the request's callbacks. Per-payment state lives in mutable fields, so overlapping
 * handle calls on one instance would share it.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.ReceiptType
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
import com.welvetix.pos.plugin.smartpos.extension.suitableAutoPrint
import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableCardApplicationCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableCardWasInserted
import com.welvetix.pos.plugin.smartpos.extension.suitableMessageCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableMetadata
import com.welvetix.pos.plugin.smartpos.extension.suitablePinCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableReferenceId
import com.welvetix.pos.plugin.smartpos.extension.suitableSelectionCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.smartpos.extension.suitableUserInputCallback
import com.welvetix.pos.plugin.smartpos.extension.from
import com.welvetix.pos.plugin.smartpos.extension.getErrorMessage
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
import com.welvetix.pos.service.zec.emv.EMVCommands
import com.welvetix.pos.service.zec.emv.EMVSmartTerminalGateway
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.CardApplicationHandler
import com.welvetix.pos.type.CreditOptionsMenuEventHandler
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.RequestUserInputHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.thread

/**
 * Collaborators are injected once and kept for the controller's lifetime; every handle call reuses
 * them.
 */
class AsyncPayController(
    private val zecService: ZECService,
    private val configurationService: ConfigurationService,
    private val logService: LogService,
    private val manufacturer: TerminalManufacturer,
    private val database: Database,
    private val transactionParser: TransactionParser,
    private val transactionService: TransactionService
) : Controller{

    /**
     * Read once at construction; setupGateway installs this controller's handlers on this same
     * terminal object on every handle call.
     */
    private val terminal = manufacturer.terminal
    /**
     * applicationMenuEventHandler clears and refills this list in place, and menuOptions was built
     * from it at construction and is never reassigned.
     */
    private val paymentOptions = mutableListOf<MenuOptionsData>()
    private var menuOptions = UserSelection(items = paymentOptions)
    /**
     * Set by cardApplicationHandler from the chosen application's code. It is used as the payment
     * type when parsing receipts and as the product code of a failure record. handle does not
     * reset it, and it stays null until an application is chosen.
     */
    private var paymentOption: Int? = null
    /**
     * Each lateinit callback field is assigned in setCallbacks, which handle runs before
     * setupGateway registers the handlers that read them.
     */
    private lateinit var cardApplicationCallback: CallbackCallable

    private lateinit var gateway: EMVSmartTerminalGateway
    /**
     * Acquirer of the latest TLR response; a following TLE deletes the stored table load for this
     * index.
     */
    private var currentTableIndex = 0
    /**
     * Collects TLR rows until TLE writes them as one batch; TLI also empties it.
     */
    private val tlrEntitiesCache: MutableList<TLREntity> = mutableListOf()
    private lateinit var callback: CallbackCallable
    private lateinit var pinCallback: CallbackCallable
    private lateinit var messageCallback: CallbackCallable
    private lateinit var userInputCallback: CallbackCallable
    private lateinit var selectionCallback: CallbackCallable
    /**
     * Besides being sent, this command is read back by handleChargeProcessingFailed for the
     * timestamp, amount and installments of the failure record.
     */
    private lateinit var superChargeCommand: EMVCommands.V25.SCR

    /**
     * Stays null until an FPS response arrives; handle clears it so a previous payment's id is not
     * carried over.
     */
    private var transactionId: String? = null
    private var autoPrintEstablishmentReceipt = true
    private var cardWasInserted = false
    /**
     * Stored here so that setupGateway can copy it onto the new gateway.
     */
    private lateinit var cancellationToken: Request.CancellationToken

    override suspend fun handle(request: Request) {
        cancellationToken = request.cancellationToken
        transactionId = null
        autoPrintEstablishmentReceipt =  request.suitableAutoPrint()
        cardWasInserted =  request.suitableCardWasInserted()

        // setChargeCommand must run before setupGateway: it writes the serial number into the
        // session, and setupGateway uses that serial as the key for its table, LOP and DWK
        // lookups.
        setCallbacks(request)
        setChargeCommand(request)
        setupGateway()
        pay()
    }

    private fun setCallbacks(request: Request) {
        callback = request.suitableCallback()
        messageCallback = request.suitableMessageCallback()
        pinCallback = request.suitablePinCallback()
        selectionCallback = request.suitableSelectionCallback()
        userInputCallback = request.suitableUserInputCallback()
        cardApplicationCallback = request.suitableCardApplicationCallback()
    }

    /**
     * Builds the command that pay sends; it must run before setupGateway and before any failure
     * handling, because both read what it sets.
     */
    private fun setChargeCommand(request: Request) {
        val metadata = request.suitableMetadata()

        // Runs first so the serialNumber call below reads this request's serial from the session.
        setSerialNumber(request)

        // Amount is set to 0, payment type to UNKNOWN and installments to 1 here, and a failure
        // record later stores these same values read back from the command.
        superChargeCommand = EMVCommands.V25.SCR().apply {
            amount(0)
            paymentType(Option.UNKNOWN.code)
            installments(1)
            responseMode(1)
            // Epoch milliseconds as a string; handleChargeProcessingFailed parses it back with
            // toLong to date the failure record.
            timestamp(System.currentTimeMillis().toString())
            serialNumber(configurationService.session.terminal)
            referenceId(request.suitableReferenceId())
            // Metadata with no keys is sent as an empty string; otherwise its toString form is
            // sent.
            this.metadata(metadata.takeIf { it.keys.isNotEmpty() }?.toString() ?: "")
        }
    }

    /**
     * The serial written here is the key for every later database read and write in this
     * controller, and it is also the command's serial number.
     */
    private fun setSerialNumber(request: Request) {
        configurationService.session.terminal = request.suitableSerialNumber(
            internalSerial = manufacturer.terminalSystem.getSerialNumber(),
            logService
        )
    }

    /**
     * A new gateway is connected on every payment, and the channel and terminal are handed over as
     * factories rather than as opened objects.
     */
    private fun setupGateway() {
        gateway = zecService.connectSmartGateway(
            channelFactory = { zecService.openPOSEMVChannel() },
            terminalFactory = { terminal },
            database = database
        )

        gateway.paymentStartedByCardInserted = cardWasInserted

        // Stored rows become gateway table records: contactlessAction "1" means enabled and any
        // other value disabled, and acquirer and applicationType are padded to two digits, so 3
        // becomes "03" and 12 stays "12". No stored rows gives an empty list.
        gateway.tableRecord = database.statement.getTableRecord(configurationService.session.terminal)?.map {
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
        } ?: emptyList()

        // The stored LOP row is used only when its id equals the current session serial;
        // otherwise, or when nothing is stored, the gateway gets null.
        gateway.lop = database.statement.getLopData(configurationService.session.terminal)
            ?.let{
            if (it.id == configurationService.session.terminal){
                EMVSmartTerminalGateway.LOPData(
                    creditProductsLength = it.creditProductsLength,
                    creditProducts = it.creditProducts,
                    debitProductsLength = it.debitProductsLength,
                    debitProducts = it.debitProducts
                )
            } else {
                null
            }
        }

        // Unlike LOP, the DWK row is passed on without comparing its id to the serial.
        gateway.dwk = database.statement.getDwkData(configurationService.session.terminal)?.let {
            EMVSmartTerminalGateway.DWKData(
                encryptionMode = it.encryptionMode,
                publicKey = it.publicKey,
                publicKeyExponent = it.publicKeyExponent
            )
        }

        // The terminal's handlers are replaced on each call, so events always reach this
        // controller's current callbacks.
        terminal.apply {
            pinEventHandler = this@AsyncPayController.pinEventHandler
            applicationMenuEventHandler = this@AsyncPayController.applicationMenuEventHandler
            applicationMessageEventHandler = messageHandler
            menuOptions = this@AsyncPayController.menuOptions
        }

        // The same messageHandler serves both the terminal and the gateway, so messages from
        // either reach messageCallback.
        gateway.apply {
            setCardApplicationHandler(this@AsyncPayController.cardApplicationHandler)
            setMessageHandler(this@AsyncPayController.messageHandler)
            setUserInputHandler(requestUserInputHandler)
            setCreditOptionsMenuHandler(creditOptionsMenuEventHandler)
        }

        logService.info(
            "SmartPOS",
            "using ${manufacturer.name} manufacturer"
        )

        val terminalType = terminal.type
        val terminalFamily = terminal.family
        logService.info(
            "SmartPOS",
            "terminal type $terminalType of family $terminalFamily"
        )

        // Copied on every call, since the gateway object is new each time.
        gateway.cancellationToken = cancellationToken
    }

    /**
     * setupBinding must run before startCommand so that responses arriving during the command
     * already have a handler.
     */
    private suspend fun pay() {
        setupBinding()

        logService.trace("SmartPOS", "Supercharge command: $superChargeCommand")
        logService.log("SmartPOS", "going to pay")

        try{
            // Timeout, network, unavailable and closed-connection errors are recorded as a failed
            // charge and reported through callback.fail. Any other throwable is logged and
            // reported through callback.fail without a record.
            gateway.startCommand(superChargeCommand)
        } catch (ex: Throwable){
            when(ex){
                is ZoopTimeoutException,
                is ZoopNetworkException,
                is ZoopSystemUnavailableException,
                is ZoopClosedConnectionException ->
                    handleChargeProcessingFailed(ex.message ?: "", ex)
                else -> {
                    logService.error("SmartPOS", ex.stackTraceToString())
                    callback.fail(ex)
                }
            }
        }
    }

    /**
     * Registers one handler for nine response command classes; the handler runs the matching
     * branch and always yields null.
     */
    private fun setupBinding() {
        gateway.bindGroup(
            EMVCommands.Shared.CPS::class,
            EMVCommands.Shared.CPF::class,
            EMVCommands.Shared.LOP::class,
            EMVCommands.Shared.DWK::class,
            EMVCommands.Shared.END::class,
            EMVCommands.Shared.TLR::class,
            EMVCommands.Shared.TLE::class,
            EMVCommands.Shared.FPS::class,
            EMVCommands.Shared.TLI::class
        ) {
            when(it){
                is EMVCommands.Shared.CPS -> {
                    // Receipts go to the success path as received; they are sanitized there.
                    handleChargeProcessingSuccessful(
                        it.vendorReceipt(),
                        it.customerReceipt()
                    )
                }
                is EMVCommands.Shared.CPF -> {
                    // Only a message is passed, so handleChargeProcessingFailed wraps it in a
                    // payment exception before calling callback.fail.
                    handleChargeProcessingFailed(
                        it.message()
                    )
                }
                is EMVCommands.Shared.LOP -> {
                    // Stored under the session serial so the next payment's setupGateway finds it,
                    // and also set on the current gateway so this flow uses it at once.
                    val data = LOPEntity(
                        id = configurationService.session.terminal,
                        debitProducts = it.debitProducts(),
                        debitProductsLength = it.debitProductsLength().toInt(),
                        creditProducts = it.creditProducts(),
                        creditProductsLength = it.creditProductsLength().toInt()
                    )
                    database.statement.insertLopData(data)

                    gateway.lop = EMVSmartTerminalGateway.LOPData(
                        it.creditProductsLength().toInt(),
                        it.creditProducts(),
                        it.debitProductsLength().toInt(),
                        it.debitProducts()
                    )
                }
                is EMVCommands.Shared.DWK -> {
                    // Same pattern as LOP: saved for later payments and applied to the running
                    // gateway.
                    val data = DWKEntity(
                        id = configurationService.session.terminal,
                        encryptionMode = it.encryptionMode().toInt(),
                        publicKey = it.publicKey(),
                        publicKeyExponent = it.publicKeyExponent()
                    )
                    database.statement.insertDwkData(data)
                    gateway.dwk = EMVSmartTerminalGateway.DWKData(
                        it.encryptionMode().toInt(),
                        it.publicKey(),
                        it.publicKeyExponent()
                    )
                }
                is EMVCommands.Shared.TLR -> {
                    // Remembered for the TLE that closes this batch; only the last TLR's acquirer
                    // is kept.
                    currentTableIndex = it.acquirer().toInt()

                    // realAcquirer is read from the gateway at the moment each TLR arrives.
                    TLREntity().from(
                        command = it,
                        terminal = configurationService.session.terminal,
                        realAcq = gateway.realAcquirer
                    ).also(tlrEntitiesCache::add)
                }
                is EMVCommands.Shared.TLE -> {
                    // The stored table load for the remembered index is deleted before the new
                    // batch is inserted below, so the old and new rows for that index do not sit
                    // side by side.
                    transactionService.open(database).deleteTableLoad(
                        serialNumber = configurationService.session.terminal,
                        index = currentTableIndex
                    )

                    // Same mapping as in setupGateway, so the running gateway sees the new tables
                    // without another database read.
                    gateway.tableRecord = tlrEntitiesCache.map {
                        EMVSmartTerminalGateway.TableRecord(
                            registryId = it.registryId,
                            requiredEmvTags = it.requiredEmvFlags,
                            optionalEmvTags = it.optionalEmvFlags,
                            contactlessEnabled = it.contactlessAction == "1",
                            acquirer = it.acquirer.toString().padStart(2, '0'),
                            aidSize = it.aidSize,
                            aid = it.aid,
                            applicationType = it.applicationType.toString().padStart(2, '0'),
                            realAcquirer = it.realAcquirer
                        )
                    }
                    database.statement.insertTabledRecord(tlrEntitiesCache)
                    // Cleared after insertion so the next batch starts empty.
                    tlrEntitiesCache.clear()
                }
                is EMVCommands.Shared.FPS -> {
                    // Later saved with the transaction; if no FPS arrives, the stored transaction
                    // has a null id.
                    transactionId = it.transactionId()
                }

                is EMVCommands.Shared.TLI -> tlrEntitiesCache.clear()

                is EMVCommands.Shared.END -> {
                    // END only starts termination; the result callbacks have already run in the
                    // CPS or CPF branch or in pay's catch.
                    handleFlowEnd()
                }
            }
            null
        }
    }

    private fun handleChargeProcessingSuccessful(vendorReceipt: String, customerReceipt: String) {
        val sanitizedVendorReceipt = vendorReceipt.sanitizeReceipt()
        val sanitizedCustomerReceipt = customerReceipt.sanitizeReceipt()

        // paymentType is the Option whose code equals paymentOption, or null when no application
        // was chosen or no code matches.
        val transactionData = transactionParser.parseTransactionData(
            ParseTransactionData(
                customerData = sanitizedCustomerReceipt,
                sellerData = sanitizedVendorReceipt,
                paymentType = Option.entries.find { it.code == paymentOption }
            )
        )

        // Values from this flow are written onto the parsed data, so they override whatever the
        // parser filled in.
        transactionData.apply {
            this.transactionId = this@AsyncPayController.transactionId
            cardFingerprint = terminal.cardFingerprint
        }

        val transactionEntity = transactionData.from(
            terminal = configurationService.session.terminal,
            id = transactionId
        )
        // The transaction is stored before printing and before the callback fires.
        database.statement.insertTransaction(transactionEntity)


        if (autoPrintEstablishmentReceipt){
            // Printing runs on a separate thread so that callback.success below is not held up by
            // the printer; printing happens only when the printer reports SUCCESS, and otherwise a
            // warning is logged.
            thread {
                val printer = manufacturer.printer
                val printerStatus: Printer.Status = printer.status
                if (printerStatus != Printer.Status.SUCCESS) {
                    logService.warn(
                        "SmartPOS",
                        "The seller receipt could not be printed due to the printer status. Status: $printerStatus"
                    )
                } else {
                    printer.print(
                        printData = Printer.PrintData(transactionData),
                        receiptType = ReceiptType.ESTABLISHMENT
                    )
                }
            }
        }

        // This callback fires whether or not printing succeeds. The receipt text travels inside
        // transactionData, not in transaction.
        callback.success(
            SmartPOSPaymentResponse(
                transaction = "",
                transactionData = transactionData
            )
        )
    }

    // Receipts arrive with '@' as the line separator
    private fun String.sanitizeReceipt(): String {
        // The raw receipt is logged before the separators are replaced.
        logService.log("SmartPOS", this)
        return replace("@", "\n")
    }

    /**
     * Every PIN event from the terminal is passed straight to pinCallback.
     */
    private val pinEventHandler = Terminal.PinEventHandler {
        pinCallback.notify(PinCallbackRequestField.PinData(it))
    }

    /**
     * The list is rebuilt in the order the terminal gives, so the index of each item in
     * menuOptions matches its position in options.
     */
    private val applicationMenuEventHandler = Terminal.ApplicationMenuEventHandler { title, options, defaultOption ->
        paymentOptions.clear()
        options.forEachIndexed { index, option ->
            paymentOptions.add(index, option)
        }

        // The terminal's title and default option are passed through unchanged.
        selectionCallback.notify(SmartPOSMenuOptions(menuOptions, title, defaultOption))
    }

    private val messageHandler = object : ApplicationMessageHandler {
        override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
            messageCallback.notify(MessageCallbackRequestField.MessageData(type, message))
        }
    }

    private val creditOptionsMenuEventHandler = object : CreditOptionsMenuEventHandler {
        override suspend fun handle(creditOptions: UserSelection<MenuOptionsData>) {
            // This menu always uses a fixed title and a default option of 0, unlike the
            // terminal's application menu.
            selectionCallback.notify(SmartPOSMenuOptions(creditOptions, "Selecione", 0))
        }
    }

    /**
     * Input requests from the gateway go to userInputCallback unchanged.
     */
    private val requestUserInputHandler = RequestUserInputHandler {
        userInputCallback.notify(it)
    }

    /**
     * paymentOption is recorded before the callback is notified, so both the success and failure
     * paths see the chosen code.
     */
    private val cardApplicationHandler = CardApplicationHandler { application ->
        paymentOption = application.code
        cardApplicationCallback.notify(application)
    }

    /**
     * Shared by gateway CPF responses, which pass only a message, and by pay's catch for
     * connection-type errors, which also pass the exception.
     */
    private fun handleChargeProcessingFailed(
        message: String,
        exception: Throwable? = null
    ) {
        // With an exception, the log prefers its getErrorMessage text and falls back to message
        // when that is null; without one, message is logged.
        exception?.let {
            val errorMessage = it.getErrorMessage()
            logService.error(
                "SmartPOS",
                errorMessage ?: message
            )
        } ?: run {
            logService.error(
                "SmartPOS",
                message
            )
        }

        val throwable = exception ?: ZoopPaymentException(message)

        // The check is case-sensitive: "Transaction cancelled" gives "aborted", while "Cancelled"
        // gives "failed".
        val status = if(message.contains("cancel")) "aborted" else "failed"
        // The date is formatted in the default time zone, and the split below takes the text
        // before the space as the yyyy-MM-dd date and the text after it as the HH:mm time.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val timestamp = superChargeCommand.timestamp().toLong()
        val dateTime = simpleDateFormat.format(Date(timestamp))
        // These are the values set in setChargeCommand, so amount is 0 and installments is 1.
        val amount = superChargeCommand.amount().toInt()
        // Null when the failure happens before any card application was chosen.
        val productCode = paymentOption
        val installments = superChargeCommand.installments().toInt()
        val localDate = dateTime.split(" ").first()
        val localTime = dateTime.split(" ").last()
        val serialNumber = configurationService.session.terminal

        // The first field is passed as null for every record.
        database.statement.insertUnsuccessfulTransaction(
            UnsuccessfulTransactionEntity(
                null,
                amount,
                productCode,
                installments,
                localDate,
                localTime,
                status,
                message,
                serialNumber
            )
        )

        // The failure is reported only after the record has been written.
        callback.fail(
            error = throwable
        )
    }

    /**
     * Called only from the END branch of the bound handler.
     */
    private fun handleFlowEnd() {
        // terminate runs on GlobalScope, so the END handler returns without waiting for it.
        GlobalScope.launch{
            gateway.terminate()
        }
    }
}
