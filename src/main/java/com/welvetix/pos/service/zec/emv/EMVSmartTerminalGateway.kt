/*
 * Holds the per-payment state that a smart-terminal gateway shares across its steps, on top of the
 * base gateway contract. That state covers card-insertion start, key, product and table data, plus
 * the amount and installments the user entered. Three nested records carry the parsed data.
 */
package com.welvetix.pos.service.zec.emv

abstract class EMVSmartTerminalGateway : EMVTerminalGateway() {
    var paymentStartedByCardInserted: Boolean = false
    var dwk: DWKData? = null
    var lop: LOPData? = null
    var tableRecord: Iterable<TableRecord>? = null
    var userInputAmount: Long? = null
    var userInputInstallments: Long? = null
    var isCreditWithInstallments = false

    /**
     * This is true only when dwk and lop are set and tableRecord holds at least one record.
     * count() walks the whole Iterable on every read, and an empty table counts as missing data.
     */
    protected val hasNeededData: Boolean
        get() = (dwk != null
            && lop != null
            && tableRecord != null
            && tableRecord!!.count() != 0)

    data class DWKData(
        val encryptionMode: Int,
        val publicKey: String,
        val publicKeyExponent: String
    )

    data class LOPData(
        val creditProductsLength: Int,
        val creditProducts: String,
        val debitProductsLength: Int,
        val debitProducts: String
    )

    data class TableRecord(
        val registryId: Int,
        val requiredEmvTags: String,
        val optionalEmvTags: String?,
        val contactlessEnabled: Boolean,
        val acquirer: String,
        val aidSize: Int,
        val aid: String,
        val applicationType: String,
        val realAcquirer: Int
    )
}
