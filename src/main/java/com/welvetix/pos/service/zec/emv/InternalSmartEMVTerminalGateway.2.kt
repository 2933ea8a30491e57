package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.TimeoutManager
import kotlin.reflect.KClass

/**
 * Converts the supported charge commands (V20/V22 CHR, V24/V25 SCR) into one V25.SCR.
 * startForcedTableLoad rebuilds its charge from that V25.SCR.
 */
class InternalSmartEMVTerminalGateway : EMVSmartTerminalGateway() {
    private lateinit var superChargeCommand: EMVCommands.V25.SCR

    lateinit var gateway: InternalEMVTerminalGateway

    private var logService: LogService? = null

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

                    // V20 and V22 carry no metadata or referenceId, so hasMetadata is always 0
                    // here.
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

                // Over-long metadata is rejected before any field is copied; exactly 512
                // characters is accepted.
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

        // Assigned only after the mapping succeeds, so a rejected command leaves any earlier value
        // in place.
        superChargeCommand = chargeCommand
    }

    private suspend fun startForcedTableLoad() {
        logService?.info("ZoopFoundationPlugin", "Doesn't have data for SCR, starting forceTableLoad")

        val timeout = TimeoutManager(15000).createCoTimeout()

        // Set before binding and starting the charge, so the terminal is already in forced table
        // load when the commands arrive.
        gateway.terminal.forceTableLoad = true
        gateway.bindGroup(
                arrayOf<KClass<*>>(
                        EMVCommands.Shared.OPN::class,
                        EMVCommands.Shared.GDU::class,
                        EMVCommands.Shared.GIN::class,
                        EMVCommands.Shared.TLR::class,
                        EMVCommands.Shared.TLX::class,
                        EMVCommands.Shared.LOP::class
                ),
                action = { command ->
                    // The table load ends when the terminal closes the session
                    if (command is EMVCommands.Shared.LOP) {
                        timeout.sign()
                    }
                    EMVCommands.Shared.ACK()
                }
        )

        // Requires superChargeCommand to be set first; a lateinit read before assignment throws.
        // Only the six shared fields are copied into a V20 CHR, so referenceId and metadata are
        // dropped.
        val emvcommand = EMVCommands.V20.CHR().apply {
            amount.invoke(superChargeCommand.amount.invoke())
            paymentType.invoke(superChargeCommand.paymentType.invoke())
            installments.invoke(superChargeCommand.installments.invoke())
            responseMode.invoke(superChargeCommand.responseMode.invoke())
            timestamp.invoke(superChargeCommand.timestamp.invoke())
            serialNumber.invoke(superChargeCommand.serialNumber.invoke())
        }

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

        // Suspends until the LOP handler or one of the catch blocks signals.
        timeout.waitForSignal()
    }

}
