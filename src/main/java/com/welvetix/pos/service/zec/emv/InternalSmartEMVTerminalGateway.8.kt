package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.TerminalType
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.Option
import com.welvetix.pos.utils.ExpirationDateService

/**
 * Smart EMV terminal gateway. Builds the GCR and GOC commands, assembles the product lists
 * from the table records, runs the go-on-chip flow and sends display messages to the terminal.
 */
internal class InternalSmartEMVTerminalGateway(
    private var logService: LogService?,
    private val expirationDateService: ExpirationDateService,
    private val converter: EMVToPinPadCommandConverter
) : EMVSmartTerminalGateway() {

    lateinit var gateway: InternalEMVTerminalGateway

    var isMagstripe = false

    private lateinit var getTimeStampOutput: String

    private lateinit var goOnChipOutput: String

    private lateinit var superChargeCommand: EMVCommands.V25.SCR

    private fun shouldFallBackToMagStripe(error: PinPadError) =
        listOf(PinPadError.FALLBACK, PinPadError.DUMB_CARD, PinPadError.NOT_FOUND_CARD_APPLICATION).contains(
            error
        )

    private fun shouldFallBackExceptToContacless(error: PinPadError) =
        when (error) {
            PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE,
            PinPadError.CONTACTLESS_FALLBACK,
            PinPadError.INVALID_DATA -> true
            else -> false
        }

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
        // An inserted card sends an empty product list and application code 99. Otherwise the list
        // is built and the code is 0.
        val products = if (paymentStartedByCardInserted) "" else assembleGCRProductList(paymentType, masterCardNewDebit)
        val (date, time) = getCurrentDateAndTime()
        val applicationCode = if (paymentStartedByCardInserted) 99 else 0
        aid(applicationCode)
        this.acquirer(acquirer)
        amount(superChargeCommand.amount()) // mesmo amount do inserido no SC
        this.products(products) // lista de produtos
        transactionDate(date.toInt())
        transactionTime(time.toInt())
        // The GET timestamp output must already be set and hold at least 10 characters. Otherwise
        // the lateinit access or the substring throws.
        lastTableLoadTimestamp(getTimeStampOutput.substring(0, 10).toLong())
        // Because of short-circuiting, tableRecord is only dereferenced when enableContactless is
        // true.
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
        val tags: MutableSet<String> =
            parseProductList(
                if (paymentType == Option.DEBIT.code) lop!!.debitProducts else lop!!.creditProducts
            )
        // When tableRecord is null, nothing is removed and the full lop list is returned.
        tableRecord?.forEach { record ->
            val tagProduct =
                "${record.acquirer}${record.registryId}" // concatena os dois primeiros campos da table que representam o produto
            // Keeps aidSize * 2 characters of the AID, so aidSize 7 keeps the first 14.
            val aid = record.aid.substring(0, record.aidSize * 2)
            if (shouldProductBeIgnoredInGcr(aid, record.applicationType, paymentType, masterCardNewDebit))
                // The removal runs even when logService is null, because also is called without a
                // safe call and still receives the null result.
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
        // Magstripe skips the GOC. The empty output keeps later reads of the lateinit
        // goOnChipOutput from throwing.
        if (isMagstripe) {
            goOnChipOutput = ""
            return true
        }
        val (sizeWithTags, emvTags) = findGocTags(getCardOutput)
        val acquirer = getRealAcquirer()
        val code = when (acquirer) {
            3 -> "33"
            4 -> "17"
            else -> "00"
        }
        val superChargeAmount = superChargeCommand.amount()
        // An amount entered by the user overrides the amount from the SC command.
        val transactionAmount = userInputAmount ?: superChargeAmount
        val command = converter.convert(
            EMVCommands.Shared.GOC().apply {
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
                emvTags?.also { optionalTags(it) }
            }
        )
        val result = gateway.terminal.execute(command!!)
        if (result is TerminalCommandExecutionResult.Fail) {
            gateway.dryRun(
                EMVCommands.Shared.CPF().apply { message(result.error.getErrorMessage().appError) }
            )
            // On failure goOnChipOutput is left unchanged, so it may still hold the output of an
            // earlier call.
            return false
        }
        goOnChipOutput = (result as TerminalCommandExecutionResult.OK).output
        if (gateway.terminal.type == TerminalType.Mobile) {
            sendMessageToTerminal(ErrorMessage("Processando", "   PROCESSANDO  "))
        }
        val checkExpirationDate = expirationDateService.checkExpirationDate(getCardOutput, goOnChipOutput)
        if (!checkExpirationDate) {
            gateway.dryRun(
                EMVCommands.Shared.CPF().apply { message("Cart\u00e3o com problema") }
            )
        }
        // An expired card returns false, but goOnChipOutput is kept.
        return checkExpirationDate
    }

    /**
     * Finds the GOC tag lists of the table record matching the registry id read from the GET card output.
     * @getCardOutput the registry id is taken from positions 7 to 9
     * @return the required tags, with the size prefix adjusted, and the optional tags
     */
    private fun findGocTags(getCardOutput: String): Pair<String, String?> {
        // The end index is exclusive, so characters 7 and 8 are read. A non-numeric pair throws
        // NumberFormatException.
        val appIdentifier = getCardOutput.substring(7, 9).toInt()
        var size: String = ""
        var tags: String? = null
        // This throws NoSuchElementException when no record has the registry id. When several
        // records match, only the first one's tags are used, because first stops there.
        tableRecord!!.first { (it.registryId == appIdentifier).also { matchs ->
            if (matchs) {
                size = it.requiredEmvTags
                tags = it.optionalEmvTags
            }
        } }
        // bumps the required tag list size by 3 and appends 9F228F when the size prefix is numeric
        val requiredTagsListSize = size.substring(0, 3)
            .toIntOrNull()?.let { it + 3 }?.toString()?.padStart(3, '0')
        // For example, size "012ABCD" becomes "015ABCD9F228F". If the first three characters are
        // not numeric, size is returned unchanged and nothing is appended.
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
        // For example, mposError "OK" gives "DSP002OK". The length is padded to three digits.
        val display = "DSP${message.mposError.length.toString().padStart(3, '0')}${message.mposError}"
        gateway.terminal.execute(PinPadCommands.DisplayEx(display))
    }
}
