/*
 * Opens one SQLite file through an inner SQLiteOpenHelper and keeps its schema current across
 * versions. The helper's version comes from DatabaseConfiguration. onCreate builds all six tables
 * at their latest shape, and onUpgrade runs the numbered migration steps above the stored version
 * in ascending order. onOpen re-runs the idempotent CREATE TABLE IF NOT EXISTS list on each open.
 * Callers reach the file only through statement, which wraps the helper. Migration ALTERs go
 * through safeSqlStatement, so a step that finds its column already present logs and moves on.
 */
package com.welvetix.pos.service.datastore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService

/**
 * Tag attached to each log message written by DbHandler.
 */
private const val TAG = "ZoopFoundationPlugin"

class InternalDatabase(
        private val context: Context,
        private val name: String,
        private val configuration: DatabaseConfiguration,
        private val configurationService: ConfigurationService,
        private val logService: LogService
) : Database {

    /**
     * This is a getter rather than a stored property, so it reads dbHandler only when accessed,
     * after the initializer below has run; each access returns a new statement wrapper around the
     * same helper.
     */
    override val statement: Statement get() = InternalAndroidDatabaseStatement(dbHandler)

    /**
     * One helper per InternalDatabase; SQLiteOpenHelper does not open the file until a readable or
     * writable database is first requested, so construction does no disk work.
     */
    private val dbHandler = DbHandler()

    /**
     * Inner so it can read the outer name, configuration and services. The version passed to
     * SQLiteOpenHelper decides whether onCreate, onUpgrade or onDowngrade runs: a stored version 4
     * with configuration.version 6 calls onUpgrade(db, 4, 6).
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class DbHandler : SQLiteOpenHelper(context, name, null, configuration.version) {

        // Runs after onCreate or onUpgrade on every open. Because every statement uses IF NOT
        // EXISTS, this only adds tables that are missing and leaves existing tables and their rows
        // untouched.
        override fun onOpen(db: SQLiteDatabase?) {
            super.onOpen(db)
            db?.run {
                createEntitiesTable(this)
            }
        }

        // Called only when the file has no version yet. The tables are created at their latest
        // shape, so a new file already has the columns the migration steps add, and onUpgrade is
        // not called for it.
        override fun onCreate(db: SQLiteDatabase?) {
            logService.log(TAG, "creating database")
            db?.run {
                createEntitiesTable(this)
            }
        }

        // Runs the six CREATE statements in order with no exception handling, so an
        // SQLiteException here propagates to whoever opened the database. The step to version 2
        // also runs this list, which can leave TLREntity already holding serialNumber and
        // realAcquirer when updateFrom2To3 tries to add them.
        private fun createEntitiesTable(database: SQLiteDatabase) {
            listOf(
                    "CREATE TABLE IF NOT EXISTS DWKEntity (" +
                            "${DWKColumns.ID} TEXT PRIMARY KEY NOT NULL, " +
                            "${DWKColumns.ENCRYPTION_MODE} INTEGER NOT NULL, " +
                            "${DWKColumns.PUBLIC_KEY} TEXT NOT NULL, " +
                            "${DWKColumns.PUBLIC_KEY_EXPONENT} TEXT NOT NULL" +
                            ");",
                    "CREATE TABLE IF NOT EXISTS LOPEntity (" +
                            "${LOPColumns.ID} TEXT PRIMARY KEY NOT NULL, " +
                            "${LOPColumns.CREDIT_PRODUCTS} TEXT NOT NULL, " +
                            "${LOPColumns.CREDIT_PRODUCTS_LEN} INTEGER NOT NULL, " +
                            "${LOPColumns.DEBIT_PRODUCTS} TEXT NOT NULL, " +
                            "${LOPColumns.DEBIT_PRODUCTS_LEN} INTEGER NOT NULL" +
                            ");",
                    "CREATE TABLE IF NOT EXISTS TLREntity (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "position INTEGER NOT NULL, " +
                            "bcSize INTEGER NOT NULL, " +

                            "tableId INTEGER NOT NULL, " +
                            "acquirer INTEGER NOT NULL, " +

                            "registryId INTEGER NOT NULL, " +
                            "aidSize INTEGER NOT NULL, " +
                            "aid TEXT NOT NULL, " +
                            "applicationType INTEGER NOT NULL, " +
                            "applicationAcqName TEXT NOT NULL, " +
                            "emvApplicationPattern INTEGER NOT NULL, " +
                            "applicationVersionNumber1 TEXT NOT NULL, " +
                            "applicationVersionNumber2 TEXT NOT NULL, " +
                            "applicationVersionNumber3 TEXT NOT NULL, " +
                            "terminalCountryCode INTEGER NOT NULL, " +
                            "transactionCurrencyCode INTEGER NOT NULL, " +
                            "transactionCurrencyExponent INTEGER NOT NULL, " +
                            "merchantIdentifier TEXT NOT NULL, " +
                            "merchantCategoryCode TEXT NOT NULL, " +
                            "terminalId TEXT NOT NULL, " +
                            "terminalCapabilities TEXT NOT NULL, " +
                            "additionalTerminalCapabilities TEXT NOT NULL, " +
                            "terminalType INTEGER NOT NULL, " +
                            "terminalActionCodeDefault TEXT NOT NULL, " +
                            "terminalActionCodeDenial TEXT NOT NULL, " +
                            "terminalActionCodeOnline TEXT NOT NULL, " +
                            "terminalFloorLimit TEXT NOT NULL, " +
                            "transactionCategoryCode TEXT NOT NULL, " +
                            "contactlessAction TEXT NOT NULL, " +
                            "terminalHandlingCapacityForReferredAID INTEGER NOT NULL, " +
                            "terminalReaderCtlsTransactionLimit TEXT NOT NULL, " +
                            "terminalReaderCtlsTransactionFloorLimit TEXT NOT NULL, " +
                            "terminalReaderCVMRequiredLimit TEXT NOT NULL, " +
                            "payPassMagStripeApplicationVersionNumber TEXT NOT NULL, " +
                            "ctlsApplicationSelectionMethod INTEGER NOT NULL, " +
                            "tDol TEXT NOT NULL, " +
                            "dDol TEXT NOT NULL, " +
                            "authorizationResponseCodes TEXT NOT NULL, " +
                            "terminalActionCodeCtlsDefault TEXT NOT NULL, " +
                            "terminalActionCodeCtlsDenial TEXT NOT NULL, " +
                            "terminalActionCodeCtlsOnline TEXT NOT NULL, " +
                            "RequiredEmvFlags TEXT NOT NULL, " +
                            "optionalEmvFlags TEXT NOT NULL, " +
                            "serialNumber TEXT NOT NULL, " +
                            "realAcquirer INTEGER NOT NULL" +
                            ");",
                    "CREATE TABLE IF NOT EXISTS posTransaction (id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL, value INTEGER DEFAULT NULL, paymentType INTEGER DEFAULT NULL, installments INTEGER DEFAULT NULL, documentType TEXT DEFAULT NULL, brand TEXT DEFAULT NULL, acquiring TEXT DEFAULT NULL, pan TEXT DEFAULT NULL, auto TEXT DEFAULT NULL, address TEXT DEFAULT NULL, document TEXT DEFAULT NULL, nsu TEXT DEFAULT NULL, sellerName TEXT DEFAULT NULL, date TEXT DEFAULT NULL, hour TEXT DEFAULT NULL, cv TEXT DEFAULT NULL, arqc TEXT DEFAULT NULL, aid TEXT DEFAULT NULL, status TEXT DEFAULT NULL, customerReceipt TEXT DEFAULT NULL, sellerReceipt TEXT DEFAULT NULL, approvalMessage TEXT DEFAULT NULL, aidLabel TEXT DEFAULT NULL, transactionId TEXT DEFAULT NULL, serialNumber TEXT DEFAULT NULL, canceledDate TEXT DEFAULT NULL, canceledHour TEXT DEFAULT NULL, receiptId TEXT DEFAULT NULL, pixId TEXT DEFAULT NULL, cardFingerprint TEXT DEFAULT NULL);",
                    "CREATE TABLE IF NOT EXISTS posClosedShifts (id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL, value INTEGER DEFAULT NULL, paymentType INTEGER DEFAULT NULL, installmentPayment DEFAULT NULL, brand TEXT DEFAULT NULL, date TEXT DEFAULT NULL, hour TEXT DEFAULT NULL, status TEXT DEFAULT NULL, shiftId INTEGER DEFAULT NULL, shiftClosingDateAndTime TEXT DEFAULT NULL, shiftClosingFromDateAndTime TEXT DEFAULT NULL, serialNumber TEXT DEFAULT NULL);",
                    "CREATE TABLE IF NOT EXISTS posUnsuccessfulTransaction (id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL, value INTEGER DEFAULT NULL, paymentType INTEGER DEFAULT NULL, installments INTEGER DEFAULT NULL, date TEXT DEFAULT NULL, hour TEXT DEFAULT NULL,status TEXT DEFAULT NULL, cause TEXT DEFAULT NULL, serialNumber TEXT DEFAULT NULL);"
            ).forEach { database.execSQL(it) }
        }

        // The base SQLiteOpenHelper implementation throws an SQLiteException, so opening a file
        // whose stored version is above configuration.version fails.
        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            super.onDowngrade(db, oldVersion, newVersion)
            // unimplemented
        }

        // These are independent ifs, not else-if, so each step above oldVersion runs in ascending
        // order: from version 3, steps 4, 5 and 6 run, and from version 1 all five run. newVersion
        // is only logged, so the steps always go up to version 6 whatever version is configured.
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            logService.log(TAG, "Upgrading from version $oldVersion to $newVersion")

            // Re-runs the full CREATE list, so any table a version 1 file lacks is created at its
            // current shape, and later ALTER steps may then find their columns already present.
            if (oldVersion < 2) {
                logService.log(TAG, "upgrading to version 2")
                db?.run {
                    createEntitiesTable(this)
                }
            }
            if (oldVersion < 3) {
                logService.log(TAG, "upgrading to version 3")
                db?.run {
                    updateFrom2To3(this)
                }
            }
            if (oldVersion < 4) {
                logService.log(TAG, "upgrading to version 4")
                db?.run {
                    updateFrom3To4(this)
                }
            }
            if (oldVersion < 5) {
                logService.log(TAG, "upgrading to version 5")
                db?.run {
                    updateFrom4To5(this)
                }
            }
            if (oldVersion < 6) {
                logService.log(TAG, "upgrading to version 6")
                db?.run {
                    updateFrom5To6(this)
                }
            }
        }

        private fun updateFrom2To3(db: SQLiteDatabase) {
            // NOT NULL columns added by ALTER TABLE need a non-null default, so all existing
            // TLREntity rows get the current session terminal value; a value AB'1 is written into
            // the SQL as 'AB''1'.
            val serialNumber = configurationService.session.terminal
            // DEFAULT values cannot be bound, so single quotes are escaped for the SQL literal
            val escapedSerialNumber = serialNumber.replace("'", "''")
            // Each ALTER is wrapped on its own, so a duplicate-column failure on serialNumber does
            // not skip realAcquirer.
            safeSqlStatement {
                db.execSQL("ALTER TABLE TLREntity ADD COLUMN serialNumber TEXT NOT NULL DEFAULT '$escapedSerialNumber';")
            }
            safeSqlStatement {
                db.execSQL("ALTER TABLE TLREntity ADD COLUMN realAcquirer NUMBER NOT NULL DEFAULT 3;")
            }
        }

        // Added as nullable columns without defaults, so existing posTransaction rows read NULL
        // for receiptId and pixId.
        private fun updateFrom3To4(db: SQLiteDatabase) {
            safeSqlStatement {
                db.execSQL("ALTER TABLE posTransaction ADD COLUMN receiptId TEXT;")
            }
            safeSqlStatement {
                db.execSQL("ALTER TABLE posTransaction ADD COLUMN pixId TEXT;")
            }
        }

        // Existing posTransaction rows read NULL for cardFingerprint, and a duplicate-column
        // failure is only logged.
        private fun updateFrom4To5(db: SQLiteDatabase) {
            safeSqlStatement {
                db.execSQL("ALTER TABLE posTransaction ADD COLUMN cardFingerprint TEXT;")
            }
        }

        // IF NOT EXISTS makes this a no-op when createEntitiesTable already created the table, for
        // example during the step to version 2 in the same upgrade or in onOpen.
        private fun updateFrom5To6(db: SQLiteDatabase) {
            safeSqlStatement {
                db.execSQL("CREATE TABLE IF NOT EXISTS posUnsuccessfulTransaction (id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL, value INTEGER DEFAULT NULL, paymentType INTEGER DEFAULT NULL, installments INTEGER DEFAULT NULL, date TEXT DEFAULT NULL, hour TEXT DEFAULT NULL, status TEXT DEFAULT NULL, cause TEXT DEFAULT NULL, serialNumber TEXT DEFAULT NULL);")
            }
        }

        // Catches only SQLiteException and logs its message; other exceptions escape. The upgrade
        // still finishes and SQLiteOpenHelper stores the new version, so a step skipped here is
        // not retried on later opens.
        private fun safeSqlStatement(statement: () -> Unit) {
            try {
                statement()
            } catch (e: SQLiteException) {
                logService.log(TAG, "Fail to delete table because of ${e.message}")
            }
        }
    }
}
