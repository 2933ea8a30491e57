/*
 * Writes a list of TransactionEntity into a builder's fields and reads it back from a Request
 * under one private key, so GETTER is the only reader.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ListTransactionEntityRequestField<T> : Builder {

    fun listTransactionEntity(list: List<TransactionEntity>): T {
        fields[LIST_TRANSACTION_ENTITY_REQUEST__VALUE] = list
        // Chaining works because each implementing builder passes itself as T.
        @Suppress("UNCHECKED_CAST")
        return this as T
    }

    companion object GETTER {
        private const val LIST_TRANSACTION_ENTITY_REQUEST__VALUE = "list_transaction_entity"

        @JvmStatic
        fun listTransactionEntity(request: Request) = request.opt<List<TransactionEntity>?>(LIST_TRANSACTION_ENTITY_REQUEST__VALUE, null)
    }
}
