package com.welvetix.pos.entity

import com.welvetix.pos.service.datastore.annotation.Entity

/**
 * [ClosedShiftsEntity], entidade que relaciona o serviço do banco de dados compatível com sqlite.
 *
 * @param id - identificador do turno fechado no banco de dados.
 * @param value - valor do turno fechado.
 * @param paymentType - tipo de pagamento referente a transação.
 * @param installmentPayment - parcelamento do pagamento.
 * @param brand - bandeira do pagamento via cartão.
 * @param date - data da transação.
 * @param hour - hora da transação.
 * @param shiftId - id do turno fechado referente na tabela de turnos fechados.
 * @param status - status atual da transação.
 * @param shiftClosingDateAndTime - data e hora do fechamento do turno.
 * @param shiftClosingFromDateAndTime - data e hora desde o fechamento do turno.
 * @param serialNumber - número de série único de dispositivo PDV.
 * */

@Entity(tableName = "posClosedShifts")
data class ClosedShiftsEntity(
    var id: Int? = null,
    var value: Int? = null,
    var paymentType: Int? = null,
    var installmentPayment: Int? = null,
    var brand: String? = null,
    var date: String? = null,
    var hour: String? = null,
    var status: String? = null,
    var shiftId: Int? = null,
    var shiftClosingDateAndTime: String? = null,
    var shiftClosingFromDateAndTime: String? = null,
    var serialNumber: String? = null,
)
