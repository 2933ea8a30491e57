/*
 * Decides which product tags and AID records a GCR keeps, based on payment type and a preference
 * between MasterCard debit and default credit AIDs. parseProductList splits a product string into
 * 4-character tags, and assembleProductListFromProductTagSet joins them back.
 * shouldProductBeIgnoredInGcr combines the application-type check with the MasterCard priority
 * rule.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.type.Option

/**
 * Duplicate tags collapse to one. mutableSetOf keeps first-seen order, so "01020102" parses to
 * {"0102"} and joins back to "0102".
 */
fun parseProductList(productListAsStr: String): MutableSet<String> {
    val productTagSet = mutableSetOf<String>()
    for (productTag in productListAsStr.chunked(4)) {
        productTagSet += productTag
    }
    return productTagSet
}

/**
 * Voucher and debit match application type "02", and credit with or without installments matches
 * "01". Any other payment type matches nothing.
 */
fun doesAidRecordApplicationTypeMatchPaymentType(aidApplicationType: String, paymentType: Int): Boolean {
    return when {
        (paymentType == Option.VOUCHER.code) || (paymentType == Option.DEBIT.code) -> aidApplicationType == "02"
        (paymentType == Option.CREDIT.code) || (paymentType == Option.CREDIT_WITH_INSTALLMENTS.code) -> aidApplicationType == "01"
        else -> false
    }
}


fun doesAidMatchMasterCardNewDebit(aid: String): Boolean {
    val masterCardNewDebitAids = listOf(
        "A0000000041010D07612",
        "A0000000041010D07613"
    )
    return aid in masterCardNewDebitAids
}

fun doesAidMatchMasterCardDefaultCredit(aid: String): Boolean {
    return aid == "A0000000041010"
}

/**
 * AIDs outside both MasterCard groups always pass. Otherwise the flag picks the winner: when set,
 * the D07612/D07613 AIDs pass and "A0000000041010" fails; when clear, the reverse.
 */
fun doesProductSatisfyMasterCardNewDebitPriorityRule(productAid: String, prioritizeMasterCardNewDebit: Boolean): Boolean {
    val containsMasterCardNewDebit = doesAidMatchMasterCardNewDebit(productAid)
    val containsMasterCardDefaultCredit = doesAidMatchMasterCardDefaultCredit(productAid)

    if (!containsMasterCardNewDebit && !containsMasterCardDefaultCredit) {
        return true
    }

    if (prioritizeMasterCardNewDebit) {
        return containsMasterCardNewDebit
    }

    return containsMasterCardDefaultCredit
}

/**
 * A true result means ignore. The application-type check runs first, so a mismatched type is
 * ignored whatever its AID.
 */
fun shouldProductBeIgnoredInGcr(
    productAid: String,
    productApplicationType: String,
    paymentType: Int,
    prioritizeMasterCardNewDebit: Boolean
): Boolean {
    if (!doesAidRecordApplicationTypeMatchPaymentType(productApplicationType, paymentType)) {
        return true
    }
    return !doesProductSatisfyMasterCardNewDebitPriorityRule(productAid, prioritizeMasterCardNewDebit)
}

fun assembleProductListFromProductTagSet(productTags: Set<String>): String {
    val productsStrBuilder = StringBuilder()
    for (tag in productTags) {
        productsStrBuilder.append(tag)
    }
    return productsStrBuilder.toString()
}
