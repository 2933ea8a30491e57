package com.welvetix.pos.collection

/**
 * Dados do relatório de turnos fechados.
 *
 * [paymentType] - Tipo de pagamento.
 * [sumAmount] - Somatória dos valores das transações.
 * [transactionsAmount] - Somatória da quantidade de transações.
 * [installments] - Quantidade de parcelas da transação.
 * [value] - Valor da transação.
 * [status] - Status da transação.
 * [brand] - Bandeira da operação.
 * [date] - Data da transação.
 * [time] - Hora da transação.
 */
data class ClosedShiftsReportTransactionData(
    val status: String?,
    val brand: String?,
    val value: Int?,
    val installments: Int?,
    val date: String?,
    val time: String?,
    val paymentType: Int?,
    val sumAmount: Int?,
    val transactionsAmount: Int?
)
