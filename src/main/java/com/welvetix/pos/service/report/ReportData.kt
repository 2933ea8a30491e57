/*
 * Bundles up to four optional report sections (consolidated, detailed, closed-shift and
 * unsuccessful-transaction); each defaults to null, so a result carries only the sections that
 * were filled in.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ConsolidatedReportData
import com.welvetix.pos.collection.DetailedReportData
import com.welvetix.pos.collection.UnsuccessfulTransactionsReportData

data class ReportData(
    val consolidatedReportData: ConsolidatedReportData? = null,
    val detailedReportData: DetailedReportData? = null,
    val closedShiftsReportData: ClosedShiftsReportData? = null,
    val unsuccessfulTransactionsReportData: UnsuccessfulTransactionsReportData? = null
)
