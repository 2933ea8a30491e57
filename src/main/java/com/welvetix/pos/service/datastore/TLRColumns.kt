/*
 * Names the columns of a TLR record as string constants, so code that reads or writes those rows
 * shares one spelling per field. The object is internal, so only this module can see it. The
 * constant's value, not its Kotlin name, is the column name. Renaming a constant leaves the stored
 * name unchanged, while editing a value changes which column is read or written.
 */
package com.welvetix.pos.service.datastore

internal object TLRColumns {
    const val ID = "id"
    const val ACQUIRER = "acquirer"
    const val APP_ACQ_NAME = "applicationAcqName"
    const val TERMINAL_ID = "terminalId"
    const val MERCHANT_CAT_CODE = "merchantCategoryCode"
    const val MERCHANT_ID = "merchantIdentifier"
    const val CTLS_APP_SELECTION = "ctlsApplicationSelectionMethod"
    const val TERMINAL_FLOOR_LIMIT = "terminalFloorLimit"
    const val TERMINAL_READER_CTLS_F_LIMIT = "terminalReaderCtlsTransactionFloorLimit"
    const val TERMINAL_READER_CTLS_T_LIMIT = "terminalReaderCtlsTransactionLimit"
    const val TERMINAL_READER_CVM_REQ_LIMIT = "terminalReaderCVMRequiredLimit"
    const val TERMINAL_ACTION_CODE_ONLINE = "terminalActionCodeOnline"
    const val TERMINAL_ACTION_CODE_DENIAL = "terminalActionCodeDenial"
    const val TERMINAL_ACTION_CODE_DEFAULT = "terminalActionCodeDefault"
    const val AID = "aid"
    const val TABLE_ID = "tableId"
    const val POSITION = "position"
    /**
     * There are three separate version-number columns, suffixed 1 to 3.
     */
    const val APP_VERSION_NUMBER1 = "applicationVersionNumber1"
    const val APP_VERSION_NUMBER2 = "applicationVersionNumber2"
    const val APP_VERSION_NUMBER3 = "applicationVersionNumber3"
    const val TERMINAL_COUNTRY_CODE = "terminalCountryCode"
    const val AID_SIZE = "aidSize"
    const val T_DOL = "tDol"
    const val D_DOL = "dDol"
    const val TERMINAL_TYPE = "terminalType"
    const val TERMINAL_CAPABILITIES = "terminalCapabilities"
    const val ADD_TERMINAL_CAPABILITIES = "additionalTerminalCapabilities"
    const val BC_SIZE = "bcSize"
    const val APP_TYPE = "applicationType"
    const val EMV_APP_PATTERN = "emvApplicationPattern"
    const val OPT_EMV_FLAGS = "optionalEmvFlags"
    /**
     * This is the only value here that starts with an uppercase letter, so keep its case exactly
     * as written wherever the name is matched.
     */
    const val REQ_EMV_FLAGS = "RequiredEmvFlags"
    const val REGISTRY_ID = "registryId"
    const val TERMINAL_AC_CODE_CTLS_DENIAL = "terminalActionCodeCtlsDenial"
    const val TERMINAL_AC_CODE_CTLS_DEFAULT = "terminalActionCodeCtlsDefault"
    const val TERMINAL_AC_CODE_CTLS_ONLINE = "terminalActionCodeCtlsOnline"
    const val CONTACTLESS_ACTION = "contactlessAction"
    /**
     * The constant's name is shortened differently from its value, so search for the value string
     * when tracing where this column is used.
     */
    const val AUTO_RESP_CODES = "authorizationResponseCodes"
    const val TRANSACTION_CATEGORY_CODE = "transactionCategoryCode"
    const val TERMINAL_HANDLING_REF_AID = "terminalHandlingCapacityForReferredAID"
    const val TRANSACTION_CURRENCY_CODE = "transactionCurrencyCode"
    const val TRANSACTION_CURRENCY_EXP = "transactionCurrencyExponent"
    const val PAY_PASS_MAGSTRIPE = "payPassMagStripeApplicationVersionNumber"
    const val SERIAL_NUMBER = "serialNumber"
    const val REAL_ACQ = "realAcquirer"
}
