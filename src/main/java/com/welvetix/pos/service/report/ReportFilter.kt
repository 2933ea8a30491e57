/*
 * Report period: an optional preset and dates, with times defaulting to 00:00 and 23:59, which
 * spans whole days.
 */
package com.welvetix.pos.service.report

data class ReportFilter(
    val threshold: ReportThreshold? = null,
    val fromDate: DateParameters? = null,
    val fromTime: TimeParameters = TimeParameters(0, 0),
    val toDate: DateParameters? = null,
    val toTime: TimeParameters = TimeParameters(23, 59)
)
