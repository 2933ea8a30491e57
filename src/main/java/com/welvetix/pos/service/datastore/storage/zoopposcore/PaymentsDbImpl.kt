/*
 * Defines the SQLite schema and the database access object for a payments store, built on
 * SQLDelight's driver abstraction. PaymentsDbImpl passes one SqlDriver to each of six query
 * classes and to its TransacterImpl base, so queries and transactions all run over the same
 * connection. Schema.create builds every version-2 table in one pass for a fresh database.
 * Schema.migrate upgrades an existing database step by step and runs any AfterVersion callbacks
 * between the steps. Every table statement uses IF NOT EXISTS, so running one again leaves an
 * existing table and its rows as they are.
 */
package com.welvetix.pos.service.datastore.storage.zoopposcore

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvetix.pos.service.datastore.storage.ClosedShiftQueries
import com.welvetix.pos.service.datastore.storage.DwkQueries
import com.welvetix.pos.service.datastore.storage.LopQueries
import com.welvetix.pos.service.datastore.storage.PaymentsDb
import com.welvetix.pos.service.datastore.storage.TlrQueries
import com.welvetix.pos.service.datastore.storage.TransactionQueries
import com.welvetix.pos.service.datastore.storage.UnsuccessfulTransactionQueries

internal class PaymentsDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), PaymentsDb {
  /**
   * Each query object is built eagerly with the same driver that TransacterImpl uses, so calls
   * made through it inside a transaction block join that transaction.
   */
  public override val closedShiftQueries: ClosedShiftQueries = ClosedShiftQueries(driver)

  public override val dwkQueries: DwkQueries = DwkQueries(driver)

  public override val lopQueries: LopQueries = LopQueries(driver)

  public override val tlrQueries: TlrQueries = TlrQueries(driver)

  public override val transactionQueries: TransactionQueries = TransactionQueries(driver)

  public override val unsuccessfulTransactionQueries: UnsuccessfulTransactionQueries =
      UnsuccessfulTransactionQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // A database stored at a lower version reaches migrate with this value as newVersion, and
    // migrateInternal only knows the step from 1 to 2.
    public override val version: Long
      get() = 2

    // Runs on a database with no schema yet and creates the final version-2 layout directly, so
    // posUnsuccessfulTransaction is included here rather than reached through migrate. Each
    // execute passes no statement identifier and zero parameters because the DDL has no bind
    // arguments.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS posClosedShifts (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    value INTEGER DEFAULT NULL,
          |    paymentType INTEGER DEFAULT NULL,
          |    installmentPayment TEXT DEFAULT NULL,
          |    brand TEXT DEFAULT NULL,
          |    date TEXT DEFAULT NULL,
          |    hour TEXT DEFAULT NULL,
          |    status TEXT DEFAULT NULL,
          |    shiftId INTEGER DEFAULT NULL,
          |    shiftClosingDateAndTime TEXT DEFAULT NULL,
          |    shiftClosingFromDateAndTime TEXT DEFAULT NULL,
          |    serialNumber TEXT DEFAULT NULL
          |)
          """.trimMargin(), 0)
      // The CHECK rejects an empty-string id, which NOT NULL alone would still accept.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DWKEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    encryptionMode INTEGER NOT NULL,
          |    publicKey TEXT NOT NULL,
          |    publicKeyExponent TEXT NOT NULL,
          |    CONSTRAINT idNotEmpty CHECK (LENGTH(id) > 0)
          |)
          """.trimMargin(), 0)
      // The two length columns may be zero but never negative, and nothing in the schema ties them
      // to the length of the stored product text.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS LOPEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    creditProducts TEXT NOT NULL,
          |    creditProductsLength INTEGER NOT NULL,
          |    debitProducts TEXT NOT NULL,
          |    debitProductsLength INTEGER NOT NULL,
          |    CONSTRAINT idNotEmpty CHECK (LENGTH(id) > 0),
          |    CONSTRAINT creditProductsLengthNotNegative CHECK (creditProductsLength >= 0),
          |    CONSTRAINT debitProductsLengthNotNegative CHECK (debitProductsLength >= 0)
          |)
          """.trimMargin(), 0)
      // id is INTEGER PRIMARY KEY without NOT NULL, so SQLite treats it as the rowid and assigns a
      // value when an insert leaves it null.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS TLREntity (
          |    id INTEGER PRIMARY KEY,
          |    position INTEGER NOT NULL,
          |    bcSize INTEGER NOT NULL,
          |    tableId INTEGER NOT NULL,
          |    acquirer INTEGER NOT NULL,
          |    registryId INTEGER NOT NULL,
          |    aidSize INTEGER NOT NULL,
          |    aid TEXT NOT NULL,
          |    applicationType INTEGER NOT NULL,
          |    applicationAcqName TEXT NOT NULL,
          |    emvApplicationPattern INTEGER NOT NULL,
          |    applicationVersionNumber1 TEXT NOT NULL,
          |    applicationVersionNumber2 TEXT NOT NULL,
          |    applicationVersionNumber3 TEXT NOT NULL,
          |    terminalCountryCode INTEGER NOT NULL,
          |    transactionCurrencyCode INTEGER NOT NULL,
          |    transactionCurrencyExponent INTEGER NOT NULL,
          |    merchantIdentifier TEXT NOT NULL,
          |    merchantCategoryCode TEXT NOT NULL,
          |    terminalId TEXT NOT NULL,
          |    terminalCapabilities TEXT NOT NULL,
          |    additionalTerminalCapabilities TEXT NOT NULL,
          |    terminalType INTEGER NOT NULL,
          |    terminalActionCodeDefault TEXT NOT NULL,
          |    terminalActionCodeDenial TEXT NOT NULL,
          |    terminalActionCodeOnline TEXT NOT NULL,
          |    terminalFloorLimit TEXT NOT NULL,
          |    transactionCategoryCode TEXT NOT NULL,
          |    contactlessAction TEXT NOT NULL,
          |    terminalHandlingCapacityForReferredAID INTEGER NOT NULL,
          |    terminalReaderCtlsTransactionLimit TEXT NOT NULL,
          |    terminalReaderCtlsTransactionFloorLimit TEXT NOT NULL,
          |    terminalReaderCVMRequiredLimit TEXT NOT NULL,
          |    payPassMagStripeApplicationVersionNumber TEXT NOT NULL,
          |    ctlsApplicationSelectionMethod INTEGER NOT NULL,
          |    tDol TEXT NOT NULL,
          |    dDol TEXT NOT NULL,
          |    authorizationResponseCodes TEXT NOT NULL,
          |    terminalActionCodeCtlsDefault TEXT NOT NULL,
          |    terminalActionCodeCtlsDenial TEXT NOT NULL,
          |    terminalActionCodeCtlsOnline TEXT NOT NULL,
          |    RequiredEmvFlags TEXT NOT NULL,
          |    optionalEmvFlags TEXT NOT NULL,
          |    serialNumber TEXT NOT NULL,
          |    realAcquirer INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS posTransaction (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    value INTEGER DEFAULT NULL,
          |    paymentType INTEGER DEFAULT NULL,
          |    installments INTEGER DEFAULT NULL,
          |    documentType TEXT DEFAULT NULL,
          |    brand TEXT DEFAULT NULL,
          |    acquiring TEXT DEFAULT NULL,
          |    pan TEXT DEFAULT NULL,
          |    auto TEXT DEFAULT NULL,
          |    address TEXT DEFAULT NULL,
          |    document TEXT DEFAULT NULL,
          |    nsu TEXT DEFAULT NULL,
          |    sellerName TEXT DEFAULT NULL,
          |    date TEXT DEFAULT NULL,
          |    hour TEXT DEFAULT NULL,
          |    cv TEXT DEFAULT NULL,
          |    arqc TEXT DEFAULT NULL,
          |    aid TEXT DEFAULT NULL,
          |    status TEXT DEFAULT NULL,
          |    customerReceipt TEXT DEFAULT NULL,
          |    sellerReceipt TEXT DEFAULT NULL,
          |    approvalMessage TEXT DEFAULT NULL,
          |    aidLabel TEXT DEFAULT NULL,
          |    transactionId TEXT DEFAULT NULL,
          |    serialNumber TEXT DEFAULT NULL,
          |    canceledDate TEXT DEFAULT NULL,
          |    canceledHour TEXT DEFAULT NULL,
          |    receiptId TEXT DEFAULT NULL,
          |    pixId TEXT DEFAULT NULL,
          |    cardFingerprint TEXT DEFAULT NULL
          |)
          """.trimMargin(), 0)
      // Same definition as the 1-to-2 step in migrateInternal, so fresh and upgraded databases end
      // up with the same table.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS posUnsuccessfulTransaction (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    value INTEGER DEFAULT NULL,
          |    paymentType INTEGER DEFAULT NULL,
          |    installments INTEGER DEFAULT NULL,
          |    date TEXT DEFAULT NULL,
          |    hour TEXT DEFAULT NULL,
          |    status TEXT DEFAULT NULL,
          |    cause TEXT DEFAULT NULL,
          |    serialNumber TEXT DEFAULT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Applies each schema step that falls between oldVersion and newVersion. The only step is 1 to
    // 2, so a call with 2 and 3, for example, does nothing.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Runs when the range covers the step from 1 to 2, for example oldVersion 1 with newVersion
      // 2, or oldVersion 0 with newVersion 2.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS posUnsuccessfulTransaction (
            |    id INTEGER NOT NULL PRIMARY KEY,
            |    value INTEGER DEFAULT NULL,
            |    paymentType INTEGER DEFAULT NULL,
            |    installments INTEGER DEFAULT NULL,
            |    date TEXT DEFAULT NULL,
            |    hour TEXT DEFAULT NULL,
            |    status TEXT DEFAULT NULL,
            |    cause TEXT DEFAULT NULL,
            |    serialNumber TEXT DEFAULT NULL
            |)
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    // Splits the upgrade at each callback so that its block sees the schema as of its afterVersion
    // plus one. Example: old 1, new 2 and one callback with afterVersion 1. migrateInternal(1, 2)
    // creates posUnsuccessfulTransaction, the callback runs, lastVersion becomes 2 and the final
    // step is skipped.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Tracks the version the database has reached. Each step starts from here, so no step is
      // applied twice.
      var lastVersion = oldVersion
      // Callbacks with an afterVersion before oldVersion, or at or after newVersion, are dropped,
      // and the rest run in ascending order. If two callbacks share an afterVersion, both run, and
      // the second gets an empty migrateInternal range.
      callbacks.filter { it.afterVersion in lastVersion until newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Covers the versions after the last callback, or the whole range when no callback applies.
      // With old 1, new 2 and no callbacks, it calls migrateInternal(1, 2).
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
