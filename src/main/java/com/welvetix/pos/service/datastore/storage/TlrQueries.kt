/*
 * Reads and writes rows of the TLREntity table, filtered by a serial number, through a SQLDelight
 * driver. The read methods (hasAny, selectAll, sellerIndexFor) return lazy Query objects built
 * from private inner classes. Those classes keep the serial number, rebuild their SQL on each
 * execution and listen on the "TLREntity" table key. The write methods (insertSingle, removeAll,
 * resetFor) run at once through the driver and then call notifyQueries with that same key, so
 * registered listeners of the read queries learn that results may have changed. In the filtered
 * statements a null serial number matches every row, while a non-null one matches only rows with
 * exactly that serialNumber.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver passed here is held by TransacterImpl and is the one that every query, listener
 * registration and write in this class goes through.
 */
public class TlrQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * SELECT EXISTS always yields exactly one row holding 0 or 1, so column 0 is never NULL and the
   * !! cannot fail here. For example, serial "A" with no matching rows gives false, and null with
   * any row in the table gives true.
   */
  public fun hasAny(serialNumber: String?): Query<Boolean> = HasAnyQuery(serialNumber) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Columns are read by position from SELECT *, so the indexes must follow the table's column
   * order, id first; insertSingle's column list keeps the same order without id. A NULL in any
   * column fails at its !! with a NullPointerException.
   */
  public fun <T : Any> selectAll(serialNumber: String?, mapper: (
    id: Long,
    position: Long,
    bcSize: Long,
    tableId: Long,
    acquirer: Long,
    registryId: Long,
    aidSize: Long,
    aid: String,
    applicationType: Long,
    applicationAcqName: String,
    emvApplicationPattern: Long,
    applicationVersionNumber1: String,
    applicationVersionNumber2: String,
    applicationVersionNumber3: String,
    terminalCountryCode: Long,
    transactionCurrencyCode: Long,
    transactionCurrencyExponent: Long,
    merchantIdentifier: String,
    merchantCategoryCode: String,
    terminalId: String,
    terminalCapabilities: String,
    additionalTerminalCapabilities: String,
    terminalType: Long,
    terminalActionCodeDefault: String,
    terminalActionCodeDenial: String,
    terminalActionCodeOnline: String,
    terminalFloorLimit: String,
    transactionCategoryCode: String,
    contactlessAction: String,
    terminalHandlingCapacityForReferredAID: Long,
    terminalReaderCtlsTransactionLimit: String,
    terminalReaderCtlsTransactionFloorLimit: String,
    terminalReaderCVMRequiredLimit: String,
    payPassMagStripeApplicationVersionNumber: String,
    ctlsApplicationSelectionMethod: Long,
    tDol: String,
    dDol: String,
    authorizationResponseCodes: String,
    terminalActionCodeCtlsDefault: String,
    terminalActionCodeCtlsDenial: String,
    terminalActionCodeCtlsOnline: String,
    RequiredEmvFlags: String,
    optionalEmvFlags: String,
    serialNumber: String,
    realAcquirer: Long,
  ) -> T): Query<T> = SelectAllQuery(serialNumber) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getString(26)!!,
      cursor.getString(27)!!,
      cursor.getString(28)!!,
      cursor.getLong(29)!!,
      cursor.getString(30)!!,
      cursor.getString(31)!!,
      cursor.getString(32)!!,
      cursor.getString(33)!!,
      cursor.getLong(34)!!,
      cursor.getString(35)!!,
      cursor.getString(36)!!,
      cursor.getString(37)!!,
      cursor.getString(38)!!,
      cursor.getString(39)!!,
      cursor.getString(40)!!,
      cursor.getString(41)!!,
      cursor.getString(42)!!,
      cursor.getString(43)!!,
      cursor.getLong(44)!!
    )
  }

  /**
   * Builds a TLREntity from each row by passing the 45 mapper arguments through positionally. The
   * lambda's parameter order must therefore match both the cursor read order above and the
   * TLREntity constructor's order, or values land in the wrong properties.
   */
  public fun selectAll(serialNumber: String?): Query<TLREntity> = selectAll(serialNumber, { id, position, bcSize, tableId, acquirer, registryId, aidSize, aid, applicationType, applicationAcqName, emvApplicationPattern, applicationVersionNumber1, applicationVersionNumber2, applicationVersionNumber3, terminalCountryCode, transactionCurrencyCode, transactionCurrencyExponent, merchantIdentifier, merchantCategoryCode, terminalId, terminalCapabilities, additionalTerminalCapabilities, terminalType, terminalActionCodeDefault, terminalActionCodeDenial, terminalActionCodeOnline, terminalFloorLimit, transactionCategoryCode, contactlessAction, terminalHandlingCapacityForReferredAID, terminalReaderCtlsTransactionLimit, terminalReaderCtlsTransactionFloorLimit, terminalReaderCVMRequiredLimit, payPassMagStripeApplicationVersionNumber, ctlsApplicationSelectionMethod, tDol, dDol, authorizationResponseCodes, terminalActionCodeCtlsDefault, terminalActionCodeCtlsDenial, terminalActionCodeCtlsOnline, RequiredEmvFlags, optionalEmvFlags, serialNumber, realAcquirer ->
    TLREntity(
      id,
      position,
      bcSize,
      tableId,
      acquirer,
      registryId,
      aidSize,
      aid,
      applicationType,
      applicationAcqName,
      emvApplicationPattern,
      applicationVersionNumber1,
      applicationVersionNumber2,
      applicationVersionNumber3,
      terminalCountryCode,
      transactionCurrencyCode,
      transactionCurrencyExponent,
      merchantIdentifier,
      merchantCategoryCode,
      terminalId,
      terminalCapabilities,
      additionalTerminalCapabilities,
      terminalType,
      terminalActionCodeDefault,
      terminalActionCodeDenial,
      terminalActionCodeOnline,
      terminalFloorLimit,
      transactionCategoryCode,
      contactlessAction,
      terminalHandlingCapacityForReferredAID,
      terminalReaderCtlsTransactionLimit,
      terminalReaderCtlsTransactionFloorLimit,
      terminalReaderCVMRequiredLimit,
      payPassMagStripeApplicationVersionNumber,
      ctlsApplicationSelectionMethod,
      tDol,
      dDol,
      authorizationResponseCodes,
      terminalActionCodeCtlsDefault,
      terminalActionCodeCtlsDenial,
      terminalActionCodeCtlsOnline,
      RequiredEmvFlags,
      optionalEmvFlags,
      serialNumber,
      realAcquirer
    )
  })

  /**
   * MAX(acquirer) with no GROUP BY always returns one row, and that value is NULL when no row
   * matches. This is why getLong is not forced with !! and the mapper takes Long?. For example,
   * acquirer values 2 and 5 give 5, and an empty match gives null.
   */
  public fun <T : Any> sellerIndexFor(serialNumber: String?, mapper: (`index`: Long?) -> T):
      Query<T> = SellerIndexForQuery(serialNumber) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the possibly null maximum into SellerIndexFor unchanged, so callers must handle index ==
   * null when no row matched.
   */
  public fun sellerIndexFor(serialNumber: String?): Query<SellerIndexFor> =
      sellerIndexFor(serialNumber) { index -> 
    SellerIndexFor(
      index = index
    )
  }

  /**
   * Writes 44 columns, while selectAll reads 45; id is not in this column list.
   */
  public fun insertSingle(TLREntity: TLREntity) {
    // Because the SQL text here never changes, a fixed identifier can be passed and the driver may
    // reuse the prepared statement. The parameter count of 44 must equal the number of
    // placeholders and bind calls.
    driver.execute(-611779115, """
        |INSERT INTO TLREntity (
        |    position,
        |    bcSize,
        |    tableId,
        |    acquirer,
        |    registryId,
        |    aidSize,
        |    aid,
        |    applicationType,
        |    applicationAcqName,
        |    emvApplicationPattern,
        |    applicationVersionNumber1,
        |    applicationVersionNumber2,
        |    applicationVersionNumber3,
        |    terminalCountryCode,
        |    transactionCurrencyCode,
        |    transactionCurrencyExponent,
        |    merchantIdentifier,
        |    merchantCategoryCode,
        |    terminalId,
        |    terminalCapabilities,
        |    additionalTerminalCapabilities,
        |    terminalType,
        |    terminalActionCodeDefault,
        |    terminalActionCodeDenial,
        |    terminalActionCodeOnline,
        |    terminalFloorLimit,
        |    transactionCategoryCode,
        |    contactlessAction,
        |    terminalHandlingCapacityForReferredAID,
        |    terminalReaderCtlsTransactionLimit,
        |    terminalReaderCtlsTransactionFloorLimit,
        |    terminalReaderCVMRequiredLimit,
        |    payPassMagStripeApplicationVersionNumber,
        |    ctlsApplicationSelectionMethod,
        |    tDol,
        |    dDol,
        |    authorizationResponseCodes,
        |    terminalActionCodeCtlsDefault,
        |    terminalActionCodeCtlsDenial,
        |    terminalActionCodeCtlsOnline,
        |    RequiredEmvFlags,
        |    optionalEmvFlags,
        |    serialNumber,
        |    realAcquirer
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 44) {
          bindLong(0, TLREntity.position)
          bindLong(1, TLREntity.bcSize)
          bindLong(2, TLREntity.tableId)
          bindLong(3, TLREntity.acquirer)
          bindLong(4, TLREntity.registryId)
          bindLong(5, TLREntity.aidSize)
          // Each bind index is one less than selectAll's read index for that column, since id is
          // not written.
          bindString(6, TLREntity.aid)
          bindLong(7, TLREntity.applicationType)
          bindString(8, TLREntity.applicationAcqName)
          bindLong(9, TLREntity.emvApplicationPattern)
          bindString(10, TLREntity.applicationVersionNumber1)
          bindString(11, TLREntity.applicationVersionNumber2)
          bindString(12, TLREntity.applicationVersionNumber3)
          bindLong(13, TLREntity.terminalCountryCode)
          bindLong(14, TLREntity.transactionCurrencyCode)
          bindLong(15, TLREntity.transactionCurrencyExponent)
          bindString(16, TLREntity.merchantIdentifier)
          bindString(17, TLREntity.merchantCategoryCode)
          bindString(18, TLREntity.terminalId)
          bindString(19, TLREntity.terminalCapabilities)
          bindString(20, TLREntity.additionalTerminalCapabilities)
          bindLong(21, TLREntity.terminalType)
          bindString(22, TLREntity.terminalActionCodeDefault)
          bindString(23, TLREntity.terminalActionCodeDenial)
          bindString(24, TLREntity.terminalActionCodeOnline)
          bindString(25, TLREntity.terminalFloorLimit)
          bindString(26, TLREntity.transactionCategoryCode)
          bindString(27, TLREntity.contactlessAction)
          bindLong(28, TLREntity.terminalHandlingCapacityForReferredAID)
          bindString(29, TLREntity.terminalReaderCtlsTransactionLimit)
          bindString(30, TLREntity.terminalReaderCtlsTransactionFloorLimit)
          bindString(31, TLREntity.terminalReaderCVMRequiredLimit)
          bindString(32, TLREntity.payPassMagStripeApplicationVersionNumber)
          bindLong(33, TLREntity.ctlsApplicationSelectionMethod)
          bindString(34, TLREntity.tDol)
          bindString(35, TLREntity.dDol)
          bindString(36, TLREntity.authorizationResponseCodes)
          bindString(37, TLREntity.terminalActionCodeCtlsDefault)
          bindString(38, TLREntity.terminalActionCodeCtlsDenial)
          bindString(39, TLREntity.terminalActionCodeCtlsOnline)
          bindString(40, TLREntity.RequiredEmvFlags)
          bindString(41, TLREntity.optionalEmvFlags)
          bindString(42, TLREntity.serialNumber)
          // This bind at index 43 is the last; indexes run 0 through 43 for the 44 declared
          // parameters.
          bindLong(43, TLREntity.realAcquirer)
        }
    // Emits the "TLREntity" key that the three inner query classes register their listeners under,
    // so they are told the table changed after the insert.
    notifyQueries(-611779115) { emit ->
      emit("TLREntity")
    }
  }

  /**
   * A null serialNumber deletes every row in the table. A non-null serialNumber deletes only the
   * rows whose serialNumber equals it, and rows with a NULL serialNumber are kept, because NULL ==
   * value is not true in SQL.
   */
  public fun removeAll(serialNumber: String?) {
    // The identifier is null because the SQL text differs depending on whether serialNumber is
    // null, so a single cached statement could not serve both forms.
    driver.execute(null, """
    |DELETE FROM TLREntity
    |WHERE (? ISNULL OR serialNumber ${if (serialNumber == null) "IS" else "=="} ?)
    """.trimMargin(), 2) {
      // The same value is bound twice because the WHERE clause uses it in two places: once for the
      // ISNULL test and once for the comparison.
      bindString(0, serialNumber)
      bindString(1, serialNumber)
    }
    // Notification depends only on the emitted table key; its identifier need not match the null
    // one passed to execute.
    notifyQueries(-762894967) { emit ->
      emit("TLREntity")
    }
  }

  /**
   * Deletes a row if it matches either condition. For example, serial "S1" with acquirer 3 removes
   * all rows of S1 and also rows of any other serial whose acquirer is 3. Since serialNumber is
   * non-null here, the SQL is fixed and a cached identifier is used.
   */
  public fun resetFor(serialNumber: String, acquirer: Long) {
    driver.execute(1800410222, """
        |DELETE FROM TLREntity
        |WHERE serialNumber == ?
        |    OR acquirer == ?
        """.trimMargin(), 2) {
          bindString(0, serialNumber)
          bindLong(1, acquirer)
        }
    notifyQueries(1800410222) { emit ->
      emit("TLREntity")
    }
  }

  /**
   * Stores serialNumber so that every re-execution, including those after a listener fires,
   * applies the same filter.
   */
  private inner class HasAnyQuery<out T : Any>(
    public val serialNumber: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the same table key that the writes emit in notifyQueries, which ties this
     * query's listeners to inserts and deletes.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("TLREntity", listener = listener)
    }

    /**
     * Must remove the listener under the same "TLREntity" key it was added with, or the driver
     * keeps it.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("TLREntity", listener = listener)
    }

    /**
     * The SQL is rebuilt on each call. With a null serial the leading ? ISNULL is already true, so
     * every row counts and the IS/== choice does not affect the result. With a non-null serial
     * only equal rows count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT EXISTS (
    |    SELECT *
    |    FROM TLREntity
    |    WHERE (? ISNULL OR serialNumber ${if (serialNumber == null) "IS" else "=="} ?)
    |)
    """.trimMargin(), mapper, 2) {
      bindString(0, serialNumber)
      bindString(1, serialNumber)
    }

    /**
     * Label used to identify this query in logs and debugging output.
     */
    override fun toString(): String = "Tlr.sq:hasAny"
  }

  /**
   * Same filter and listener scheme as HasAnyQuery, but it returns full rows for the positional
   * mapper in selectAll.
   */
  private inner class SelectAllQuery<out T : Any>(
    public val serialNumber: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the table key that insertSingle, removeAll and resetFor emit after writing.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("TLREntity", listener = listener)
    }

    /**
     * Uses the same "TLREntity" key as addListener, so the registration is undone.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("TLREntity", listener = listener)
    }

    /**
     * SELECT * takes its column order from the table definition, which is why selectAll's mapper
     * reads by index and depends on that order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM TLREntity
    |WHERE (? ISNULL OR serialNumber ${if (serialNumber == null) "IS" else "=="} ?)
    """.trimMargin(), mapper, 2) {
      bindString(0, serialNumber)
      bindString(1, serialNumber)
    }

    /**
     * Label used to identify this query in logs and debugging output.
     */
    override fun toString(): String = "Tlr.sq:selectAll"
  }

  /**
   * Same filter and listener scheme, but it produces a single aggregated row.
   */
  private inner class SellerIndexForQuery<out T : Any>(
    public val serialNumber: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Any write that emits "TLREntity" invalidates the maximum, so listeners are attached to that
     * key.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("TLREntity", listener = listener)
    }

    /**
     * Removal mirrors addListener on the same table key.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("TLREntity", listener = listener)
    }

    /**
     * Aliasing MAX(acquirer) as `index`, quoted because INDEX is an SQL keyword, names the one
     * result column that sellerIndexFor reads at position 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MAX(acquirer) AS `index`
    |FROM TLREntity
    |WHERE (? ISNULL OR serialNumber ${if (serialNumber == null) "IS" else "=="} ?)
    """.trimMargin(), mapper, 2) {
      // Both placeholders get the same serial, as in the other filtered queries.
      bindString(0, serialNumber)
      bindString(1, serialNumber)
    }

    /**
     * Label used to identify this query in logs and debugging output.
     */
    override fun toString(): String = "Tlr.sq:sellerIndexFor"
  }
}
