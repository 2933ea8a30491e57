/*
 * Service contract that turns seller and customer input into transaction data.
 */
package com.welvetix.pos.service.transactionparser

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.Service

interface TransactionParser : Service {
    fun parseTransactionData(data: ParseTransactionData): TransactionData
}
