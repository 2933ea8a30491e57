/*
 * Result type of the ReportRequestBuilder callback, wrapping one ReportData.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.service.report.ReportData

data class ReportResponse(

    @Suppress("MemberVisibilityCanBePrivate")
    val reportData: ReportData
)
