/*
 * Stores and reads point-of-sale data in an Android SQLite database through raw SQL. The data
 * covers terminal table records, the LOP and DWK rows, closed shifts, transactions and
 * unsuccessful transactions. Reads go through the private custom helper, which returns a Cursor
 * that every caller closes with use before copying rows into entities or TransactionData. Most
 * writes call execSQL with every value passed as a string, and each list insert wraps its per-row
 * inserts in one database transaction. Dates are converted with formatDateFromDb when read and
 * with formatDateToDb before matching, and most queries are scoped by a terminal serial number.
 */
package com.welvetix.pos.service.datastore

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.entity.ClosedShiftsEntity
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.entity.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.service.report.CancelledTransaction
import com.welvetix.pos.service.report.formatDateFromDb
import com.welvetix.pos.service.report.formatDateToDb

/**
 * Keeps only the helper and fetches writableDatabase from it on every call, so the class holds no
 * connection or cursor state of its own between calls.
 */
internal class InternalAndroidDatabaseStatement(private val dbHandler: SQLiteOpenHelper): Statement {
    /**
     * SELECT EXISTS always yields one row holding 0 or 1; the loop keeps whatever it reads, and if
     * no row came back exists stays 0, so the answer is true only for a returned 1.
     */
    override fun hasTableLoad(serial: String): Boolean {
        var exists = 0
        val query = "SELECT EXISTS(SELECT * FROM TLREntity WHERE serialNumber == ?);"
        custom(query, arrayOf(serial)).use {
            while (it.moveToNext()) {
                exists = it.getInt(0)
            }
        }
        return exists == 1
    }

    /**
     * Writes the whole list in one transaction. setTransactionSuccessful is reached only when
     * every execSQL succeeded; endTransaction in finally then commits, or rolls back every row if
     * an exception skipped the success mark. An empty list commits an empty transaction.
     */
    override fun insertTabledRecord(record: List<TLREntity>) {
        val writableDatabase = dbHandler.writableDatabase
        try {
            writableDatabase.beginTransaction()
            record.forEach {
                // Arguments must follow the column order of TLR_INSERT_QUERY one for one, from
                // position through realAcquirer; numeric fields are passed as their toString text,
                // and id is not written here.
                writableDatabase.execSQL(TLR_INSERT_QUERY, arrayOf(it.position.toString(),  it.bcSize.toString(),  it.tableId.toString(),  it.acquirer.toString(),
                    it.registryId.toString(),  it.aidSize.toString(),  it.aid,  it.applicationType.toString(),  it.applicationAcqName,  it.emvApplicationPattern.toString(),
                    it.applicationVersionNumber1,  it.applicationVersionNumber2,  it.applicationVersionNumber3,  it.terminalCountryCode.toString(),
                    it.transactionCurrencyCode.toString(),  it.transactionCurrencyExponent.toString(),  it.merchantIdentifier,
                    it.merchantCategoryCode,  it.terminalId,  it.terminalCapabilities,  it.additionalTerminalCapabilities,  it.terminalType.toString(),
                    it.terminalActionCodeDefault,  it.terminalActionCodeDenial,  it.terminalActionCodeOnline,  it.terminalFloorLimit,
                    it.transactionCategoryCode,  it.contactlessAction,  it.terminalHandlingCapacityForReferredAID.toString(),
                    it.terminalReaderCtlsTransactionLimit,  it.terminalReaderCtlsTransactionFloorLimit,  it.terminalReaderCVMRequiredLimit,
                    it.payPassMagStripeApplicationVersionNumber,  it.ctlsApplicationSelectionMethod.toString(),  it.tDol,  it.dDol,
                    it.authorizationResponseCodes,  it.terminalActionCodeCtlsDefault,  it.terminalActionCodeCtlsDenial,  it.terminalActionCodeCtlsOnline,
                    it.requiredEmvFlags,  it.optionalEmvFlags,  it.serialNumber,  it.realAcquirer.toString())
                )
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Rebuilds every TLREntity row stored for the serial, keeping its stored id, in the order the
     * cursor returns them. Null comes back both when nothing matches and when
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so callers get
     * the same answer for both cases.
     */
    override fun getTableRecord(serial: String): List<TLREntity>? {
        var list: MutableList<TLREntity> = mutableListOf()
        val query = "SELECT * FROM TLREntity WHERE serialNumber == ?;"

        custom(query, arrayOf(serial)).use { cursor ->
            try {
                // moveToFirst is false on an empty cursor, which skips the do-while and leaves the
                // list empty, so the method falls through to the null return below.
                if (cursor.moveToFirst()) {
                    do {
                        val id: Int = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
                        val position: Int = cursor.getInt(cursor.getColumnIndexOrThrow("position"))
                        val bcSize: Int = cursor.getInt(cursor.getColumnIndexOrThrow("bcSize"))
                        val tableId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("tableId"))
                        val acquirer: Int = cursor.getInt(cursor.getColumnIndexOrThrow("acquirer"))
                        val registryId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("registryId"))
                        val aidSize: Int = cursor.getInt(cursor.getColumnIndexOrThrow("aidSize"))
                        val aid: String = cursor.getString(cursor.getColumnIndexOrThrow("aid"))
                        val applicationType: Int = cursor.getInt(cursor.getColumnIndexOrThrow("applicationType"))
                        val applicationAcqName: String = cursor.getString(cursor.getColumnIndexOrThrow("applicationAcqName"))
                        val emvApplicationPattern: Int = cursor.getInt(cursor.getColumnIndexOrThrow("emvApplicationPattern"))
                        val applicationVersionNumber1: String = cursor.getString(cursor.getColumnIndexOrThrow("applicationVersionNumber1"))
                        val applicationVersionNumber2: String = cursor.getString(cursor.getColumnIndexOrThrow("applicationVersionNumber2"))
                        val applicationVersionNumber3: String = cursor.getString(cursor.getColumnIndexOrThrow("applicationVersionNumber3"))
                        val terminalCountryCode: Int = cursor.getInt(cursor.getColumnIndexOrThrow("terminalCountryCode"))
                        val transactionCurrencyCode: Int = cursor.getInt(cursor.getColumnIndexOrThrow("transactionCurrencyCode"))
                        val transactionCurrencyExponent: Int = cursor.getInt(cursor.getColumnIndexOrThrow("transactionCurrencyExponent"))
                        val merchantIdentifier: String = cursor.getString(cursor.getColumnIndexOrThrow("merchantIdentifier"))
                        val merchantCategoryCode: String = cursor.getString(cursor.getColumnIndexOrThrow("merchantCategoryCode"))
                        val terminalId: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalId"))
                        val terminalCapabilities: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalCapabilities"))
                        val additionalTerminalCapabilities: String = cursor.getString(cursor.getColumnIndexOrThrow("additionalTerminalCapabilities"))
                        val terminalType: Int = cursor.getInt(cursor.getColumnIndexOrThrow("terminalType"))
                        val terminalActionCodeDefault: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalActionCodeDefault"))
                        val terminalActionCodeDenial: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalActionCodeDenial"))
                        val terminalActionCodeOnline: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalActionCodeOnline"))
                        val terminalFloorLimit: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalFloorLimit"))
                        val transactionCategoryCode: String = cursor.getString(cursor.getColumnIndexOrThrow("transactionCategoryCode"))
                        val contactlessAction: String = cursor.getString(cursor.getColumnIndexOrThrow("contactlessAction"))
                        val terminalHandlingCapacityForReferredAID: Int = cursor.getInt(cursor.getColumnIndexOrThrow("terminalHandlingCapacityForReferredAID"))
                        val terminalReaderCtlsTransactionLimit: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalReaderCtlsTransactionLimit"))
                        val terminalReaderCtlsTransactionFloorLimit: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalReaderCtlsTransactionFloorLimit"))
                        val terminalReaderCVMRequiredLimit: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalReaderCVMRequiredLimit"))
                        val payPassMagStripeApplicationVersionNumber: String = cursor.getString(cursor.getColumnIndexOrThrow("payPassMagStripeApplicationVersionNumber"))
                        val ctlsApplicationSelectionMethod: Int = cursor.getInt(cursor.getColumnIndexOrThrow("ctlsApplicationSelectionMethod"))
                        val tDol: String = cursor.getString(cursor.getColumnIndexOrThrow("tDol"))
                        val dDol: String = cursor.getString(cursor.getColumnIndexOrThrow("dDol"))
                        val authorizationResponseCodes: String = cursor.getString(cursor.getColumnIndexOrThrow("authorizationResponseCodes"))
                        val terminalActionCodeCtlsDefault: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalActionCodeCtlsDefault"))
                        val terminalActionCodeCtlsDenial: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalActionCodeCtlsDenial"))
                        val terminalActionCodeCtlsOnline: String = cursor.getString(cursor.getColumnIndexOrThrow("terminalActionCodeCtlsOnline"))
                        // The column is looked up as RequiredEmvFlags, the same spelling
                        // TLR_INSERT_QUERY writes to, while the entity field is requiredEmvFlags.
                        val requiredEmvFlags: String = cursor.getString(cursor.getColumnIndexOrThrow("RequiredEmvFlags"))
                        val optionalEmvFlags: String = cursor.getString(cursor.getColumnIndexOrThrow("optionalEmvFlags"))
                        val serialNumber: String = cursor.getString(cursor.getColumnIndexOrThrow("serialNumber"))
                        val realAcquirer: Int = cursor.getInt(cursor.getColumnIndexOrThrow("realAcquirer"))

                        // Constructor arguments follow the read order above, with id first and
                        // realAcquirer last; the while condition advances to the next row after
                        // each add.
                        list.add(TLREntity(id, position,  bcSize,  tableId,  acquirer,  registryId,  aidSize,  aid,  applicationType,  applicationAcqName,  emvApplicationPattern,
                            applicationVersionNumber1,  applicationVersionNumber2,  applicationVersionNumber3,  terminalCountryCode,  transactionCurrencyCode,
                            transactionCurrencyExponent,  merchantIdentifier,  merchantCategoryCode,  terminalId,  terminalCapabilities,  additionalTerminalCapabilities,  terminalType,
                            terminalActionCodeDefault,  terminalActionCodeDenial,  terminalActionCodeOnline,  terminalFloorLimit,  transactionCategoryCode,  contactlessAction,
                            terminalHandlingCapacityForReferredAID,  terminalReaderCtlsTransactionLimit,  terminalReaderCtlsTransactionFloorLimit,  terminalReaderCVMRequiredLimit,
                            payPassMagStripeApplicationVersionNumber,  ctlsApplicationSelectionMethod,  tDol,  dDol,  authorizationResponseCodes,  terminalActionCodeCtlsDefault,
                            terminalActionCodeCtlsDenial,  terminalActionCodeCtlsOnline,  requiredEmvFlags,  optionalEmvFlags,  serialNumber,  realAcquirer))} while (cursor.moveToNext())
                }
            } catch (e: IllegalArgumentException) {
                // Returning from inside use still closes the cursor, because use closes it in a
                // finally block before the value leaves the method.
                return null
            }
        }
        // An empty list is reported as null, never as an empty list.
        if (list.isEmpty()) return null
        return list
    }

    /**
     * Removes rows matching either condition: all rows of the serial, plus every row whose
     * acquirer equals index whatever its serial. With serial A and index 3, all of A's rows go,
     * and so does any row of another terminal with acquirer 3. index is placed into the SQL text
     * as an Int, and serial is bound as a parameter.
     */
    override fun resetTableLoad(serial: String, index: Int) {
        val query = "DELETE FROM TLREntity WHERE serialNumber == ? OR acquirer == $index;"
        dbHandler.writableDatabase.execSQL(query, arrayOf(serial))
    }

    /**
     * Gives the highest acquirer value stored across all terminals; with acquirers 1, 4 and 2 the
     * answer is 4.
     */
    override fun lastTableIndexSaved(): Int? {
        val query = "SELECT MAX(acquirer) FROM TLREntity;"
        var index: Int? = null
        custom(query, arrayOf()).use {
            while (it.moveToNext()) {
                index = it.getInt(0)

            }
        }
        // A result of 0 is reported as null, the same as no result at all, so callers only ever
        // see a positive or otherwise non-zero maximum.
        if (index != null) {
            if (index != 0) return index
        }

        return null
    }

    /**
     * An empty terminal string returns null without touching the database. If several rows match,
     * the loop keeps the acquirer of the last row the cursor returns; null means no row for that
     * serial. The table is written as TlREntity, and SQLite matches table names without regard to
     * case.
     */
    override fun currentIndexSavedForTerminal(terminal: String): Int? {
        if (terminal.isEmpty()) return null
        val query = "SELECT acquirer FROM TlREntity WHERE serialNumber == ?;"
        var index: Int? = null
        custom(query, arrayOf(terminal)).use {
            while (it.moveToNext()) {
                index = it.getInt(0)

            }
        }
        return index
    }

    /**
     * A null serial empties the whole table; otherwise only that serial's rows are deleted. SQLite
     * treats = and == alike.
     */
    override fun deleteTableRecord(serial: String?) {
        if (serial == null) {
            val query = "DELETE FROM TLREntity;"
            dbHandler.writableDatabase.execSQL(query)
        } else {
            val query = "DELETE FROM TLREntity WHERE serialNumber = ?;"
            dbHandler.writableDatabase.execSQL(query, arrayOf(serial))
        }
    }

    /**
     * Unlike the TLR methods, LOP rows are keyed by their id column, and the serial passed in is
     * compared against id.
     */
    override fun hasLopData(serial: String): Boolean {
        var exists = 0
        val query = "SELECT EXISTS(SELECT * FROM LOPEntity WHERE id == ?);"
        custom(query, arrayOf(serial)).use {
            while (it.moveToNext()) {
                exists = it.getInt(0)
            }
        }
        return exists == 1
    }

    /**
     * INSERT OR REPLACE replaces an existing row that conflicts on a unique column instead of
     * failing; both length fields are passed as their decimal text.
     */
    override fun insertLopData(data: LOPEntity) {
        val query = "INSERT OR REPLACE INTO LOPEntity (id, creditProducts, creditProductsLength, debitProducts, debitProductsLength) VALUES (?, ?, ?, ?, ?)"

        dbHandler.writableDatabase.execSQL(query, arrayOf(data.id, data.creditProducts, data.creditProductsLength.toString(),
            data.debitProducts, data.debitProductsLength.toString()))
    }

    /**
     * Each loop pass overwrites entity, so the last matching row wins, and no matching row leaves
     * it null. The try encloses use, so the cursor is already closed when the catch turns a
     * missing column into a null result.
     */
    override fun getLopData(serial: String): LOPEntity? {
        val query = "SELECT * FROM LOPEntity WHERE id == ?;"
        val result = custom(query, arrayOf(serial))

        try {
            result.use { cursor ->
                var entity: LOPEntity? = null
                if (cursor.moveToFirst()) {
                    do {
                        val id: String = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                        val creditProducts: String = cursor.getString(cursor.getColumnIndexOrThrow("creditProducts"))
                        val creditProductsLength = cursor
                            .getInt(cursor.getColumnIndexOrThrow("creditProductsLength"))
                        val debitProducts: String = cursor.getString(cursor.getColumnIndexOrThrow("debitProducts"))
                        val debitProductsLength = cursor
                            .getInt(cursor.getColumnIndexOrThrow("debitProductsLength"))

                        entity = LOPEntity(id, creditProducts, creditProductsLength, debitProducts, debitProductsLength)
                    } while (cursor.moveToNext())
                }

                return entity
            }
        } catch (e: IllegalArgumentException) {
            return null
        }
    }

    /**
     * A null serial clears every LOP row; otherwise only the row whose id equals serial is
     * removed.
     */
    override fun deleteLopData(serial: String?) {
        if (serial == null) {
            val query = "DELETE FROM LOPEntity;"
            dbHandler.writableDatabase.execSQL(query)
        } else {
            val query = "DELETE FROM LOPEntity WHERE id = ?;"
            dbHandler.writableDatabase.execSQL(query, arrayOf(serial))
        }
    }

    /**
     * Same EXISTS check as hasLopData, matching the serial against the id column of DWKEntity.
     */
    override fun hasDwkData(serial: String): Boolean {
        var exists = 0
        val query = "SELECT EXISTS(SELECT * FROM DWKEntity WHERE id == ?);"
        custom(query, arrayOf(serial)).use {
            while (it.moveToNext()) {
                exists = it.getInt(0)
            }
        }
        return exists == 1
    }

    /**
     * encryptionMode goes in as its decimal text, while the key and exponent strings are stored as
     * given; a conflicting row is replaced.
     */
    override fun insertDwkData(data: DWKEntity) {
        val query = "INSERT OR REPLACE INTO DWKEntity (id, encryptionMode, publicKey, publicKeyExponent) VALUES (?, ?, ?, ?);"

        dbHandler.writableDatabase.execSQL(query, arrayOf(data.id, data.encryptionMode.toString(), data.publicKey,
            data.publicKeyExponent))
    }

    /**
     * Reads like getLopData: the last matching row wins, and both no row and a missing column give
     * null.
     */
    override fun getDwkData(serial: String): DWKEntity? {
        val query = "SELECT * FROM DWKEntity WHERE id == ?;"
        val result = custom(query, arrayOf(serial))

        try {
            result.use { cursor ->
                var entity: DWKEntity? = null
                if (cursor.moveToFirst()) {
                    do {
                        val id: String = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                        val encryptionMode: Int = cursor.getInt(cursor.getColumnIndexOrThrow("encryptionMode"))
                        val publicKey: String = cursor.getString(cursor.getColumnIndexOrThrow("publicKey"))
                        val publicKeyExponent: String = cursor.getString(cursor.getColumnIndexOrThrow("publicKeyExponent"))

                        entity = DWKEntity(id, encryptionMode, publicKey, publicKeyExponent)
                    } while (cursor.moveToNext())
                }

                return entity
            }
        } catch (e: IllegalArgumentException) {
            return null
        }
    }

    /**
     * A null serial clears the whole DWK table; otherwise only the row with that id is removed.
     */
    override fun deleteDwkData(serial: String?) {
        if (serial == null) {
            val query = "DELETE FROM DWKEntity;"
            dbHandler.writableDatabase.execSQL(query)
        } else {
            val query = "DELETE FROM DWKEntity WHERE id = ?;"
            dbHandler.writableDatabase.execSQL(query, arrayOf(serial))
        }
    }

    /**
     * Looks across every terminal's closed-shift rows and takes the single row with the latest
     * DATETIME of its closing time. The raw stored text is returned without formatting, and null
     * is returned when the table is empty.
     */
    override fun retrieveLastShiftDateAndTime(): String? {
        val query = "SELECT shiftClosingDateAndTime FROM posClosedShifts ORDER BY DATETIME(shiftClosingDateAndTime) DESC LIMIT 1;"
        custom(query, arrayOf()).use {
            var lastShiftDateAndTime: String? = null
            while (it.moveToNext()) {
                lastShiftDateAndTime = it.getString(0)

            }

            return lastShiftDateAndTime
        }
    }

    /**
     * Filters closed-shift rows by status, shift and serial, with shiftId bound as its decimal
     * text. Only value, payment type, installment count, status, brand, date and hour are carried
     * over, and date passes through formatDateFromDb first.
     */
    override fun retrieveTransactionsListByFilter(status: String, shiftId: Int, serial: String): List<TransactionData> {
        val transactionsList: MutableList<TransactionData> = mutableListOf()

        val query = "SELECT * FROM posClosedShifts WHERE status == ? AND shiftId == ? AND serialNumber == ?;"
        custom(query, arrayOf(status, shiftId.toString(), serial)).use {
            while (it.moveToNext()) {
                val value = it.getInt(it.getColumnIndexOrThrow("value"))
                val paymentType = it.getInt(it.getColumnIndexOrThrow("paymentType"))
                val installmentPayment = it.getInt(it.getColumnIndexOrThrow("installmentPayment"))
                val brand = it.getString(it.getColumnIndexOrThrow("brand"))
                val date = it.getString(it.getColumnIndexOrThrow("date")).formatDateFromDb()
                val hour = it.getString(it.getColumnIndexOrThrow("hour"))
                val newStatus = it.getString(it.getColumnIndexOrThrow("status"))

                // Positions match the call in getTransactionData: the eight nulls after brand
                // stand for address through nsu, and the eight after hour stand for cv through
                // transactionId.
                transactionsList.add(TransactionData(value, paymentType, installmentPayment, newStatus, brand,
                    null, null, null, null, null, null, null, null, date, hour,
                    null, null, null, null, null, null, null, null))
            }
        }

        return transactionsList
    }

    /**
     * Selects transactions of one status and serial whose date and hour fall inside the window,
     * both ends inclusive. Both bounds must be text that SQLite's DATETIME accepts, such as
     * YYYY-MM-DD HH:MM:SS. Each row is turned into TransactionData by getTransactionData.
     */
    override fun retrieveTransactionsByStatus(
        initialDateTime: String,
        finalDateTime: String,
        status: String,
        serial: String
    ): List<TransactionData> {
        val transactionsList: MutableList<TransactionData> = mutableListOf()

        // Date and hour are joined with a space before DATETIME parses them. A row whose joined
        // text does not parse yields NULL, fails both comparisons and is left out.
        val query = "SELECT * FROM posTransaction WHERE status == ? AND DATETIME(date || ' ' || hour) >= DATETIME(?) AND DATETIME(date || ' ' || hour) <= DATETIME(?) AND serialNumber == ?;"

        custom(query, arrayOf(status, initialDateTime, finalDateTime, serial)).use {
            while (it.moveToNext()) {
                transactionsList.add(getTransactionData(it))
            }
        }

        return transactionsList
    }

    /**
     * Takes the shiftId of the serial's closed-shift row with the latest closing time; null means
     * the serial has no closed shift yet.
     */
    override fun retrieveLastShiftId(serial: String): Int? {
        var lastShiftId: Int? = null
        val query = "SELECT shiftId FROM posClosedShifts WHERE serialNumber == ? ORDER BY DATETIME(shiftClosingDateAndTime) DESC LIMIT 1;"
        custom(query, arrayOf(serial)).use {
            while (it.moveToNext()) {
                lastShiftId = it.getInt(0)

            }

            return lastShiftId
        }
    }

    /**
     * Takes the closing timestamp of the last row the cursor returns for the shift, then splits it
     * at spaces. The first part goes through formatDateFromDb and the second part is kept as is.
     * The stored value must contain a space: with no matching row the text stays empty, split
     * yields one element, and it[1] throws IndexOutOfBoundsException.
     */
    override fun retrieveShiftSummary(shiftId: Int): String {
        val query = "SELECT shiftClosingDateAndTime FROM posClosedShifts WHERE shiftId == ?;"

        // The value of the use block is its last expression, the rebuilt summary string, so the
        // cursor closes before the method returns it.
        return custom(query, arrayOf(shiftId.toString())).use {
            var shiftSummary = ""
            while (it.moveToNext()) {
                shiftSummary = it.getString(0)

            }

            shiftSummary.split(" ").let {
                "${it[0].formatDateFromDb()} ${it[1]}"
            }
        }
    }

    /**
     * Every property is passed through toString, so for any nullable property a null would be
     * stored as the text null rather than SQL NULL. A row that conflicts on a unique column is
     * replaced.
     */
    override fun insertClosedShift(entity: ClosedShiftsEntity) {
        val query = "INSERT OR REPLACE INTO posClosedShifts (value, paymentType, installmentPayment, brand, date, hour, status, shiftId, shiftClosingDateAndTime, " +
                "shiftClosingFromDateAndTime, serialNumber) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
        dbHandler.writableDatabase.execSQL(query, arrayOf(entity.value.toString(), entity.paymentType.toString(), entity.installmentPayment.toString(),
            entity.brand.toString(), entity.date.toString(), entity.hour.toString(), entity.status.toString(), entity.shiftId.toString(),
            entity.shiftClosingDateAndTime.toString(), entity.shiftClosingFromDateAndTime.toString(), entity.serialNumber.toString()))
    }

    /**
     * insertClosedShift fetches writableDatabase again, and the open helper hands back its already
     * open database, so every insert runs inside this transaction. An exception in any of them
     * skips setTransactionSuccessful, and endTransaction rolls back the whole batch.
     */
    override fun insertClosedShiftList(entities: List<ClosedShiftsEntity>) {
        val writableDatabase = dbHandler.writableDatabase
        try {
            writableDatabase.beginTransaction()
            entities.forEach { entity ->
                insertClosedShift(entity)
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Not filtered by serial. The last row the cursor returns for the shift supplies the raw
     * closing timestamp, and null means the shift id is absent.
     */
    override fun retrieveShiftDateAndTime(shiftId: Int): String? {
        val query = "SELECT shiftClosingDateAndTime FROM posClosedShifts WHERE shiftId == ?;"
        custom(query, arrayOf(shiftId.toString())).use {
            var shiftDateAndTime: String? = null
            while (it.moveToNext()) {
                shiftDateAndTime = it.getString(0)

            }

            return shiftDateAndTime
        }
    }

    /**
     * Same lookup as retrieveShiftDateAndTime, but it reads the opening bound stored with the
     * shift, shiftClosingFromDateAndTime.
     */
    override fun retrieveShiftFromDateAndTime(shiftId: Int): String? {
        val query = "SELECT shiftClosingFromDateAndTime FROM posClosedShifts WHERE shiftId == ?;"
        custom(query, arrayOf(shiftId.toString())).use {
            var shiftFromDateAndTime: String? = null
            while (it.moveToNext()) {
                shiftFromDateAndTime = it.getString(0)

            }

            return shiftFromDateAndTime
        }
    }

    /**
     * Finds the earliest transaction across all terminals by sorting on DATETIME of date and hour
     * ascending. Any row whose text does not parse yields NULL, which SQLite sorts before every
     * value. The date is returned raw, not through formatDateFromDb.
     */
    override fun retrieveFirstTransactionDateTime(): String? {
        val query = "SELECT date, hour FROM posTransaction order by DATETIME(date || ' ' || hour) LIMIT 1;"
        custom(query, arrayOf()).use {
            return if (it.moveToNext()) {
                "${it.getString(0)} ${it.getString(1)}" // date and hour
            } else null
        }
    }

    /**
     * DATE('NOW', '-90 DAYS') is today in UTC minus 90 days, and only rows dated strictly before
     * it are deleted: a row 91 days old goes, one 90 days old stays. A date that DATE cannot parse
     * gives NULL, the comparison is not true, and the row is kept.
     */
    override fun pruneShifts() {
        val query = "DELETE FROM posClosedShifts WHERE DATE(posClosedShifts.date) < DATE('NOW', '-90 DAYS');"
        dbHandler.writableDatabase.execSQL(query)
    }

    /**
     * The subquery finds the serial's highest id, and the outer query fetches that row. With no
     * rows for the serial, MAX gives NULL, nothing matches and the method returns null.
     */
    override fun retrieveLatestTransaction(serial: String): TransactionData? {
        val query = "SELECT * FROM posTransaction WHERE id == (SELECT MAX(id) FROM posTransaction WHERE serialNumber == ?);"
        custom(query, arrayOf(serial)).use { cursor ->
            return if (cursor.moveToNext()) {
                getTransactionData(cursor)
            } else null
        }
    }

    /**
     * Finds the transaction by value, brand, date and hour, with no serial filter. Missing fields
     * become empty strings, so they match only empty stored text, and the date is converted back
     * with formatDateToDb to match the stored form. If several rows match, the last one the cursor
     * returns is the one cancelled. The returned TransactionData was read before the update, so it
     * still carries the old status.
     */
    override fun cancelTransactionOnDb(transactionData: TransactionData): CancelledTransaction {
        val value = transactionData.value?.toString() ?: ""
        val brand = transactionData.brand ?: ""
        val date = transactionData.date?.formatDateToDb() ?: ""
        val hour = transactionData.hour ?: ""
        // -1 is the not-found marker, and any real id read from the cursor replaces it.
        var id: Int = -1

        val query = "SELECT * FROM posTransaction WHERE value == ? AND brand == ? AND date == ? AND hour == ?;"
        // get id
        var transaction: TransactionData? = null
        custom(query, arrayOf(value, brand, date, hour)).use { cursor ->
            while (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
                transaction = getTransactionData(cursor)
            }
        }

        if (id == -1) { // id not changed, transaction not found
            return CancelledTransaction(false)
        }

        // update
        val newStatus = "canceled"
        // Besides setting the status, this gives the row a new id one above the current maximum,
        // so the cancelled row becomes the serial's latest by id and retrieveLatestTransaction
        // returns it. With ids 1 to 5, cancelling id 3 moves it to 6.
        val update = "UPDATE posTransaction SET status = ?, id = (SELECT MAX(id) + 1 FROM posTransaction) WHERE id = ?;"
        // The UPDATE goes through rawQuery, which returns a cursor without running the statement;
        // moveToFirst makes it run before use closes the cursor.
        custom(update, arrayOf(newStatus, id.toString())).use { it.moveToFirst() }

        return CancelledTransaction(true, transaction)
    }

    /**
     * The column list and the argument array must stay in the same order, from value through
     * pixId. Each property is passed through toString, so a null in a nullable property is stored
     * as the text null. cardFingerprint, which getTransactionData reads, is not among the columns
     * written here.
     */
    override fun insertTransaction(transaction: TransactionEntity) {
        val query = "INSERT OR REPLACE INTO posTransaction (value, paymentType, installments, documentType, brand, acquiring, pan, auto, " +
                "address, document, nsu, sellerName, date, hour, cv, arqc, aid, status, customerReceipt, sellerReceipt, " +
                "approvalMessage, aidLabel, transactionId, serialNumber, canceledDate, canceledHour, receiptId, pixId) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
        dbHandler.writableDatabase.execSQL(query, arrayOf(transaction.value.toString(), transaction.paymentType.toString(), transaction.installments.toString(), transaction.documentType.toString(),
            transaction.brand.toString(), transaction.acquiring.toString(), transaction.pan.toString(), transaction.auto.toString(), transaction.address.toString(),
            transaction.document.toString(), transaction.nsu.toString(), transaction.sellerName.toString(), transaction.date.toString(), transaction.hour.toString(), transaction.cv.toString(),
            transaction.arqc.toString(), transaction.aid.toString(), transaction.status.toString(), transaction.customerReceipt.toString(), transaction.sellerReceipt.toString(), transaction.approvalMessage.toString(),
            transaction.aidLabel.toString(), transaction.transactionId.toString(), transaction.serialNumber.toString(), transaction.canceledDate.toString(), transaction.canceledHour.toString(),
            transaction.receiptId.toString(), transaction.pixId.toString()))
    }

    /**
     * Same batch rule as insertClosedShiftList: every insertTransaction call joins this
     * transaction, and any exception rolls back the entire list.
     */
    override fun insertTransactionList(transactions: List<TransactionEntity>) {
        val writableDatabase = dbHandler.writableDatabase
        try {
            writableDatabase.beginTransaction()
            transactions.forEach { entity ->
                insertTransaction(entity)
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Same 90-day UTC cutoff as pruneShifts, applied to the transaction table's date column.
     */
    override fun pruneTransactions() {
        val query = "DELETE FROM posTransaction WHERE DATE(posTransaction.date) < DATE('NOW', '-90 DAYS');"
        dbHandler.writableDatabase.execSQL(query)
    }

    /**
     * execSQL returns Unit, so the let block never yields null, and the elvis branch runs only for
     * a null serial, which clears the whole table.
     */
    override fun deleteClosedShifts(serial: String?) {
        serial?.let {
            val query = "DELETE FROM posClosedShifts WHERE serialNumber == ?;"
            dbHandler.writableDatabase.execSQL(query, arrayOf(serial))
        } ?:  dbHandler.writableDatabase.execSQL("DELETE FROM posClosedShifts;")
    }

    /**
     * A null serial deletes every stored transaction; otherwise only that serial's rows are
     * removed.
     */
    override fun deleteTransactions(serial: String?) {
        serial?.let {
            val query = "DELETE FROM posTransaction WHERE serialNumber == ?;"
            dbHandler.writableDatabase.execSQL(query, arrayOf(serial))
        } ?:  dbHandler.writableDatabase.execSQL("DELETE FROM posTransaction;")
    }

    /**
     * Eight columns from value through serialNumber, matching the argument order; toString turns a
     * null in any nullable property into the text null.
     */
    override fun insertUnsuccessfulTransaction(transaction: UnsuccessfulTransactionEntity) {
        val query = "INSERT OR REPLACE INTO posUnsuccessfulTransaction (value, paymentType, installments, date, hour, status, " +
                "cause, serialNumber) VALUES (?, ?, ?, ?, ?, ?, ?, ?);"
        dbHandler.writableDatabase.execSQL(query, arrayOf(transaction.value.toString(), transaction.paymentType.toString(),
            transaction.installments.toString(), transaction.date.toString(), transaction.hour.toString(),
            transaction.status.toString(), transaction.cause.toString(), transaction.serialNumber.toString()))
    }

    /**
     * Uses the same inclusive date-and-hour window as retrieveTransactionsByStatus but keeps every
     * status. Each row is rebuilt with its stored id, and its date goes through formatDateFromDb.
     */
    override fun retrieveUnsuccessfulTransactions(
        initialDateTime: String,
        finalDateTime: String,
        serial: String
    ): List<UnsuccessfulTransactionEntity> {
        val list: MutableList<UnsuccessfulTransactionEntity> = mutableListOf()

        val query = "SELECT * FROM posUnsuccessfulTransaction WHERE DATETIME(date || ' ' || hour) >= DATETIME(?) AND DATETIME(date || ' ' || hour) <= DATETIME(?) AND serialNumber == ?;"

        custom(query, arrayOf(initialDateTime, finalDateTime, serial)).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
                val value = cursor.getInt(cursor.getColumnIndexOrThrow("value"))
                val paymentType = cursor.getInt(cursor.getColumnIndexOrThrow("paymentType"))
                val installments = cursor.getInt(cursor.getColumnIndexOrThrow("installments"))
                val date = cursor.getString(cursor.getColumnIndexOrThrow("date")).formatDateFromDb()
                val hour = cursor.getString(cursor.getColumnIndexOrThrow("hour"))
                val status = cursor.getString(cursor.getColumnIndexOrThrow("status"))
                val cause = cursor.getString(cursor.getColumnIndexOrThrow("cause"))
                val serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serialNumber"))

                list.add(UnsuccessfulTransactionEntity(id, value, paymentType, installments, date, hour, status, cause, serialNumber))
            }
        }

        return list
    }

    /**
     * A null serial empties the unsuccessful-transaction table; otherwise only that serial's rows
     * go.
     */
    override fun deleteUnsuccessfulTransactions(serial: String?) {
        serial?.let {
            val query = "DELETE FROM posUnsuccessfulTransaction WHERE serialNumber == ?;"
            dbHandler.writableDatabase.execSQL(query, arrayOf(serial))
        } ?:  dbHandler.writableDatabase.execSQL("DELETE FROM posUnsuccessfulTransaction;")
    }

    /**
     * Same 90-day UTC cutoff as the other prune methods, on this table's date column.
     */
    override fun pruneUnsuccessfulTransactions() {
        val query = "DELETE FROM posUnsuccessfulTransaction WHERE DATE(posUnsuccessfulTransaction.date) < DATE('NOW', '-90 DAYS');"
        dbHandler.writableDatabase.execSQL(query)
    }

    /**
     * Every read in the class passes through here with its arguments bound as strings. The
     * database is opened writable even for reads, and the caller owns the returned cursor and must
     * close it.
     */
    private fun custom(query: String, fields: Array<String>): Cursor {
        return dbHandler.writableDatabase.rawQuery(query, fields)
    }

    /**
     * Reads the row the cursor is already on and never moves it, so callers position the cursor
     * first. The positional order follows TransactionData's own order, not the column order:
     * status comes fourth and sellerReceipt before customerReceipt. cardFingerprint is passed by
     * name. A missing column throws IllegalArgumentException, which no caller in this class
     * catches.
     */
    private fun getTransactionData(cursor: Cursor): TransactionData {
        val value = cursor.getInt(cursor.getColumnIndexOrThrow("value"))
        val paymentType = cursor.getInt(cursor.getColumnIndexOrThrow("paymentType"))
        val installments = cursor.getInt(cursor.getColumnIndexOrThrow("installments"))
        val documentType = cursor.getString(cursor.getColumnIndexOrThrow("documentType"))
        val brand = cursor.getString(cursor.getColumnIndexOrThrow("brand"))
        val acquiring = cursor.getString(cursor.getColumnIndexOrThrow("acquiring"))

        val pan = cursor.getString(cursor.getColumnIndexOrThrow("pan"))
        val auto = cursor.getString(cursor.getColumnIndexOrThrow("auto"))
        val address = cursor.getString(cursor.getColumnIndexOrThrow("address"))
        val document = cursor.getString(cursor.getColumnIndexOrThrow("document"))
        val nsu = cursor.getString(cursor.getColumnIndexOrThrow("nsu"))
        val sellerName = cursor.getString(cursor.getColumnIndexOrThrow("sellerName"))
        val date = cursor.getString(cursor.getColumnIndexOrThrow("date")).formatDateFromDb()
        val hour = cursor.getString(cursor.getColumnIndexOrThrow("hour"))
        val cv = cursor.getString(cursor.getColumnIndexOrThrow("cv"))
        val arqc = cursor.getString(cursor.getColumnIndexOrThrow("arqc"))
        val aid = cursor.getString(cursor.getColumnIndexOrThrow("aid"))
        val status = cursor.getString(cursor.getColumnIndexOrThrow("status"))

        val customerReceipt = cursor.getString(cursor.getColumnIndexOrThrow("customerReceipt"))
        val sellerReceipt = cursor.getString(cursor.getColumnIndexOrThrow("sellerReceipt"))
        val approvalMessage = cursor.getString(cursor.getColumnIndexOrThrow("approvalMessage"))
        val aidLabel = cursor.getString(cursor.getColumnIndexOrThrow("aidLabel"))
        val transactionId = cursor.getString(cursor.getColumnIndexOrThrow("transactionId"))
        val receiptId = cursor.getString(cursor.getColumnIndexOrThrow("receiptId"))
        val pixId = cursor.getString(cursor.getColumnIndexOrThrow("pixId"))
        val cardFingerprint = cursor.getString(cursor.getColumnIndexOrThrow("cardFingerprint"))


        return TransactionData(value, paymentType, installments, status, brand, address, sellerName, acquiring, pan, auto, documentType, document, nsu, date,
            hour, cv, arqc, aid, sellerReceipt, customerReceipt, approvalMessage, aidLabel, transactionId, receiptId, pixId, cardFingerprint = cardFingerprint)
    }

    private companion object {
        /**
         * Used only by insertTabledRecord, whose argument array binds to these columns in the
         * order listed, ending with serialNumber and realAcquirer.
         */
        @Deprecated("")
        const val TLR_INSERT_QUERY = "INSERT OR REPLACE INTO TLREntity (position, bcSize, tableId, acquirer, registryId, aidSize, aid, applicationType, applicationAcqName, emvApplicationPattern, applicationVersionNumber1, applicationVersionNumber2, applicationVersionNumber3, terminalCountryCode, transactionCurrencyCode, transactionCurrencyExponent, merchantIdentifier, merchantCategoryCode, terminalId, terminalCapabilities, additionalTerminalCapabilities, terminalType, terminalActionCodeDefault, terminalActionCodeDenial, terminalActionCodeOnline, terminalFloorLimit, transactionCategoryCode, contactlessAction, terminalHandlingCapacityForReferredAID, terminalReaderCtlsTransactionLimit, terminalReaderCtlsTransactionFloorLimit, terminalReaderCVMRequiredLimit, payPassMagStripeApplicationVersionNumber, ctlsApplicationSelectionMethod, tDol, dDol, authorizationResponseCodes, terminalActionCodeCtlsDefault, terminalActionCodeCtlsDenial, terminalActionCodeCtlsOnline, RequiredEmvFlags, optionalEmvFlags, serialNumber, realAcquirer) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
    }
}
