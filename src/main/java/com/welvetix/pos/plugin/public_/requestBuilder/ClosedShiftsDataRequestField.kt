/*
 * Gives any Builder a chainable closedShiftsReportData setter, plus a static getter that reads the
 * same key back from a Request.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ClosedShiftsDataRequestField<T> : Builder {

    /**
     * apply writes into the Builder's fields and returns the receiver. The cast to T is unchecked,
     * so T must be the implementing builder's own type.
     */
    fun closedShiftsReportData(value: ClosedShiftsReportData): T = this.apply {
        fields[CLOSED_SHIFTS_REPORT_DATA_REQUEST_FIELD] = value
    } as T

    companion object GETTER {

        const val CLOSED_SHIFTS_REPORT_DATA_REQUEST_FIELD = "closedShiftsData"

        @JvmStatic
        fun closedShiftsReportData(request: Request) =
            request.opt<ClosedShiftsReportData>(CLOSED_SHIFTS_REPORT_DATA_REQUEST_FIELD)
    }
}
