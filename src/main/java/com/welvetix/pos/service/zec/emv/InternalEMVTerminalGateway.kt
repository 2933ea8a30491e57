/*
 * Runs an EMV exchange between a channel and a local pin pad terminal. startCommand sends a
 * command over the channel and reads the reply. Where the reply converts to a pin pad command, it
 * runs that on the terminal and wraps the result in a status command, which becomes the next thing
 * sent. Display messages, known commands and replies that are unexpected during a supercharge get
 * their own status answers instead. Actions bound per command class through bind and bindGroup run
 * in runBound, and a non-null result there overrides the next command. The loop stops once no next
 * command is produced.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.Request

import kotlin.reflect.KClass

import kotlinx.coroutines.runBlocking

class InternalEMVTerminalGateway(
    val channel: EMVChannel,
    val terminal: Terminal,
    private val database: Database
) : EMVTerminalGateway() {

    /**
     * Reads the channel's token first and falls back to the terminal's. Writes go to both, so a
     * cancellation reaches either side.
     */
    override var cancellationToken: Request.CancellationToken?
        get() = channel.cancellationToken ?: terminal.cancellationToken
        set(value) {
            channel.cancellationToken = value
            terminal.cancellationToken = value
        }

    var transactionService: TransactionService? = null

    /**
     * Spliced as two digits into the output of every GetCard command before it is returned to the
     * channel.
     */
    override var realAcquirer: Int? = null

    private val commandConverter = EMVToPinPadCommandConverter()
    /**
     * Holds the actions for each command class in the order they were bound. The same lambda may
     * be added more than once.
     */
    private val boundMap = mutableMapOf<KClass<*>, MutableList<suspend (Any) -> EMVCommand?>>()
    /**
     * Set only from the first command of startCommand and kept for the whole loop. It enables the
     * unexpected-command check and the SCR timeout test hook.
     */
    private var isSuperCharge = false
    /**
     * Set once an FPF has been forwarded to the server and its answer is awaited.
     */
    private var waitingATT = false

    var configurationService : ConfigurationService? = null
    var logService : LogService? = null

    /**
     * Sends the terminal's application messages through this gateway's notifyMessage, just as
     * messages decoded from EMV commands are.
     */
    init {
        terminal.applicationMessageEventHandler = object : ApplicationMessageHandler {
            override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
                notifyMessage(type, message)
            }
        }
    }
    override suspend fun startCommand(firstCommand: EMVCommand) {
        var command: EMVCommand? = firstCommand
        isSuperCharge = firstCommand.commandName == "SCR"
        // Actions bound to the first command run once before any traffic. Their result is ignored.
        runBound(firstCommand)
        while (command != null) {
            handleTimeoutOnSCR()
            val receivedCommand = channel.ask(command)
            logService?.log("ZoopFoundationPlugin","Received: ${receivedCommand.commandName} ${receivedCommand.payload}")
            handleTimeoutTest(receivedCommand.commandName)

            // Multi-seller replies are rewritten before conversion, so every later step sees the
            // rewritten command.
            val realCommand = if (multiSellerCommandSet.contains(receivedCommand::class)) {
                MultiSellerAssistant(database, this).run(receivedCommand)
            } else {
                receivedCommand
            }

            val convertedCommand = commandConverter.convert(realCommand)
            // This may answer a GetTimeStamp directly. A non-null result here stops the terminal
            // from being asked.
            var nextCommand: EMVCommand? = handleForceTableLoad(convertedCommand)

            // A non-null answer here also skips the terminal step below.
            if (isSuperCharge && unexpectedSuperChargeCommandSet.contains(realCommand::class)) {
                nextCommand = handleUnexpectedCommand(realCommand)
            }

            if (convertedCommand != null && nextCommand == null) {
                nextCommand = handlePinPadCommand(convertedCommand)
            }

            // The message and known-command handlers overwrite whatever earlier steps chose, so
            // the later check wins.
            if (messageCommandSet.contains(realCommand::class)) {
                nextCommand = handleEMVMessageCommand(realCommand)
            }

            if(knownCommandSet.contains(realCommand::class)) {
                nextCommand = handleKnownCommand(realCommand)
            }

            // In supercharge sets, a non-null bound result is sent at once, which skips the
            // unknown-command check and the second runBound below. A null result falls through,
            // and these actions run again at the end of the loop.
            if (superChargeCommandSet.contains(realCommand::class)) {
                nextCommand = runBound(realCommand)
                if(nextCommand != null) {
                    command = nextCommand
                    continue
                }
            }
            // The status from handleUnknownCommand is discarded. An unknown command shows an error
            // and ends the loop unless a bound action returns a command.
            if (nextCommand == null) {
                if(!knownCommandSet.contains(realCommand::class)) {
                    logService?.error("ZoopFoundationPlugin","Unknown Command: ${receivedCommand.commandName}")
                    handleUnknownCommand(realCommand)
                }
            }

            // A non-null bound result replaces nextCommand. A null command ends the loop, for
            // example after END.
            val newCommand = runBound(realCommand)
            command = newCommand ?: nextCommand
        }
    }

    private fun handleForceTableLoad(pinPadCommand: PinPadCommand?): EMVCommand? {
        // The flag is cleared, so only the first GetTimeStamp after it is set gets the all-zero
        // timestamp.
        return if (pinPadCommand is PinPadCommands.GetTimeStamp && terminal.forceTableLoad) {
            terminal.forceTableLoad = false
            EMVCommands.Shared.PPComp_Status().also { status ->
                status.code(byteArrayOf(0))
                status.data("0000000000".encodeToByteArray())
            }
        } else null
    }

    private fun handleTimeoutOnSCR(){
        logService?.log("ZoopFoundationPlugin","handleTestParameters")
        configurationService?.testParameters?.let { testParameters ->
            if (testParameters.timeoutSendingSCR && isSuperCharge) {
                logService?.log("ZoopFoundationPlugin","Timeout sending SCR is enabled, forcing timeout error")
                channel.disconnect()
            }
        }
    }

    /**
     * Test hooks for FPS replies. timeoutBeforeFPS throws and aborts startCommand. timeoutAfterFPS
     * disconnects the channel while this reply is still being processed.
     */
    private fun handleTimeoutTest(commandName: String){
        if (commandName == "FPS"){
            logService?.log("ZoopFoundationPlugin", "handleTestParameters")
            configurationService?.testParameters?.let { testParameters ->
                if (testParameters.timeoutBeforeFPS) {
                    logService?.log("ZoopFoundationPlugin", "Timeout before FPS is enabled, forcing timeout error")
                    throw ZoopTimeoutException();
                }
            }
            configurationService?.testParameters?.let { testParameters ->
                if (testParameters.timeoutAfterFPS) {
                    logService?.log("ZoopFoundationPlugin", "Timeout after FPS is enabled, forcing timeout error")
                    channel.disconnect();
                }
            }
        }
    }

    /**
     * OK gives code 0 with the output. Fail gives the error code and message. Any other result
     * gives null. Actions bound to the pin pad command's class then run, and their result is
     * dropped.
     */
    private suspend fun handlePinPadCommand(command: PinPadCommand): EMVCommand? {
        val result = terminal.execute(command)
        val status = if (result is TerminalCommandExecutionResult.OK) {
            var output = result.output
            // For example, output "ABCDEFGH" with realAcquirer 3 becomes "ABCDE03H". The output
            // must be at least 7 characters long, or replaceRange throws.
            if (command is PinPadCommands.GetCard) {
                // Put the real acquirer, two digits, at positions 5..6 of the card output
                output = output.replaceRange(
                    5,
                    7,
                    realAcquirer.toString().padStart(2, '0')
                )
            }
            EMVCommands.Shared.PPComp_Status().also { status ->
                status.code(byteArrayOf(0))
                status.data(output.encodeToByteArray())
            }
        } else if (result is TerminalCommandExecutionResult.Fail) {
            EMVCommands.Shared.PPComp_Status().also { status ->
                status.code(byteArrayOf(result.error.code.toByte()))
                status.data(result.message.encodeToByteArray())
            }
        } else null
        runBound(command)
        return status
    }

    private suspend fun handleEMVMessageCommand(command: EMVCommand): EMVCommand? {
        logService?.info("InternalEMVPinPadGateway", "handling EMV command: ${command.commandName}")

        // Any other command gives an empty message, which is still notified.
        val message =
            when(command) {
                is EMVCommands.Shared.DSA -> command.message()
                is EMVCommands.Shared.DSP -> command.message()
                is EMVCommands.Shared.DSB -> command.message()
                else -> ""
            }

        notifyMessage(ApplicationMessageHandler.MessageType.Display, message)


        return EMVCommands.Shared.PPComp_Status().also { status ->
            status.code(byteArrayOf(0))
            status.data(byteArrayOf())
        }
    }

    private fun handleKnownCommand(command: EMVCommand): EMVCommand? {
        logService?.info("InternalEMVPinPadGateway", "handling known command: ${command.commandName}")

        // END yields null, which ends startCommand's loop unless a bound action returns a command.
        if (command is EMVCommands.Shared.END) {
            return null
        }

        return EMVCommands.Shared.PPComp_Status().also { status ->
            status.code(byteArrayOf(0))
            status.data(byteArrayOf())
        }
    }

    private suspend fun handleUnknownCommand(command: EMVCommand): EMVCommand? {
        logService?.info("InternalEMVPinPadGateway", "handling unknown command: ${command.commandName}")

        notifyMessage(ApplicationMessageHandler.MessageType.Error, "Comando inválido")

        return EMVCommands.Shared.PPComp_Status().also { status ->
            status.code(byteArrayOf(0))
            status.data(byteArrayOf())
        }
    }

    private suspend fun handleUnexpectedCommand(command: EMVCommand): EMVCommand? {
        logService?.info("InternalEMVPinPadGateway", "handling unexpected command: ${command.commandName}")

        notifyMessage(ApplicationMessageHandler.MessageType.Error, "Comando inesperado")

        return EMVCommands.Shared.PPComp_Status().also { status ->
            status.code(byteArrayOf(0))
            status.data(byteArrayOf())
        }
    }

    private suspend fun runBound(target: Any): EMVCommand? {
        // getOrPut stores an empty list for each new class seen, so the result is null when
        // nothing is bound.
        val actionList = boundMap.getOrPut(target::class) {
            mutableListOf()
        }

        // The accumulator is ignored. Every action runs, but only the last action's result is
        // returned.
        return actionList.fold<suspend (Any) -> EMVCommand?, EMVCommand?>(null) { _, action ->
            action(target)
        }
    }

    fun setWaitingATT(waiting: Boolean) {
        waitingATT = waiting
    }

    override fun bindGroup(vararg targets: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        // distinct binds the action once even if a class is listed twice. unbindGroup does not
        // dedupe, so a repeated class removes two occurrences.
        targets.distinct().forEach {
            bind(it, action)
        }
    }

    override fun unbindGroup(vararg targets: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        targets.forEach {
            unbind(it, action)
        }
    }

    override fun bind(target: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        boundMap.getOrPut(target) { mutableListOf() }.add(action)
    }

    override fun unbind(target: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        // remove drops the first equal element. Lambdas compare by identity, so the caller must
        // pass the same instance that was bound.
        boundMap.getOrPut(target) { mutableListOf() }.remove(action)
    }

    /**
     * Each resource is closed only when its flag is set and it is still open or connected. The
     * order is channel, then terminal Close command, then connection.
     */
    override suspend fun terminate(disableTerminal: Boolean, disableChannel: Boolean, disableConnection: Boolean) {
        if (disableChannel && channel.isOpen()) {
            logService?.trace("ZoopFoundationPlugin","closing channel")
            channel.close()
        }
        if (disableTerminal && terminal.isOpen()) {
            logService?.trace("ZoopFoundationPlugin","closing terminal")
            terminal.execute(PinPadCommands.Close())
        }
        if (disableConnection && terminal.isConnected()) {
            logService?.trace("ZoopFoundationPlugin","closing connection")
            terminal.closeConnection()
        }
    }

    /**
     * Blocks the calling thread until the bound actions for this command finish. Nothing is sent,
     * and the result is discarded.
     */
    override fun dryRun(command: EMVCommand) {
        runBlocking {
            runBound(command)
        }
    }
}
