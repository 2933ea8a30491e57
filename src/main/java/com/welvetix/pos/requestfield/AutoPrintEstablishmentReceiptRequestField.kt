/*
 * Sets or reads a Boolean under the "autoPrint" key, which controls automatic printing of the
 * establishment receipt.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface AutoPrintEstablishmentReceiptRequestField<T> : Builder {

    companion object GETTER {
        private const val AUTO_PRINT_ESTABLISHMENT_RECEIPT_FIELD_REQUEST = "autoPrint"

        @JvmStatic
        fun autoPrintEstablishmentReceipt(request: Request): Boolean =
            request.opt(AUTO_PRINT_ESTABLISHMENT_RECEIPT_FIELD_REQUEST, true)
    }

    fun autoPrintEstablishmentReceipt(value: Boolean): T {
        fields[AUTO_PRINT_ESTABLISHMENT_RECEIPT_FIELD_REQUEST] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
