/*
 * Drives a card charge on an inner EMV gateway. startCommand first copies any of four charge
 * command versions into one V25 SCR command. When hasNeededData is false, or the last timestamp
 * came back all zeros, it forces a table load. It then runs the pinpad steps in order (open, get
 * timestamp, define working key, get card, go on chip) and sends the SCR through the inner
 * gateway. Each step stores its output in a field that later steps and the SCR read, so the steps
 * cannot be reordered. Handlers and bindings set here are recorded and copied onto every new inner
 * gateway that resetGateway creates. Handlers bound to the SCR's answers show terminal messages
 * and forward data to the server, and a lost answer after the SCR went out leads to an
 * asynchronous revert or confirmation.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserInput
import com.welvetix.pos.collection.UserInputType
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopNetworkException
import com.welvetix.pos.exception.ZoopSystemUnavailableException
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.exception.ZoopUnavailableConnectivityException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.TerminalType
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CardApplicationHandler
import com.welvetix.pos.type.CreditOptionsMenuEventHandler
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.RequestUserInputHandler
import com.welvetix.pos.type.TimeoutManager
import com.welvetix.pos.utils.ExpirationDateService
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.json.JSONObject

/**
 * Smart EMV terminal gateway. Builds the GCR and GOC commands, assembles the product lists
 * from the table records, runs the go-on-chip flow and sends display messages to the terminal.
 */
internal class InternalSmartEMVTerminalGateway(
    private val zecService: ZECService,
    private val channelFactory: () -> EMVChannel,
    private val terminalFactory: () -> Terminal,
    private val platformService: PlatformService,
    private val database: Database
) : EMVSmartTerminalGateway() {

    /**
     * Created by channelFactory on every resetGateway, so it always belongs to the current inner
     * gateway.
     */
    private lateinit var channel: EMVChannel
    /**
     * The inner gateway that exchanges the commands. Most members here forward to it, so it must
     * be assigned before use; the init block does that at construction. resetGateway replaces it.
     */
    internal lateinit var gateway: InternalEMVTerminalGateway

    private val expirationDateService = ExpirationDateService()

    /**
     * Volatile so a write from another thread is seen at once. Together with firstPhaseSuccessful
     * it picks the branch in asyncFinishIfNecessary, and resetFinishTransactionParameters clears
     * both.
     */
    @Volatile
    internal var paymentFlowFinished = false

    /**
     * Milliseconds given to each UserInput request, that is 60 seconds.
     */
    private val timeoutInUserInput = 60_000L

    /**
     * Output of the define working key step, copied into the SCR's dwkOutput. The SCR is filled
     * with !!, so that step must have succeeded first.
     */
    private var dwkPanOutput: String? = null
    /**
     * Raw GET card output with characters 5..6 overwritten by the acquirer. applicationType, the
     * GOC tag lookup and the SCR's gcr fields are all read from it.
     */
    private var getCardOutput: String? = null
    /**
     * Output of the GET timestamp step. The value 0000000000 makes processScrSubCommands reset and
     * restart the charge. Otherwise its first 10 characters become the GCR's
     * lastTableLoadTimestamp.
     */
    private var getTimeStampOutput: String? = null
    /**
     * GOC output, or the empty string for a magstripe card. Its length and its text both go into
     * the SCR.
     */
    private var goOnChipOutput: String? = null
    /**
     * FNC text sent to the server when an asynchronous confirmation is attempted. It is internal,
     * so it can be written from outside this class.
     */
    internal var fncCommandOutput: String? = null
    /**
     * Empty unless the card read fell back. In that case executeGetCardFlow sets chip__fallback or
     * magstripe__fallback, and the SCR carries the value.
     */
    private var entryMode: String = ""

    // customer receipt first, vendor receipt second
    internal var receiptData: Pair<String, String>? = null

    /**
     * Built by assembleSuperchargeFromCommand at the start of every startCommand. The table load,
     * the GCR, the GOC and the FPS message all read its amount, so it must be assigned before any
     * of them run.
     */
    private lateinit var superChargeCommand: EMVCommands.V25.SCR

    /**
     * Set when GET timestamp returned all zeros. The next startCommand then forces a table load
     * even when hasNeededData is true, and clears the flag before loading.
     */
    private var isGtsInvalid = false

    /**
     * Marks that the transaction reached its first, consistent phase. With it false, the
     * asynchronous finish reverts the transaction; with it true, it confirms.
     */
    internal var firstPhaseSuccessful = false

    /**
     * Set when GET card accepts a magstripe read. After that the GOC step is skipped and the
     * payment type is chosen from installments alone.
     */
    internal var isMagstripe = false

    /**
     * Reads the inner gateway's value and, when that is null, the acquirer of the first table
     * record. Writes go only to the inner gateway, so a reset loses a written value unless it is
     * written again.
     */
    override var realAcquirer: Int?
        get() = gateway.realAcquirer ?: tableRecord?.firstOrNull()?.realAcquirer
        set(acquirer) {
            gateway.realAcquirer = acquirer
        }

    /**
     * Held only by the inner gateway. resetGateway does not copy it onto the new gateway it
     * creates.
     */
    override var cancellationToken: Request.CancellationToken?
        get() = gateway.cancellationToken
        set(cancellationToken) { gateway.cancellationToken = cancellationToken }

    /**
     * Optional. Every use goes through ?. so a null service silently skips that log line.
     */
    var logService: LogService? = null

    /**
     * Supplies session.terminal, the serial that starts the unique transaction identifier.
     */
    var configurationService: ConfigurationService? = null

    var transactionService: TransactionService? = null

    /**
     * Read from characters 3..4 of the GET card output. The value 0 stops a sale started by
     * inserting the card, and 1 enables the credit choices and credit payment types.
     */
    private var applicationType = 0

    /**
     * Kept so processScrSubCommands can restart the whole charge with the same command after an
     * all-zero timestamp.
     */
    private var initialCommand: EMVCommand? = null

    /**
     * Turns EMV commands into pinpad commands. convert returns a nullable value, and each caller
     * here applies !! to it.
     */
    private val converter = EMVToPinPadCommandConverter()

    /**
     * 1 for a single-payment credit and 99 for installments. requestCreditOption sets it, and it
     * is passed to Option.fromBc.
     */
    private var creditOption = 0

    /**
     * The 30-character identifier made once per SCR flow. Revert, confirm and the FPF forwarding
     * all read it with !!.
     */
    private var transactionUniqueIdentifier: String? = null

    /**
     * Every registration made through bind and bindGroup. resetGateway replays them onto each new
     * inner gateway, and terminate clears them.
     */
    private val boundActions = mutableListOf<Pair<KClass<*>, suspend (Any) -> EMVCommand?>>()

    /**
     * Builds the first inner gateway during construction, blocking the constructing thread until
     * connectGateway returns.
     */
    init {
        runBlocking {
            resetGateway()
        }
    }

    /**
     * Creates a fresh channel and terminal and connects a new inner gateway. It copies the stored
     * handlers and bound actions onto that gateway before swapping it in. The old gateway is
     * terminated with only its channel disabled; its terminal and connection are left enabled.
     */
    internal suspend fun resetGateway() {
        channel = channelFactory.invoke()

        val terminal = terminalFactory.invoke()
        // The cast throws ClassCastException if connectGateway returns any other gateway type.
        val newGateway = zecService.connectGateway(channel, terminal, database)
                as InternalEMVTerminalGateway

        // These are the handlers stored in the base class by the overriding setters below, so
        // handlers set before a reset carry over to the new gateway.
        newGateway.setMessageHandler(applicationMessageHandler)
        newGateway.setUserInputHandler(requestUserInputHandler)
        newGateway.setCreditOptionsMenuHandler(creditOptionsMenuEventHandler)
        newGateway.setCardApplicationHandler(cardApplicationTypeHandler)

        // Skipped on the first call from init, when no gateway has been assigned yet.
        if (this::gateway.isInitialized) {
            runBlocking {
                gateway.terminate(
                    disableTerminal = false,
                    disableChannel = true,
                    disableConnection = false
                )
            }
        }

        // Replays the earlier registrations so actions bound before a reset keep firing after it.
        boundActions.forEach { (target, action) ->
            newGateway.bind(target, action)
        }

        gateway = newGateway
        // gateway is already the new one at this point. So this reads the new gateway's acquirer,
        // or the first table record's when that is null, and writes it back to the new gateway.
        // Example: null on the gateway and 3 on the first record gives 3.
        realAcquirer = tableRecord?.firstOrNull()?.realAcquirer
    }

    /**
     * Stores the handler in the base class, where the next resetGateway finds it, and forwards it
     * at once when a gateway exists. The three setters below follow the same pattern.
     */
    override fun setMessageHandler(handler: ApplicationMessageHandler?) {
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

    /**
     * The binding is recorded even while a gateway exists, so that a later reset can replay it.
     */
    override fun bind(target: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        boundActions.add(target to action)
        if (this::gateway.isInitialized) gateway.bind(target, action)
    }

    /**
     * Each target is recorded with the same action. The inner gateway receives a new lambda that
     * calls action, not action itself.
     */
    override fun bindGroup(vararg targets: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        targets.forEach {
            boundActions.add(it to action)
        }
        if (this::gateway.isInitialized) gateway.bindGroup(*targets) {
            action(it)
        }
    }

    /**
     * Hands the command to the inner gateway. This class uses it to show CPF and CPS results.
     */
    override fun dryRun(command: EMVCommand) {
        gateway.dryRun(command)
    }

    /**
     * Removes the binding from the inner gateway and from the replay list. A list entry matches
     * only when both the target and the same action reference are equal.
     */
    override fun unbind(
        target: KClass<*>,
        action: suspend (Any) -> EMVCommand?
    ) {
        gateway.unbind(target, action)
        boundActions.removeAll { it.first == target && it.second == action }
    }

    override fun unbindGroup(vararg targets: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        gateway.unbindGroup(*targets) {
            action(it)
        }
        targets.forEach {
            boundActions.removeAll { it.second == action }
        }
    }

    /**
     * Entry point of a charge. It builds the SCR, loads the tables when needed, then runs the SCR
     * flow with the command's payment type. If the data is still missing after the load, it shows
     * a failure through CPF and closes the pinpad session instead.
     */
    @Throws(ZoopTimeoutException::class)
    override suspend fun startCommand(command: EMVCommand) {
        logService?.log("ZoopFoundationPlugin", "LOP $lop")
        logService?.log("ZoopFoundationPlugin", "DWK $dwk")
        logService?.log("ZoopFoundationPlugin", "TLR $tableRecord")
        // Saved before anything else, so the all-zero timestamp case can call startCommand again
        // with this same command.
        initialCommand = command

        // Throws for an unsupported command type, or for metadata over 512 characters, before any
        // terminal work starts.
        assembleSuperchargeFromCommand(command)

        // Reload the tables when data is missing or the timestamp was flagged invalid
        if (!hasNeededData || isGtsInvalid) {
            // Cleared before the load, so that a second all-zero timestamp can set it again.
            isGtsInvalid = false
            startForcedTableLoad()

            if (!hasNeededData) {
                logService?.trace("ZoopFoundationPlugin", "Missing data for SCR after table load")
                val cpf = EMVCommands.Shared.CPF()
                cpf.message("Falha em obter parâmetros, tente novamente")
                gateway.dryRun(cpf)
                // Asks for card removal, closes the pinpad session and terminates the inner
                // gateway.
                finishChargeFlow()
                return
            }
        }

        // Read back from the SCR, so for all four accepted versions this is the payment type
        // copied from the incoming command.
        val paymentType = superChargeCommand.paymentType.invoke().toInt()
        startSuperChargeFlow(paymentType)
    }

    /**
     * Copies the shared fields of any accepted command into a new V25 SCR. V20 and V22 CHR carry
     * no reference id or metadata, so hasMetadata is 0. V24 and V25 SCR copy both, and mark
     * hasMetadata by whether the metadata is empty.
     */
    private fun assembleSuperchargeFromCommand(command: EMVCommand) {
        val chargeCommand = EMVCommands.V25.SCR()

        when (command) {
            is EMVCommands.V20.CHR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V20.CHR")

                chargeCommand.apply {
                    amount.invoke(command.amount.invoke())
                    installments.invoke(command.installments.invoke())
                    paymentType.invoke(command.paymentType.invoke())
                    responseMode.invoke(command.responseMode.invoke())
                    timestamp.invoke(command.timestamp.invoke())
                    serialNumber.invoke(command.serialNumber.invoke())

                    hasMetadata.invoke(0)
                }
            }
            is EMVCommands.V22.CHR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V22.CHR")

                chargeCommand.apply {
                    amount.invoke(command.amount.invoke())
                    installments.invoke(command.installments.invoke())
                    paymentType.invoke(command.paymentType.invoke())
                    responseMode.invoke(command.responseMode.invoke())
                    timestamp.invoke(command.timestamp.invoke())
                    serialNumber.invoke(command.serialNumber.invoke())

                    hasMetadata.invoke(0)
                }
            }
            is EMVCommands.V24.SCR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V24.SCR")

                // The limit is checked on the incoming command before anything is copied. For
                // example, 512 characters pass and 513 throw.
                if (command.metadata.invoke().length > 512) {
                    throw ZoopException("Metadata length can´t be longer than 512 characters")
                }

                chargeCommand.apply {
                    amount.invoke(command.amount.invoke())
                    installments.invoke(command.installments.invoke())
                    paymentType.invoke(command.paymentType.invoke())
                    responseMode.invoke(command.responseMode.invoke())
                    timestamp.invoke(command.timestamp.invoke())
                    serialNumber.invoke(command.serialNumber.invoke())

                    referenceId.invoke(command.referenceId.invoke())
                    metadata.invoke(command.metadata.invoke())

                    // 1 when metadata is present, 0 otherwise
                    hasMetadata.invoke(if (metadata.invoke().isEmpty()) 0 else 1)
                }
            }
            is EMVCommands.V25.SCR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V25.SCR")

                if (command.metadata.invoke().length > 512) {
                    throw ZoopException("Metadata length can´t be longer than 512 characters")
                }

                chargeCommand.apply {
                    amount.invoke(command.amount.invoke())
                    installments.invoke(command.installments.invoke())
                    paymentType.invoke(command.paymentType.invoke())
                    responseMode.invoke(command.responseMode.invoke())
                    timestamp.invoke(command.timestamp.invoke())
                    serialNumber.invoke(command.serialNumber.invoke())

                    referenceId.invoke(command.referenceId.invoke())
                    metadata.invoke(command.metadata.invoke())

                    // 1 when metadata is present, 0 otherwise
                    hasMetadata.invoke(if (metadata.invoke().isEmpty()) 0 else 1)
                }
            }
            else -> {
                throw ZoopException("not allowed command ${command::class.qualifiedName}")
            }
        }

        // Assigned only after every copy succeeded, so a throw above leaves the previous SCR
        // untouched.
        superChargeCommand = chargeCommand
    }

    /**
     * Forces a table load by running a plain V20 CHR on the inner gateway with forceTableLoad set.
     * The command handlers bound here receive the timeout object. The method then suspends until
     * that object is signalled.
     */
    private suspend fun startForcedTableLoad() {
        logService?.info("ZoopFoundationPlugin", "Doesn't have data for SCR, starting forceTableLoad")

        // Created before the binding so that the step handler and the catch blocks below share the
        // same object.
        val timeout = TimeoutManager(15000).createCoTimeout()

        // Turned back off by executeGetTimeStampFlow, which is the first pinpad step of the charge
        // that follows.
        gateway.terminal.forceTableLoad = true
        gateway.bindGroup(
                *arrayOf<KClass<*>>(
                        EMVCommands.Shared.OPN::class,
                        EMVCommands.Shared.GDU::class,
                        EMVCommands.Shared.GIN::class,
                        EMVCommands.Shared.TLR::class,
                        EMVCommands.Shared.TLX::class,
                        EMVCommands.Shared.LOP::class
                ),
                // The table load ends with its LOP: the step then replaces the gateway, so the END
                // that closes this session reaches none of the charge's handlers.
                action = { command -> startForcedTableLoadStep(timeout, command) }
        )

        // Carries only the SCR's basic fields; the reference id and metadata are not included.
        val emvcommand = EMVCommands.V20.CHR().apply {
            amount.invoke(superChargeCommand.amount.invoke())
            paymentType.invoke(superChargeCommand.paymentType.invoke())
            installments.invoke(superChargeCommand.installments.invoke())
            responseMode.invoke(superChargeCommand.responseMode.invoke())
            timestamp.invoke(superChargeCommand.timestamp.invoke())
            serialNumber.invoke(superChargeCommand.serialNumber.invoke())
        }

        // A closed connection is only logged and the timeout signalled, so startCommand goes on to
        // check the data. Any other throwable also signals the timeout and is then rethrown.
        try {
            gateway.startCommand(emvcommand)
        }
        catch (e: ZoopClosedConnectionException) {
            timeout.sign()
            logService?.log("ZoopFoundationPlugin", "${e.message}")
        }
        catch (e: Throwable) {
            timeout.sign()
            throw e
        }

        // Suspends until a bound handler or one of the catch blocks above signals.
        timeout.waitForSignal()
    }

    // Runs a super-charge (SCR) payment: sub-commands, payment type choice, then the SCR command itself
    @Throws(ZoopTimeoutException::class)
    private suspend fun startSuperChargeFlow(
        paymentType: Int
    ) {
        logService?.info("ZoopFoundationPlugin", "Starting SCR payment")

        // Both values are computed before the pinpad steps. The identifier is needed for a revert
        // or confirmation even when a later step fails.
        val appVersionComplete = getApplicationVersion()
        transactionUniqueIdentifier = getUniqueTransactionIdentifier()

        // Runs open, timestamp, working key, card read, optional user input and GOC. Most failing
        // steps have already shown their own message, so on false only the pinpad session is
        // closed here.
        val subCommandsSuccesses = processScrSubCommands(paymentType)
        if(!subCommandsSuccesses) {
            finishChargeFlow()
            return
        }

        // Installments typed on the terminal replace the command's value when they are not null.
        val effectiveInstallments = userInputInstallments ?: superChargeCommand.installments.invoke()
        logService?.info("ZoopFoundationPlugin", "Installments: $effectiveInstallments")
        logService?.info("ZoopFoundationPlugin", "Payment type: $paymentType")

        // Example: a magstripe card with 3 installments gives CREDIT_WITH_INSTALLMENTS, while with
        // 1 installment it keeps the requested type. A chip card with applicationType 1 gives
        // CREDIT for 1 installment and CREDIT_WITH_INSTALLMENTS for more. Any other application
        // type gives DEBIT.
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

        // Fills the SCR with the outputs saved by the sub-steps. processScrSubCommands returns
        // true only after the DWK, GET card and GOC steps have set them, so the !! reads hold.
        val commandObject = superChargeCommand.apply {
            dwkOutput.invoke(dwkPanOutput!!)
            gcrLength.invoke(getCardOutput!!.length)
            gocLength.invoke(goOnChipOutput!!.length)
            // clientVersion keeps the first 9 characters. For version name 1.2.3 the string is
            // 1.002.003, which is exactly 9.
            clientVersion.invoke(appVersionComplete.substring(0, 9))
            entryMode.invoke(this@InternalSmartEMVTerminalGateway.entryMode)
            gcrOutput.invoke(getCardOutput!!)
            gocOutput.invoke(goOnChipOutput!!)
            // The identifier is at most 18 serial characters plus 12 time digits, left-padded to
            // 30, so the substring keeps all of it.
            uniqueIdentifier.invoke(transactionUniqueIdentifier!!.substring(0, 30))
            this.paymentType.invoke(paymentTypeFromGCR)
            this.installments.invoke(effectiveInstallments)
            // The amount typed on the terminal replaces the command amount when present, matching
            // the amount the GOC used.
            this.amount.invoke(userInputAmount ?: this.amount.invoke())
        }

        logService?.info("ZoopFoundationPlugin", "Starting SCR command with params $commandObject")

        // These handlers answer what the inner gateway receives after the SCR. Each handler's
        // return value is the command handed back to that gateway; the other targets get null.
        gateway.bindGroup(
            *arrayOf(
                EMVCommands.Shared.FPS::class,
                EMVCommands.Shared.FPF::class,
                EMVCommands.Shared.END::class,
                EMVCommands.Shared.RMC::class
            )
        ) {
            // An END is answered with the result of startSuperChargeFlowStep, or with the END's
            // own toRMC when that result is null.
            when (it) {
                is EMVCommands.Shared.END -> startSuperChargeFlowStep(it) ?: it.toRMC()
                is EMVCommands.Shared.RMC -> {
                    logService?.log("ZoopFoundationPlugin", "[Debug]: Handling RMC")
                    val text = it.texto()
                    // Takes the text starting 9 characters after the beginning of XML: up to TXN:,
                    // then strips the tags. Example: XML:12345<m>DENIED</m>TXN:1 gives
                    // <m>DENIED</m>, which becomes DENIED.
                    var errorMessage = text.substring(text.indexOf("XML:") + 9, text.indexOf("TXN:"))
                    errorMessage = errorMessage.replace("<\\/?.*?>".toRegex(), "")
                    val err = ErrorMessage(errorMessage, errorMessage)
                    sendMessageToTerminal(err)
                    // Send asynchronous message to cloud in case none of the end command come
                    asyncFinishIfNecessary()
                    null
                }
                is EMVCommands.Shared.FPS -> {
                    logService?.log("ZoopFoundationPlugin", "[Debug]: Authorized ")
                    // The SCR amount is in cents.
                    val cents = superChargeCommand.amount()
                    // Example: 12345 cents gives 123.45, then 123,45. 5 cents gives 0.05 because
                    // the remainder is padded to two digits.
                    var amt = "${cents / 100}.${(cents % 100).toString().padStart(2, '0')}"
                    amt = amt.replace(".", ",")
                    val err = ErrorMessage("Processando transação", " AUTORIZADO \n    $amt    \n PODE RETIRAR O  \n     CARTAO     ")
                    sendMessageToTerminal(err)
                    // After the message, the FPS still goes to startSuperChargeFlowStep, and that
                    // result is what the gateway receives.
                    startSuperChargeFlowStep(it)
                }

                is EMVCommands.Shared.FPF -> {
                    logService?.log("ZoopFoundationPlugin", "[Debug]: Handling FPF")
                    // Only an FPF that carries an FNC is forwarded as JSON. If the server takes
                    // it, the terminal shows the sending message and the gateway is set to wait
                    // for ATT. Otherwise a connection failure is shown and the session closed. In
                    // every case the FPF then goes to startSuperChargeFlowStep.
                    cloud.toEMVCommand(it)?.also { info ->
                        val toSend = info.toJSON()
                        logService?.log("ZoopFoundationPlugin", headerOut + "BindGroup SCR Send after login: " + toSend)
                        val status = cloud.sendMessageAndReportStatus(toSend)

                        if (status) {
                            val err = ErrorMessage("Enviando att Manager", "  ENVIANDO        \n    TRANSACAO    ")
                            sendMessageToTerminal(err)
                            gateway.setWaitingATT(true)
                        } else {
                            logService?.log("ZoopFoundationPlugin", "[Debug]: Failed to connect to cloud")

                            gateway.dryRun(mountCPFCommand("Falha de conexão"))
                            finishChargeFlow()
                        }
                    }
                    startSuperChargeFlowStep(it)
                }
                else -> null
            }
        }

        logService?.log("ZoopFoundationPlugin","transaction unique identifier: $transactionUniqueIdentifier")

        try{
            val errorMessage = ErrorMessage("Enviando transação","    ENVIANDO       TRANSACAO    ")
            sendMessageToTerminal(errorMessage)
            // The sending message is displayed first, so the terminal shows it while the SCR is in
            // flight.
            gateway.startCommand(commandObject)

        } catch (e: ZoopException) {
            logService?.log("ZoopFoundationPlugin", "catch ZoopException " + e.stackTraceToString())

            // Unavailable connectivity shows a connection failure and closes the session. Timeout,
            // system-unavailable, network and closed-connection errors go to
            // asyncFinishIfNecessary only when the channel is alive and reports that the SCR was
            // sent. In every other case they are rethrown. A throw from inside this catch leaves
            // the method; the Throwable catch below does not see it.
            when(e){
                is ZoopUnavailableConnectivityException -> {
                    val command = EMVCommands.Shared.CPF().apply { message.invoke("Falha de conexão") }
                    gateway.dryRun(command)

                    finishChargeFlow()
                }
                is ZoopTimeoutException, is ZoopSystemUnavailableException, is ZoopNetworkException,  is ZoopClosedConnectionException-> {
                    val superchargeWasSent = gateway.channel.superChargeWasSent
                    logService?.log("ZoopFoundationPlugin","superchargeWasSent? $superchargeWasSent")
                    val isChannelAlive = gateway.channel.isAlive()
                    logService?.log("ZoopFoundationPlugin","is channel alive? $isChannelAlive")
                    if(isChannelAlive&&superchargeWasSent){
                        asyncFinishIfNecessary()
                    }else{
                        throw e
                    }

                }
                else -> throw e
            }
        } catch (e: Throwable) {
            // Reached only by throwables that are not ZoopException subclasses, since anything
            // rethrown from the catch above has already left the method.
            logService?.error("ZoopFoundationPlugin", "Failed in SCR with exception " + e.stackTraceToString())

            val command = EMVCommands.Shared.CPF().apply { message.invoke("Falha na transação") }
            gateway.dryRun(command)

            finishChargeFlow()
        }
    }

    /**
     * Settles a charge whose result never arrived. On cancellation it only closes the session.
     * Before the first phase it asks the server to revert, and after it to confirm, showing the
     * outcome through CPF or CPS. When paymentFlowFinished is already true no branch runs, and
     * only the closing steps at the end do.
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
            // firstPhaseSuccessful is false in this branch, so finishAsynchronously asks for a
            // revert.
            val reverted = finishAsynchronously()

            // A revert the server did not take shows that the transaction will be reverted later.
            // A revert it took shows a plain transaction failure.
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
            // A confirmed transaction shows receiptData's receipts through CPS, customer receipt
            // first and vendor receipt second.
            if (didConfirm) {
                logService?.log("ZoopFoundationPlugin", "ran CPS from async finish")
                val cpsReceipt = EMVCommands.Shared.CPS()
                // receiptData is nullable and set whenever firstPhaseSuccessful is true; if it is null, the !! throws.
                cpsReceipt.customerReceipt(receiptData!!.first)
                cpsReceipt.vendorReceipt(receiptData!!.second)
                this.gateway.dryRun(cpsReceipt)
            }
            else {
                val consistencyErrorMessage = EMVCommands.Shared.CPF()
                consistencyErrorMessage.message("Necessário checar transação no dashboard")
                this.gateway.dryRun(consistencyErrorMessage)
            }

        }


        // These closing steps run after both the revert and the confirm branch, and when
        // paymentFlowFinished was already true. The cancelled case returned earlier through
        // finishChargeFlow.
        gateway.terminal.execute(PinPadCommands.Close("CLO000"))
        gateway.terminate()
        this.resetFinishTransactionParameters()

    }

    /**
     * Returns the server's answer, or false when the call throws a ZoopException.
     * firstPhaseSuccessful chooses between revert and confirm. Any other throwable, including one
     * from a !!, propagates.
     */
    private suspend fun finishAsynchronously(): Boolean {
        if (!firstPhaseSuccessful) {
            // revert process
            return try {
                zecService.revertScrAsynchronously("revert", "timeout", transactionUniqueIdentifier!!)
            } catch (err: ZoopException) {

                logService?.error("ZoopFoundationPlugin", "Failed in revert with exception ${err.stackTraceToString()}")
                false
            }
        } else {
            return try {
                // fncCommandOutput and transactionUniqueIdentifier are nullable and must be set
                // before confirmation is attempted, or the !! throws.
                zecService.confirmScrAsynchronously("confirm", fncCommandOutput!!, transactionUniqueIdentifier!!)
            } catch (err: ZoopException) {
                logService?.error("ZoopFoundationPlugin", "Failed in confirm with exception ${err.stackTraceToString()}")
                false
            }
        }
    }

    /**
     * Called after an asynchronous finish, so the next asyncFinishIfNecessary starts again from
     * the revert case.
     */
    private fun resetFinishTransactionParameters() {
        firstPhaseSuccessful = false
        paymentFlowFinished = false
    }

    // region Command Handler

    private suspend fun processScrSubCommands(paymentType: Int): Boolean {
        // The acquirer is the first two digits of the credit product list when that list has at
        // least two characters, otherwise of the debit list. Example: credit products 0412 give 4,
        // and an empty credit list with debit products 0201 gives 2.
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
            // isGtsInvalid makes the restarted startCommand force a table load. This call returns
            // only after that nested charge flow has ended.
            resetGateway()
            isGtsInvalid = true
            startCommand(initialCommand!!)
            return false
        }

        if (!executeGetCardFlow(acquirer, paymentType)) return false

        // Example: a GET card output starting 00001 has 01 at characters 3..4, which gives
        // applicationType 1.
        applicationType = getCardOutput!!.substring(3, 5).toInt()
        // A sale started by inserting the card needs an application type other than 0. With 0, the
        // terminal is told to start the sale from the menu.
        if (paymentStartedByCardInserted && applicationType == 0) {
            gateway.dryRun(EMVCommands.Shared.CPF().apply {
                message("Inicie a venda pelo menu")
            })
            return false
        }
        cardApplicationTypeHandler?.handle(Option.fromBc(applicationType))

        // A sale started by inserting the card asks for the amount. A credit card with an amount
        // of 1000 or more then shows the credit menu, and asks for installments only when
        // installments were chosen. Example: an amount of 999 skips the menu.
        if (paymentStartedByCardInserted) {
            if (!requestUserInput(UserInputType.AMOUNT)) return false
        }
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

        // GOC runs last and also checks the card's expiration date.
        return executeGoOnChipFlow(getCardOutput!!)
    }

    // endregion

    private suspend fun requestCreditOption(): Boolean {
        // Shows the two-item menu, hands it to the handler and reads the choice, setting
        // isCreditWithInstallments and creditOption. A timeout or no choice returns false, with a
        // cancel message when the token requests cancellation and a failure message otherwise.
        val selection = UserSelection(
            listOf(
                MenuOptionsData("À vista", 0),
                MenuOptionsData("Parcelado", 1)
            )
        )
        creditOptionsMenuEventHandler?.handle(selection)

        val index: Int? = try {
            val data: MenuOptionsData? = selection.getSelected()
            val selectedIndex = data?.index
            isCreditWithInstallments = selectedIndex == 1
            creditOption = if (isCreditWithInstallments) 99 else 1
            selectedIndex
        } catch (e: ZoopTimeoutException) {
            logService?.warn("ZoopFoundationPlugin", "timed out on userInput installments")
            null
        }
        if (index == null) {
            if (cancellationToken?.isCancelRequested() == true) {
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

    private suspend fun requestUserInput(inputType: UserInputType): Boolean {
        // Uses the 60-second limit set in timeoutInUserInput.
        val userInput = UserInput(inputType, timeoutInUserInput)
        requestUserInputHandler?.handle(userInput)

        // value collected in this request; null on timeout or for other input types
        val collectedInput: Long? = try {
            // The typed text is parsed as a Long into the matching field. Text that is not a
            // number, such as 12a, becomes null and is treated like a timeout.
            when (inputType) {
                UserInputType.AMOUNT -> {
                    userInputAmount = userInput.getInput()?.toLongOrNull()
                    userInputAmount
                }

                UserInputType.INSTALLMENTS -> {
                    userInputInstallments = userInput.getInput()?.toLongOrNull()
                    userInputInstallments
                }

                else -> null
            }
        } catch (e: ZoopTimeoutException) {
            logService?.warn("ZoopFoundationPlugin", "timed out on userInput $inputType")
            null
        }

        if (collectedInput == null) {
            if (cancellationToken?.isCancelRequested() == true) {
                sendMessageToTerminal(ErrorMessage("Operação cancelada", "   OPERACAO CANCELADA   "))
            } else {
                sendMessageToTerminal(ErrorMessage("Falha na transação", "   FALHA NA TRANSACAO   "))
            }
        }

        return if (inputType == UserInputType.AMOUNT) {
            this.userInputAmount != null
        } else {
            this.userInputInstallments != null
        }
    }

    // keeps the last 18 characters of the serial without dashes
    private fun formatLongSerial(serial: String): String {
        // Example: AB-1234567890123456789 loses its dash and becomes 21 characters, and the last
        // 18 are 234567890123456789.
        return serial.replace("-", "").takeLast(18)
    }

    /**
     * Builds the serial followed by 12 time digits, left-padded with zeros to 30 characters.
     * Example: serial ABC gives 15 characters, padded with 15 leading zeros.
     */
    private fun getUniqueTransactionIdentifier(): String {
        val currentLocalTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        var serial = configurationService?.session?.terminal
        if (serial != null && serial.length > 18) {
            serial = formatLongSerial(serial)
        }
        // serial followed by DDMMYYHHMMSS
        serial += currentLocalTime.dayOfMonth.toString().padStart(2, '0')
        serial += currentLocalTime.monthNumber.toString().padStart(2, '0')
        serial += currentLocalTime.year.toString().substring(2, 4)
        serial += currentLocalTime.hour.toString().padStart(2, '0')
        serial += currentLocalTime.minute.toString().padStart(2, '0')
        serial += currentLocalTime.second.toString().padStart(2, '0')

        return serial.padStart(30, '0')
    }

    /**
     * Returns 9.000.000 unless the package id matches the pattern. In that case a version name
     * with three parts has its minor and patch padded to three digits, so 2.5.17 becomes
     * 2.005.017. A name with any other number of parts keeps 9.000.000.
     */
    private fun getApplicationVersion(): String {
        val versionName = this.platformService.application.version
        val packageName = this.platformService.application.id

        var applicationVersion = "9.000.000"

        // only Zoop applications report their own version
        if (Regex("com.welvetix.*", RegexOption.IGNORE_CASE).find(packageName) == null) {
            return applicationVersion
        }

        val versions = versionName.split(".")

        if (versions.size == 3) {
            val major = versions[0].padStart(1, '0')
            val minor = versions[1].padStart(3, '0')
            val patch = versions[2].padStart(3, '0')

            applicationVersion = "$major.$minor.$patch"
        }

        logService?.log("ZoopFoundationPlugin", "ApplicationVersion: $applicationVersion")

        return applicationVersion
    }

    /**
     * Opens the pinpad with the port as four digits, so 0 is sent as 0000. On failure it shows the
     * error code through CPF and returns false. Mobile terminals also show a processing message.
     */
    private suspend fun executeOpenFlow(port: Int): Boolean {
        val openCommandResult = this.gateway.terminal.execute(
            PinPadCommands.Open(
                input = (port.toString().padStart(4, '0'))
            )
        )

        if (openCommandResult is TerminalCommandExecutionResult.Fail) {
            this.gateway.dryRun(
                EMVCommands.Shared.CPF().apply {
                    message("Falha ao iniciar a biblioteca - ${openCommandResult.error.code}")
                }
            )
            return false
        } else if (this.gateway.terminal.type == TerminalType.Mobile) {
            sendMessageToTerminal(ErrorMessage("Processando", "   PROCESSANDO  "))
        }
        return true
    }

    /**
     * Clears forceTableLoad, then sends GTS002 followed by the acquirer as two digits, so acquirer
     * 4 gives GTS00204. On failure it shows the error code and returns false.
     */
    private suspend fun executeGetTimeStampFlow(acquirer: Int): Boolean {
        this.gateway.terminal.forceTableLoad = false
        val getTimeStampCommandResult = this.gateway.terminal.execute(
            PinPadCommands.GetTimeStamp(
                input = "GTS002" + acquirer.toString().padStart(2, '0')
            )
        )

        if (getTimeStampCommandResult is TerminalCommandExecutionResult.Fail) {
            this.gateway.dryRun(
                EMVCommands.Shared.CPF().apply {
                    message("Falha na transação - ${getTimeStampCommandResult.error.code}")
                }
            )
            return false
        }

        val okResult = getTimeStampCommandResult as TerminalCommandExecutionResult.OK
        getTimeStampOutput = okResult.output
        return true
    }

    /**
     * Fills a DWK from dwk's encryption mode, public key and exponent, converts it and runs it on
     * the pinpad. The output is kept for the SCR's dwkOutput. dwk must be set and the conversion
     * must succeed, or a !! throws.
     */
    private suspend fun executeDefineWKPanFlow(): Boolean {
        val command = converter.convert(
            (EMVCommands.Shared.DWK()).apply {
                encryptionMode(this@InternalSmartEMVTerminalGateway.dwk!!.encryptionMode)
                publicKey(this@InternalSmartEMVTerminalGateway.dwk!!.publicKey)
                publicKeyExponent(this@InternalSmartEMVTerminalGateway.dwk!!.publicKeyExponent)
            }
        )
        val defineWKPanCommandResult = this.gateway.terminal.execute(command!!)

        if (defineWKPanCommandResult is TerminalCommandExecutionResult.Fail) {
            this.gateway.dryRun(
                EMVCommands.Shared.CPF().apply {
                    message("Falha na transação - ${defineWKPanCommandResult.error.code}")
                }
            )
            return false
        }
        val terminalCommandExecutionResult = defineWKPanCommandResult as TerminalCommandExecutionResult.OK
        dwkPanOutput = terminalCommandExecutionResult.output
        return true
    }

    private fun Int.pad(): String = toString().padStart(2, '0')

    /**
     * Current local date as `yyMMdd` and time as `HHmmss`.
     */
    private fun getCurrentDateAndTime(): Pair<String, String> {
        // Example: 9:05:03 gives 090503. getGcrCommand passes both strings through toInt, so
        // leading zeros are dropped there.
        val time = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

        val date = time.year.toString().substring(2, 4) +
            time.monthNumber.toString().padStart(2, '0') +
            time.dayOfMonth.toString().padStart(2, '0')
        val hour = time.hour.toString().padStart(2, '0') +
            time.minute.toString().padStart(2, '0') +
            time.second.toString().padStart(2, '0')

        return Pair(date, hour)
    }

    /**
     * Reads the card with GCR in a loop and adjusts the next command after each failure. A missing
     * application is first retried with masterCardNewDebit off, and any failure gets one plain
     * retry. After that, the error picks mag stripe fallback, contact-only fallback with
     * contactless off, or another retry. The method ends with the output saved, or with the
     * failure shown through CPF.
     */
    private suspend fun executeGetCardFlow(acquirer: Int, paymentType: Int): Boolean {
        // Starts on when any table record allows contactless. A contact-only or mag stripe
        // fallback turns it off for the remaining reads.
        var enableContactless = tableRecord!!.any { it.contactlessEnabled }
        gateway.terminal.fallbackToMagStripe = false

        // Switched off after an application-not-found or contactless-application error, and
        // switched back on by every fallback.
        var masterCardNewDebit = true
        // A failed read is retried once before any fallback is tried
        var shouldRetryOnce = true
        var hasFallenBackToMagStripe = false

        // The rec label lets return@rec leave the endless loop with the final result.
        val result = run rec@{
            while (true) {
                val command = getGcrCommand(
                    acquirer,
                    paymentType,
                    enableContactless,
                    masterCardNewDebit
                )

                val result = gateway.terminal.execute(command!!)
                // Cleared right after each GCR, so a mag stripe fallback set below applies only to
                // the next attempt.
                gateway.terminal.fallbackToMagStripe = false

                when (result) {
                    is TerminalCommandExecutionResult.OK -> {
                        val cardDetected = try {
                            // Character 1 of the output gives the interface: 0 magstripe, 3 chip,
                            // 6 NFC, 5 contactless magstripe. Any other character, or an output
                            // too short to hold one, counts as invalid.
                            CardDetectedType.from(result.output.substring(1, 2))
                        } catch (err: Throwable) {
                            logService?.warn(
                                "ZoopFoundationPlugin",
                                "Failed to extract card type from `GCR` output. Reason: ${err.message}"
                            )

                            CardDetectedType.CARD_DETECTED_INVALID
                        }

                        // Character 110 equal to 2 or 6 sets isChipFallback. An output shorter
                        // than 111 characters counts as false.
                        val isChipFallback = try {
                            result.output.substring(110, 111).let {
                                it == "2" || it == "6"
                            }
                        } catch (err: Throwable) {
                            logService?.warn(
                                "ZoopFoundationPlugin",
                                "Failed to extract chip as mag-stripe flag from `GCR` output. Reason: ${err.message}"
                            )
                            false
                        }

                        logService?.log(
                            "ZoopFoundationPlugin",
                            "GCR output received (card type: $cardDetected, length: ${result.output.length})"
                        )

                        if (cardDetected in listOf(
                                CardDetectedType.CARD_DETECTED_MAGSTRIPE,
                                CardDetectedType.CARD_DETECTED_CONTACTLESS_MAGSTRIPE
                            )
                        ) {
                            logService?.log(
                                "ZoopFoundationPlugin",
                                "Card detected: Magstripe"
                            )

                            // A magstripe read of a card flagged this way, before any mag stripe
                            // fallback was requested, is refused. The terminal asks for the card
                            // to be inserted, CheckEvent CKE0040010 runs, and the loop reads
                            // again.
                            if (!hasFallenBackToMagStripe && isChipFallback) {
                                logService?.warn(
                                    "ZoopFoundationPlugin",
                                    "Read card via mag stripe, but contact(less) chip should've been tried first."
                                )

                                val errorMessage = ErrorMessage(
                                    "Cartão de chip, insira o cartão",
                                    " CARTAO DE CHIP  INSIRA O CARTAO",
                                )

                                sendMessageToTerminal(errorMessage)
                                gateway.terminal.execute(PinPadCommands.CheckEvent("CKE0040010"))
                                continue
                            }

                            isMagstripe = true
                        }

                        // Every successful read ends the loop, including one whose card type is
                        // invalid.
                        return@rec result
                    }

                    is TerminalCommandExecutionResult.Fail -> {
                        when (result.error) {
                            PinPadError.NOT_FOUND_CARD_APPLICATION,
                            PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE -> if (masterCardNewDebit) {
                                masterCardNewDebit = false
                                shouldRetryOnce = true
                                continue
                            }
                            else -> {}
                        }

                        // Only shows its message and reads again, without using up the one-time
                        // retry.
                        if (result.error == PinPadError.CONTACTLESS_ON_DEVICE) {
                            sendMessageToTerminal(getErrorMessage(PinPadError.CONTACTLESS_ON_DEVICE))
                            continue
                        }

                        val errorMessage = getErrorMessage(result.error)
                        // Mobile terminals show the message length-prefixed; others get an empty message
                        val removeCardMessage = if (gateway.terminal.type == TerminalType.Mobile) {
                            "RMC" + errorMessage.mPOSError.length.toString().padStart(3, '0') +
                                errorMessage.mPOSError
                        } else {
                            "RMC000"
                        }

                        // The error is shown and card removal requested before the code decides
                        // whether to read again.
                        sendMessageToTerminal(errorMessage)
                        gateway.terminal.execute(PinPadCommands.RemoveCard(removeCardMessage))

                        // A cancel ends the loop with the failure result and no further read.
                        if (result.error == PinPadError.CANCEL) {
                            logService?.log(
                                "ZoopFoundationPlugin",
                                "Card reading was canceled, and no futher action should be taken."
                            )
                        } else {
                            if (shouldRetryOnce) {
                                logService?.warn(
                                    "ZoopFoundationPlugin",
                                    "Retrying card reading once before possibly falling back to another interface."
                                )
                                shouldRetryOnce = false
                                continue
                            }

                            // Example: DUMB_CARD sets magstripe__fallback, asks the terminal for
                            // mag stripe, turns contactless off and reads again. INVALID_DATA sets
                            // chip__fallback and reads again with contactless off.
                            hasFallenBackToMagStripe = shouldFallBackToMagStripe(result.error)
                            val fallBackExceptToContactless = shouldFallBackExceptToContactless(result.error)
                            val canRetry = canRetryFailedCardRead(result.error)

                            if (hasFallenBackToMagStripe || fallBackExceptToContactless || canRetry) {
                                if (fallBackExceptToContactless) {
                                    logService?.warn(
                                        "ZoopFoundationPlugin",
                                        "Card reading failed; falling back to contact chip."
                                    )
                                    entryMode = "chip__fallback"
                                }

                                masterCardNewDebit = true
                                shouldRetryOnce = true

                                if (hasFallenBackToMagStripe) {
                                    logService?.warn(
                                        "ZoopFoundationPlugin",
                                        "Card reading failed; falling back to mag stripe."
                                    )
                                    entryMode = "magstripe__fallback"
                                    gateway.terminal.fallbackToMagStripe = true
                                } else if (canRetry) {
                                    continue
                                }

                                enableContactless = false
                                continue
                            }

                            // An error found in none of the three lists ends the loop with the
                            // failure result.
                            logService?.warn(
                                "ZoopFoundationPlugin",
                                "Card reading failed, but no recovery actions could be taken."
                            )
                        }

                        return@rec result
                    }

                }
            }

            return@rec null
        }

        // Mobile terminals receive the mPOS text of the error and other terminals the application
        // text, both through CPF.
        val ok = result!!.isOk()
        if (!ok) {
            val error = (result as TerminalCommandExecutionResult.Fail).error
            val text = if (gateway.terminal.type == TerminalType.Mobile) {
                getErrorMessage(error).mPOSError
            } else {
                getErrorMessage(error).appError
            }

            gateway.dryRun(EMVCommands.Shared.CPF().also {
                it.message(text)
            })
        } else {
                // Example: realAcquirer 4 writes 04 over characters 5 and 6 of the saved output.
                getCardOutput = (result as TerminalCommandExecutionResult.OK).output

                // Positions 5..6 of the GCR output carry the acquirer
                getCardOutput = getCardOutput!!
                    .replaceRange(5, 7, realAcquirer.toString().padStart(2, '0'))

        }

        logService?.log(
            "ZoopFoundationPlugin",
            "Finished processing GetCard"
        )

        return ok
    }

    /**
     * Errors that make the next read use mag stripe. DUMB_CARD is also retryable, but its mag
     * stripe branch is taken first.
     */
    private fun shouldFallBackToMagStripe(error: PinPadError) =
        listOf(PinPadError.FALLBACK, PinPadError.DUMB_CARD, PinPadError.NOT_FOUND_CARD_APPLICATION).contains(
            error
        )

    /**
     * Errors that turn contactless off for the following reads and set entryMode to
     * chip__fallback.
     */
    private fun shouldFallBackExceptToContactless(error: PinPadError) =
        when (error) {
            PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE,
            PinPadError.CONTACTLESS_FALLBACK,
            PinPadError.INVALID_DATA -> true
            else -> false
        }

    /**
     * Errors that allow another read with the interfaces unchanged, restoring the one-time retry.
     */
    private fun canRetryFailedCardRead(pinPadError: PinPadError) =
        when (pinPadError) {
            PinPadError.MAGNETIC_CARD_READING,
            PinPadError.DUMB_CARD,
            PinPadError.CARD_CHIP_ERROR,
            PinPadError.NFC_COMMUNICATION -> true
            else -> false
        }

    /**
     * Builds the GCR command.
     * @acquirer acquirer sent in the command
     * @paymentType debit or credit
     * @enableContactless enables contactless when any table record allows it
     * @masterCardNewDebit used when assembling the product list
     */
    private fun getGcrCommand(
        acquirer: Int,
        paymentType: Int,
        enableContactless: Boolean = true,
        masterCardNewDebit: Boolean
    ) = with(EMVCommands.Shared.GCR()) {
        // A sale started by inserting the card sends no product list and AID 99. A menu sale sends
        // the filtered LOP products and AID 0.
        val products = if (paymentStartedByCardInserted) "" else assembleGCRProductList(paymentType, masterCardNewDebit)
        val (date, time) = getCurrentDateAndTime()
        val applicationCode = if (paymentStartedByCardInserted) 99 else 0
        AID(applicationCode)
        this.acquirer(acquirer)
        amount(superChargeCommand.amount()) // mesmo amount do inserido no SC
        this.products(products) // lista de produtos
        transactionDate(date.toInt())
        transactionTime(time.toInt())
        // The GET timestamp output must already be set and hold at least 10 characters. Otherwise
        // the !! or the substring throws.
        lastTableLoadTimestamp(getTimeStampOutput!!.substring(0, 10).toLong())
        // Contactless is sent as 1 only when the caller allows it and at least one table record
        // enables it.
        contactlessEnabled(if (enableContactless && tableRecord!!.any { it.contactlessEnabled }) 1 else 0)
        converter.convert(this)
    }

    /**
     * Assembles the GCR product list from the lop, removing the products whose AIDs
     * should be ignored in the GCR.
     * @paymentType selects the debit or the credit products of the lop
     * @masterCardNewDebit used to decide which products are ignored
     */
    private fun assembleGCRProductList(paymentType: Int, masterCardNewDebit: Boolean): String {
        logService?.log("ZoopFoundationPlugin", "assembleGCRProductList")
        // Starts from the full tag set of the LOP list chosen by payment type. Each table record's
        // tag is its acquirer and registry id joined as text, and its AID is the first aidSize * 2
        // characters of aid.
        val tags: MutableSet<String> =
            parseProductList(
                if (paymentType == Option.DEBIT.code) lop!!.debitProducts else lop!!.creditProducts
            )
        tableRecord?.forEach { record ->
            val tagProduct =
                "${record.acquirer}${record.registryId}" // concatena os dois primeiros campos da table que representam o produto
            val aid = record.aid.substring(0, record.aidSize * 2)
            if (shouldProductBeIgnoredInGcr(aid, record.applicationType, paymentType, masterCardNewDebit))
                logService?.log("ZoopFoundationPlugin", "Ignoring AIDs: $aid")
                    .also { tags.remove(tagProduct) } // removido o produto
        }
        return assembleProductListFromProductTagSet(tags)
    }

    /**
     * Runs the GOC command for the card read by GET card and checks the card expiration date.
     * @getCardOutput output of the GET card command, the AID is extracted from it
     * @return false when the GOC fails or the card is expired
     */
    private suspend fun executeGoOnChipFlow(getCardOutput: String): Boolean {
        // Magstripe skips the GOC. The empty output keeps the later !! reads of
        // goOnChipOutput from throwing.
        if (isMagstripe) {
            goOnChipOutput = ""
            return true
        }
        // The required and optional tag lists come from the table record whose registry id is at
        // characters 7..8 of the GET card output.
        val (sizeWithTags, emvTags) = findGocTags(getCardOutput)
        val acquirer = realAcquirer
        // The master key index depends on realAcquirer. 3 and 4 have their own codes, and every
        // other value, null included, uses 00.
        val code = when (acquirer) {
            3 -> "33"
            4 -> "17"
            else -> "00"
        }
        val superChargeAmount = superChargeCommand.amount()
        // Uses the typed amount when present, the same amount the SCR sends.
        val transactionAmount = userInputAmount ?: superChargeAmount
        val command = converter.convert(
            EMVCommands.Shared.GOC().apply {
                // Apart from the amount, master key index and tag lists, every GOC field is a
                // fixed value.
                lengthWithoutTags(86)
                newAmount(transactionAmount)
                cashback(0)
                blacklistResult(0)
                onlineRequired(0)
                pinRequired(1)
                cryptoMode(3)
                masterKeyIndex(code.toInt())
                workingKey("")
                riskManagement(1)
                terminalFloorLimit(0)
                targetPercentage(0)
                thresholdValue("")
                maximumTargetPercentage(0)
                ignored(0)
                requiredTagsListSize(sizeWithTags)
                // Optional tags are added only when the matched record has them.
                emvTags?.also { optionalTags(it) }
            }
        )
        val result = gateway.terminal.execute(command!!)
        // A failure shows the application text of the error and returns false, and the caller then
        // closes the session.
        if (result is TerminalCommandExecutionResult.Fail) {
            gateway.dryRun(
                EMVCommands.Shared.CPF().apply { message(getErrorMessage(result.error).appError) }
            )
            return false
        }
        goOnChipOutput = (result as TerminalCommandExecutionResult.OK).output
        if (gateway.terminal.type == TerminalType.Mobile) {
            sendMessageToTerminal(ErrorMessage("Processando", "   PROCESSANDO  "))
        }
        // The check reads both outputs. A failing card shows a card-problem message and returns
        // false.
        val checkExpirationDate = expirationDateService.checkExpirationDate(getCardOutput, goOnChipOutput!!)
        if (!checkExpirationDate) {
            gateway.dryRun(
                EMVCommands.Shared.CPF().apply { message("Cart\u00e3o com problema") }
            )
        }
        return checkExpirationDate
    }

    /**
     * Finds the GOC tag lists of the table record matching the registry id read from the GET card output.
     * @getCardOutput the registry id is taken from positions 7 to 9
     * @return the required tags, with the size prefix adjusted, and the optional tags
     */
    private fun findGocTags(getCardOutput: String): Pair<String, String?> {
        // Example: 05 at characters 7..8 matches the record with registryId 5. first throws
        // NoSuchElementException when no record matches.
        val appIdentifier = getCardOutput.substring(7, 9).toInt()
        var size: String = ""
        var tags: String? = null
        tableRecord!!.first { (it.registryId == appIdentifier).also { matchs ->
            if (matchs) {
                size = it.requiredEmvTags
                tags = it.optionalEmvTags
            }
        } }
        // bumps the required tag list size by 3 and appends 9F228F when the size prefix is numeric
        val requiredTagsListSize = size.substring(0, 3)
            .toIntOrNull()?.let { it + 3 }?.toString()?.padStart(3, '0')
        // Example: required tags 012ABCD become 015ABCD9F228F. A prefix that is not numeric leaves
        // the list unchanged.
        val requiredTags = if (requiredTagsListSize != null) "$requiredTagsListSize${size.substring(3)}9F228F" else size
        return Pair(requiredTags, tags)
    }

    /**
     * Shows the message in the application and, on mobile terminals, on the pinpad display.
     */
    internal suspend fun sendMessageToTerminal(message: ErrorMessage) {
        gateway.terminal.applicationMessageEventHandler.handle(
            ApplicationMessageHandler.MessageType.Display,
            message.appError
        )
        if (gateway.terminal.type != TerminalType.Mobile) return
        // For example, mPOSError "OK" gives "DSP002OK". The length is padded to three digits.
        val display = "DSP${message.mPOSError.length.toString().padStart(3, '0')}${message.mPOSError}"
        gateway.terminal.execute(PinPadCommands.DisplayEx(display))
    }

    /**
     * Prefix of the logs of what goes out to the server.
     */
    private val headerOut = "[out] "

    /**
     * The server end of an FPF: an FPF that carries an FNC is posted, as JSON, to the asynchronous
     * confirmation endpoint of this transaction, which answers whether it was taken.
     */
    private val cloud = object {
        // Only an FPF whose hasFnc is 1 is returned. Otherwise the result is null, and the FPF
        // handler skips the send.
        fun toEMVCommand(command: EMVCommands.Shared.FPF): EMVCommands.Shared.FPF? =
            command.takeIf { it.hasFnc() == 1L }

        // Uses the forward action of the same asynchronous confirmation call as
        // finishAsynchronously, so transactionUniqueIdentifier must already be set.
        suspend fun sendMessageAndReportStatus(message: String): Boolean =
            zecService.confirmScrAsynchronously("forward", message, transactionUniqueIdentifier!!)
    }

    /**
     * Example: a command named X with payload P gives {"command":"X","payload":"P"}.
     */
    private fun EMVCommand.toJSON(): String =
        JSONObject().put("command", commandName).put("payload", payload).toString()

    private fun mountCPFCommand(message: String): EMVCommands.Shared.CPF =
        EMVCommands.Shared.CPF().apply { message(message) }

    /**
     * Asks for card removal with an empty message, closes the pinpad session, then terminates the
     * inner gateway. Unlike terminate below, it keeps the recorded bindings.
     */
    private suspend fun finishChargeFlow() {
        gateway.terminal.execute(PinPadCommands.RemoveCard("RMC000"))
        gateway.terminal.execute(PinPadCommands.Close("CLO000"))

        gateway.terminate()
    }


    /**
     * Forwards the flags to the inner gateway and drops every recorded binding, so a later
     * resetGateway replays nothing.
     */
    override suspend fun terminate(
        disableTerminal: Boolean,
        disableChannel: Boolean,
        disableConnection: Boolean,
    ) {
        gateway.terminate(
            disableTerminal = disableTerminal,
            disableConnection = disableConnection,
            disableChannel = disableChannel,
        )
        boundActions.clear()
    }

    /**
     * Builds FNC text from an FPF or FPS: the command's FNC payload plus a three-digit size read
     * from its payload, at characters 1..3 for FPF and 10..12 for FPS. On mobile terminals a
     * payload whose length equals that size gets 003000 appended. With isFPS the result is FNC
     * plus the payload; otherwise the size padded to three digits goes between them. Example: an
     * FPF with size 12 and isFPS false gives FNC012 followed by the payload.
     */
    fun getFncInput(command: EMVCommand, isFPS: Boolean = true): String {
        var payloadFinish: String = ""
        var payloadSize: Int = 0

        if (command is EMVCommands.Shared.FPF) {
            payloadFinish = command.commandFNC()
            payloadSize = command.payload.substring(1, 4).toInt()
        } else if (command is EMVCommands.Shared.FPS) {
            payloadFinish = command.commandFNC()
            payloadSize = command.payload.substring(10, 13).toInt()
        }

        if (gateway.terminal.type == TerminalType.Mobile &&
            payloadFinish.length == payloadSize
        ) {
            payloadFinish = payloadFinish.plus("003000")
        }

        return if (isFPS) {
            "FNC".plus(payloadFinish)
        } else {
            "FNC".plus(payloadSize.toString().padStart(3, '0')).plus(payloadFinish)
        }
    }

    /**
     * Description:
     * The CardDetectedType enum class is used to represent different types of card detection
     * events. The class defines various card detection types such as magstripe, chip, NFC,
     * contactless magstripe, and an invalid type. It also includes a companion object that
     * maps string codes to their corresponding enum values.
     *
     * Solution:
     * By using this CardDetectedType class, developers can easily handle different card detection
     * scenarios and apply the appropriate logic based on the detected card type. The companion
     * object allows for convenient conversion from the string codes to the enum values.
     */
    private enum class CardDetectedType {
        CARD_DETECTED_MAGSTRIPE,
        CARD_DETECTED_CHIP,
        CARD_DETECTED_NFC,
        CARD_DETECTED_CONTACTLESS_MAGSTRIPE,
        CARD_DETECTED_INVALID,
        ;

        companion object {
            /**
             * Maps the single character at index 1 of the GCR output. Codes 1, 2 and 4, like any
             * other value, fall to invalid.
             */
            fun from(type: String): CardDetectedType = when (type) {
                "0" -> CARD_DETECTED_MAGSTRIPE
                "3" -> CARD_DETECTED_CHIP
                "6" -> CARD_DETECTED_NFC
                "5" -> CARD_DETECTED_CONTACTLESS_MAGSTRIPE
                else -> CARD_DETECTED_INVALID
            }
        }
    }
}
