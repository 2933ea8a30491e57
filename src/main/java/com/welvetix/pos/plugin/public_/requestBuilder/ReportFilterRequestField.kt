/*
 * Gives any Builder a chainable reportFilter setter, stored under the reportFilter key, plus a
 * static getter that reads it from a Request.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ReportFilterRequestField<T> : Builder {

    /**
     * Returns the receiver through an unchecked cast to T, so T must be the implementing builder.
     */
    fun reportFilter(value: ReportFilter): T = this.apply {
        fields[REPORT_FILTER_REQUEST_FIELD] = value
    } as T

    companion object GETTER {

        const val REPORT_FILTER_REQUEST_FIELD = "reportFilter"

        @JvmStatic
        fun reportFilter(request: Request) = request.opt<ReportFilter>(REPORT_FILTER_REQUEST_FIELD)
    }
}
