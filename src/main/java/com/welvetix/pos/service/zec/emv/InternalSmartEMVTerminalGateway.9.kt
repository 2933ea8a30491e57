package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.TerminalType
import kotlin.Pair
import kotlin.reflect.KClass

class InternalSmartEMVTerminalGateway : EMVSmartTerminalGateway() {

    private val boundActions = mutableListOf<Pair<KClass<out EMVCommand>, suspend (EMVCommand) -> EMVCommand?>>()

    private lateinit var gateway: InternalEMVTerminalGateway

    private suspend fun finishChargeFlow() {
        gateway.terminal.execute(PinPadCommands.RemoveCard("RMC000"))
        gateway.terminal.execute(PinPadCommands.Close("CLO000"))

        gateway.terminate()
    }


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
        // Actions are dropped only after the gateway terminates. If terminate throws, they stay
        // bound.
        boundActions.clear()
    }

    fun getFncInput(command: EMVCommand, isFPS: Boolean = true): String {
        var payloadFinish: String = ""
        var payloadSize: Int = 0

        if (command is EMVCommands.Shared.FPF) {
            payloadFinish = command.commandFNC()
            // FPF carries its three-digit length at characters 1..3. A payload shorter than 4
            // characters or non-digits there makes this throw.
            payloadSize = command.payload.substring(1, 4).toInt()
        } else if (command is EMVCommands.Shared.FPS) {
            payloadFinish = command.commandFNC()
            // FPS carries its three-digit length at characters 10..12, so the payload must be at
            // least 13 characters long.
            payloadSize = command.payload.substring(10, 13).toInt()
        }

        // "003000" is appended only on Mobile terminals, and only when the FNC body length exactly
        // equals the declared size.
        if (gateway.terminal.type == TerminalType.Mobile &&
            payloadFinish.length == payloadSize
        ) {
            payloadFinish = payloadFinish.plus("003000")
        }

        // The length prefix is the parsed size, not the final body length. For example, size 42
        // gives "FNC042…" even after "003000" was appended. Commands other than FPF and FPS get
        // size 0, so "000".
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
             * Unknown codes map to CARD_DETECTED_INVALID instead of throwing.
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
