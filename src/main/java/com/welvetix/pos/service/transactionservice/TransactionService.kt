/*
 * Contract for opening a transaction context bound to a given database.
 */
package com.welvetix.pos.service.transactionservice

import com.welvetix.pos.service.Service
import com.welvetix.pos.service.datastore.Database

interface TransactionService : Service {
    fun open(database: Database): TransactionContext
}
