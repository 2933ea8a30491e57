/*
 * Creates a new transaction context for each database and hands each one the configuration service
 * this service was built with.
 */
package com.welvetix.pos.service.transactionservice

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database

class InternalTransactionService(
    private val configurationService: ConfigurationService
) : TransactionService {

    override fun open(database: Database): TransactionContext {
        return TransactionContext(database, configurationService)
    }
}
