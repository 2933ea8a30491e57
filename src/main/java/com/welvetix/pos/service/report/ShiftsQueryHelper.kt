/*
 * Moves shift bounds between the database and report filters. closeCurrentShift writes each
 * transaction of a closed-shift report as a row under the next shift id, storing each bound as a
 * date, a space, then the HH:mm time. getClosedShiftFilter reads those bound strings back for a
 * shift id and splits them on the space to rebuild a ReportFilter.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.entity.ClosedShiftsEntity
import com.welvetix.pos.service.datastore.Database

/**
 * Both stored bound strings must be present and contain a space; otherwise the !! on fromTime or
 * toTime throws NullPointerException, or get(1) throws IndexOutOfBoundsException.
 */
fun getClosedShiftFilter(database: Database, shiftId: Int): ReportFilter {
    val shiftIdDateAndTime = database.statement.retrieveShiftDateAndTime(shiftId)
    val shiftIdInitialTime = database.statement.retrieveShiftFromDateAndTime(shiftId)
    val from = shiftIdInitialTime?.split(" ")
    val to = shiftIdDateAndTime?.split(" ")

    val fromDate = from?.get(0)?.formatDateFromDb()?.getDateParameters()
    val fromTime = from?.get(1)?.getTimeParameters()

    val toDate = to?.get(0)?.formatDateFromDb()?.getDateParameters()
    val toTime = to?.get(1)?.getTimeParameters()

    return ReportFilter(
        fromDate = fromDate,
        fromTime = fromTime!!,
        toDate = toDate,
        toTime = toTime!!
    )
}

fun closeCurrentShift(database: Database, data: ClosedShiftsReportData?, terminal: String) {
    if (data == null) return

    // When this terminal has no earlier shift, the lookup yields -1, so the first shift id is 0; a
    // last id of 4 gives 5.
    val lastShiftId = database.statement.retrieveLastShiftId(terminal) ?: -1
    val shiftId = lastShiftId + 1

    data.transactions?.forEach {
        val entity = ClosedShiftsEntity(
            value = it.value,
            paymentType = it.paymentType,
            installmentPayment = it.installments,
            brand = it.brand,
            date = it.date,
            hour = it.hour,
            status = it.status,
            shiftId = shiftId,
            shiftClosingDateAndTime = data.toDate?.formatDateToDb() + " ${data.toTime}",
            shiftClosingFromDateAndTime = data.fromDate?.formatDateToDb() + " ${data.fromTime}",
            serialNumber = terminal
        )

        database.statement.insertClosedShift(entity)
    }
}
