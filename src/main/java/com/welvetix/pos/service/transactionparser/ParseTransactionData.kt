package com.welvetix.pos.service.transactionparser

import com.welvetix.pos.type.Option

/**
 * Input for TransactionParser: both receipt texts and an optional Option.
 */
data class ParseTransactionData(
    val sellerReceipt: String,
    val customerReceipt: String,
    val option: Option?
)
