/*
 * Hour and minute pair printed zero-padded: TimeParameters(9, 5) gives "09:05".
 */
package com.welvetix.pos.service.report

data class TimeParameters(val hour: Int, val minute: Int) {
    override fun toString(): String {
        val hourString = hour.toString().padStart(2, '0')
        val minuteString = minute.toString().padStart(2, '0')

        return "$hourString:$minuteString"
    }
}
