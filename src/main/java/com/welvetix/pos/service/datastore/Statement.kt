/*
 * Declares the storage contract for a POS terminal's records: TLR table rows, LOP and DWK data
 * keyed by serial number, transactions, closed shifts and unsuccessful transactions. The TLR, LOP
 * and DWK groups each have insert, check, read and delete calls. Every delete call's serial
 * parameter defaults to null. Transaction reads return TransactionData rather than the stored
 * entities, and cancellation returns a CancelledTransaction.
 */
package com.welvetix.pos.service.datastore

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.entity.ClosedShiftsEntity
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.entity.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.service.report.CancelledTransaction

interface Statement {
    fun insertTabledRecord(tlrEntityList: List<TLREntity>)
    /**
     * The result is nullable, so callers must handle both null and an empty list.
     */
    fun getTableRecord(serialNumber: String): List<TLREntity>?
    fun deleteTableRecord(serialNumber: String? = null)
    fun hasTableLoad(serialNumber: String): Boolean
    /**
     * This index call takes no serial, while the next call reads the index for one terminal;
     * resetTableLoad stores a new index for that serial.
     */
    fun lastTableIndexSaved(): Int?
    fun currentIndexSavedForTerminal(serialNumber: String): Int?
    fun resetTableLoad(serialNumber: String, newIndex: Int)

    fun insertLopData(lopData: LOPEntity)
    fun hasLopData(serialNumber: String): Boolean
    /**
     * Null when nothing is stored for the serial; callers can check hasLopData before reading.
     */
    fun getLopData(serialNumber: String): LOPEntity?
    fun deleteLopData(serialNumber: String? = null)

    fun insertDwkData(dwkData: DWKEntity)
    fun hasDwkData(serialNumber: String): Boolean
    fun getDwkData(serialNumber: String): DWKEntity?
    fun deleteDwkData(serialNumber: String? = null)

    fun insertTransactionList(transactionList: List<TransactionEntity>)
    fun insertTransaction(transactionEntity: TransactionEntity)
    /**
     * Takes the transaction as TransactionData and returns a CancelledTransaction from the report
     * package.
     */
    fun cancelTransactionOnDb(transactionData: TransactionData): CancelledTransaction
    fun retrieveFirstTransactionDateTime(): String?

    fun retrieveShiftDateAndTime(shiftId: Int): String?
    fun retrieveShiftFromDateAndTime(shiftId: Int): String?
    fun retrieveShiftSummary(shiftId: Int): String
    fun retrieveLastShiftId(serialNumber: String): Int?
    fun deleteTransactions(serialNumber: String? = null)
    fun deleteClosedShifts(serialNumber: String? = null)
    /**
     * The prune calls take no serial, unlike the delete calls above.
     */
    fun pruneTransactions()

    fun pruneShifts()

    fun retrieveLatestTransaction(serialNumber: String): TransactionData?
    fun retrieveTransactionsByStatus(
        initialDate: String,
        finalDate: String,
        status: String,
        serialNumber: String
    ): List<TransactionData>

    fun retrieveLastShiftDateAndTime(): String?
    fun insertUnsuccessfulTransaction(unsuccessfulTransactionEntity: UnsuccessfulTransactionEntity)
    /**
     * The date-time bounds and the serial are all passed as plain strings.
     */
    fun retrieveUnsuccessfulTransactions(
        initialDateTime: String,
        finalDateTime: String,
        serialNumber: String
    ): List<UnsuccessfulTransactionEntity>

    fun deleteUnsuccessfulTransactions(serialNumber: String? = null)
    fun pruneUnsuccessfulTransactions()
    fun retrieveTransactionsListByFilter(
        status: String,
        shiftId: Int,
        serialNumber: String
    ): List<TransactionData>

    /**
     * Closed shifts, like transactions, can be inserted one at a time or as a list.
     */
    fun insertClosedShift(closedShiftsEntity: ClosedShiftsEntity)
    fun insertClosedShiftList(closedShiftList: List<ClosedShiftsEntity>)
}
