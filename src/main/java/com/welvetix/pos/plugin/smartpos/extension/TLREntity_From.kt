/*
 * Copies the values of an EMV TLR command into this TLREntity and stores many of them as Ints. It
 * then sets the terminal serial and the real acquirer from the arguments. The receiver is mutated
 * and returned, so it can be chained right after constructing an entity.
 */
package com.welvetix.pos.plugin.smartpos.extension

import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.service.zec.emv.EMVCommands

/**
 * Fields are assigned one after another, so if a conversion throws partway, the entity is left
 * partly updated.
 */
fun TLREntity.from(command: EMVCommands.Shared.TLR, terminal: String, realAcq: Int?): TLREntity {
    this.position = command.position().toInt()
    this.bcSize = command.bcSize().toInt()
    this.tableId = command.tableId().toInt()
    this.acquirer = command.acquirer().toInt()
    this.registryId = command.registryId().toInt()
    this.aidSize = command.aidSize().toInt()
    // The AID, version numbers, capabilities, action codes and limits are stored as the command
    // returns them, with no conversion.
    this.aid = command.aid()
    this.applicationType = command.applicationType().toInt()
    this.applicationAcqName = command.applicationAcqName()
    this.emvApplicationPattern = command.emvApplicationPattern().toInt()
    this.applicationVersionNumber1 = command.applicationVersionNumber1()
    this.applicationVersionNumber2 = command.applicationVersionNumber2()
    this.applicationVersionNumber3 = command.applicationVersionNumber3()
    // Country code, currency code and exponent are stored as Ints, so any leading zeros are not
    // kept.
    this.terminalCountryCode = command.terminalCountryCode().toInt()
    this.transactionCurrencyCode = command.transactionCurrencyCode().toInt()
    this.transactionCurrencyExponent = command.transactionCurrencyExponent().toInt()
    this.merchantIdentifier = command.merchantIdentifier()
    this.merchantCategoryCode = command.merchantCategoryCode()
    this.terminalId = command.terminalId()
    this.terminalCapabilities = command.terminalCapabilities()
    this.additionalTerminalCapabilities = command.additionalTerminalCapabilities()
    this.terminalType = command.terminalType().toInt()
    this.terminalActionCodeDefault = command.terminalActionCodeDefault()
    this.terminalActionCodeDenial = command.terminalActionCodeDenial()
    this.terminalActionCodeOnline = command.terminalActionCodeOnline()
    this.terminalFloorLimit = command.terminalFloorLimit()
    this.transactionCategoryCode = command.transactionCategoryCode()
    this.contactlessAction = command.contactlessAction()
    this.terminalHandlingCapacityForReferredAID = command.terminalHandlingCapacityForReferredAID().toInt()
    this.terminalReaderCtlsTransactionLimit = command.terminalReaderCtlsTransactionLimit()
    this.terminalReaderCtlsTransactionFloorLimit = command.terminalReaderCtlsTransactionFloorLimit()
    this.terminalReaderCVMRequiredLimit = command.terminalReaderCVMRequiredLimit()
    this.payPassMagStripeApplicationVersionNumber =
        command.payPassMagStripeApplicationVersionNumber()
    this.ctlsApplicationSelectionMethod = command.ctlsApplicationSelectionMethod().toInt()
    this.tDol = command.tdol()
    this.dDol = command.ddol()
    this.authorizationResponseCodes = command.authorizationResponseCodes()
    this.terminalActionCodeCtlsDefault = command.terminalActionCodeCtlsDefault()
    this.terminalActionCodeCtlsDenial = command.terminalActionCodeCtlsDenial()
    this.terminalActionCodeCtlsOnline = command.terminalActionCodeCtlsOnline()
    this.requiredEmvFlags = command.requiredEmvFlagsSize()
    this.optionalEmvFlags = command.optionalSize()
    // A null realAcq is stored as 0; acquirer, set above, still comes from the command itself.
    this.realAcquirer = realAcq ?: 0
    // The terminal argument becomes the entity's serialNumber, which ties the record to that
    // terminal.
    this.serialNumber = terminal
    return this
}
