/*
 * ReportService whose open binds a Database and a serial number into a new ReportContext.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.service.datastore.Database

class InternalReportService : ReportService {

    override fun open(database: Database, serialNumber: String): ReportContext {
        return ReportContext(
            database = database,
            serialNumber = serialNumber
        )
    }
}
