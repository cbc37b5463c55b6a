package com.draveren.db

import app.cash.sqldelight.db.SqlPreparedStatement

// Binds the captured query arguments to the prepared statement.
class DraveRenQueriesLambda30(
  private val text0: String,
  private val number1: Long,
  private val text2: String,
  private val number3: Long,
  private val text4: String,
  private val number5: Long,
  private val text6: String,
) : Function1<SqlPreparedStatement, Unit> {
  /**
   * Order matters here. Text and number fields alternate, so swapping two fields of the same type
   * compiles but binds the wrong value.
   */
  override fun invoke(statement: SqlPreparedStatement) =
      DraveRenQueries.bindLambda30(
          text0,
          number1,
          text2,
          number3,
          text4,
          number5,
          text6,
          statement)
}
