/*
 * Records a ReceiptType on a request builder. The key is private, so the static getter here, which
 * passes null as the fallback, is the shown way to read it back.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface ReceiptTypeRequestField<T>: Builder {

    companion object GETTER {
        private const val RECEIPT_TYPE_FIELD_REQUEST__VALUE = "receiptType"

        @JvmStatic
        fun receiptType(request: Request): ReceiptType? = request.opt(RECEIPT_TYPE_FIELD_REQUEST__VALUE, null)
    }

    fun receiptType(receiptType: ReceiptType): T {
        fields[RECEIPT_TYPE_FIELD_REQUEST__VALUE] = receiptType
        return this as T
    }
}
