/*
 * Lets a builder write a transaction id string into its fields under a fixed key. The static
 * getter reads it back from a Request as a nullable String.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface TransactionIdRequestField<T> : Builder {

    companion object GETTER {
        @JvmStatic
        fun transactionId(request: Request): String? {
            return request.opt(TRANSACTION_ID_REQUEST_FIELD__ID)
        }
        const val TRANSACTION_ID_REQUEST_FIELD__ID = "transaction_id"
    }

    fun transactionId(id: String): T {
        fields[TRANSACTION_ID_REQUEST_FIELD__ID] = id
        return this as T
    }
}
