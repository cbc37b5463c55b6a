package com.draveren.db

import app.cash.sqldelight.db.SqlPreparedStatement

// Binds the captured query arguments to the prepared statement.
class DraveRenQueriesLambda10(
  private val text0: String,
  private val number1: Long,
  private val text2: String,
  private val number3: Long,
  private val number4: Long,
  private val text5: String,
) : Function1<SqlPreparedStatement, Unit> {
  /**
   * Arguments are forwarded in declaration order. Swapping two fields of the same type still
   * compiles but binds the wrong values.
   */
  override fun invoke(statement: SqlPreparedStatement) = DraveRenQueries.bindLambda10(text0, number1, text2, number3, number4, text5, statement)
}
