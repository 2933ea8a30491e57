/*
 * Extracts transaction fields from receipt text through String extensions. Each value getter
 * compiles one expression from Pattern with case-insensitive matching, takes the first match and
 * returns one capture group, or null when nothing matches. The status, payment type and document
 * type getters use substring tests instead. The getters share no state and can run in any order,
 * and getDate also passes its match through cleanUpDate and formatDate.
 */
package com.welvetix.pos.utils

import com.welvetix.pos.type.Option
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal fun String.getStatus(): String {
    // Any text lacking "aprovado", in any letter case, is reported as "canceled".
    return if (this.contains("aprovado", true)) "approved" else "canceled"
}

internal fun String.getPaymentType(): Int? {
    // Installment wording is tested first because an installment credit receipt may also contain
    // "credito", so the order decides which code wins.
    return if (this.contains("parcelado", true) || this.contains("parcelada", true)) {
        Option.CREDIT_WITH_INSTALLMENTS.code
    } else if (this.contains("credito", true)) {
        Option.CREDIT.code
    } else if (this.contains("debito", true)) {
        Option.DEBIT.code
    } else if (this.contains("pix", true)) {
        Option.PIX.code
    } else null
}

internal fun String.getValue(): Int? {
    val regex = Regex(Pattern.AMOUNT, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    // Group 2 holds the digits after the currency symbol, and stripping both separators turns "R$
    // 1.234,56" into "123456", so the decimal digits stay in the Int.
    val amount = matchResult?.groups?.get(2)?.value?.let {
        if (it.contains(".")) it.replace(".", "") else it
    }?.let {
        if (it.contains(",")) it.replace(",", "") else it
    }
    return amount?.trim()?.toIntOrNull()
}

internal fun String.getPAN(): String? {
    val regex = Regex(Pattern.PAN, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    // Group 1 is a masked card number of 9 to 12 asterisks followed by 4 or 5 digits.
    val pan = matchResult?.groups?.get(1)?.value

    return pan?.trim()
}

internal fun String.getAUTO(): String? {
    val regex = Regex(Pattern.AUTO, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    return matchResult?.groups?.get(1)?.value
}

internal fun String.getAID(): String? {
    val regex = Regex(Pattern.AID, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    return matchResult?.groups?.get(2)?.value
}

internal fun String.getARQC(): String? {
    val regex = Regex(Pattern.ARQC, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    return matchResult?.groups?.get(2)?.value
}

internal fun String.getDocumentType(): String {
    return when {
        // Unlike the regex getters, these label checks are case-sensitive, and CPF is tested
        // before CNPJ.
        this.contains("CPF") -> "CPF"
        this.contains("CNPJ") -> "CNPJ"
        else -> ""
    }
}

internal fun String.getDocument(): String? {
    // Returns an empty string, not null, when neither label appears, while null means a label was
    // found but no number matched.
    return when {
        this.contains("CPF") -> getCPF()
        this.contains("CNPJ") -> getCNPJ()
        else -> ""
    }
}

internal fun String.getCPF(): String? {
    val regex = Regex(Pattern.CPF, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    // Group 2 is the dotted form such as 123.456.789-01 and group 3 a bare 11-digit run, and the
    // first non-null one is returned.
    return (matchResult?.groups?.get(2) ?: matchResult?.groups?.get(3))?.value
}

internal fun String.getCNPJ(): String? {
    val regex = Regex(Pattern.CNPJ, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    // Group 1 only captures the label inside a lookahead, so the 14-digit form is group 2 and the
    // punctuated form is group 3.
    return (matchResult?.groups?.get(2) ?: matchResult?.groups?.get(3))?.value
}

internal fun String.getNSU(): String? {
    val regex = Regex(Pattern.NSU, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    return matchResult?.groups?.get(2)?.value
}

internal fun String.getDate(): String? {
    val regex = Regex(Pattern.DATE, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    val date = matchResult?.groups?.get(2)?.value
    return cleanUpDate(date)
}

private fun cleanUpDate(date: String?): String? {
    // A year-first date is read back to front, so "2024/03/05" gives day 05 and month 03.
    val splittedDate = date?.split("/")?.let { if (it[0].length == 4) it.reversed() else it }
    val day = splittedDate?.get(0)
    val month = splittedDate?.get(1)
    // The year on the receipt is dropped in favour of the current year in the default time zone,
    // so "05/03/23" read in 2024 gives "05/03/2024".
    val currentYear = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year

    return if (day != null && month != null) formatDate(day.padStart(2, '0'), month.padStart(2, '0'), currentYear) else null
}

private fun formatDate(day: String, month: String, year: Int): String {
    return buildString {
        append(day)
        append("/")
        append(month)
        append("/")
        append(year)
    }
}

internal fun String.getHour(): String? {
    val regex = Regex(Pattern.HOUR, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    // Group 2 leaves out an optional leading T, giving HH:MM or HH:MM:SS.
    return matchResult?.groups?.get(2)?.value
}

internal fun String.getCV(): String? {
    val regex = Regex(Pattern.CV, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    return matchResult?.groups?.get(2)?.value
}

internal fun String.getIdPix(): String? {
    val regex = Regex(Pattern.PIX_ID, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    return matchResult?.groups?.get(2)?.value
}

internal fun String.getReceiptId(): String? {
    val regex = Regex(Pattern.RECEIPT_ID, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    return matchResult?.groups?.get(2)?.value
}

internal fun String.getTrxId(): String? {
    val regex = Regex(Pattern.TRX_ID, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    return matchResult?.groups?.get(2)?.value
}

internal fun String.getInstallments(): Int? {
    val regex = Regex(Pattern.INSTALLMENTS, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    // Returns null when no count precedes PARCELAS or the count does not fit in an Int.
    return matchResult?.groups?.get(2)?.value?.toIntOrNull()
}

internal fun String.getBrand(): String? {
    val regex = Regex(Pattern.BRAND, RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    return matchResult?.groups?.get(2)?.value?.trim()
}

internal fun String.getAcquiring(): String? {
    return null
}
