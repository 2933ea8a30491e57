/*
 * Tests the "payments" database through its statement and the report helpers. It covers storing
 * per serial, reading the latest row, period queries, cancelling through TransactionContext,
 * closing shifts, the consolidated summary, and failed transactions. sale() builds a
 * TransactionEntity with fixed fields, and only the value, hour, status, serial and date vary.
 * Dates go in as yyyy-MM-dd and are expected back as dd/MM/yyyy.
 */
package com.welvetix.pos.service.datastore

import org.robolectric.RuntimeEnvironment
import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ClosedShiftsReportSummary
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.service.configuration.InternalConfigurationService
import com.welvetix.pos.service.log.InternalLogService
import com.welvetix.pos.service.log.InternalLogger
import com.welvetix.pos.service.preferences.InternalPreferencesService
import com.welvetix.pos.service.preferences.storage.MemoryStorage
import com.welvetix.pos.service.report.DateParameters
import com.welvetix.pos.service.report.ReportContext
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.ReportThreshold
import com.welvetix.pos.service.report.getClosedShiftFilter
import com.welvetix.pos.service.report.getTransactionsInPeriodByStatus
import com.welvetix.pos.service.report.getUnsuccessfulTransactionsInPeriod
import com.welvetix.pos.service.report.TimeParameters
import com.welvetix.pos.service.transactionservice.TransactionContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentsDatastoreTest {
    private val configuration = InternalConfigurationService(InternalPreferencesService(MemoryStorage()))
    /**
     * The database is built on the Robolectric application with an empty configuration block. Its
     * statement runs the inserts and lookups.
     */
    private val database: Database = InternalDataStoreService(
        RuntimeEnvironment.getApplication(), configuration, InternalLogService(InternalLogger(), configuration)
    ).createDatabase("payments") {}
    private val statement = database.statement
    /**
     * A filter covering only 10 May 2024. DateParameters takes day, month, year.
     */
    private val may10 = ReportFilter(fromDate = DateParameters(10, 5, 2024), toDate = DateParameters(10, 5, 2024))

    /**
     * transactionId is "t" plus the value, so each row's value also identifies it.
     */
    private fun sale(value: Int, hour: String, status: String = "approved", serial: String = "S1", date: String = "2024-05-10") =
        TransactionEntity(value = value, paymentType = 1, installments = 1, documentType = "CNPJ", brand = "VISA",
            acquiring = null, pan = "************1234", auto = "A1B2C3", address = "Rua 1", document = "123", nsu = "654321",
            sellerName = "Loja", date = date, hour = hour, cv = null, arqc = null, aid = null, status = status,
            customerReceipt = null, sellerReceipt = null, approvalMessage = null, aidLabel = null, transactionId = "t$value",
            serialNumber = serial, canceledDate = null, canceledHour = null, receiptId = null, pixId = null, cardFingerprint = null)

    @Test
    fun paymentsAreStoredPerSerialAndReadBackWithDisplayDates() {
        statement.insertTransaction(sale(100, "09:00"))
        statement.insertTransaction(sale(250, "23:59"))
        statement.insertTransaction(sale(300, "10:00", serial = "S2"))
        statement.insertTransaction(sale(400, "00:00", date = "2024-05-11"))

        // The row dated the 11th, inserted last, is the latest for S1. Its date comes back as
        // "11/05/2024".
        val latest = statement.retrieveLatestTransaction("S1")!!
        assertEquals(400, latest.value)
        assertEquals("11/05/2024", latest.date)
        // Only S1's approved rows on the 10th come back, 100 then 250. The S2 row and the row on
        // the 11th are left out.
        assertEquals(listOf(100, 250), getTransactionsInPeriodByStatus(database, may10, "S1", "approved").map { it.value })
        // A serial with no rows gives null.
        assertNull(statement.retrieveLatestTransaction("S3"))
    }

    @Test
    fun voidMarksTheMatchingPaymentCanceledAsNewestOrStoresAnUnknownOne() {
        statement.insertTransaction(sale(100, "09:00"))
        statement.insertTransaction(sale(250, "10:00"))
        val first = getTransactionsInPeriodByStatus(database, may10, "S1", "approved").first { it.value == 100 }
        // The session terminal is set to S1 before cancelling, matching the serial of the stored
        // rows.
        configuration.session.terminal = "S1"

        TransactionContext(database, configuration).cancelTransaction(first)

        // The cancelled 100 row is now the latest for S1 and has status "canceled". It has dropped
        // out of the approved list, leaving 250.
        val latest = statement.retrieveLatestTransaction("S1")!!
        assertEquals(100, latest.value)
        assertEquals("canceled", latest.status)
        assertEquals(listOf(250), getTransactionsInPeriodByStatus(database, may10, "S1", "approved").map { it.value })

        // A copy with value 999 matches no stored payment, so it is stored and becomes the latest.
        TransactionContext(database, configuration).cancelTransaction(first.copy(value = 999))
        assertEquals(999, statement.retrieveLatestTransaction("S1")!!.value)
    }

    @Test
    fun closedShiftIsNumberedPerSerialAndGivesBackItsPeriod() {
        val approved = sale(100, "09:00")
        statement.insertTransaction(approved)
        val transactions = getTransactionsInPeriodByStatus(database, may10, "S1", "approved")
        // The shift for S1 runs from 08:00 to 18:30 on 10/05/2024 and carries the approved
        // transaction list.
        val data = ClosedShiftsReportData(null, null, null, null, "S1", "10/05/2024", "10/05/2024", "08:00", "18:30",
            null, ClosedShiftsReportSummary(100, 0, 1, 0), transactions)
        val report = ReportContext(database, "S1")

        report.closeShift(data)
        report.closeShift(data.copy(fromTime = "18:30", toTime = "20:00"))

        // After two closes for S1 the last shift id is 1. S2, which has none, gives null.
        assertEquals(1, statement.retrieveLastShiftId("S1"))
        assertNull(statement.retrieveLastShiftId("S2"))
        // Shift 1 is the second one closed, so its filter gives 18:30 to 20:00 on 10 May.
        val filter = getClosedShiftFilter(database, 1)
        assertEquals(DateParameters(10, 5, 2024), filter.fromDate)
        assertEquals(TimeParameters(18, 30), filter.fromTime)
        assertEquals(TimeParameters(20, 0), filter.toTime)
        // The approved 100 row is listed under shift 1 for S1.
        assertEquals(listOf(100), statement.retrieveTransactionsListByFilter("approved", 1, "S1").map { it.value })
    }

    @Test
    fun consolidatedReportTotalsApprovedAndCanceledOfThePeriod() {
        statement.insertTransaction(sale(100, "09:00"))
        statement.insertTransaction(sale(250, "10:00"))
        statement.insertTransaction(sale(70, "11:00", status = "canceled"))
        statement.insertTransaction(sale(5000, "11:00", date = "2024-05-09"))

        // The summary covers only the 10th. Approved is 100+250=350 over 2 rows, canceled is 70
        // over 1 row, and the 5000 row on the 9th is left out.
        val custom = may10.copy(threshold = ReportThreshold.CUSTOM)
        val summary = ReportContext(database, "S1").selectReport(ReceiptType.CONSOLIDATED_REPORT, custom)!!
            .consolidatedReportData!!.summary!!

        assertEquals(350, summary.totalApproved)
        assertEquals(70, summary.totalCanceled)
        assertEquals(2, summary.totalTransactionsApproved)
        assertEquals(1, summary.totalTransactionsCanceled)
    }

    @Test
    fun unsuccessfulTransactionsAreReadInThePeriodAndDeletedPerSerial() {
        statement.insertUnsuccessfulTransaction(UnsuccessfulTransactionEntity(value = 10, paymentType = 1, installments = 1,
            date = "2024-05-10", hour = "12:00", status = "failed", cause = "timeout", serialNumber = "S1"))
        statement.insertUnsuccessfulTransaction(UnsuccessfulTransactionEntity(value = 20, paymentType = 1, installments = 1,
            date = "2024-05-12", hour = "12:00", status = "aborted", cause = "user", serialNumber = "S1"))

        // Only the row dated the 10th falls in the filter, and its date comes back as
        // "10/05/2024". The row on the 12th is outside it.
        val found = getUnsuccessfulTransactionsInPeriod(database, may10, "S1")
        assertEquals(listOf(10), found.map { it.value })
        assertEquals("10/05/2024", found.single().date)

        // This removes S1's failed rows, so the same period query then finds none.
        statement.deleteUnsuccessfulTransactions("S1")
        assertEquals(0, getUnsuccessfulTransactionsInPeriod(database, may10, "S1").size)
    }
}
