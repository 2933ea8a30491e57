/*
 * Holds the regex sources that the receipt getters compile with case-insensitive matching. Many
 * wrap the whole match in group 1 and put the value in group 2. Most require start of text or
 * whitespace before a field and look ahead for end of text or whitespace after it.
 */
package com.welvetix.pos.utils

object Pattern {
    const val AMOUNT = "R([£$]) * ([\\d,.]*)"
    const val PAN =  "(?:^|[\\s\\n])(\\*{9,12}\\d{4,5})(?=$|[\\s\\n])"
    const val AID = "((?:^|\\s)AID(?:\\s|\\s*[:=]\\s*)([\\dA-F]{12,32})(?=$|\\s))"
    const val BRAND = "((?:^|[\\s\\n])([A-z\\d](?:[\\s\\-]?[A-z\\d])*)(?=$|[\\s\\n]))\\s-"
    const val NSU = "((?:^|[\\s\\n])NSU(?:\\s|\\s*[:=]\\s*)([\\dA-Z]{32}|\\d{6})(?=$|[\\s\\n]))"
    const val ARQC = "((?:^|[\\s\\n])ARQC(?:\\s|\\s*[:=]\\s*)([\\dA-F]{16})(?=$|[\\s\\n]))"
    const val CV = "((?:^|[\\s\\n])CV(?:\\s|\\s*[:=]\\s*)([\\dA-z](?:(?:\\s?-)?\\s?[\\dA-z])*)(?=$|[\\s\\n]))"
    const val RECEIPT_ID = "((?:^|[\\s\\n])idReceipt(?:\\s|\\s*[:=]\\s*)([\\dA-F]{32})(?=$|[\\s\\n]))"
    const val PIX_ID = "((?:^|[\\s\\n])ID(?:\\s|\\s*[:=]\\s*)([\\dA-F]{32})(?=$|[\\s\\n]))"
    const val TRX_ID = "((?:^|[\\s\\n])idTrx(?:\\s|\\s*[:=]\\s*)([\\dA-F]{32})(?=$|[\\s\\n]))"
    const val AUTO = "(?:^|[\\s\\n])AUT[HO]?(?:\\s|\\s*[:=])\\s*([0-9a-z]{6})(?=$|[\\s\\n])"
    /**
     * Accepts YYYY/MM/DD, or DD/MM with an optional 2- or 4-digit year, and the backreferences
     * force the same separator in both places.
     */
    const val DATE = "((?:^|[\\s\\n])(\\d{4}([/])\\d{2}\\3\\d{2}|\\d{2}([/])\\d{2}(?:\\4(?:\\d{4}|\\d{2}))?)(?=$|[\\s\\n]))"
    const val HOUR = "((?:^|[\\s\\n])T?([0-2]\\d(?::[0-5]\\d){1,2})(?=$|[\\s\\n]))"
    const val CPF = "((?:CPF(?:\\s|\\s*[:=]\\s*))(?:(\\d{3}(?:\\.\\d{3}){2}-\\d{2})|(\\d{11})))"
    const val CNPJ = "(?:^|[\\s\\n])(?:(?=(CNPJ(?:\\s|\\s*[:=]\\s*)))|)(?:\\1(\\d{14})|\\1?(\\d{2}(?:\\.\\d{3}){2}/\\d{4}-\\d{2}))(?=$|[\\s\\n])"
    const val INSTALLMENTS = "((?:^|\\s)(\\d+)\\sPARCELAS(?=$|\\s))"
}
