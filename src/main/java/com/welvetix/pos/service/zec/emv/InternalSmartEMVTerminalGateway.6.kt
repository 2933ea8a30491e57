package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.collection.UserInput
import com.welvetix.pos.collection.UserInputType
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.TerminalType
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal class InternalSmartEMVTerminalGateway(
    private val platformService: PlatformService,
    private val timeoutInUserInput: Long
) : EMVSmartTerminalGateway() {

    lateinit var gateway: InternalEMVTerminalGateway
    private val converter: EMVToPinPadCommandConverter = EMVToPinPadCommandConverter()
    private var configurationService: ConfigurationService? = null
    private var getTimeStampOutput: String? = null
    private var dwkPanOutput: String? = null
    private var logService: LogService? = null

    private suspend fun requestUserInput(inputType: UserInputType): Boolean {
        val userInput = UserInput(inputType, timeoutInUserInput)
        requestUserInputHandler?.handle(userInput)

        // value collected in this request; null on timeout or for other input types
        val collectedInput: Long? = try {
            when (inputType) {
                UserInputType.AMOUNT -> {
                    // Input that is not numeric becomes null through toLongOrNull, the same as a
                    // timeout.
                    userInputAmount = (userInput.getInput() as String?)?.toLongOrNull()
                    userInputAmount
                }

                UserInputType.INSTALLMENTS -> {
                    userInputInstallments = (userInput.getInput() as String?)?.toLongOrNull()
                    userInputInstallments
                }

                else -> null
            }
        } catch (e: ZoopTimeoutException) {
            logService?.warn("ZoopFoundationPlugin", "timed out on userInput $inputType")
            null
        }

        // Cancellation is checked first, so a cancel shows its own message rather than the generic
        // failure.
        if (collectedInput == null) {
            if (cancellationToken?.isCancelRequested == true) {
                sendMessageToTerminal(ErrorMessage("Operação cancelada", "   OPERACAO CANCELADA   "))
            } else {
                sendMessageToTerminal(ErrorMessage("Falha na transação", "   FALHA NA TRANSACAO   "))
            }
        }

        // The result comes from the stored fields, so every type other than AMOUNT reports whether
        // userInputInstallments is set.
        return if (inputType == UserInputType.AMOUNT) {
            this.userInputAmount != null
        } else {
            this.userInputInstallments != null
        }
    }

    // keeps the last 18 characters of the serial without dashes
    private fun formatLongSerial(serial: String): String {
        return serial.replace("-", "").takeLast(18)
    }

    private fun getUniqueTransactionIdentifier(): String {
        val currentLocalTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        var serial = configurationService?.session?.terminal
        // Only serials over 18 characters are trimmed. Dashes are removed first, so the result can
        // be shorter than 18.
        if (serial != null && serial.length > 18) {
            serial = formatLongSerial(serial)
        }
        // serial followed by DDMMYYHHMMSS
        serial += currentLocalTime.dayOfMonth.toString().padStart(2, '0')
        serial += currentLocalTime.monthNumber.toString().padStart(2, '0')
        // The last two digits of a four-digit year.
        serial += currentLocalTime.year.toString().substring(2, 4)
        serial += currentLocalTime.hour.toString().padStart(2, '0')
        serial += currentLocalTime.minute.toString().padStart(2, '0')
        serial += currentLocalTime.second.toString().padStart(2, '0')

        // For example, a 10-character serial plus 12 digits gives 22 characters, padded with 8
        // leading zeros.
        return serial.padStart(30, '0')
    }

    private fun getApplicationVersion(): String {
        val versionName = this.platformService.application.version
        val packageName = this.platformService.application.id

        var applicationVersion = "9.000.000"

        // only Zoop applications report their own version
        if (Regex("com.welvetix.*", RegexOption.IGNORE_CASE).find(packageName) == null) {
            return applicationVersion
        }

        val versions = versionName.split(".")

        // For example, "2.5.10" becomes "2.005.010". Any other number of parts keeps "9.000.000".
        if (versions.size == 3) {
            // Padding to width 1 changes only an empty major part.
            val major = versions[0].padStart(1, '0')
            val minor = versions[1].padStart(3, '0')
            val patch = versions[2].padStart(3, '0')

            applicationVersion = "$major.$minor.$patch"
        }

        logService?.log("ZoopFoundationPlugin", "ApplicationVersion: $applicationVersion")

        return applicationVersion
    }

    private suspend fun executeOpenFlow(port: Int): Boolean {
        val openCommandResult = this.gateway.getTerminal().execute(
            PinPadCommands.Open(
                portStr = (port.toString().padStart(4, '0'))
            )
        )

        // On failure the error code is shown through a CPF dry run, and the flow stops.
        if (openCommandResult is TerminalCommandExecutionResult.Fail) {
            this.gateway.dryRun(
                EMVCommands.Shared.CPF().apply {
                    message("Falha ao iniciar a biblioteca - ${openCommandResult.error.code}")
                }
            )
            return false
        } else if (this.gateway.getTerminal().type == TerminalType.Mobile) {
            sendMessageToTerminal(ErrorMessage("Processando", "   PROCESSANDO  "))
        }
        return true
    }

    private suspend fun executeGetTimeStampFlow(acquirer: Int): Boolean {
        this.gateway.getTerminal().setForceTableLoad(false)
        val getTimeStampCommandResult = this.gateway.getTerminal().execute(
            PinPadCommands.GetTimeStamp(
                payload = "GTS002" + acquirer.toString().padStart(2, '0')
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
        // The output is kept for later steps of the flow.
        getTimeStampOutput = okResult.output
        return true
    }

    private suspend fun executeDefineWKPanFlow(): Boolean {
        val command = converter.convert(
            (EMVCommands.Shared.DWK()).apply {
                // dwk must be set before this flow runs, or these lines throw.
                encryptionMode(this@InternalSmartEMVTerminalGateway.dwk!!.encryptionMode)
                publicKey(this@InternalSmartEMVTerminalGateway.dwk!!.publicKey)
                publicKeyExponent(this@InternalSmartEMVTerminalGateway.dwk!!.publicKeyExponent)
            }
        )
        // This throws if the converter returns null for the DWK command.
        val defineWKPanCommandResult = this.gateway.getTerminal().execute(command!!)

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

}
