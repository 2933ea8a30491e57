/*
 * Drives a PPCompAndroid pinpad library on a smart POS terminal. execute sends each PinPadCommand
 * to a private handler. The handler usually drops the first six characters of the command input,
 * calls the matching PP_ function on the shared device, and turns the Retornos code into OK or a
 * Fail that carries a PinPadError. GetCard, GoOnChip, GetPIN, CheckEvent and RemoveCard first make
 * a PP_Start call, then poll until the code is neither PP_NOTIFY nor PP_PROCESSING, passing notify
 * text on as display messages. The listener given to PP_Open sends the library's menu, PIN,
 * message and cancel callbacks to handlers of the base Terminal. isPPCompOpen records whether
 * PP_Open succeeded, and cryptography, set by DefineWKPAN, is read later by getCard.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax

import br.com.talrezo.ppcompandroid.PPCompAndroid
import br.com.talrezo.ppcompandroid.PPCompDevice
import br.com.talrezo.ppcompandroid.constants.Retornos
import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.plugin.smartpos.extension.shouldSkipMessage
import com.welvetix.pos.plugin.smartpos.utils.Cryptography
import com.welvetix.pos.plugin.smartpos.utils.makeCardFingerprint
import com.welvetix.pos.plugin.smartpos.utils.processCryptography
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.TerminalType
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.TimeoutManager
import java.nio.charset.StandardCharsets
import kotlin.math.abs
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * All commands share the fields below and the single device instance. The listener's callbacks
 * read and write the same fields while a device call is running.
 */
class PaxTerminal(
    internal val logService: LogService,
    private val configurationService: ConfigurationService
) : Terminal() {

    /**
     * The library handle is obtained once per instance, and every PP_ call in this class goes
     * through it.
     */
    internal val device = PPCompDevice.getPPCompAndroid()
    override val type = TerminalType.Smart
    /**
     * Set true by open on PP_OK or PP_ALREADYOPEN, and set false only when PP_Close returns PP_OK.
     * isOpen, safeOpen, safeClose and hasZoopKey read it.
     */
    private var isPPCompOpen = false
    /**
     * Stays null until DefineWKPAN succeeds with option "2". Each such call replaces it, and
     * getCard passes it to processCryptography.
     */
    private var cryptography : Cryptography? = null
    /**
     * Cleared at the start of getCard and set when getCard's wait times out. The listener's
     * testCancel reports 1 while it is true.
     */
    internal var operationIsCanceled = false

    override fun isOpen() = isPPCompOpen

    /**
     * No device call is made here; the library session is closed through the Close command
     * instead.
     */
    override suspend fun closeConnection() {
        logService.log("SmartPOS", "Not necessary to close connection")
    }

    override fun isConnected(): Boolean {
        return false
    }

    /**
     * Each handler turns the library's result code into the returned result. Any command type not
     * listed here yields Fail with PinPadError.UNKNOWN.
     */
    override suspend fun execute(command: PinPadCommand): TerminalCommandExecutionResult =
        when (command) {
            is PinPadCommands.Open -> {
                open()
            }
            is PinPadCommands.Close -> {
                close()
            }
            is PinPadCommands.Abort -> {
                abort()
            }
            is PinPadCommands.DefineWKPAN -> {
                defineDwkpan(command)
            }
            is PinPadCommands.FinishChip -> {
                finishChip(command)
            }
            is PinPadCommands.GetCard -> {
                getCard(command)
            }
            is PinPadCommands.GetTimeStamp -> {
                getTimeStamp(command)
            }
            is PinPadCommands.GoOnChip -> {
                goOnChip(command)
            }
            is PinPadCommands.GetDUKPT -> {
                getDukpt(command)
            }
            is PinPadCommands.GetInformation -> {
                getInfo(command)
            }
            is PinPadCommands.GetPIN -> {
                getPin(command)
            }
            is PinPadCommands.RemoveCard -> {
                removeCard(command)
            }
            is PinPadCommands.TableLoadInit -> {
                tableLoadInit(command)
            }
            is PinPadCommands.TableLoadRecord -> {
                tableLoadRecord(command)
            }
            is PinPadCommands.TableLoadEnd -> {
                tableLoadEnd()
            }
            is PinPadCommands.CheckEvent -> {
                checkEvent(command)
            }
            is PinPadCommands.CheckZoopKey -> {
                // CheckZoopKey does not use its input; hasZoopKey always probes the same fixed key
                // slot.
                hasZoopKey()
            }
            else -> {
                TerminalCommandExecutionResult.Fail(PinPadError.UNKNOWN)
            }
        }

    /**
     * Asks the library for the key data of one fixed DUKPT slot. A PP_OK from PP_GetDUKPT is taken
     * as the key being present, and the output bytes are not used.
     */
    private fun hasZoopKey() : TerminalCommandExecutionResult {
        var resultInt: Int
        val output = ByteArray(1024)
        logService.log("SmartPOS", "checking if ZoopKey is available")
        val wasOpen = isPPCompOpen

        try {
            safeOpen()

            // With keyType 3 and keyIndex 33, the input is "3" followed by "33", giving "333".
            // padStart keeps the index two digits wide, so index 5 would give "305".
            val keyIndex = 33
            val keyType = 3

            val input = "$keyType${keyIndex.toString().padStart(2, '0')}"
            resultInt = device.PP_GetDUKPT(input, output)

            logService.log("SmartPOS", "has ZoopKey? ${resultInt}")
        } finally {
            // A session that was already open before this call is left open for its owner.
            if (!wasOpen) safeClose()
        }

        // Any code other than PP_OK becomes a Fail, and getPinPadError falls back to UNKNOWN for
        // codes with no matching entry.
        return when (Retornos.getByInt(resultInt)) {
            Retornos.PP_OK -> TerminalCommandExecutionResult.OK()
            else -> TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
        }
    }

    /**
     * Walks all 100 two-digit slots from 00 to 99 with the key type hasZoopKey uses. For each slot
     * it logs either the first 20 output characters or that no key was found. The result is OK
     * whatever the slots held.
     */
    private fun listAllKeys() : TerminalCommandExecutionResult {
        var resultInt: Int
        val output = ByteArray(1024)

        try {
            safeOpen()

            for(keyIndex in 0..99) {
                logService.log("SmartPOS", keyIndex.toString())
                val keyType = 3
                val input = "$keyType${keyIndex.toString().padStart(2, '0')}"
                resultInt = device.PP_GetDUKPT(input, output)

                when (Retornos.getByInt(resultInt)) {
                    Retornos.PP_OK -> {
                        // Only the first 20 bytes are decoded, the same width getDukpt returns.
                        val outputStr = String(output, 0, 20)
                        logService.log("SmartPOS", "key available at index ${keyIndex}: ${outputStr}")
                    }
                    else -> logService.log("SmartPOS", "no key available at index ${keyIndex}")
                }
            }
        } finally {
            // Unlike hasZoopKey, this closes the session even when it was already open before the
            // scan.
            safeClose()
        }

        return TerminalCommandExecutionResult.OK()
    }

    /**
     * Calls PP_Open only when the instance is not already marked open, so repeated calls do not
     * open again.
     */
    private fun safeOpen() = if (isPPCompOpen) {
        TerminalCommandExecutionResult.OK()
    } else {
        open()
    }

    /**
     * Calls PP_Close only while marked open; when the flag is false it returns OK at once.
     */
    private fun safeClose() = if (!isPPCompOpen) {
        TerminalCommandExecutionResult.OK()
    } else {
        close()
    }

    /**
     * Registers the listener with the library, so later callbacks reach it. PP_ALREADYOPEN also
     * counts as success, so a session the library already holds still marks this instance open.
     */
    private fun open() : TerminalCommandExecutionResult {
        val resultInt = device.PP_Open(listener)
        // The Fail is built before the check and is returned only when the code is neither
        // accepted value; the other handlers follow the same pattern.
        val out = TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))

        logService.log("SmartPOS", "PP_Open returned: $resultInt")

        if (Retornos.getByInt(resultInt) == Retornos.PP_OK || Retornos.getByInt(resultInt) == Retornos.PP_ALREADYOPEN) {
            isPPCompOpen = true
            return TerminalCommandExecutionResult.OK()
        }

        return out
    }

    /**
     * When PP_Close fails, isPPCompOpen stays true, so a later safeClose will call PP_Close again.
     */
    private fun close() : TerminalCommandExecutionResult {
        val resultInt = device.PP_Close()
        val out = TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))

        logService.log("SmartPOS", "PP_Close returned: $resultInt")

        if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            isPPCompOpen = false
            return TerminalCommandExecutionResult.OK()
        }

        return out
    }

    /**
     * Abort changes neither isPPCompOpen nor operationIsCanceled; it only reports the library's
     * result.
     */
    private fun abort() : TerminalCommandExecutionResult {
        val resultInt = device.PP_Abort()
        val out = TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))

        logService.log("SmartPOS", "PP_Abort returned: $resultInt")

        if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            return TerminalCommandExecutionResult.OK()
        }
        return out
    }

    /**
     * Passes the input without its first six characters straight to the library. An input shorter
     * than six characters makes substring throw.
     */
    private fun tableLoadInit(command: PinPadCommands.TableLoadInit) : TerminalCommandExecutionResult {
        logService.log("SmartPOS", "tableLoadInit called")

        internalLog("params: ${command.input}")

        val resultInt = device.PP_TableLoadInit(command.input.substring(6))
        val out = TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))

        logService.log("SmartPOS", "PP_TableLoadInit returned: $resultInt")

        if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            return TerminalCommandExecutionResult.OK()
        }
        return out
    }

    /**
     * Passes one record on the same way tableLoadInit does; the record text is not parsed here.
     */
    private fun tableLoadRecord(command: PinPadCommands.TableLoadRecord) : TerminalCommandExecutionResult {
        logService.log("SmartPOS", "tableLoadRecord called")

        internalLog("params: ${command.input}")

        val resultInt = device.PP_TableLoadRec(command.input.substring(6))
        val out = TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))

        logService.log("SmartPOS", "PP_TableLoadRec returned: $resultInt")

        if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            return TerminalCommandExecutionResult.OK()
        }
        return out
    }

    /**
     * Takes no input and reports only the result code of PP_TableLoadEnd.
     */
    private fun tableLoadEnd() : TerminalCommandExecutionResult {
        val resultInt = device.PP_TableLoadEnd()
        val out = TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))

        logService.log("SmartPOS", "PP_TableLoadEnd returned: $resultInt")

        if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            return TerminalCommandExecutionResult.OK()
        }
        return out
    }

    /**
     * Starts card reading, then polls PP_GetCard on a GlobalScope coroutine while this call waits
     * up to 30000 ms for that coroutine to sign. The coroutine and this method share resultInt and
     * output, so the values read after the wait are whatever the last poll stored.
     */
    private suspend fun getCard(command: PinPadCommands.GetCard): TerminalCommandExecutionResult {
        // Cleared first so that a timeout flag left from an earlier getCard does not make
        // testCancel report cancellation for this one.
        operationIsCanceled = false
        logService.log("SmartPOS", "getCard called")

        internalLog("params: ${command.input}")

        val output = ByteArray(1024)

        val commandTimeout = TimeoutManager(30000L).createCoTimeout()
        // The number of output bytes decoded as card data; it stays at GET_CARD_LENGTH, 342.
        var outputLength = GET_CARD_LENGTH
        var resultInt = device.PP_StartGetCard(command.input.substring(6))
        logService.log("SmartPOS", "PP_StartGetCard returned: $resultInt")
        if (Retornos.getByInt(resultInt) != Retornos.PP_OK) {
            return TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
        }

        GlobalScope.launch {
            do {
                resultInt = device.PP_GetCard(output)
                if (Retornos.getByInt(resultInt) == Retornos.PP_NOTIFY) {
                    // Notify text ends at a zero byte in the buffer, so only the part before the
                    // first NUL is shown.
                    notify(ApplicationMessageHandler.MessageType.Display, String(output).substringBefore('\u0000'))
                }
            } while (Retornos.getByInt(resultInt) == Retornos.PP_NOTIFY || Retornos.getByInt(resultInt) == Retornos.PP_PROCESSING)
            // Reached only after the library returns a code other than PP_NOTIFY and
            // PP_PROCESSING.
            commandTimeout.sign()
        }
        try {
            commandTimeout.waitForSignal()
        } catch (e: ZoopTimeoutException) {
            // Setting the flag makes the listener's testCancel return 1 while the poll loop may
            // still be running. Code 13 is the same code goOnChip uses when its wait expires.
            operationIsCanceled = true
            resultInt = 13
        }

        logService.log("SmartPOS", "PP_GetCard returned: $resultInt")

        // Decodes a fixed 342-byte span as UTF-8, so trailing zero bytes are kept when the card
        // data is shorter.
        val data = String(output, 0, outputLength)
        internalLog("params: $data")

        if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            // The fingerprint is taken from the decoded data before processCryptography builds the
            // result. processCryptography uses the Cryptography set by defineDwkpan, which is null
            // if no DefineWKPAN with option "2" has run.
            cardFingerprint = makeCardFingerprint(data)
            return processCryptography(data, cryptography)
        }

        logService.log("SmartPOS", "getcard failed, returning $resultInt")
        return TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
    }

    /**
     * Returns the first 10 characters the library writes. When the base class's forceTableLoad
     * flag is set, it skips the device and answers "0000000000" instead.
     */
    private fun getTimeStamp(command: PinPadCommands.GetTimeStamp): TerminalCommandExecutionResult {
        logService.log("SmartPOS", "getTimeStamp called")

        internalLog("params: ${command.input}")

        val output = ByteArray(10000)

        if (forceTableLoad) {
            logService.log("SmartPOS", "forcing table load")
            return TerminalCommandExecutionResult.OK("0000000000")
        }

        val resultInt = device.PP_GetTimestamp(command.input.substring(6), output)
        logService.log("SmartPOS", "PP_GetTimestamp returned: $resultInt with params: ${String(output, 0, 10)}")

        var out = ""
        // out is filled only on PP_OK, from 10 bytes, so it is non-empty exactly when the call
        // succeeded.
        if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            out = String(output, 0, 10)
        }

        logService.log("SmartPOS", "PP_GetTimestamp out: $out")

        return if (out.isNotEmpty()) {
            TerminalCommandExecutionResult.OK(out)
        } else {
            TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
        }
    }

    /**
     * Uses the same start-then-poll pattern with a 30 second timeout as getCard. The tables in the
     * input are first reshaped by handleData, and on success the response is reparsed by
     * getGoOnChipInfo and rebuilt with newly padded size fields.
     */
    private suspend fun goOnChip(command: PinPadCommands.GoOnChip): TerminalCommandExecutionResult {
        logService.log("SmartPOS", "goOnChip called")

        internalLog("params: ${command.input}")

        val output = ByteArray(1024)

        val tables = command.input.substring(6)
        // handleData drops two three-character gaps from the tables before they reach
        // PP_StartGoOnChip; it traces an example.
        val sub = handleData(tables)

        val commandTimeout = TimeoutManager(30000L).createCoTimeout()
        var resultInt = device.PP_StartGoOnChip(sub)

        logService.log("SmartPOS", "PP_StartGoOnChip returned: $resultInt")
        if (Retornos.getByInt(resultInt) != Retornos.PP_OK) {
            return TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
        }

        GlobalScope.launch {
            do {
                resultInt = device.PP_GoOnChip(output)
                if (Retornos.getByInt(resultInt) == Retornos.PP_NOTIFY) {
                    notify(ApplicationMessageHandler.MessageType.Display, String(output).substringBefore('\u0000'))
                }
            } while (Retornos.getByInt(resultInt) == Retornos.PP_NOTIFY || Retornos.getByInt(resultInt) == Retornos.PP_PROCESSING)
            commandTimeout.sign()
        }
        try {
            commandTimeout.waitForSignal()
        } catch (e: ZoopTimeoutException) {
            resultInt = 13 // Timeout
            // On timeout the library operation is aborted directly. operationIsCanceled is left
            // unchanged here, unlike in getCard.
            device.PP_Abort()
        }

        logService.log("SmartPOS", "PP_GoOnChip returned: $resultInt")

        if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            // Decodes the whole 1024-byte buffer as ISO-8859-1, so trailing zero bytes become NUL
            // characters after the response. The parser reads only as far as the sizes it finds.
            val goOnChipOutput = format(output, output.size)

            internalLog("PP_GoOnChip output: ${goOnChipOutput}")

            val goOnChipInfo = getGoOnChipInfo(goOnChipOutput)

            val field55Size = goOnChipInfo.field55Size.toString().padStart(3, '0')
            val field55 = goOnChipInfo.field55
            val fieldAcquireNetworkSize = goOnChipInfo.fieldAcquireNetworkSize.toString().padStart(3, '0')
            val fieldAcquireNetwork = goOnChipInfo.fieldAcquireNetwork

            // The first 42 characters are the fixed part that getGoOnChipInfo steps over: six
            // one-character flags, 16 characters of encrypted PIN and 20 of key serial number.
            // Sizes are re-padded to three digits, so a 2-byte field 55 becomes "002" followed by
            // its 4 hex characters.
            val pivotGoOnChipOutput = goOnChipOutput[0].toString() + // decision
                                      goOnChipOutput.substring(1, 42) +
                                      field55Size +
                                      field55 +
                                      fieldAcquireNetworkSize +
                                      fieldAcquireNetwork
            internalLog("PP_GoOnChip finalOutput: $pivotGoOnChipOutput")

            return TerminalCommandExecutionResult.OK(pivotGoOnChipOutput)
        }
        return TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
    }

    /**
     * Takes 100 characters of the library's answer and overwrites positions 80 to 99 with the
     * session's terminal value, padded with spaces to 20. For example, "T1" becomes "T1" followed
     * by 18 spaces.
     */
    private fun getInfo(command: PinPadCommands.GetInformation): TerminalCommandExecutionResult {
        logService.log("SmartPOS", "getInfo called with params: ${command.input}")

        val output = ByteArray(1024)
        val resultInt = device.PP_GetInfo(command.input.substring(6), output)
        val strOutput = format(output, 100)
        logService.log("SmartPOS", "PP_GetInfo returned: $resultInt with params: $strOutput")

        val replaceText = configurationService.session.terminal.padEnd(20)
        // replaceRange throws if newline removal left fewer than 100 characters. A terminal value
        // longer than 20 characters is not cut and makes the result longer.
        val newOutput = strOutput.replaceRange(80, 100, replaceText)

        logService.log("SmartPOS", "Returning GetInfo with params: $newOutput")

        return if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            TerminalCommandExecutionResult.OK(newOutput)
        } else {
            TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
        }
    }

    /**
     * Starts PIN capture and polls PP_GetPIN on the calling coroutine, with no timeout of its own.
     * The loop ends only when the library returns a code other than PP_NOTIFY and PP_PROCESSING.
     */
    private suspend fun getPin(command: PinPadCommands.GetPIN): TerminalCommandExecutionResult {
        logService.log("SmartPOS", "getPin called")

        internalLog("params: ${command.input}")

        val output = ByteArray(1024)

        var resultInt = device.PP_StartGetPIN(command.input.substring(6))
        logService.log("SmartPOS", "PP_StartGetPIN returned: $resultInt")
        if (Retornos.getByInt(resultInt) != Retornos.PP_OK) {
            return TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
        }

        while (true) {
            resultInt = device.PP_GetPIN(output)
            if (Retornos.getByInt(resultInt) == Retornos.PP_NOTIFY) {
                val message = String(output, Charsets.UTF_8).substringBefore('\u0000')
                notify(ApplicationMessageHandler.MessageType.Display, message)
            }
            if (Retornos.getByInt(resultInt) != Retornos.PP_NOTIFY && Retornos.getByInt(resultInt) != Retornos.PP_PROCESSING) {
                break
            }
        }

        // The PIN result is cut at the first byte that is not an ASCII letter or digit. For
        // example, the bytes "1A2B" followed by a zero byte give "1A2B".
        val pinOutput = format(output, getCountOutput(output))

        logService.log("SmartPOS", "PP_GetPIN returned: $resultInt")
        internalLog("PP_GetPIN output: ${pinOutput}")

        return if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            TerminalCommandExecutionResult.OK(pinOutput)
        } else TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
    }

    private fun finishChip(command: PinPadCommands.FinishChip): TerminalCommandExecutionResult {
        // Characters 3 to 6 are checked here and are also the size field read below. An input
        // whose size field reads as 3 therefore returns OK with no output and without calling the
        // device.
        val decision = command.input.substring(3, 6)
        if (decision.toIntOrNull() == 3) {
            return TerminalCommandExecutionResult.OK()
        }

        logService.log("SmartPOS", "finishChip called")

        internalLog("params: ${command.input}")

        val output = ByteArray(1024)

        // After the first three characters come a three-digit message length, the message, and
        // optionally a three-digit tags length and the tags. For example, rawData "005ABCDE002TT"
        // gives message "ABCDE", tagsSize "002" and tags "TT".
        val rawData = command.input.substring(3)
        internalLog("data: $rawData")

        val messageSize = rawData.substring(0, 3)
        internalLog("fncSize: ${messageSize.toInt()}")

        val message = rawData.substring(3, messageSize.toInt() + 3)
        internalLog("message: $message")

        val tagsSize = if (rawData.length > messageSize.toInt() + 3) {
            rawData.substring(messageSize.toInt() + 3, messageSize.toInt() + 6)
        } else "000"
        internalLog("tagsSize: ${tagsSize.toInt()}")

        val tags = if (rawData.length > messageSize.toInt() + 3) {
            rawData.substring(messageSize.toInt() + 6, messageSize.toInt() + 6 + tagsSize.toInt())
        } else "000"
        internalLog("tags: $tags")

        val resultInt = device.PP_FinishChip(message, tags, output)
        val strOutput = format(output, output.size)

        val finishChipInfo = getFinishChipInfo(strOutput)
        // Stays a lone "|" when getFinishChipInfo cannot parse the output.
        var pivotFinishChipOutput = "|"
        finishChipInfo?.let {
            val finalDataRequiredSize = it.finalDataRequiredSize.toString().padStart(3, '0')
            val finalDataRequired = it.finalDataRequired
            val issuerResultScriptsSize = it.issuerResultScriptsSize.toString().padStart(2, '0')
            val issuerResultScripts = it.issuerResultScripts
            val acquirerNetworkDataSize = it.acquirerNetworkDataSize.toString().padStart(3, '0')
            val acquirerNetworkData = it.acquirerNetworkData

            // Rebuilds the output in this order: the decision character, the final data size
            // padded to 3, the issuer scripts size padded to 2, and the acquirer data size padded
            // to 3. Each size is followed by its hex data, and a closing "|" ends the string.
            pivotFinishChipOutput = strOutput[0].toString() + // decision
                                    finalDataRequiredSize +
                                    finalDataRequired +
                                    issuerResultScriptsSize +
                                    issuerResultScripts +
                                    acquirerNetworkDataSize +
                                    acquirerNetworkData +
                                    "|"
        }

        logService.log("SmartPOS", "PP_FinishChip returned status: $resultInt")

        internalLog("PP_FinishChip output: $pivotFinishChipOutput")

        // The rebuilt string is returned only on PP_OK; on failure it is logged and then dropped.
        return if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            TerminalCommandExecutionResult.OK(pivotFinishChipOutput)
        } else {
            TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
        }
    }

    /**
     * On PP_OK returns the first 20 bytes of output decoded as UTF-8; the content is not checked
     * further.
     */
    private fun getDukpt(command: PinPadCommands.GetDUKPT): TerminalCommandExecutionResult {
        logService.log("SmartPOS", "getDukpt called")

        internalLog("params: ${command.input}")

        val output = ByteArray(1024)

        val resultInt = device.PP_GetDUKPT(command.input.substring(6), output)
        logService.log("SmartPOS", "PP_GetDUKPT returned: $resultInt")
        val outputKey = if (Retornos.getByInt(resultInt) == Retornos.PP_OK)
            String(output, 0, 20) else ""

        return if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            TerminalCommandExecutionResult.OK(outputKey)
        } else {
            TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
        }
    }

    /**
     * Polls the same way as getPin, but returns the whole 1024-byte buffer decoded as UTF-8,
     * including the NUL characters after the event data.
     */
    private suspend fun checkEvent(command: PinPadCommands.CheckEvent): TerminalCommandExecutionResult {
        logService.log("SmartPOS", "checkEvent called with params: ${command.input}")

        val output = ByteArray(1024)

        var resultInt = device.PP_StartCheckEvent(command.input.substring(6))
        logService.log("SmartPOS", "PP_StartCheckEvent returned: $resultInt")
        if (Retornos.getByInt(resultInt) != Retornos.PP_OK) {
            return TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
        }

        while (true) {
            resultInt = device.PP_CheckEvent(output)
            if (Retornos.getByInt(resultInt) == Retornos.PP_NOTIFY) {
                val message = String(output, Charsets.UTF_8).substringBefore('\u0000')
                notify(ApplicationMessageHandler.MessageType.Display, message)
            }
            if (Retornos.getByInt(resultInt) != Retornos.PP_NOTIFY && Retornos.getByInt(resultInt) != Retornos.PP_PROCESSING) {
                break
            }
        }

        logService.log("SmartPOS", "PP_CheckEvent returned: $resultInt")
        internalLog("PP_CheckEvent output: ${String(output, Charsets.UTF_8)}")

        return if (Retornos.getByInt(resultInt) == Retornos.PP_OK) {
            TerminalCommandExecutionResult.OK(String(output, Charsets.UTF_8))
        } else {
            TerminalCommandExecutionResult.Fail(getPinPadError(resultInt))
        }
    }

    /**
     * The command input is only logged, and PP_StartRemoveCard receives an empty string. The
     * result is OK whatever the library returned, and no polling happens when the start call
     * fails.
     */
    private suspend fun removeCard(command: PinPadCommands.RemoveCard) : TerminalCommandExecutionResult {
        logService.log("SmartPOS", "removeCard called with params: ${command.input}")

        val output = ByteArray(1024)

        var result = device.PP_StartRemoveCard("")
        logService.log("SmartPOS", "PP_StartRemoveCard returned: $result")
        if (Retornos.getByInt(result) == Retornos.PP_OK) {
            do {
                result = device.PP_RemoveCard(output)
                if (Retornos.getByInt(result) == Retornos.PP_NOTIFY) {
                    val message = String(output, Charsets.UTF_8).substringBefore('\u0000')
                    notify(ApplicationMessageHandler.MessageType.Display, message)
                }
            } while (Retornos.getByInt(result) == Retornos.PP_PROCESSING ||
                Retornos.getByInt(result) == Retornos.PP_NOTIFY)
        }

        logService.log("SmartPOS", "PP_RemoveCard returned: $result" +
                " with params: ${String(output, Charsets.UTF_8)}")

        return TerminalCommandExecutionResult.OK()
    }

    /**
     * Handles only option "2", the first character after the six-character prefix. A new
     * Cryptography replaces any earlier one, and its WKPAN output, processed with the input hex,
     * is returned. Every other option fails.
     */
    private fun defineDwkpan(command: PinPadCommands.DefineWKPAN): TerminalCommandExecutionResult {
        logService.log("SmartPOS", "defineDwkpan called")

        internalLog("params: ${command.input}")

        val hex = command.input.substring(6)
        val optionNumber = hex.substring(0, 1)

        if (optionNumber.compareTo(WKPAN_3DES_RANDOM) == 0) {
            cryptography = Cryptography()

            val defineWKPANOutput = cryptography!!.defineWKPANOutput
            val wkpanOutput = cryptography!!.encryptWKPANOutput(hex, defineWKPANOutput)

            internalLog("defineDwkpan output: $wkpanOutput")
            logService.log("SmartPOS", "defineDwkpan returned: PP_OK")

            return TerminalCommandExecutionResult.OK(wkpanOutput)
        }
        logService.log("SmartPOS", "defineDwkpan returned: PP_INVPARM")
        // The code passed is the enum position of PP_INVPARM. getPinPadError matches it against
        // PinPadError codes and gives UNKNOWN if none matches.
        return TerminalCommandExecutionResult.Fail(getPinPadError(Retornos.PP_INVPARM.ordinal))
    }

    /**
     * The callback object handed to PP_Open. pindata, message and ledCallback return 0, menu
     * returns -1 or the selected index, and testCancel returns a 0 or 1 cancel flag.
     */
    private val listener = object : PPCompAndroid.IPPCompListener {

        // This count lives as long as the listener; each PIN entry starts it again at zero.
        var numberOfTypedPasswordCharacter = 0

        // Returns -1 without calling the handler when options is null. Otherwise each option gets
        // its array index as id, and a null title is passed on as an empty string.
        override fun menu(title: String?, options: Array<String>?, selectedOptionIndex: Int): Int {
            logService.log("SmartPOS", "menu was called")
            val optionList: ArrayList<MenuOptionsData> = ArrayList<MenuOptionsData>()
            if (options == null) {
                return -1
            } else {
                var id = 0
                for (item in options) {
                    optionList.add(id, MenuOptionsData(item, id))
                    id += 1
                }
                applicationMenuEventHandler.handle(title ?: "", optionList, selectedOptionIndex)
                // This blocks the library's callback thread until selectMenuOption delivers the
                // choice, which is then returned as the index.
                return runBlocking {
                    return@runBlocking selectMenuOption()
                }
            }
        }

        // Turns the library's running PIN length into events by comparing it with the last length
        // seen. The same length does nothing, a drop to 0 from 2 or more is Cleared, a rise is
        // Inserted, and any other drop is Removed. For example, 3 then 0 gives Cleared, and 1 then
        // 0 gives Removed.
        override fun pindata(pin: String?, pinLength: Int): Int {
            logService.log("SmartPOS", "pindata was called with parameters [pin: $pin, pinLength: $pinLength]")
            if (numberOfTypedPasswordCharacter == pinLength) {
                return 0
            }
            if (pinLength == 0 && abs(numberOfTypedPasswordCharacter - pinLength) > 1) {
                pinEventHandler.handle(PinEventHandler.EventType.Cleared)
            } else if (numberOfTypedPasswordCharacter < pinLength) {
                pinEventHandler.handle(PinEventHandler.EventType.Inserted)
            } else {
                pinEventHandler.handle(PinEventHandler.EventType.Removed)
            }
            numberOfTypedPasswordCharacter = pinLength

            return 0
        }

        // PIN start and finish notices go to pinEventHandler, and start also resets the length
        // counter pindata uses. Other text is normalised by formatMessage, dropped if
        // shouldSkipMessage says so, and otherwise passed to notify, with this callback blocked
        // until notify returns.
        override fun message(m: String?, messageType: PPCompAndroid.MessageType): Int {
            logService.log("SmartPOS", "applicationMessageEventHandler called with message: $m")
            if(messageType == PPCompAndroid.MessageType.PINStarted) {
                numberOfTypedPasswordCharacter = 0
                pinEventHandler.handle(PinEventHandler.EventType.Start)
                return 0
            } else if(messageType == PPCompAndroid.MessageType.PINFinished) {
                pinEventHandler.handle(PinEventHandler.EventType.Finish)
                return 0
            }

            val msg = formatMessage(m?:"")
            if (msg.shouldSkipMessage()) {
                return 0
            }
            runBlocking { notify(convertMessageType(messageType), msg) }
            return 0
        }

        override fun ledCallback(blueLed: Byte): Int {
            logService.log("SmartPOS", "ledCallback was called")
            return 0
        }

        override fun testCancel(): Int {
            // Reports 1 while this terminal's timeout flag is set or the base class's cancellation
            // token asks to cancel; a null token counts as no request.
            return if (operationIsCanceled || cancellationToken?.isCancelRequested() == true) 1 else 0
        }
    }

    //    Converts a PPCompAndroid.MessageType to a ApplicationMessageHandler.MessageType
    internal fun convertMessageType(oldMessageType: PPCompAndroid.MessageType): ApplicationMessageHandler.MessageType {
        // Only Display and Notification have matching types; every other library message type
        // becomes Unknown.
        return when(oldMessageType) {
            PPCompAndroid.MessageType.Display -> ApplicationMessageHandler.MessageType.Display
            PPCompAndroid.MessageType.Notification -> ApplicationMessageHandler.MessageType.Notification
            else -> ApplicationMessageHandler.MessageType.Unknown
        }
    }

    /**
     * Matches by PinPadError.code, so a library code with no matching entry becomes UNKNOWN
     * instead of throwing.
     */
    private fun getPinPadError(value: Int): PinPadError {
        return PinPadError.values().firstOrNull { it.code == value } ?: PinPadError.UNKNOWN
    }

    /**
     * Replaces "passe cartao" in any letter case with "PASSE O CARTAO". While the base class's
     * fallbackToMagStripe flag is set, any message containing "insira" is replaced entirely with
     * "Passe o cartão".
     */
    private fun formatMessage(m: String): String {
        var message = m
        if (message.contains("passe cartao", true)) {
            message = message.replace("passe cartao", "PASSE O CARTAO", true)
        }
        if (message.contains("insira", true) && fallbackToMagStripe) {
            message = "Passe o cart\u00e3o"
        }
        // Line breaks and tabs become spaces, so "PASSE  O\nCARTAO" becomes "PASSE O CARTAO".
        return message.replace("[\\n\\t]".toRegex(), " ")
            .replace(" +".toRegex(), " ").trim()
    }

    /**
     * Counts the leading bytes that are ASCII letters or digits and stops at the first other byte,
     * so a buffer that starts with a zero byte gives 0.
     */
    private fun getCountOutput(output: ByteArray): Int {
        var n = 0
        for (i in 0 until output.size) {
            val v = output[i].toChar()
            if (v in '0'..'9' || v in 'A'..'Z' || v in 'a'..'z') n = i + 1 else break
        }
        return n
    }

    /**
     * ISO-8859-1 maps each byte to one character, so the string holds n characters before newlines
     * are removed.
     */
    private fun format(input: ByteArray, n: Int): String {
        return String(input, 0, n, StandardCharsets.ISO_8859_1).replace("\n", "")
    }

    // Keeps the fields of the GoOnChip input at their fixed offsets, dropping the gaps between them
    private fun handleData(data: String): String {
        // Worked example with field size "002". The 86 fixed characters are kept and 86 to 89 are
        // skipped. The size at 89 to 92 is kept, the 4 hex characters at 92 to 96 are kept, and 96
        // to 99 are skipped. The list size at 99 to 102 is kept, and the list from 102 is kept
        // when its size is above 0.
        val fixedFields = data.substring(0, 86)
        var handled = fixedFields

        val fieldSize = data.substring(
            handled.length + 3,
            handled.length + 6)
        handled += fieldSize

        val pivot = fieldSize.toInt()*2

        val field = data.substring(
            handled.length + 3,
            handled.length + pivot + 3
        )
        handled += field

        val fieldListSize = data.substring(
            handled.length + 6,
            handled.length + 9
        )
        handled += fieldListSize
        val fieldListPivot = fieldListSize.toInt()

        // A list size of 000 adds nothing after the size digits.
        if (fieldListPivot > 0) {
            val fieldList = data.substring(
                handled.length + 6,
                handled.length + fieldListPivot*2 + 6
            )
            handled += fieldList
        }

        return handled
    }

    /**
     * Holds a parsed FinishChip response. Each size counts bytes, and each string holds twice that
     * many hex characters, or is empty when its size is 0.
     */
    private data class FinishChipInfo(
        val finalDataRequiredSize: Int,
        val finalDataRequired: String,
        val issuerResultScriptsSize: Int,
        val issuerResultScripts: String,
        val acquirerNetworkDataSize: Int,
        val acquirerNetworkData: String
    ) {

    }

    /**
     * Returns null when data is empty or characters 1 to 4 are not a number. After that, a
     * non-numeric script or acquirer size counts as 0, and each data field spans its size times 2
     * characters. For example, "1002A1B201C3000" gives final data "A1B2", scripts "C3" and empty
     * acquirer data.
     */
    private fun getFinishChipInfo(data: String): FinishChipInfo? {
        logService.log("SmartPOS", "finishChipInfo() called")

        internalLog("data: $data")
        internalLog("data size: ${data.length}")

        try {
            val decision = data.substring(0, 1)
            internalLog("decision taken: $decision")
        } catch (e: Throwable) {
            return null
        }

        val finalDataRequiredSize = data.substring(1, 4).toIntOrNull()
        var finalDataRequired: String? = null
        finalDataRequiredSize?.let { // size is required while required is nullable

            internalLog("final data required size (in bytes): $finalDataRequiredSize")

            var currentPosition = 4
            if (finalDataRequiredSize > 0) {
                finalDataRequired = data.substring(currentPosition, (finalDataRequiredSize * 2) + currentPosition)
                internalLog("final data required: $finalDataRequired")
                currentPosition += (finalDataRequiredSize * 2)
            }

            val issuerResultScriptsSize = data.substring(currentPosition, currentPosition + 2).toIntOrNull() ?: 0
            currentPosition += 2
            internalLog("issuer result scripts size (in bytes): $issuerResultScriptsSize")

            var issuerResultScripts: String? = null
            if (issuerResultScriptsSize > 0) {
                issuerResultScripts = data.substring(currentPosition, (issuerResultScriptsSize * 2) + currentPosition)
                internalLog("issuer result scripts: $issuerResultScripts")
                currentPosition += (issuerResultScriptsSize * 2)
            }

            val acquirerNetworkDataSize = data.substring(currentPosition, currentPosition + 3).toIntOrNull() ?: 0
            currentPosition += 3
            internalLog("acquirer network data size (in bytes): $acquirerNetworkDataSize")

            var acquirerNetworkData: String? = null
            if (acquirerNetworkDataSize > 0) {
                acquirerNetworkData = data.substring(currentPosition, (acquirerNetworkDataSize * 2) + currentPosition)
                internalLog("acquirer network data: $acquirerNetworkData")
            }

            return FinishChipInfo(
                finalDataRequiredSize, finalDataRequired ?: "",
                issuerResultScriptsSize, issuerResultScripts ?: "",
                acquirerNetworkDataSize, acquirerNetworkData ?: ""
            )
        }
        return null
    }

    /**
     * Keeps only the variable-length tail of the GoOnChip response; goOnChip copies the 42 fixed
     * characters before it directly.
     */
    private data class GoOnChipInfo(
        val field55Size: Int,
        val field55: String,
        val fieldAcquireNetworkSize: Int,
        val fieldAcquireNetwork: String
    )

    /**
     * Walks a fixed layout: six one-character flags, 16 characters of encrypted PIN and 20 of key
     * serial number, then a three-digit field 55 size and its hex, then a three-digit acquirer
     * network size and its hex. Sizes are read with toInt, so non-digit size text throws
     * NumberFormatException out through goOnChip.
     */
    private fun getGoOnChipInfo(data: String): GoOnChipInfo {
        logService.log("SmartPOS", "goOnChipInfo() called")

        internalLog("data: $data")
        internalLog("data size: ${data.length}")

        var currentPosition = 0

        val decision = data.substring(currentPosition, currentPosition + 1)
        currentPosition += 1
        internalLog("decision: $decision")

        val signature = data.substring(currentPosition, currentPosition + 1)
        currentPosition += 1
        internalLog("signature: $signature")

        val wasPinOfflineOnPinPad = data.substring(currentPosition, currentPosition + 1)
        currentPosition += 1
        internalLog("was PIN offline: $wasPinOfflineOnPinPad")

        val pinInvalidAttempts = data.substring(currentPosition, currentPosition + 1)
        currentPosition += 1
        internalLog("number of PIN offline invalid attempts: $pinInvalidAttempts")

        val wasPinOfflineBlocked = data.substring(currentPosition, currentPosition + 1)
        currentPosition += 1
        internalLog("was PIN offline blocked: $wasPinOfflineBlocked")

        val wasPinCapturedToOnlineVerification = data.substring(currentPosition, currentPosition + 1)
        currentPosition += 1
        internalLog("was PIN captured to online verification: $wasPinCapturedToOnlineVerification")

        val encryptedPin = data.substring(currentPosition, currentPosition + 16)
        currentPosition += 16
        internalLog("encrypted PIN: $encryptedPin")

        val keySerialNumber = data.substring(currentPosition, currentPosition + 20)
        currentPosition += 20
        internalLog("key serial number: $keySerialNumber")

        /**
         * Sizes count bytes, so "012" means 24 hex characters follow.
         */
        val field55Size = data.substring(currentPosition, currentPosition + 3).toInt()
        currentPosition += 3
        internalLog("field 55 size (in bytes): $field55Size")
        var field55: String? = null
        if (field55Size > 0) {
            field55 = data.substring(currentPosition, currentPosition + field55Size*2)
            currentPosition += field55Size*2
            internalLog("field 55: $field55")
        }

        val fieldAcquireNetworkSize = data.substring(currentPosition, currentPosition + 3).toInt()
        currentPosition += 3
        internalLog("field acquire network size (in bytes): $fieldAcquireNetworkSize")

        var fieldAcquireNetwork: String? = null
        if (fieldAcquireNetworkSize > 0) {
            fieldAcquireNetwork = data.substring(currentPosition, currentPosition + fieldAcquireNetworkSize*2)
            internalLog("field acquire network: $fieldAcquireNetwork")
        }

        return GoOnChipInfo(
            field55Size, field55 ?: "",
            fieldAcquireNetworkSize, fieldAcquireNetwork ?: ""
        )
    }

    /**
     * The body is empty, so none of the internalLog calls in this class produce output; only
     * logService calls are written.
     */
    private fun internalLog(log: String) {
    }

    /**
     * GET_CARD_LENGTH is the byte span of getCard output passed to fingerprinting and
     * cryptography. WKPAN_3DES_RANDOM is the one option character defineDwkpan accepts.
     */
    private companion object {
        @Deprecated("")
        const val GET_CARD_LENGTH = 342

        @Deprecated("")
        const val WKPAN_3DES_RANDOM = "2"
    }

}
