/*
 * Lets a request builder store a transaction-id callback under one fixed key in its fields. The
 * static getter reads that value back from a built Request using the same key.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

interface TransactionIdCallbackRequestField<T> : Builder {

    data class transactionIdData(val data: String)

    companion object GETTER {
        @JvmStatic
        fun transactionIdCallback(request: Request): Callback<transactionIdData>? {
            return request.opt(TRANSACTIONID_CALLBACK_REQUEST_FIELD__CALLBACK)
        }
        const val TRANSACTIONID_CALLBACK_REQUEST_FIELD__CALLBACK = "transactionId_CallBack"
    }

    fun transactionIdCallback(callback: Callback<transactionIdData>): T {
        fields[TRANSACTIONID_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        // Returns the builder itself as T so that setter calls can be chained.
        return this as T
    }
}
