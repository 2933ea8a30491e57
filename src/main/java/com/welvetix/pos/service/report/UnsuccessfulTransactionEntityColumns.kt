/*
 * String names for the fields of an unsuccessful-transaction record, including cause and
 * serialNumber.
 */
package com.welvetix.pos.service.report

object UnsuccessfulTransactionEntityColumns {
    const val ID = "id"
    const val VALUE_ID = "value"
    const val PAYMENT_TYPE_ID = "paymentType"
    const val INSTALLMENTS_ID = "installments"
    const val CAUSE_ID = "cause"
    const val DATE_ID = "date"
    const val HOUR_ID = "hour"
    const val SERIAL_NUMBER_ID = "serialNumber"
    const val STATUS_ID = "status"
}
