/*
 * Input for parsing a transaction: seller and customer text plus an optional payment type.
 */
package com.welvetix.pos.service.transactionparser

import com.welvetix.pos.type.Option

data class ParseTransactionData(
    val sellerData: String,
    val customerData: String,
    val paymentType: Option?
)
