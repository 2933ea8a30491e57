/*
 * Lets a builder store a callback that receives a UserSelection of VoidTransaction values under a
 * fixed key. The static getter retrieves it from a built Request, and both sides share the
 * constant key.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.collection.VoidTransaction
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

interface VoidTransactionCallbackRequestField<T> : Builder {

    companion object GETTER {
        @JvmStatic
        fun voidTransactionCallback(request: Request): Callback<UserSelection<VoidTransaction>>? {
            return request.opt(VOID_TRANSACTION_CALLBACK_REQUEST_FIELD__CALLBACK)
        }
        const val VOID_TRANSACTION_CALLBACK_REQUEST_FIELD__CALLBACK = "void_transaction_callback"
    }

    /**
     * Each call replaces the callback stored under this key, so the last call wins; returns the
     * builder as T for chaining.
     */
    fun voidTransactionCallback(callback: Callback<UserSelection<VoidTransaction>>): T {
        fields[VOID_TRANSACTION_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        return this as T
    }
}
