package com.draveren.db

import app.cash.sqldelight.db.SqlPreparedStatement

// Binds the captured query arguments to the prepared statement.
class DraveRenQueriesLambda27(
  private val text0: String,
  private val number1: Long,
  private val text2: String,
  private val number3: Long,
  private val text4: String,
  private val text5: String,
  private val text6: String,
  private val text7: String,
  private val text8: String,
  private val text9: String,
  private val text10: String,
  private val text11: String,
  private val number12: Long,
  private val text13: String,
  private val text14: String,
  private val text15: String,
  private val number16: Long?,
  private val number17: Long,
) : Function1<SqlPreparedStatement, Unit> {
  /**
   * Argument order must match the parameters of bindLambda27. With this many String fields, a swap
   * still compiles and binds the wrong value. number16 is the only nullable value and is forwarded
   * unchanged, null included.
   */
  override fun invoke(statement: SqlPreparedStatement) =
      DraveRenQueries.bindLambda27(
          text0,
          number1,
          text2,
          number3,
          text4,
          text5,
          text6,
          text7,
          text8,
          text9,
          text10,
          text11,
          number12,
          text13,
          text14,
          text15,
          number16,
          number17,
          statement)
}
