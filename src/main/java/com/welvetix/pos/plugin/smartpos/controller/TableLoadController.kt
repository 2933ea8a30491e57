/*
 * Runs a forced table load on a SmartPOS terminal. It starts a charge command through an EMV
 * gateway and stores the table data the terminal sends back. handle must run its steps in order:
 * callbacks, then the session serial number (which the charge command and every stored record
 * read), then the charge command, then the gateway, then loadTable. TLR records collect in a cache
 * between TLI and TLE, and TLE writes them out. LOP and CPF report success or failure to the
 * request callback; LOP and END terminate the gateway without waiting for it.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.entity.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.plugin.smartpos.extension.from
import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableMessageCallback
import com.welvetix.pos.plugin.smartpos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSTableLoadResponse
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.emv.EMVCommands
import com.welvetix.pos.service.zec.emv.EMVTerminalGateway
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class TableLoadController(
    private val zecService: ZECService,
    private val configurationService: ConfigurationService,
    private val logService: LogService,
    private val manufacturer: TerminalManufacturer,
    private val database: Database,
    private val transactionService: TransactionService
) : Controller {

    private lateinit var callback: CallbackCallable
    private lateinit var messageCallback: CallbackCallable
    private lateinit var chargeCommand: EMVCommands.V20.CHR
    private lateinit var gateway: EMVTerminalGateway
    /**
     * Holds TLR rows for the current block. It is cleared at TLI and after each TLE write, so a
     * TLE stores only the records received since the last boundary.
     */
    private val tlrEntitiesCache = mutableListOf<TLREntity>()
    /**
     * Acquirer number of the latest TLR, read by TLE. If a block has no TLR, the previous value is
     * kept, starting at 0.
     */
    private var currentTableIndex: Int = 0

    override suspend fun handle(request: Request) {
        setCallbacks(request)
        setSerialNumber(request)
        // Must come after setSerialNumber, because the command copies session.terminal when it is
        // built.
        setChargeCommand()
        setupGateway()
        loadTable()
    }

    private fun setCallbacks(request: Request) {
        callback = request.suitableCallback()
        messageCallback = request.suitableMessageCallback()
    }

    /**
     * Every value is fixed: amount 1, credit, one installment and response mode 1. The timestamp
     * is the build time in epoch milliseconds, as a string.
     */
    private fun setChargeCommand() {
        chargeCommand = EMVCommands.V20.CHR().apply {
            this.amount.invoke(1)
            this.paymentType.invoke(Option.CREDIT.code)
            this.installments.invoke(1)
            this.responseMode.invoke(1)
            this.timestamp.invoke(System.currentTimeMillis().toString())
            this.serialNumber.invoke(configurationService.session.terminal)
        }
    }

    /**
     * The chosen serial number goes into the shared session, and the LOP, DWK, TLR and TLE
     * handlers key their rows by it.
     */
    private fun setSerialNumber(request: Request) {
        configurationService.session.terminal = request.suitableSerialNumber(
            manufacturer.terminalSystem.getSerialNumber(), logService
        )
    }

    private fun setupGateway() {
        val channel = zecService.openPOSEMVChannel()
        // apply changes the manufacturer's terminal object in place, so forceTableLoad stays set
        // on that shared instance.
        val terminal = manufacturer.terminal.apply {
            forceTableLoad = true
        }
        this.gateway = zecService.connectGateway(channel, terminal, database).apply {
            setMessageHandler(this@TableLoadController.messageHandler)
        }
        logService.info("SmartPOS", "using ${manufacturer.name} manufacturer")
        logService.info("SmartPOS", "terminal type ${terminal.type} of family ${terminal.family}")
    }

    /**
     * Forwards each gateway message to messageCallback. That field is lateinit, so setCallbacks
     * must run before the gateway delivers any message.
     */
    private val messageHandler = object : ApplicationMessageHandler {
        override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
            messageCallback.notify(MessageCallbackRequestField.MessageData(type, message))
        }
    }

    private suspend fun loadTable() {
        gateway.bindGroup(
            EMVCommands.Shared.CPF::class,
            EMVCommands.Shared.LOP::class,
            EMVCommands.Shared.END::class,
            EMVCommands.Shared.LOP::class,
            EMVCommands.Shared.TLI::class,
            EMVCommands.Shared.TLR::class,
            EMVCommands.Shared.TLE::class,
            EMVCommands.Shared.DWK::class,
        ) {
            // Each branch's value is discarded; the lambda always returns null.
            when (it) {
                is EMVCommands.Shared.CPF -> handleTableLoadFailed(it)
                is EMVCommands.Shared.LOP -> LOPEntity(
                        configurationService.session.terminal,
                        it.creditProducts(),
                        it.creditProductsLength().toInt(),
                        it.debitProducts(),
                        it.debitProductsLength().toInt()
                    ).also { lop ->
                        database.statement.insertLopData(lop)
                        // Success is reported only after the LOP row is inserted. If the insert
                        // throws, the callback is never reached.
                        handleTableLoadSuccessful(it)
                    }

                is EMVCommands.Shared.DWK -> DWKEntity(
                        configurationService.session.terminal,
                        it.encryptionMode().toInt(),
                        it.publicKey(),
                        it.publicKeyExponent()
                    ).also { dwk ->
                        database.statement.insertDwkData(dwk)
                    }

                is EMVCommands.Shared.TLI -> tlrEntitiesCache.clear()
                is EMVCommands.Shared.TLR -> {
                    // For example, TLR records with acquirer 3 followed by a TLE lead to
                    // deleteTableLoad for that terminal with index 3.
                    currentTableIndex = it.acquirer().toInt()
                    TLREntity().also { tableEntity ->
                        tableEntity.from(it, configurationService.session.terminal, gateway.realAcquirer).also { tlr ->
                            tlrEntitiesCache.add(tlr)
                        }
                    }
                }

                is EMVCommands.Shared.TLE -> {
                    // Existing rows for the terminal and index are removed before the cached block
                    // is inserted, so repeated loads do not pile up rows for that index.
                    transactionService.open(database)
                        .deleteTableLoad(configurationService.session.terminal, currentTableIndex)
                    database.statement.insertTabledRecord(tlrEntitiesCache)
                    tlrEntitiesCache.clear()
                }

                is EMVCommands.Shared.END -> handleFlowEnd(it)
            }
            // no reply command is sent back to the terminal
            null
        }

        logService.trace("SmartPOS", "forceTableLoad - charge command: $chargeCommand")
        logService.log("SmartPOS", "forceTableLoad - going to pay")

        try {
            // A closed connection returns normally without calling the callback. Any other
            // exception propagates out of handle.
            gateway.startCommand(chargeCommand)
        } catch (exception: ZoopClosedConnectionException) {
            // a closed connection simply ends the flow
            return
        }
    }

    private fun handleTableLoadSuccessful(command: EMVCommands.Shared.LOP) {
        // The terminate call is launched in GlobalScope, so the handler returns at once. success
        // is sent while termination may still be running.
        GlobalScope.launch { gateway.terminate() }
        callback.success(SmartPOSTableLoadResponse("load table successfully"))
    }

    private fun handleTableLoadFailed(command: EMVCommands.Shared.CPF) {
        // The terminal's message is logged and then passed to callback.fail inside a
        // ZoopPaymentException. This path does not terminate the gateway.
        logService.error("SmartPOS", "forceTableLoad - table load failed with ${command.message()}")
        ZoopPaymentException(command.message()).also { exception ->
            callback.fail(exception)
        }
    }

    private fun handleFlowEnd(command: EMVCommands.Shared.END) {
        // Only terminates the gateway asynchronously; this path invokes no callback.
        GlobalScope.launch { gateway.terminate() }
    }
}
