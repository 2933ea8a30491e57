/*
 * Rewrites six EMV command types so that their acquirer, locale or product-tag fields carry a
 * per-terminal index in place of the incoming value. On every call, run reads that index from the
 * database through getFinalIndex and stores it in finalIndex. It then dispatches by runtime type
 * to an assemble method, which builds a fresh command and copies every other field from the
 * original. GCR and TLI also save the incoming acquirer, as an integer, in gateway.realAcquirer
 * before it is overwritten. Commands of any other type come back as the same object.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.GCR
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.GTS
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.LOP
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLI
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLR
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLX

/**
 * finalIndex is shared mutable state: run writes it and the assemble methods read it. Each
 * assemble call therefore depends on the value set by the run call that dispatched it.
 */
class MultiSellerAssistant(
    private val database: Database,
    private val gateway: InternalEMVTerminalGateway
) {
    /**
     * Both services may be null and are only reached through safe calls. A missing log service
     * just skips logging, and a missing session makes the terminal lookup use an empty string.
     */
    private val configurationService = gateway.configurationService
    private val logService = gateway.logService
    /**
     * The assemble methods unwrap this with !!, so they must only run after run has assigned it.
     */
    private var finalIndex: Int? = null

    fun run(command: EMVCommand): EMVCommand {
        logService?.log("ZoopFoundationPlugin", "handleMultiSeller called")

        // The index is read from the database again on each call, so a newly saved terminal index
        // applies from the next command on.
        finalIndex = getFinalIndex() ?: return command

        logService?.log("ZoopFoundationPlugin", "finalIndex: $finalIndex")

        var newCommand = command

        // A command matching none of these six types leaves newCommand as the original object. The
        // six types match multiSellerCommandSet.
        when(command) {
            is GCR -> { newCommand = assembleGCR(command)}
            is GTS -> { newCommand = assembleGTS()}
            is LOP -> { newCommand = assembleLOP(command)}
            is TLI -> { newCommand = assembleTLI(command)}
            is TLR -> { newCommand = assembleTLR(command)}
            is TLX -> { newCommand = assembleTLX(command)}
        }

        return newCommand
    }

    private fun getFinalIndex(): Int? {
        // Source order is: the index saved for this terminal, else the last table index plus one,
        // else 1. A terminal-saved 99 becomes 1, but a derived 99 (last table index 98) stays 99.
        val currentIndexForTerminal =
            database.statement.currentIndexSavedForTerminal(configurationService?.session?.terminal ?: "")
        // This equals currentIndexForTerminal whenever that is present. The lastIndexSaved?.inc()
        // branch below therefore only runs when the terminal has no saved index.
        val lastIndexSaved =
            currentIndexForTerminal ?: database.statement.lastTableIndexSaved()

        // A terminal that already reached index 99 wraps back to 1, and so does a derived index
        // past 99, which would no longer fit two digits
        val finalIndex =
            (currentIndexForTerminal ?: lastIndexSaved?.inc() ?: 1)
                .let {
                    // Examples: saved 99 gives 1; none saved and last table index 7 gives 8; none
                    // saved and last table index 99 gives 1; nothing saved anywhere gives 1.
                    if (currentIndexForTerminal != null && it == 99 || it > 99)
                        1
                    else it
                }

        logService?.log("ZoopFoundationPlugin", "currentIndexForTerminal: $currentIndexForTerminal")
        logService?.log("ZoopFoundationPlugin", "lastIndexSaved: $lastIndexSaved")

        return finalIndex
    }

    /**
     * The original acquirer is saved in gateway.realAcquirer before the new GCR replaces it with
     * finalIndex.
     */
    private fun assembleGCR(command: GCR): EMVCommand {
        gateway.realAcquirer = command.acquirer().toInt()

        val modifiedProducts = StringBuilder()

        // The product string is read as consecutive 4-character tags. A final chunk of one
        // character would make substring(2) below throw.
        val productTags = command.products().chunked(4)
        // Example: index 7 pads to "07", so tag "0312" becomes "0712". getFinalIndex maps anything
        // above 99 to 1, so the padded index stays two characters for indices up to 99.
        val finalIndexStr = finalIndex
            .toString()
            .padStart(2, '0')

        // Each product tag gets its two leading acquirer digits replaced by the final index
        productTags.forEach {
            modifiedProducts.append(finalIndexStr).append(it.substring(2))
        }

        // Only acquirer and products differ from the input; every other field is copied as
        // received.
        return GCR().apply {
            acquirer(finalIndex!!)
            AID(command.AID())
            amount(command.amount())
            transactionDate(command.transactionDate())
            transactionTime(command.transactionTime())
            lastTableLoadTimestamp(command.lastTableLoadTimestamp())
            products(modifiedProducts.toString())
            contactlessEnabled(command.contactlessEnabled())
        }
    }

    /**
     * No field of the incoming GTS is read; the outgoing one carries only finalIndex as its
     * locale.
     */
    private fun assembleGTS(): EMVCommand = GTS().apply {
        locale(finalIndex!!)
    }

    /**
     * Credit and debit lists get the same two-digit prefix rewrite as GCR products, but LOP does
     * not touch gateway.realAcquirer. The length fields are copied unchanged, which holds because
     * each rewritten tag keeps four characters.
     */
    private fun assembleLOP(command: LOP): EMVCommand {
        val modifiedCreditProducts = StringBuilder()
        val modifiedDebitProducts = StringBuilder()

        command
            .creditProducts()
            .chunked(4)
            .forEach {
                modifiedCreditProducts.append(
                    it.replaceRange(
                        0, 2,
                        finalIndex
                            .toString()
                            .padStart(2, '0')
                    )
                )
            }

        command
            .debitProducts()
            .chunked(4)
            .forEach {
                modifiedDebitProducts.append(
                    it.replaceRange(
                        0, 2,
                        finalIndex
                            .toString()
                            .padStart(2, '0')
                    )
                )
            }

        return LOP().apply {
            creditProductsLength(command.creditProductsLength())
            creditProducts(modifiedCreditProducts.toString())
            debitProductsLength(command.debitProductsLength())
            debitProducts(modifiedDebitProducts.toString())
        }
    }

    /**
     * Like GCR, this saves the original acquirer in gateway.realAcquirer, then sends finalIndex as
     * the acquirer with the timestamp copied.
     */
    private fun assembleTLI(command: TLI): EMVCommand  {
        gateway.realAcquirer = command.acquirer().toInt()
        return TLI().apply {
            acquirer(finalIndex!!)
            timestamp(command.timestamp())
        }
    }

    /**
     * Every TLR field is copied except acquirer, which becomes finalIndex. A field not listed here
     * is left at whatever a new TLR() holds.
     */
    private fun assembleTLR(command: TLR): EMVCommand {
        return TLR().apply {
            length(command.length())
            position(command.position())
            bcSize(command.bcSize())
            tableId(command.tableId())
            acquirer(finalIndex!!)
            registryId(command.registryId())
            aidSize(command.aidSize())
            aid(command.aid())
            applicationType(command.applicationType())
            applicationAcqName(command.applicationAcqName())
            emvApplicationPattern(command.emvApplicationPattern())
            applicationVersionNumber1(command.applicationVersionNumber1())
            applicationVersionNumber2(command.applicationVersionNumber2())
            applicationVersionNumber3(command.applicationVersionNumber3())
            terminalCountryCode(command.terminalCountryCode())
            transactionCurrencyCode(command.transactionCurrencyCode())
            transactionCurrencyExponent(command.transactionCurrencyExponent())
            merchantIdentifier(command.merchantIdentifier())
            merchantCategoryCode(command.merchantCategoryCode())
            terminalId(command.terminalId())
            terminalCapabilities(command.terminalCapabilities())
            additionalTerminalCapabilities(command.additionalTerminalCapabilities())
            terminalType(command.terminalType())
            terminalActionCodeDefault(command.terminalActionCodeDefault())
            terminalActionCodeDenial(command.terminalActionCodeDenial())
            terminalActionCodeOnline(command.terminalActionCodeOnline())
            terminalFloorLimit(command.terminalFloorLimit())
            transactionCategoryCode(command.transactionCategoryCode())
            contactlessAction(command.contactlessAction())
            terminalHandlingCapacityForReferredAID(command.terminalHandlingCapacityForReferredAID())
            terminalReaderCtlsTransactionLimit(command.terminalReaderCtlsTransactionLimit())
            terminalReaderCtlsTransactionFloorLimit(command.terminalReaderCtlsTransactionFloorLimit())
            terminalReaderCVMRequiredLimit(command.terminalReaderCVMRequiredLimit())
            payPassMagStripeApplicationVersionNumber(command.payPassMagStripeApplicationVersionNumber())
            ctlsApplicationSelectionMethod(command.ctlsApplicationSelectionMethod())
            tdol(command.tdol())
            ddol(command.ddol())
            authorizationResponseCodes(command.authorizationResponseCodes())
            terminalActionCodeCtlsDefault(command.terminalActionCodeCtlsDefault())
            terminalActionCodeCtlsDenial(command.terminalActionCodeCtlsDenial())
            terminalActionCodeCtlsOnline(command.terminalActionCodeCtlsOnline())
            requiredEmvFlagsSize(command.requiredEmvFlagsSize())
            optionalSize(command.optionalSize())
        }
    }

    /**
     * Same pattern as TLR: all CAPK record fields are copied, and only acquirer is replaced by
     * finalIndex.
     */
    private fun assembleTLX(command: TLX): EMVCommand = TLX().apply {
        position(command.position())
        bcSize(command.bcSize())
        tableId(command.tableId())
        acquirer(finalIndex!!)
        registryId(command.registryId())
        registeredAppProviderId(command.registeredAppProviderId())
        capkidx(command.capkidx())
        bcIgnored(command.bcIgnored())
        capkExponentSize(command.capkExponentSize())
        capkExponent(command.capkExponent())
        capkModulusSize(command.capkModulusSize())
        capkModulus(command.capkModulus())
        checkSumStatus(command.checkSumStatus())
        checkSumPubKey(command.checkSumPubKey())
        bcUnusable(command.bcUnusable())
    }
}
