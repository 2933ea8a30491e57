/*
 * Writes a list of ClosedShiftsEntity into a builder's fields and reads it back from a Request
 * under one private key, so GETTER is the only reader.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.entity.ClosedShiftsEntity
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ListClosedShiftsEntityRequestField<T> : Builder {

    fun listClosedShiftsEntity(list: List<ClosedShiftsEntity>): T {
        fields[LIST_CLOSED_SHIFTS_ENTITY_REQUEST__VALUE] = list
        // The cast holds because each implementing builder names itself as T, which is what lets
        // these calls be chained.
        @Suppress("UNCHECKED_CAST")
        return this as T
    }

    companion object GETTER {
        private const val LIST_CLOSED_SHIFTS_ENTITY_REQUEST__VALUE = "list_closed_shifts_entity"

        @JvmStatic
        fun listClosedShiftsEntity(request: Request) = request.opt<List<ClosedShiftsEntity>?>(LIST_CLOSED_SHIFTS_ENTITY_REQUEST__VALUE, null)
    }
}
