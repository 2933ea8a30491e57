/*
 * Mixin that stores a Printer.PrintData in a builder's fields under one private key, with a static
 * getter that reads it back from the built Request under the same key.
 */
package com.welvetix.pos.plugin.smartpos.requestField

import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface PrintDataRequestField<T> : Builder {
    fun printData(printData: Printer.PrintData): T {
        fields.put(PRINT_DATA_FIELD_REQUEST__VALUE, printData)
        // The unchecked cast holds only if T is the implementing builder's own type.
        return this as T
    }

    companion object GETTER {
        private const val PRINT_DATA_FIELD_REQUEST__VALUE = "printData"

        @JvmStatic
        fun printData(request: Request): Printer.PrintData? {
            // Yields null when the field was never set.
            return request.opt<Printer.PrintData?>(PRINT_DATA_FIELD_REQUEST__VALUE, null)
        }
    }
}
