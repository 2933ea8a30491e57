/*
 * Runs transaction maintenance against one database and reads the current session's terminal from
 * the configuration service when cancelling.
 */
package com.welvetix.pos.service.transactionservice

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.report.cancelTransactionOnDb

class TransactionContext(
    private val database: Database,
    private val configurationService: ConfigurationService
) {

    fun cancelTransaction(transactionData: TransactionData): TransactionData {
        val processedTransaction = cancelTransactionOnDb(
            database = database,
            transactionData = transactionData,
            terminal = configurationService.session.terminal
        )
        // If the database step returns nothing, the input transaction is returned unchanged.
        return processedTransaction?.transactionData ?: transactionData
    }

    /**
     * Clears both transaction records and shift records through the database statement object,
     * transactions first.
     */
    fun pruneTransactionRecords() {
        database.statement.pruneTransactions()
        database.statement.pruneShifts()
    }

    fun deleteTableLoad(
        serialNumber: String,
        index: Int
    ) {
        database.statement.resetTableLoad(serialNumber, index)
    }
}
