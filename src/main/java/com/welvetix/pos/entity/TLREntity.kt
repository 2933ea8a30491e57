/*
 * Holds one record of EMV terminal and application parameters. It covers the application
 * identifier and its size, the acquirer and table identifiers, country and currency codes,
 * merchant and terminal identifiers, and terminal action codes for contact and contactless use. It
 * also holds contactless transaction, floor and CVM limits and the DOL strings. The class has no
 * logic of its own, and every property is a mutable var.
 */
package com.welvetix.pos.entity

import com.welvetix.pos.service.datastore.annotation.Entity

/**
 * Every property has a default, so a record can be built with no arguments and filled in field by
 * field. Numeric fields start at -1, text fields at an empty string, and id at null. Being a data
 * class, equals, hashCode and copy cover all the properties, id included.
 */
@Entity
data class TLREntity(
    var id: Int? = null,
    var position: Int = -1,
    var bcSize: Int = -1,
    var tableId: Int = -1,
    var acquirer: Int = -1,
    var registryId: Int = -1,
    var aidSize: Int = -1,
    var aid: String = "",
    var applicationType: Int = -1,
    var applicationAcqName: String = "",
    var emvApplicationPattern: Int = -1,
    var applicationVersionNumber1: String = "",
    var applicationVersionNumber2: String = "",
    var applicationVersionNumber3: String = "",
    var terminalCountryCode: Int = -1,
    var transactionCurrencyCode: Int = -1,
    var transactionCurrencyExponent: Int = -1,
    var merchantIdentifier: String = "",
    var merchantCategoryCode: String = "",
    var terminalId: String = "",
    var terminalCapabilities: String = "",
    var additionalTerminalCapabilities: String = "",
    var terminalType: Int = -1,
    var terminalActionCodeDefault: String = "",
    var terminalActionCodeDenial: String = "",
    var terminalActionCodeOnline: String = "",
    var terminalFloorLimit: String = "",
    var transactionCategoryCode: String = "",
    var contactlessAction: String = "",
    var terminalHandlingCapacityForReferredAID: Int = -1,

    var terminalReaderCtlsTransactionLimit: String = "",
    var terminalReaderCtlsTransactionFloorLimit: String = "",
    var terminalReaderCVMRequiredLimit: String = "",
    var payPassMagStripeApplicationVersionNumber: String = "",
    var ctlsApplicationSelectionMethod: Int = -1,
    var tDol: String = "",
    var dDol: String = "",
    var authorizationResponseCodes: String = "",

    var terminalActionCodeCtlsDefault: String = "",
    var terminalActionCodeCtlsDenial: String = "",
    var terminalActionCodeCtlsOnline: String = "",
    var requiredEmvFlags: String = "",
    var optionalEmvFlags: String = "",
    var serialNumber: String = "",
    var realAcquirer: Int = -1
)
