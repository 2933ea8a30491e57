/*
 * Binds a SQLDelight transacter to the driver passed in; no queries are declared.
 */
package com.welvetix.pos.service.preferences.storage

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class SettingQueries(
  driver: SqlDriver,
) : TransacterImpl(driver)
