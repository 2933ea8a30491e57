package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.TerminalType
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal class InternalSmartEMVTerminalGateway : EMVSmartTerminalGateway() {
    // region Properties
    internal lateinit var gateway: InternalEMVTerminalGateway
    private lateinit var getCardOutput: String
    internal var isMagstripe = false
    private var logService: LogService? = null
    private var entryMode: String? = null
    // endregion

    private fun Int.pad(): String = toString().padStart(2, '0')

    /**
     * Current local date as `yyMMdd` and time as `HHmmss`.
     */
    private fun getCurrentDateAndTime(): Pair<String, String> {
        val time = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

        // This keeps the last two digits of a four-digit year.
        val date = time.year.toString().substring(2, 4) +
            time.monthNumber.toString().padStart(2, '0') +
            time.dayOfMonth.toString().padStart(2, '0')
        val hour = time.hour.toString().padStart(2, '0') +
            time.minute.toString().padStart(2, '0') +
            time.second.toString().padStart(2, '0')

        return Pair(date, hour)
    }

    private suspend fun executeGetCardFlow(acquirer: Int, paymentType: Int): Boolean {
        // Contactless is offered if any table record enables it.
        var enableContactless = getTableRecord()!!.any { it.contactlessEnabled }
        gateway.terminal.fallbackToMagStripe = false

        var masterCardNewDebit = true
        // A failed read is retried once before any fallback is tried
        var shouldRetryOnce = true
        var hasFallenBackToMagStripe = false

        val result = run rec@{
            while (true) {
                val command = getGcrCommand(
                    acquirer,
                    paymentType,
                    enableContactless,
                    masterCardNewDebit
                )

                val result = gateway.terminal.execute(command!!)
                // The mag-stripe fallback flag is cleared after every command, so it affects only
                // the single GCR sent right after a fallback decision.
                gateway.terminal.fallbackToMagStripe = false

                when (result) {
                    is TerminalCommandExecutionResult.OK -> {
                        val cardDetected = try {
                            // Character 1 holds the card type. If it cannot be read, the type
                            // becomes invalid and the result is still returned as OK.
                            CardDetectedType.from(result.output.substring(1, 2))
                        } catch (err: Throwable) {
                            logService?.warn(
                                "ZoopFoundationPlugin",
                                "Failed to extract card type from `GCR` output. Reason: ${err.message}"
                            )

                            CardDetectedType.CARD_DETECTED_INVALID
                        }

                        // Character 110 flags a chip card read as mag stripe. Output shorter than
                        // 111 characters counts as not flagged.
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

                            // A mag-stripe read whose chip flag is set is refused until a fallback
                            // to mag stripe has been decided. The holder is told to insert the
                            // card, an event check runs, and the read is repeated.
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

                            // This method only ever sets the flag to true. It never resets it.
                            isMagstripe = true
                        }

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

                        // This loops without removing the card and without using up the retry, so
                        // it repeats for as long as the terminal reports this error.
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

                        sendMessageToTerminal(errorMessage)
                        gateway.terminal.execute(PinPadCommands.RemoveCard(removeCardMessage))

                        // A cancel returns the failure at once. It gets no retry and no fallback.
                        if (result.error == PinPadError.CANCEL) {
                            logService?.log(
                                "ZoopFoundationPlugin",
                                "Card reading was canceled, and no futher action should be taken."
                            )
                        } else {
                            // Any other failure is retried once on the same interface before a
                            // fallback is considered.
                            if (shouldRetryOnce) {
                                logService?.warn(
                                    "ZoopFoundationPlugin",
                                    "Retrying card reading once before possibly falling back to another interface."
                                )
                                shouldRetryOnce = false
                                continue
                            }

                            hasFallenBackToMagStripe = shouldFallBackToMagStripe(result.error)
                            val fallBackExceptToContactless = shouldFallBackExceptToContacless(result.error)
                            val canRetry = canRetryFailedCardRead(result.error)

                            if (hasFallenBackToMagStripe || fallBackExceptToContactless || canRetry) {
                                if (fallBackExceptToContactless) {
                                    logService?.warn(
                                        "ZoopFoundationPlugin",
                                        "Card reading failed; falling back to contact chip."
                                    )
                                    entryMode = "chip__fallback"
                                }

                                // Each fallback restarts masterCardNewDebit and the single retry,
                                // so the new interface gets its own attempts.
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

                            logService?.warn(
                                "ZoopFoundationPlugin",
                                "Card reading failed, but no recovery actions could be taken."
                            )
                        }

                        return@rec result
                    }

                }
            }

            // This is never reached, because the loop only exits through the returns above. That
            // is why the result is non-null below.
            return@rec null
        }

        val ok = result!!.isOk
        if (!ok) {
            // The loop returns only OK or Fail results, so a result that is not OK is a Fail.
            val error = (result as TerminalCommandExecutionResult.Fail).error
            // Mobile terminals get the mPOS text and others get the app text. The text is shown
            // through a dry-run CPF.
            val text = if (gateway.terminal.type == TerminalType.Mobile) {
                getErrorMessage(error).mPOSError
            } else {
                getErrorMessage(error).appError
            }

            gateway.dryRun(EMVCommands.Shared.CPF().also {
                it.message(text)
            })
        } else {
                // An acquirer of 7 overwrites characters 5 and 6 with "07", and the output length
                // stays the same.
                getCardOutput = (result as TerminalCommandExecutionResult.OK).output

                // Positions 5..6 of the GCR output carry the acquirer
                getCardOutput = getCardOutput
                    .replaceRange(5, 7, getRealAcquirer().toString().padStart(2, '0'))

        }

        logService?.log(
            "ZoopFoundationPlugin",
            "Finished processing GetCard"
        )

        return ok
    }

}
