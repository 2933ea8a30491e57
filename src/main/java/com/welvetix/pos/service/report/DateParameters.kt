/*
 * Numeric day, month and year, printed as zero-padded dd/MM/yyyy.
 */
package com.welvetix.pos.service.report

data class DateParameters(
    val day: Int,
    val month: Int,
    val year: Int
) {
    override fun toString(): String {
        return "${day.toString().padStart(2, '0')}/${month.toString().padStart(2, '0')}/$year"
    }
}
