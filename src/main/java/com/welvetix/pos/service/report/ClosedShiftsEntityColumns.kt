/*
 * Column name constants for closed-shift records: date, hour, shift id, serial number, brand,
 * payment type, installment, value, status and the shift closing timestamps.
 */
package com.welvetix.pos.service.report

object ClosedShiftsEntityColumns {
    const val DATE_ID = "date"
    const val HOUR_ID = "hour"
    const val SHIFT_ID = "shiftId"
    const val SERIAL_NUMBER_ID = "serialNumber"
    const val ID = ""
    const val BRAND_ID = "brand"
    const val PAYMENT_TYPE_ID = "paymentType"
    const val INSTALLMENT_PAYMENT_ID = "installmentPayment"
    const val VALUE_ID = "value"
    const val STATUS_ID = "status"
    const val SHIFT_CLOSING_DATE_AND_TIME_ID = "shiftClosingDateAndTime"
    const val SHIFT_CLOSING_FROM_DATE_AND_TIME_ID = "shiftClosingFromDateAndTime"
}
