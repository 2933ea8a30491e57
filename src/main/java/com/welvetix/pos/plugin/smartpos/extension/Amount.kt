/*
 * Parses the string as a whole number of cents and formats it as currency in the device locale, so
 * "1050" becomes 10.50.
 */
package com.welvetix.pos.plugin.smartpos.extension

import java.text.NumberFormat
import java.util.Locale

fun String.formatAmount(): String {
    val decimal = 100
    val formatter = NumberFormat.getCurrencyInstance(Locale.getDefault())
    return formatter.format( this.toDouble() / decimal)
}
