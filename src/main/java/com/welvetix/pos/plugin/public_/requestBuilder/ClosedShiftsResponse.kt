/*
 * Result type of the ClosedShiftsRequestBuilder callback, holding the closed shifts as a list.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.service.report.ReportContext

data class ClosedShiftsResponse(

    @Suppress("MemberVisibilityCanBePrivate")
    val shiftsList: List<ReportContext.ClosedShifts>
)
