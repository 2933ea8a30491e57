package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CardApplicationHandler
import com.welvetix.pos.type.CreditOptionsMenuEventHandler
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.RequestUserInputHandler
import com.welvetix.pos.utils.ExpirationDateService
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking

internal class InternalSmartEMVTerminalGateway(
    private val zecService: ZECService,
    private val channelFactory: () -> EMVChannel,
    private val terminalFactory: () -> Terminal,
    private val platformService: PlatformService,
    private val database: Database
) : EMVSmartTerminalGateway() {

    private lateinit var channel: EMVChannel
    private lateinit var gateway: InternalEMVTerminalGateway

    private val expirationDateService = ExpirationDateService()

    @Volatile
    private var paymentFlowFinished = false

    /**
     * 60 seconds.
     */
    private val timeoutInUserInput = 60_000L

    private var dwkPanOutput: String? = null
    private var getCardOutput: String? = null
    private var getTimeStampOutput: String? = null
    private var goOnChipOutput: String? = null
    private var fncCommandOutput: String? = null
    private var entryMode: String = ""

    private var receiptData: Pair<String, String>? = null

    private lateinit var superChargeCommand: EMVCommands.V25.SCR

    private var isGtsInvalid = false

    private var firstPhaseSuccessful = false

    private var isMagstripe = false

    /**
     * Falls back to the first table record when the gateway has no acquirer; null when there are
     * no records either.
     */
    override var realAcquirer: Int?
        get() = gateway.realAcquirer ?: tableRecord?.firstOrNull()?.realAcquirer
        set(acquirer) {
            gateway.realAcquirer = acquirer
        }

    override var cancellationToken: Request.CancellationToken?
        get() = gateway.cancellationToken
        set(cancellationToken) { gateway.cancellationToken = cancellationToken }

    var logService: LogService? = null

    var configurationService: ConfigurationService? = null

    var transactionService: TransactionService? = null

    private var applicationType = 0

    private var initialCommand: EMVCommand? = null

    private val converter = EMVToPinPadCommandConverter()

    private var creditOption = 0

    private var transactionUniqueIdentifier: String? = null

    /**
     * Bindings are kept here as well as on the gateway so resetGateway can reapply them.
     */
    private val boundActions = mutableListOf<Pair<KClass<*>, suspend (Any) -> EMVCommand>>()

    init {
        // The constructor blocks until the first gateway is connected, so gateway is set once
        // construction returns.
        runBlocking {
            resetGateway()
        }
    }

    /**
     * Replaces channel and gateway. The new gateway gets the handlers and recorded bindings before
     * it becomes current, so no command reaches a gateway without them.
     */
    private suspend fun resetGateway() {
        channel = channelFactory.invoke()

        val terminal = terminalFactory.invoke()
        val newGateway = zecService.connectGateway(channel, terminal, database)
                as InternalEMVTerminalGateway

        newGateway.setMessageHandler(applicationMessageHandler)
        newGateway.setUserInputHandler(requestUserInputHandler)
        newGateway.setCreditOptionsMenuHandler(creditOptionsMenuEventHandler)
        newGateway.setCardApplicationHandler(cardApplicationTypeHandler)

        // Shutting down the previous gateway turns off only its channel. The terminal and
        // connection stay up for the new gateway.
        if (this::gateway.isInitialized) {
            runBlocking {
                gateway.terminate(
                    disableTerminal = false,
                    disableChannel = true,
                    disableConnection = false
                )
            }
        }

        // Bindings made before this reset are replayed here; without this they would be lost on
        // every reset.
        boundActions.forEach { (command, action) ->
            newGateway.bind(command, action)
        }

        gateway = newGateway
        // The setter writes only to the gateway, so a fresh gateway's acquirer is seeded from the
        // first table record.
        realAcquirer = tableRecord?.firstOrNull()?.realAcquirer
    }

    override fun setMessageHandler(handler: ApplicationMessageHandler?) {
        // The base class keeps the handler so a later reset can apply it. Forwarding is skipped
        // while gateway is not yet assigned, since reading an unset lateinit throws.
        super.setMessageHandler(handler)
        if (this::gateway.isInitialized) gateway.setMessageHandler(handler)
    }

    override fun setUserInputHandler(handler: RequestUserInputHandler?) {
        super.setUserInputHandler(handler)
        if (this::gateway.isInitialized) gateway.setUserInputHandler(handler)
    }

    override fun setCardApplicationHandler(handler: CardApplicationHandler?) {
        super.setCardApplicationHandler(handler)
        if (this::gateway.isInitialized) gateway.setCardApplicationHandler(handler)
    }

    override fun setCreditOptionsMenuHandler(handler: CreditOptionsMenuEventHandler?) {
        super.setCreditOptionsMenuHandler(handler)
        if (this::gateway.isInitialized) gateway.setCreditOptionsMenuHandler(handler)
    }

    override fun bind(target: KClass<*>, action: suspend (Any) -> EMVCommand) {
        boundActions.add(target to action)
        if (this::gateway.isInitialized) gateway.bind(target, action)
    }

    override fun bindGroup(vararg targets: KClass<*>, action: suspend (Any) -> EMVCommand) {
        targets.forEach {
            boundActions.add(it to action)
        }
        if (this::gateway.isInitialized) gateway.bindGroup(*targets) {
            action(it)
        }
    }

    override fun dryRun(command: EMVCommand) {
        gateway.dryRun(command)
    }

    override fun unbind(
        target: KClass<*>,
        action: suspend (Any) -> EMVCommand
    ) {
        gateway.unbind(target, action)
        boundActions.removeAll { it.first == target && it.second == action }
    }

    override fun unbindGroup(vararg targets: KClass<*>, action: suspend (Any) -> EMVCommand) {
        gateway.unbindGroup(*targets) {
            action(it)
        }
        targets.forEach {
            boundActions.removeAll { it.second == action }
        }
    }

    @Throws(ZoopTimeoutException::class)
    override suspend fun startCommand(command: EMVCommand) {
        logService?.log("ZoopFoundationPlugin", "LOP $lop")
        logService?.log("ZoopFoundationPlugin", "DWK $dwk")
        logService?.log("ZoopFoundationPlugin", "TLR $tableRecord")
        initialCommand = command

        assembleSuperchargeFromCommand(command)

        // Reload the tables when data is missing or the timestamp was flagged invalid
        if (!hasNeededData || isGtsInvalid) {
            // The flag is cleared before reloading, so one invalid timestamp causes exactly one
            // forced reload.
            isGtsInvalid = false
            startForcedTableLoad()

            // If data is still missing after the reload, the user sees a message and the flow ends
            // normally instead of throwing.
            if (!hasNeededData) {
                logService?.trace("ZoopFoundationPlugin", "Missing data for SCR after table load")
                val cpf = EMVCommands.Shared.CPF<Unit>()
                cpf.message("Falha em obter parâmetros, tente novamente")
                gateway.dryRun(cpf)
                finishChargeFlow()
                return
            }
        }

        val paymentType = superChargeCommand.paymentType.invoke()
        startSuperChargeFlow(paymentType)
    }

}
