/*
 * A SQLDelight transacter bound to the driver passed in, declaring no queries.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class LopQueries(
  driver: SqlDriver,
) : TransacterImpl(driver)
