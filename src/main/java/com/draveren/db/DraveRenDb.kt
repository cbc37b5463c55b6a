/*
 * Exposes the database as a Transacter carrying one query object, and its companion supplies the
 * schema and a factory that builds an instance.
 */
package com.draveren.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.draveren.db.shared.newInstance
import com.draveren.db.shared.schema

public interface DraveRenDb : Transacter {
  public val draveRenQueries: DraveRenQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = DraveRenDb::class.schema

    /**
     * Calling DraveRenDb(driver) hands the driver to the newInstance extension on the class and
     * returns its result.
     */
    public operator fun invoke(driver: SqlDriver): DraveRenDb = DraveRenDb::class.newInstance(driver)
  }
}
