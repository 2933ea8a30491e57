/*
 * Maps transaction status, numeric payment-type codes and receipt types to fixed Portuguese
 * display labels.
 */
package com.welvetix.pos.plugin.smartpos.extension

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.TransactionData

fun TransactionData.getStatus(): String {
    // Matching is case-sensitive, so any other status, including a differently cased one, gives an
    // empty string.
    return when (status) {
        "approved" -> "VALOR APROVADO"
        "canceled" -> "VALOR CANCELADO"
        else -> ""
    }
}

fun Int.getPaymentType(): String {
    // Unknown codes, including negative ones, return an empty string rather than throwing.
    return when(this) {
        0 -> "CREDITO A VISTA"
        1 -> "DEBITO"
        2 -> "CREDITO PARCELADO"
        3 -> "VOUCHER"
        4 -> "Pix"
        else -> ""
    }
}

fun ReceiptType.getReceiptTitle(): String {
    // There is no else branch, so this when must cover every ReceiptType, and adding a constant
    // will not compile until it gets a title here.
    return when(this) {
        ReceiptType.ESTABLISHMENT -> "VIA ESTABELECIMENTO"
        ReceiptType.CUSTOMER -> "VIA CLIENTE"
        ReceiptType.REPRINT_ESTABLISHMENT -> "REIMPRESSAO VIA ESTABELECIMENTO"
        ReceiptType.REPRINT_CUSTOMER -> "REIMPRESSAO VIA CLIENTE"
        ReceiptType.CONSOLIDATED_REPORT -> "RELATORIO CONSOLIDADO"
        ReceiptType.DETAILED_REPORT -> "RELATORIO DETALHADO"
        ReceiptType.SHIFT_REPORT -> "FECHAMENTO DE TURNO"
        ReceiptType.UNSUCCESSFUL_TRANSACTION_REPORT -> "TRANSACOES NAO EFETIVADAS"
    }
}
