package com.welvetix.pos.service.report

import com.welvetix.pos.service.Service
import com.welvetix.pos.service.datastore.Database

/**
 * The same serial number is stored as serialNumber on the report rows.
 */
interface ReportService : Service {
    /**
     * Open a report context for data consumption.
     */
    fun open(database: Database, serialNumber: String): ReportContext
}
