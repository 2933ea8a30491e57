package com.welvetix.pos.entity

import com.welvetix.pos.service.datastore.annotation.Entity

/**
 * Designed to define all necessary information of transaction on log with unsuccessful status
 *
 */
@Entity(tableName = "posUnsuccessfulTransaction")
data class UnsuccessfulTransactionEntity(
        var id: Int? = null,
        var value: Int?,
        var paymentType: Int?,
        var installments: Int?,
        var date: String?,
        var hour: String?,
        var status: String?,
        var cause: String?,
        var serialNumber: String?
)
