/*
 * Runs a card void on a smart POS terminal by driving an EMV command exchange through a ZEC
 * gateway. A request first sets its callbacks, the session terminal serial, a new VOL command and
 * a connected gateway, and then the void starts. Commands from the terminal go to handlers by
 * type. Success and failure reports resolve the request callback. A transaction list becomes a
 * user selection, and the choice is sent back as a status reply. LOP and DWK data are stored, and
 * TLI/TLR/TLE mark a table load that is buffered and then written. END terminates the gateway.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.collection.VoidTransaction
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.entity.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.plugin.smartpos.extension.from
import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableMessageCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableSelectionCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.smartpos.extension.suitableVoidTransactionCallback
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSMenuOptions
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSVoidResponse
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.transactionparser.ParseTransactionData
import com.welvetix.pos.service.transactionparser.TransactionParser
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.emv.EMVCommand
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.DWK
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.END
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.LOP
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.PPComp_Status
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLE
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLI
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLR
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VOL
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VTF
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VTL
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VTS
import com.welvetix.pos.service.zec.emv.EMVTerminalGateway
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.terminal.Terminal.ApplicationMenuEventHandler
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.CardBrand
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request

import java.util.Collections

/**
 * Per-request state sits in lateinit fields and in the cache and table index, so handle must set
 * callbacks and gateway before void runs; the cache and index carry over from one bound command to
 * the next.
 */
@ExperimentalUnsignedTypes
class VoidController(
    private val zecService: ZECService,
    private val configurationService: ConfigurationService,
    private val logService: LogService,
    private val manufacturer: TerminalManufacturer,
    private val database: Database,
    private val transactionParser: TransactionParser,
    private val transactionService: TransactionService
) : Controller {
    private val terminal: Terminal = manufacturer.terminal

    /**
     * Holds TLR rows from a TLI until the matching TLE writes them, and is cleared at both ends.
     */
    private val tlrEntitiesCache = mutableListOf<TLREntity>()
    /**
     * The menu handler refills this list; menuOptions is built from it once and handed to both the
     * terminal and the selection callback.
     */
    private val paymentOptions: MutableList<MenuOptionsData> = mutableListOf()
    private val menuOptions = UserSelection(paymentOptions)

    /**
     * Reading any of these before handle assigns it throws UninitializedPropertyAccessException,
     * so no handler may run before setCallbacks and setupGateway.
     */
    private lateinit var cancellationToken: Request.CancellationToken
    private lateinit var gateway: EMVTerminalGateway
    private lateinit var callback: CallbackCallable
    private lateinit var selectionCallback: CallbackCallable
    private lateinit var messageCallback: CallbackCallable
    private lateinit var voidTransactionCallback: CallbackCallable

    private lateinit var voidCommand: VOL

    /**
     * Acquirer number from the latest TLR, which TLE uses to pick which stored table to delete; it
     * stays 0 if a TLE comes without any TLR.
     */
    private var currentTableIndex: Int = 0

    /**
     * Sends terminal and gateway messages to the request's message callback, so it depends on
     * setCallbacks having run.
     */
    private val messageHandler: ApplicationMessageHandler = object : ApplicationMessageHandler {
        override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
            messageCallback.notify(MessageCallbackRequestField.MessageData(type, message))
        }
    }

    /**
     * The option list is cleared and refilled on each menu, so no options from a previous menu
     * remain.
     */
    private val applicationMenuEventHandler = ApplicationMenuEventHandler { menuTitle, options, defaultOption ->
        paymentOptions.clear()

        // Inserting at each option's own index after the clear keeps the terminal's order, e.g.
        // options [A, B] become paymentOptions [A, B].
        options.forEachIndexed { index, option ->
            paymentOptions.add(index, option)
        }

        // The selection callback gets the shared option wrapper together with the menu title and
        // default option.
        selectionCallback.notify(SmartPOSMenuOptions(menuOptions, menuTitle, defaultOption))
    }

    /**
     * Order matters: the token is stored before setupGateway copies it, and callbacks are set
     * before the gateway can deliver messages or menus that use them.
     */
    override suspend fun handle(request: Request) {
        cancellationToken = request.cancellationToken

        setCallbacks(request)
        // The session terminal set here is the key for every LOP, DWK, TLR and TLE write during
        // the flow.
        setSerialNumber(request)
        setVoidCommand()
        setupGateway()
        void()

        request.cancellationToken.isCancelRequested()
    }

    private fun setCallbacks(request: Request) {
        callback = request.suitableCallback()
        messageCallback = request.suitableMessageCallback()
        selectionCallback = request.suitableSelectionCallback()
        voidTransactionCallback = request.suitableVoidTransactionCallback()
    }

    private fun setVoidCommand() {
        // A new VOL is created for each request and is the command that void starts.
        voidCommand = VOL()
    }

    private fun setupGateway() {
        // A channel is opened per request, and the gateway connected on it also gets the terminal
        // and database.
        val channel = zecService.openPOSEMVChannel()
        val gateway = zecService.connectGateway(channel, terminal, database)

        // Setting callbacks
        terminal.applicationMessageEventHandler = messageHandler
        terminal.applicationMenuEventHandler = applicationMenuEventHandler
        // The terminal's handlers and option list point at this controller's state, so menus and
        // messages reach this request's callbacks.
        terminal.menuOptions = menuOptions

        // Display POS messages
        gateway.setMessageHandler(messageHandler)

        logService.info("SmartPOS", "using ${manufacturer.name} manufacturer")
        logService.info("SmartPOS", "terminal type ${terminal.type} of family ${terminal.family}")

        // Passing the request's token lets a cancel on the request reach the gateway.
        gateway.cancellationToken = cancellationToken

        // Stored only after setup, because the local val shadows the field until this point.
        this.gateway = gateway
    }

    private suspend fun void() {
        // Each bound command goes to the block below, and the block's return value is sent back as
        // the reply; null means no reply.
        gateway.bindGroup(
            VTS::class,
            VTF::class,
            VTL::class,
            LOP::class,
            DWK::class,
            END::class,

            // Table(s)
            TLR::class,
            TLI::class,
            TLE::class
        ) { command -> with(command) {
            when (this) {
                is VTS -> handleVoidProcessingSuccessful(this)
                is VTF -> handleVoidProcessingFailed(this)
                is VTL -> return@bindGroup handleTransactionList(this)

                is LOP -> {
                    // Credit and debit product data is stored with its lengths converted to Int
                    // and keyed by the session terminal.
                    val lopEntity = LOPEntity(
                        configurationService.session.terminal,
                        creditProducts(),
                        creditProductsLength().toInt(),
                        debitProducts(),
                        debitProductsLength().toInt()
                    )

                    database.statement.insertLopData(lopEntity)
                }

                is DWK -> {
                    // Encryption mode, public key and exponent are stored for the session
                    // terminal.
                    val dwkEntity = DWKEntity(
                        configurationService.session.terminal,
                        encryptionMode().toInt(),
                        publicKey(),
                        publicKeyExponent()
                    )

                    database.statement.insertDwkData(dwkEntity)
                }

                is TLI -> {
                    // Starts a new table load, dropping any rows left from an unfinished one.
                    tlrEntitiesCache.clear()
                }

                is TLR -> {
                    currentTableIndex = acquirer().toInt()

                    // Each row is built from the command, the session terminal and the gateway's
                    // realAcquirer.
                    val tlrEntity = TLREntity().from(
                        this,
                        configurationService.session.terminal,
                        gateway.realAcquirer
                    )

                    tlrEntitiesCache.add(tlrEntity)
                }

                is TLE -> {
                    // Deleting the stored load for this terminal and acquirer before inserting
                    // means a reload replaces the old rows instead of adding to them.
                    transactionService
                        .open(database)
                        .deleteTableLoad(configurationService.session.terminal, currentTableIndex)

                    database.statement.insertTabledRecord(tlrEntitiesCache)

                    tlrEntitiesCache.clear()
                }

                is END -> handleFlowEnd(this)
            }

            // Only a transaction list gets a reply command
            null
        } }

        logService.trace("SmartPOS", "void command: $voidCommand")
        logService.log("SmartPOS", "going to void")

        // startCommand suspends while the bound handlers process commands; exceptions other than a
        // closed connection propagate out of handle.
        try {
            gateway.startCommand(voidCommand)
        } catch (exception: ZoopClosedConnectionException) {
            // A closed connection ends the void flow silently
        }
    }

    private fun handleVoidProcessingSuccessful(command: VTS) {
        // Receipt lines arrive joined by '@', so "A@B" becomes "A", newline, "B".
        val vendorReceipt = command.vendorReceipt().sanitizeReceipt()
        val customerReceipt = command.customerReceipt().sanitizeReceipt()

        val transaction = transactionParser.parseTransactionData(
            ParseTransactionData(
                vendorReceipt,
                customerReceipt,
                null
            )
        )

        // The parsed transaction is marked cancelled in the store before the callback hears of
        // success.
        transactionService
            .open(database)
            .cancelTransaction(transaction)

        // The fingerprint is added after the cancel call, on the object passed to the callback.
        transaction.cardFingerprint = terminal.cardFingerprint

        callback.success(SmartPOSVoidResponse("", transaction))
    }

    private fun CharSequence.sanitizeReceipt(): String {
        return this.replace(Regex("@"), "\n")
    }

    private fun handleVoidProcessingFailed(command: VTF) {
        logService.error("SmartPOS", "void failed with ${command.message()}")

        // The terminal's failure message is both logged and carried in the exception given to the
        // request.
        callback.fail(ZoopPaymentException(command.message()))
    }

    private suspend fun handleFlowEnd(command: END) {
        // END closes the gateway, which ends the exchange that startCommand drives.
        gateway.terminate()
    }

    /**
     * Publishes the parsed list, waits for the user's pick, and turns the pick into the reply
     * command.
     */
    private suspend fun handleTransactionList(command: VTL): EMVCommand {
        val userSelection = parseVoidTransaction(command)
        voidTransactionCallback.notify(userSelection)

        // A selection timeout is reported to the transaction callback and treated as no selection.
        val voidTransaction: VoidTransaction? = try {
            userSelection.getSelected()
        } catch (exception: ZoopTimeoutException) {
            logService.warn("SmartPOS", "timed out on selecting transaction")
            voidTransactionCallback.fail(exception)

            null
        }

        if (voidTransaction != null) {
            logService.info("SmartPOS", "transaction ${voidTransaction.id} selected to void")
        }

        return PPComp_Status().apply {
            // One status code is sent when nothing was chosen and another when a transaction was
            // chosen.
            code(if (voidTransaction == null) byteArrayOf(0x0D) else byteArrayOf(0x00))
            // With no selection the data is empty; otherwise it is the chosen id's bytes in UTF-8.
            data(voidTransaction?.id?.toByteArray() ?: byteArrayOf())
        }
    }

    private fun parseVoidTransaction(command: VTL): UserSelection<VoidTransaction> {
        logService.log("SmartPOS", "VTL payload: ${command.payload}")
        // The first six characters are skipped and the rest is split on '|', e.g. a payload with
        // prefix "XXXXXX" and body "7|10|a|b|d|h" gives fields ["7","10","a","b","d","h"].
        val data = command.payload.substring(6).split('|')
        val transactions = mutableListOf<VoidTransaction>()

        // Each transaction spans six consecutive fields
        (data.indices step 6).forEach {
            val id = data[it]
            val amount = data[it + 1]
            val type = Option.from(data[it + 2])
            val brand = CardBrand.from(data[it + 3])
            val date = data[it + 4]
            val hour = data[it + 5]

            transactions.add(
                VoidTransaction(
                    id = id,
                    amount = amount,
                    option = type,
                    cardBrand = brand,
                    date = date,
                    time = hour
                )
            )
        }

        // Returns a read-only view, so consumers of the selection cannot change the offered list.
        return UserSelection(Collections.unmodifiableList(transactions))
    }

    private fun setSerialNumber(request: Request) {
        // The extension chooses the serial from the request and the value read from the terminal
        // system, logging through logService.
        configurationService.session.terminal = request.suitableSerialNumber(
            manufacturer.terminalSystem.getSerialNumber(),
            logService
        )
    }
}
