/*
 * Converts dates between the display form dd/MM/yyyy and the database form yyyy-MM-dd. It also
 * formats times as zero-padded HH:mm and parses either date form into DateParameters and HH:mm
 * into TimeParameters.
 */
package com.welvetix.pos.service.report

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

fun LocalDate.formatDate(dbFormat: Boolean): String {
    return if (!dbFormat) formatDate(this) else formatDateToDb(this)
}

fun LocalDateTime.formatTime(): String {
    return "${this.hour.toString().padStart(2, '0')}:${this.minute.toString().padStart(2, '0')}"
}

/**
 * Reorders the three slash-separated parts without padding or checking them, so single-digit parts
 * stay single-digit; a string with no slash is returned as is.
 */
fun String.formatDateToDb(): String {
    if (this.contains("/")) {
        val list = this.split("/")
        val year = list[2]
        val month = list[1]
        val day = list[0]

        return "$year-$month-$day"
    }

    return this
}

fun String.formatDateFromDb(): String {
    if (this.contains("-")) {
        val list = this.split("-")
        val day = list[2]
        val month = list[1]
        val year = list[0]

        return "$day/$month/$year"
    }

    return this
}

/**
 * Accepts either date form because it first converts to day/month/year; each part must be an
 * integer or toInt throws NumberFormatException.
 */
fun String.getDateParameters(): DateParameters {
    val list = this.formatDateFromDb().trim().split('/')
    return DateParameters(list[0].toInt(), list[1].toInt(), list[2].toInt())
}

fun String.getTimeParameters(): TimeParameters {
    val list = this.split(':')

    return TimeParameters(list[0].toInt(), list[1].toInt())
}

private fun formatDate(date: LocalDate): String {
    return "${date.dayOfMonth.toString().padStart(2, '0')}/${
        date.monthNumber.toString().padStart(2, '0')
    }/${date.year}"
}

private fun formatDateToDb(date: LocalDate): String {
    val day = date.dayOfMonth.toString().padStart(2, '0')
    val month = date.monthNumber.toString().padStart(2, '0')

    return "${date.year}-$month-$day"
}
