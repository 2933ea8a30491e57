/*
 * Builds report data for one serial number from a Database. selectReport turns a ReportFilter into
 * a concrete date and time window and feeds that window's approved, canceled or unsuccessful
 * transactions to the report generators. The shift methods do the same for a closed shift id, or
 * for the open shift running from the last closing until now. Every call reads the database anew
 * and stamps today's date in the system default time zone.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.report.generator.generateCloseShiftReport
import com.welvetix.pos.service.report.generator.generateConsolidatedReport
import com.welvetix.pos.service.report.generator.generateDetailedReport
import com.welvetix.pos.service.report.generator.generateUnsuccessfulTransactionsReport

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Holds only the database and serial number; statements that take a serial number are always given
 * this one.
 */
class ReportContext(
    private val database: Database,
    private val serialNumber: String
) {
    val latestTransaction: TransactionData?
        get() {
            return database.statement.retrieveLatestTransaction(serialNumber = serialNumber)
        }

    fun selectReport(type: ReceiptType, filter: ReportFilter): ReportData? {
        val periodFilter = generateFilter(filter)
        // The queries run only when a branch calls this lambda, and each call queries again, so a
        // report type falling to else loads no transaction lists.
        val retrieveTransactionsInPeriod: (status: String) -> List<TransactionData> =
            { status ->
                getTransactionsInPeriodByStatus(database, periodFilter, serialNumber, status)
            }

        val transaction = database.statement.retrieveLatestTransaction(serialNumber)
        val today: LocalDate =
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val todayDate = today.formatDate(false)

        // Report types other than the three handled here produce null rather than an empty report.
        return when (type) {
            ReceiptType.CONSOLIDATED_REPORT -> ReportData(
                consolidatedReportData = generateConsolidatedReport(
                    approvedTransactions = retrieveTransactionsInPeriod("approved"),
                    canceledTransactions = retrieveTransactionsInPeriod("canceled"),
                    genericTransaction = transaction,
                    reportFilter = periodFilter,
                    issueDate = todayDate,
                    serialNumber = serialNumber
                )
            )

            ReceiptType.DETAILED_REPORT -> ReportData(
                detailedReportData = generateDetailedReport(
                    retrieveTransactionsInPeriod("approved"),
                    retrieveTransactionsInPeriod("canceled"),
                    transaction,
                    periodFilter,
                    todayDate,
                    serialNumber
                )
            )

            // ReportData takes the unsuccessful-transactions report as its fourth argument, with
            // the first three left null.
            ReceiptType.UNSUCCESSFUL_TRANSACTION_REPORT -> ReportData(
                null,
                null,
                null,
                generateUnsuccessfulTransactionsReport(
                    transactions = getUnsuccessfulTransactionsInPeriod(
                        database,
                        periodFilter,
                        serialNumber
                    ),
                    genericTransaction = transaction,
                    filter = periodFilter,
                    formattedToday = todayDate,
                    serialNumber = serialNumber
                )
            )

            else -> null
        }
    }

    /**
     * A null shiftId reports the still-open shift; otherwise the report covers transactions stored
     * under that shift id, with the window taken from getClosedShiftFilter.
     */
    fun selectShiftReport(shiftId: Int? = null): ReportData? {
        if (shiftId == null) return getCurrentShift()
        // A shift id with no closed shift rows has no report.
        database.statement.retrieveShiftDateAndTime(shiftId) ?: return null

        val approvedTransactions =
            database.statement.retrieveTransactionsListByFilter(
                "approved",
                shiftId,
                serialNumber
            )
        val canceledTransactions =
            database.statement.retrieveTransactionsListByFilter(
                "canceled",
                shiftId,
                serialNumber
            )

        val lastTransaction: TransactionData? =
            database.statement.retrieveLatestTransaction(serialNumber)
        val today: LocalDate =
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val todayDate = today.formatDate(false)
        val filter = getClosedShiftFilter(database, shiftId)

        return ReportData(
            closedShiftsReportData = generateCloseShiftReport(
                approvedTransactions,
                canceledTransactions,
                lastTransaction,
                todayDate,
                serialNumber,
                filter
            )
        )
    }

    fun closeShift(data: ClosedShiftsReportData) {
        closeCurrentShift(database, data, serialNumber)
    }

    /**
     * Lists every index from the last shift id down to 0: a last id of 2 gives entries 2, 1 and 0,
     * with one summary query each; a null last id gives an empty list.
     */
    fun getClosedShifts(): List<ClosedShifts> {
        val shifts = mutableListOf<ClosedShifts>()
        database.statement.retrieveLastShiftId(serialNumber)
            ?.let { shiftId ->
                // Newest shift first
                for (index in shiftId downTo 0) {
                    val title = database.statement.retrieveShiftSummary(index)

                    shifts.add(ClosedShifts(title, index))
                }
            }

        return shifts
    }

    /**
     * The window opens at the last shift closing time, or at the first transaction when no shift
     * has closed, and ends now; a null or empty start gives null.
     */
    private fun getCurrentShift(): ReportData? {
        val today: LocalDateTime =
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        // Round-trips through strings to get numbers: the date is formatted dd/MM/yyyy and then
        // split, and the time is formatted HH:mm and then split, so seconds are dropped.
        val todayDate = today.date.formatDate(false).getDateParameters()
        val todayTime = today.formatTime().getTimeParameters()

        var lastShiftDateTime: String? = database.statement.retrieveLastShiftDateAndTime()
        if (lastShiftDateTime.isNullOrEmpty()) {
            lastShiftDateTime = database.statement.retrieveFirstTransactionDateTime()
        }
        lastShiftDateTime?.let { dateTime ->
            if (dateTime.isNotEmpty()) {
                // The stored value is split into a date and a time at the space. formatDateFromDb
                // reorders a yyyy-MM-dd date before parsing, and a value with no space throws at
                // list[1].
                val list = dateTime.split(" ")
                val date = list[0].formatDateFromDb().getDateParameters()
                val time = list[1].getTimeParameters()

                val shiftFilter =
                    ReportFilter(
                        fromDate = date,
                        fromTime = time,
                        toDate = todayDate,
                        toTime = todayTime
                    )
                val approvedTransactions =
                    getTransactionsInPeriodByStatus(
                        database,
                        shiftFilter,
                        serialNumber,
                        "approved"
                    )
                val canceledTransactions =
                    getTransactionsInPeriodByStatus(
                        database,
                        shiftFilter,
                        serialNumber,
                        "canceled"
                    )

                val lastTransaction: TransactionData? =
                    database.statement.retrieveLatestTransaction(serialNumber)
                return ReportData(
                    closedShiftsReportData = generateCloseShiftReport(
                        approvedTransactions,
                        canceledTransactions,
                        lastTransaction,
                        todayDate.toString(),
                        serialNumber,
                        shiftFilter
                    )
                )
            }
        }

        return null
    }

    /**
     * CUSTOM keeps the caller's range; other thresholds pick one calendar day relative to today,
     * and a filter that already has fromDate is returned unchanged.
     */
    private fun generateFilter(filter: ReportFilter): ReportFilter {
        val today: LocalDate =
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        return if (filter.threshold == ReportThreshold.CUSTOM) {
            ReportFilter(null, filter.fromDate, filter.fromTime, filter.toDate, filter.toTime)
        } else {
            // YESTERDAY shifts today by -1 day and DAY_BEFORE_YESTERDAY by -2; any other
            // threshold, null included, uses 0, meaning today.
            val period = when (filter.threshold) {
                ReportThreshold.YESTERDAY -> -1L
                ReportThreshold.DAY_BEFORE_YESTERDAY -> -2L
                else -> 0L
            }

            // The shifted day is formatted yyyy-MM-dd and parsed back into numbers; with a null
            // threshold fromDate is used, so with no fromDate either, the window dates stay null.
            val thresholdDate =
                if (filter.threshold != null) today.plus(
                    period,
                    DateTimeUnit.DAY
                ).formatDate(true)
                    .getDateParameters() else filter.fromDate

            var periodFilter = filter

            // Only an open-ended filter becomes a full-day window from 00:00 to 23:59 on that day.
            if (filter.fromDate == null) {
                val startOfDay =
                    TimeParameters(0, 0)
                val endOfDay =
                    TimeParameters(23, 59)

                periodFilter =
                    ReportFilter(
                        fromDate = thresholdDate,
                        fromTime = startOfDay,
                        toDate = thresholdDate,
                        toTime = endOfDay
                    )
            }

            periodFilter
        }
    }

    /**
     * One entry of the closed-shift list: the summary text for a shift and its shift id.
     */
    data class ClosedShifts(
        val title: String,
        val index: Int
    )
}
