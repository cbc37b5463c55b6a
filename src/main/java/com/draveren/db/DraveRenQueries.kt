/*
 * Gives typed read and write access to a local SQLite store of gates, properties, visits,
 * pre-approved guests, movements and exits, most of them split by a communityId column. Each read
 * returns a SQLDelight Query. Its generic form maps a cursor row to any type through a caller
 * mapper, and an overload builds the matching row class; the cursor indices in each mapper must
 * follow the order of that query's SELECT list. Each write runs one statement through the shared
 * driver, then calls notifyQueries with the table it touched, which wakes every Query registered
 * under that table name so observers re-run it. Visits carry a syncState: inserting a visit or
 * recording an exit sets 'pending', markVisitError sets 'error', retryErrors moves errors back to
 * 'pending', and syncableVisits returns the pending ones oldest first.
 */
package com.draveren.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The class declares no fields of its own; the driver is handed to TransacterImpl, and every query
 * object and write method reaches the database through it. Wrapping several writes in the
 * inherited transaction call groups them, and SQLDelight then holds the table notifications until
 * commit.
 */
public class DraveRenQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns one community's gates sorted by name. Columns 0 to 3 are id, communityId, name and
   * type, and each is read with !!, so a NULL in any of them throws NullPointerException instead
   * of reaching the mapper.
   */
  public fun <T : Any> gatesFor(communityId: Long, mapper: (
    id: Long,
    communityId: Long,
    name: String,
    type: String,
  ) -> T): Query<T> = GatesForQuery(communityId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * Passes the four GateRow fields in cursor order; communityId_ has a trailing underscore because
   * the method parameter already uses that name.
   */
  public fun gatesFor(communityId: Long): Query<GateRow> = gatesFor(communityId) { id, communityId_,
      name, type ->
    GateRow(
      id,
      communityId_,
      name,
      type
    )
  }

  /**
   * Matches q as a substring of name or ownerName, and flat as a substring of name with every '-',
   * ' ' and '/' removed, giving at most 40 rows ordered by name. For example, the name "B-4 / 12"
   * becomes "B412" once stripped, so flat "B412" matches even though q "B412" does not match the
   * raw name. flat is used as given; only the column side is stripped. An empty q gives the
   * pattern '%%', which matches any non-null text, so the first 40 properties of the community
   * come back. A '%' or '_' inside q or flat acts as a LIKE wildcard, and SQLite LIKE ignores case
   * for ASCII letters.
   */
  public fun <T : Any> searchProperties(
    communityId: Long,
    q: String,
    flat: String,
    mapper: (
      id: Long,
      communityId: Long,
      name: String,
      ownerName: String,
      informBeforeEntry: Long,
      instructionNote: String,
    ) -> T,
  ): Query<T> = SearchPropertiesQuery(communityId, q, flat) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * Runs the same search and maps each row into PropertyRow; the six lambda parameters follow
   * cursor columns 0 to 5.
   */
  public fun searchProperties(
    communityId: Long,
    q: String,
    flat: String,
  ): Query<PropertyRow> = searchProperties(communityId, q, flat) { id, communityId_, name, ownerName,
      informBeforeEntry, instructionNote ->
    PropertyRow(
      id,
      communityId_,
      name,
      ownerName,
      informBeforeEntry,
      instructionNote
    )
  }

  /**
   * Looks up one property by id. An unknown id gives an empty result, on which executeAsOne throws
   * while executeAsOneOrNull returns null.
   */
  public fun <T : Any> propertyById(id: Long, mapper: (
    id: Long,
    communityId: Long,
    name: String,
    ownerName: String,
    informBeforeEntry: Long,
    instructionNote: String,
  ) -> T): Query<T> = PropertyByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * id_ avoids shadowing the id parameter of propertyById.
   */
  public fun propertyById(id: Long): Query<PropertyRow> = propertyById(id) { id_, communityId,
      name, ownerName, informBeforeEntry, instructionNote ->
    PropertyRow(
      id_,
      communityId,
      name,
      ownerName,
      informBeforeEntry,
      instructionNote
    )
  }

  /**
   * Lists every visit of one community, newest createdAt first. Of the 23 columns, indices 15 to
   * 19 (photoPath, preApprovedGuestId, exitGateId, exitGateName, exitAtUtc) and index 21
   * (syncError) are read without !! because they may be NULL; all the others are asserted
   * non-null. Indices 16 and 17 are read as Long?, so a NULL stays null rather than becoming 0.
   */
  public fun <T : Any> localVisitsFor(communityId: Long, mapper: (
    clientUuid: String,
    communityId: Long,
    slipCode: String,
    propertyId: Long,
    propertyName: String,
    visitorName: String,
    guestsJson: String,
    visitorAddress: String,
    visitorEmail: String,
    visitorPhone: String,
    purpose: String,
    declaredItems: String,
    entryGateId: Long,
    entryGateName: String,
    entryAtUtc: String,
    photoPath: String?,
    preApprovedGuestId: Long?,
    exitGateId: Long?,
    exitGateName: String?,
    exitAtUtc: String?,
    syncState: String,
    syncError: String?,
    createdAt: Long,
  ) -> T): Query<T> = LocalVisitsForQuery(communityId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21),
      cursor.getLong(22)!!
    )
  }

  /**
   * ::VisitRow works as the mapper because its constructor takes the 23 lambda parameters in the
   * same order and types, so adding or reordering a visit column means changing both together.
   */
  public fun localVisitsFor(communityId: Long): Query<VisitRow> =
      localVisitsFor(communityId, ::VisitRow)

  /**
   * Returns the community's visits that have no exit yet (exitAtUtc IS NULL) and whose
   * visitorName, slipCode or propertyName contains q, newest first. With q "" every pattern is
   * '%%', so every open visit of the community comes back. With q "7", a visit whose slipCode
   * contains 7 matches even if the visitor name does not.
   */
  public fun <T : Any> localOpenVisitsFor(
    communityId: Long,
    q: String,
    mapper: (
      clientUuid: String,
      communityId: Long,
      slipCode: String,
      propertyId: Long,
      propertyName: String,
      visitorName: String,
      guestsJson: String,
      visitorAddress: String,
      visitorEmail: String,
      visitorPhone: String,
      purpose: String,
      declaredItems: String,
      entryGateId: Long,
      entryGateName: String,
      entryAtUtc: String,
      photoPath: String?,
      preApprovedGuestId: Long?,
      exitGateId: Long?,
      exitGateName: String?,
      exitAtUtc: String?,
      syncState: String,
      syncError: String?,
      createdAt: Long,
    ) -> T,
  ): Query<T> = LocalOpenVisitsForQuery(communityId, q) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21),
      cursor.getLong(22)!!
    )
  }

  /**
   * The single q fills all three LIKE clauses, and rows map straight into VisitRow.
   */
  public fun localOpenVisitsFor(communityId: Long, q: String): Query<VisitRow> =
      localOpenVisitsFor(communityId, q, ::VisitRow)

  /**
   * Takes no parameters, so the Query is built inline with the Query factory and registered under
   * the "VisitRow" key. It returns visits from every community whose syncState is 'pending',
   * oldest createdAt first. Rows in 'error' are left out until retryErrors sets them back to
   * 'pending'.
   */
  public fun <T : Any> syncableVisits(mapper: (
    clientUuid: String,
    communityId: Long,
    slipCode: String,
    propertyId: Long,
    propertyName: String,
    visitorName: String,
    guestsJson: String,
    visitorAddress: String,
    visitorEmail: String,
    visitorPhone: String,
    purpose: String,
    declaredItems: String,
    entryGateId: Long,
    entryGateName: String,
    entryAtUtc: String,
    photoPath: String?,
    preApprovedGuestId: Long?,
    exitGateId: Long?,
    exitGateName: String?,
    exitAtUtc: String?,
    syncState: String,
    syncError: String?,
    createdAt: Long,
  ) -> T): Query<T> = Query(-441086662, arrayOf("VisitRow"), driver, "DraveRen.sq",
      "syncableVisits",
      """
      |SELECT VisitRow.clientUuid, VisitRow.communityId, VisitRow.slipCode, VisitRow.propertyId, VisitRow.propertyName, VisitRow.visitorName, VisitRow.guestsJson, VisitRow.visitorAddress, VisitRow.visitorEmail, VisitRow.visitorPhone, VisitRow.purpose, VisitRow.declaredItems, VisitRow.entryGateId, VisitRow.entryGateName, VisitRow.entryAtUtc, VisitRow.photoPath, VisitRow.preApprovedGuestId, VisitRow.exitGateId, VisitRow.exitGateName, VisitRow.exitAtUtc, VisitRow.syncState, VisitRow.syncError, VisitRow.createdAt FROM VisitRow WHERE syncState = 'pending' ORDER BY createdAt ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21),
      cursor.getLong(22)!!
    )
  }

  /**
   * Maps the pending visits into VisitRow, with no community filter.
   */
  public fun syncableVisits(): Query<VisitRow> = syncableVisits(::VisitRow)

  /**
   * Fetches the visit whose clientUuid equals the argument; an unknown uuid gives an empty result.
   */
  public fun <T : Any> visitByUuid(clientUuid: String, mapper: (
    clientUuid: String,
    communityId: Long,
    slipCode: String,
    propertyId: Long,
    propertyName: String,
    visitorName: String,
    guestsJson: String,
    visitorAddress: String,
    visitorEmail: String,
    visitorPhone: String,
    purpose: String,
    declaredItems: String,
    entryGateId: Long,
    entryGateName: String,
    entryAtUtc: String,
    photoPath: String?,
    preApprovedGuestId: Long?,
    exitGateId: Long?,
    exitGateName: String?,
    exitAtUtc: String?,
    syncState: String,
    syncError: String?,
    createdAt: Long,
  ) -> T): Query<T> = VisitByUuidQuery(clientUuid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21),
      cursor.getLong(22)!!
    )
  }

  /**
   * Uses the VisitRow constructor as the mapper, like the other visit queries.
   */
  public fun visitByUuid(clientUuid: String): Query<VisitRow> = visitByUuid(clientUuid, ::VisitRow)

  /**
   * COUNT(*) over the whole table always yields exactly one row, so the !! on column 0 cannot
   * fail, and an empty table gives 0.
   */
  public fun countUnsynced(): Query<Long> = Query(1193190661, arrayOf("VisitRow"), driver,
      "DraveRen.sq", "countUnsynced", "SELECT COUNT(*) FROM VisitRow") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts visits that markVisitError left in 'error'; after retryErrors the count is 0. Because
   * this Query listens on "VisitRow", any visit write makes an observer re-run the count.
   */
  public fun countErrors(): Query<Long> = Query(2071966877, arrayOf("VisitRow"), driver,
      "DraveRen.sq", "countErrors",
      "SELECT COUNT(*) FROM VisitRow WHERE syncState = 'error'") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists pre-approved guests ordered by guestName. Both communityId and propertyId must match, so
   * a propertyId paired with another community's id yields nothing. photoRequired is read as a
   * plain Long.
   */
  public fun <T : Any> preApprovedForProperty(
    communityId: Long,
    propertyId: Long,
    mapper: (
      id: Long,
      communityId: Long,
      propertyId: Long,
      guestName: String,
      note: String,
      photoRequired: Long,
    ) -> T,
  ): Query<T> = PreApprovedForPropertyQuery(communityId, propertyId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * communityId_ and propertyId_ keep the lambda names from shadowing the method's own parameters.
   */
  public fun preApprovedForProperty(communityId: Long, propertyId: Long): Query<PreApprovedRow> =
      preApprovedForProperty(communityId, propertyId) { id, communityId_, propertyId_, guestName,
      note, photoRequired ->
    PreApprovedRow(
      id,
      communityId_,
      propertyId_,
      guestName,
      note,
      photoRequired
    )
  }

  /**
   * Returns the movements of every community ordered by atUtc. The sort compares the stored text,
   * so it follows time only while every atUtc uses one fixed-width format such as ISO-8601 UTC.
   */
  public fun <T : Any> allMovements(mapper: (
    uuid: String,
    communityId: Long,
    visitClientUuid: String,
    visitId: Long,
    kind: String,
    gateId: Long,
    atUtc: String,
  ) -> T): Query<T> = Query(1966053920, arrayOf("MovementRow"), driver, "DraveRen.sq",
      "allMovements",
      """
      |SELECT MovementRow.uuid, MovementRow.communityId, MovementRow.visitClientUuid, MovementRow.visitId, MovementRow.kind, MovementRow.gateId, MovementRow.atUtc FROM MovementRow ORDER BY atUtc
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * Maps the seven movement columns, uuid first and atUtc last, into MovementRow.
   */
  public fun allMovements(): Query<MovementRow> = allMovements { uuid, communityId, visitClientUuid,
      visitId, kind, gateId, atUtc ->
    MovementRow(
      uuid,
      communityId,
      visitClientUuid,
      visitId,
      kind,
      gateId,
      atUtc
    )
  }

  /**
   * Uses the same columns and atUtc ordering as allMovements, limited to one communityId through
   * MovementsForCommunityQuery.
   */
  public fun <T : Any> movementsForCommunity(communityId: Long, mapper: (
    uuid: String,
    communityId: Long,
    visitClientUuid: String,
    visitId: Long,
    kind: String,
    gateId: Long,
    atUtc: String,
  ) -> T): Query<T> = MovementsForCommunityQuery(communityId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * Builds a MovementRow from each of the community's movement rows.
   */
  public fun movementsForCommunity(communityId: Long): Query<MovementRow> =
      movementsForCommunity(communityId) { uuid, communityId_, visitClientUuid, visitId, kind,
      gateId, atUtc ->
    MovementRow(
      uuid,
      communityId_,
      visitClientUuid,
      visitId,
      kind,
      gateId,
      atUtc
    )
  }

  /**
   * Counts movements across all communities: one row, 0 when the table is empty.
   */
  public fun countMovements(): Query<Long> = Query(-554144974, arrayOf("MovementRow"), driver,
      "DraveRen.sq", "countMovements", "SELECT COUNT(*) FROM MovementRow") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists exits from every community sorted by the exitAtUtc text. key is column 0 and is the
   * value deleteExit matches on.
   */
  public fun <T : Any> allExits(mapper: (
    key: String,
    communityId: Long,
    clientUuid: String,
    visitId: Long,
    exitGateId: Long,
    exitAtUtc: String,
  ) -> T): Query<T> = Query(337022353, arrayOf("ExitRow"), driver, "DraveRen.sq", "allExits",
      """
      |SELECT ExitRow.key, ExitRow.communityId, ExitRow.clientUuid, ExitRow.visitId, ExitRow.exitGateId, ExitRow.exitAtUtc FROM ExitRow ORDER BY exitAtUtc
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * Maps each exit row into ExitRow in column order.
   */
  public fun allExits(): Query<ExitRow> = allExits { key, communityId, clientUuid, visitId,
      exitGateId, exitAtUtc ->
    ExitRow(
      key,
      communityId,
      clientUuid,
      visitId,
      exitGateId,
      exitAtUtc
    )
  }

  /**
   * Returns one community's exits. The SQL in ExitsForQuery has no ORDER BY, so rows come in
   * whatever order SQLite produces, unlike allExits.
   */
  public fun <T : Any> exitsFor(communityId: Long, mapper: (
    key: String,
    communityId: Long,
    clientUuid: String,
    visitId: Long,
    exitGateId: Long,
    exitAtUtc: String,
  ) -> T): Query<T> = ExitsForQuery(communityId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * Builds an ExitRow for each exit of the community.
   */
  public fun exitsFor(communityId: Long): Query<ExitRow> = exitsFor(communityId) { key,
      communityId_, clientUuid, visitId, exitGateId, exitAtUtc ->
    ExitRow(
      key,
      communityId_,
      clientUuid,
      visitId,
      exitGateId,
      exitAtUtc
    )
  }

  /**
   * One-row total of ExitRow, 0 when the table is empty.
   */
  public fun countExits(): Query<Long> = Query(621197219, arrayOf("ExitRow"), driver,
      "DraveRen.sq", "countExits", "SELECT COUNT(*) FROM ExitRow") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Removes every gate of the community and then emits "GateRow", so any live gatesFor Query
   * re-runs and sees the result. A communityId with no gates deletes nothing but still notifies.
   */
  public fun deleteGatesFor(communityId: Long) {
    driver.execute(1542790985, """DELETE FROM GateRow WHERE communityId = ?""", 1) {
          bindLong(0, communityId)
        }
    notifyQueries(1542790985) { emit ->
      emit("GateRow")
    }
  }

  public fun insertGate(
    id: Long?,
    communityId: Long,
    name: String,
    type: String,
  ) {
    // INSERT OR REPLACE deletes a row that clashes on a unique key and writes the new one, instead
    // of raising a constraint error.
    driver.execute(-1648968831,
        """INSERT OR REPLACE INTO GateRow(id, communityId, name, type) VALUES (?, ?, ?, ?)""", 4) {
          // id is nullable; bindLong with null binds SQL NULL for that column.
          bindLong(0, id)
          bindLong(1, communityId)
          bindString(2, name)
          bindString(3, type)
        }
    // The notification comes after the write, so listeners re-query data that already holds the
    // new gate.
    notifyQueries(-1648968831) { emit ->
      emit("GateRow")
    }
  }

  /**
   * Clears a community's properties and wakes "PropertyRow" listeners, which include live
   * searchProperties and propertyById queries.
   */
  public fun deletePropertiesFor(communityId: Long) {
    driver.execute(1911384814, """DELETE FROM PropertyRow WHERE communityId = ?""", 1) {
          bindLong(0, communityId)
        }
    notifyQueries(1911384814) { emit ->
      emit("PropertyRow")
    }
  }

  public fun insertProperty(
    id: Long?,
    communityId: Long,
    name: String,
    ownerName: String,
    informBeforeEntry: Long,
    instructionNote: String,
  ) {
    // Replaces on conflict, as insertGate does; the six values bind in column order at indices 0
    // to 5.
    driver.execute(1198653835,
        """
        |INSERT OR REPLACE INTO PropertyRow(id, communityId, name, ownerName, informBeforeEntry, instructionNote) VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindLong(0, id)
          bindLong(1, communityId)
          bindString(2, name)
          bindString(3, ownerName)
          bindLong(4, informBeforeEntry)
          bindString(5, instructionNote)
        }
    notifyQueries(1198653835) { emit ->
      emit("PropertyRow")
    }
  }

  /**
   * Stores a visit with syncState set to 'pending' by a literal in the SQL, so it is not a
   * parameter. Eighteen values are bound, which is why execute is given 18 while the visit queries
   * read 23 columns. exitGateId, exitGateName, exitAtUtc and syncError are not in the column list.
   */
  public fun insertVisit(
    clientUuid: String,
    communityId: Long,
    slipCode: String,
    propertyId: Long,
    propertyName: String,
    visitorName: String,
    guestsJson: String,
    visitorAddress: String,
    visitorEmail: String,
    visitorPhone: String,
    purpose: String,
    declaredItems: String,
    entryGateId: Long,
    entryGateName: String,
    entryAtUtc: String,
    photoPath: String?,
    preApprovedGuestId: Long?,
    createdAt: Long,
  ) {
    // The binder gets the 18 values in placeholder order, clientUuid first and createdAt last, so
    // its arguments must stay in step with the column list above.
    driver.execute(435664213,
        """
        |INSERT OR REPLACE INTO VisitRow(
        |    clientUuid, communityId, slipCode, propertyId, propertyName, visitorName, guestsJson,
        |    visitorAddress, visitorEmail, visitorPhone, purpose, declaredItems,
        |    entryGateId, entryGateName, entryAtUtc, photoPath, preApprovedGuestId, syncState, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'pending', ?)
        """.trimMargin(), 18,
        InsertVisitBinder(
            clientUuid, communityId, slipCode, propertyId, propertyName, visitorName, guestsJson,
            visitorAddress, visitorEmail, visitorPhone, purpose, declaredItems, entryGateId,
            entryGateName, entryAtUtc, photoPath, preApprovedGuestId, createdAt,
        ))
    // Emitting "VisitRow" wakes localVisitsFor, localOpenVisitsFor, syncableVisits, visitByUuid,
    // countUnsynced and countErrors observers at once.
    notifyQueries(435664213) { emit ->
      emit("VisitRow")
    }
  }

  /**
   * Records the exit on an existing visit and sets syncState back to 'pending', so a visit that
   * was pending or in error is picked up by syncableVisits again with its exit data. Passing null
   * for all three exit fields stores NULL in them, which puts the visit back in localOpenVisitsFor
   * results, since that query tests exitAtUtc IS NULL. An unknown clientUuid updates no row, but
   * notifyQueries still runs.
   */
  public fun setVisitExit(
    exitGateId: Long?,
    exitGateName: String?,
    exitAtUtc: String?,
    clientUuid: String,
  ) {
    // clientUuid is the last placeholder, bound at index 3 after the three SET values.
    driver.execute(-1085429788,
        """UPDATE VisitRow SET exitGateId = ?, exitGateName = ?, exitAtUtc = ?, syncState = 'pending' WHERE clientUuid = ?""",
        4) {
          bindLong(0, exitGateId)
          bindString(1, exitGateName)
          bindString(2, exitAtUtc)
          bindString(3, clientUuid)
        }
    notifyQueries(-1085429788) { emit ->
      emit("VisitRow")
    }
  }

  /**
   * Puts one visit into 'error' with the given message, which removes it from syncableVisits and
   * adds it to countErrors. A null syncError stores NULL.
   */
  public fun markVisitError(syncError: String?, clientUuid: String) {
    driver.execute(1859418119,
        """UPDATE VisitRow SET syncState = 'error', syncError = ? WHERE clientUuid = ?""", 2) {
          bindString(0, syncError)
          bindString(1, clientUuid)
        }
    notifyQueries(1859418119) { emit ->
      emit("VisitRow")
    }
  }

  /**
   * Resets every visit in 'error', in all communities, to 'pending' and clears syncError. Nothing
   * is bound, hence the parameter count 0 and no binder lambda.
   */
  public fun retryErrors() {
    driver.execute(-1111019658,
        """UPDATE VisitRow SET syncState = 'pending', syncError = NULL WHERE syncState = 'error'""",
        0)
    notifyQueries(-1111019658) { emit ->
      emit("VisitRow")
    }
  }

  /**
   * Removes one visit by clientUuid. Only "VisitRow" is emitted, so listeners on MovementRow and
   * ExitRow are not woken by this call.
   */
  public fun deleteVisit(clientUuid: String) {
    driver.execute(-583009885, """DELETE FROM VisitRow WHERE clientUuid = ?""", 1) {
          bindString(0, clientUuid)
        }
    notifyQueries(-583009885) { emit ->
      emit("VisitRow")
    }
  }

  /**
   * Clears a community's pre-approved guests and wakes preApprovedForProperty observers.
   */
  public fun deletePreApprovedFor(communityId: Long) {
    driver.execute(157210263, """DELETE FROM PreApprovedRow WHERE communityId = ?""", 1) {
          bindLong(0, communityId)
        }
    notifyQueries(157210263) { emit ->
      emit("PreApprovedRow")
    }
  }

  public fun insertPreApproved(
    id: Long?,
    communityId: Long,
    propertyId: Long,
    guestName: String,
    note: String,
    photoRequired: Long,
  ) {
    // Inserts with replace on conflict; photoRequired binds as a Long like the other integer
    // columns.
    driver.execute(-1856380156,
        """INSERT OR REPLACE INTO PreApprovedRow(id, communityId, propertyId, guestName, note, photoRequired) VALUES (?, ?, ?, ?, ?, ?)""",
        6) {
          bindLong(0, id)
          bindLong(1, communityId)
          bindLong(2, propertyId)
          bindString(3, guestName)
          bindString(4, note)
          bindLong(5, photoRequired)
        }
    notifyQueries(-1856380156) { emit ->
      emit("PreApprovedRow")
    }
  }

  /**
   * Adds a movement keyed by uuid. The binder receives the seven values in the order uuid,
   * communityId, visitClientUuid, visitId, kind, gateId, atUtc, matching the placeholders.
   */
  public fun insertMovement(
    uuid: String,
    communityId: Long,
    visitClientUuid: String,
    visitId: Long,
    kind: String,
    gateId: Long,
    atUtc: String,
  ) {
    driver.execute(2088117349,
        """INSERT OR REPLACE INTO MovementRow(uuid, communityId, visitClientUuid, visitId, kind, gateId, atUtc) VALUES (?, ?, ?, ?, ?, ?, ?)""",
        7, InsertMovementBinder(uuid, communityId, visitClientUuid, visitId, kind, gateId, atUtc))
    notifyQueries(2088117349) { emit ->
      emit("MovementRow")
    }
  }

  /**
   * Deletes the movement whose uuid matches; an unknown uuid removes nothing, yet "MovementRow" is
   * still emitted.
   */
  public fun deleteMovement(uuid: String) {
    driver.execute(-1287989929, """DELETE FROM MovementRow WHERE uuid = ?""", 1) {
          bindString(0, uuid)
        }
    notifyQueries(-1287989929) { emit ->
      emit("MovementRow")
    }
  }

  /**
   * Stores one exit record; the six values go through a binder in the order the column list names
   * them.
   */
  public fun insertExit(
    `key`: String,
    communityId: Long,
    clientUuid: String,
    visitId: Long,
    exitGateId: Long,
    exitAtUtc: String,
  ) {
    driver.execute(-1649006636,
        """INSERT OR REPLACE INTO ExitRow(key, communityId, clientUuid, visitId, exitGateId, exitAtUtc) VALUES (?, ?, ?, ?, ?, ?)""",
        6, InsertExitBinder(key, communityId, clientUuid, visitId, exitGateId, exitAtUtc))
    notifyQueries(-1649006636) { emit ->
      emit("ExitRow")
    }
  }

  /**
   * Removes the exit with this key and wakes allExits, exitsFor and countExits observers.
   */
  public fun deleteExit(`key`: String) {
    driver.execute(-850583098, """DELETE FROM ExitRow WHERE key = ?""", 1) {
          bindString(0, key)
        }
    notifyQueries(-850583098) { emit ->
      emit("ExitRow")
    }
  }

  /**
   * Keeps its bound argument as a property and binds it again on every execute, so a re-run after
   * a notification uses the same communityId. Being inner gives it the enclosing driver. It
   * listens on "GateRow", the name that deleteGatesFor and insertGate emit.
   */
  private inner class GatesForQuery<out T : Any>(
    public val communityId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("GateRow", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("GateRow", listener = listener)
    }

    /**
     * The final argument 1 is the number of ? placeholders and must equal the binds in the lambda.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1289747006,
        """
        |SELECT GateRow.id, GateRow.communityId, GateRow.name, GateRow.type FROM GateRow WHERE communityId = ? ORDER BY name
        """.trimMargin(), mapper, 1) {
      bindLong(0, communityId)
    }

    /**
     * Identifies the query as source file plus label.
     */
    override fun toString(): String = "DraveRen.sq:gatesFor"
  }

  /**
   * Holds the three search inputs: q fills two placeholders and flat one, so the statement
   * declares four parameters.
   */
  private inner class SearchPropertiesQuery<out T : Any>(
    public val communityId: Long,
    public val q: String,
    public val flat: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PropertyRow", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PropertyRow", listener = listener)
    }

    /**
     * replace runs three times, stripping '-', then ' ', then '/', before the result is compared
     * with flat by LIKE.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1495162984,
        """
        |SELECT PropertyRow.id, PropertyRow.communityId, PropertyRow.name, PropertyRow.ownerName, PropertyRow.informBeforeEntry, PropertyRow.instructionNote FROM PropertyRow
        |WHERE communityId = ?
        |  AND (name LIKE '%' || ? || '%' OR ownerName LIKE '%' || ? || '%'
        |       OR replace(replace(replace(name, '-', ''), ' ', ''), '/', '') LIKE '%' || ? || '%')
        |ORDER BY name
        |LIMIT 40
        """.trimMargin(), mapper, 4) {
      bindLong(0, communityId)
      // Placeholders 1 and 2 both take q, for name and ownerName.
      bindString(1, q)
      bindString(2, q)
      bindString(3, flat)
    }

    override fun toString(): String = "DraveRen.sq:searchProperties"
  }

  /**
   * Listens on "PropertyRow", so insertProperty or deletePropertiesFor makes an observed
   * propertyById re-run.
   */
  private inner class PropertyByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PropertyRow", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PropertyRow", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1074178972,
        """
        |SELECT PropertyRow.id, PropertyRow.communityId, PropertyRow.name, PropertyRow.ownerName, PropertyRow.informBeforeEntry, PropertyRow.instructionNote FROM PropertyRow WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "DraveRen.sq:propertyById"
  }

  /**
   * Re-reads all visits of one community, newest first, whenever "VisitRow" is emitted.
   */
  private inner class LocalVisitsForQuery<out T : Any>(
    public val communityId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VisitRow", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VisitRow", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1124612563,
        """
        |SELECT VisitRow.clientUuid, VisitRow.communityId, VisitRow.slipCode, VisitRow.propertyId, VisitRow.propertyName, VisitRow.visitorName, VisitRow.guestsJson, VisitRow.visitorAddress, VisitRow.visitorEmail, VisitRow.visitorPhone, VisitRow.purpose, VisitRow.declaredItems, VisitRow.entryGateId, VisitRow.entryGateName, VisitRow.entryAtUtc, VisitRow.photoPath, VisitRow.preApprovedGuestId, VisitRow.exitGateId, VisitRow.exitGateName, VisitRow.exitAtUtc, VisitRow.syncState, VisitRow.syncError, VisitRow.createdAt FROM VisitRow WHERE communityId = ? ORDER BY createdAt DESC
        """.trimMargin(), mapper, 1) {
      bindLong(0, communityId)
    }

    override fun toString(): String = "DraveRen.sq:localVisitsFor"
  }

  /**
   * Stores communityId and q; q is bound into three placeholders.
   */
  private inner class LocalOpenVisitsForQuery<out T : Any>(
    public val communityId: Long,
    public val q: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VisitRow", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VisitRow", listener = listener)
    }

    /**
     * exitAtUtc IS NULL keeps only visits with no recorded exit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-758055511,
        """
        |SELECT VisitRow.clientUuid, VisitRow.communityId, VisitRow.slipCode, VisitRow.propertyId, VisitRow.propertyName, VisitRow.visitorName, VisitRow.guestsJson, VisitRow.visitorAddress, VisitRow.visitorEmail, VisitRow.visitorPhone, VisitRow.purpose, VisitRow.declaredItems, VisitRow.entryGateId, VisitRow.entryGateName, VisitRow.entryAtUtc, VisitRow.photoPath, VisitRow.preApprovedGuestId, VisitRow.exitGateId, VisitRow.exitGateName, VisitRow.exitAtUtc, VisitRow.syncState, VisitRow.syncError, VisitRow.createdAt FROM VisitRow
        |WHERE communityId = ? AND exitAtUtc IS NULL
        |  AND (visitorName LIKE '%' || ? || '%' OR slipCode LIKE '%' || ? || '%' OR propertyName LIKE '%' || ? || '%')
        |ORDER BY createdAt DESC
        """.trimMargin(), mapper, 4) {
      bindLong(0, communityId)
      bindString(1, q)
      bindString(2, q)
      bindString(3, q)
    }

    override fun toString(): String = "DraveRen.sq:localOpenVisitsFor"
  }

  /**
   * Looks up a single row by clientUuid and also listens on "VisitRow".
   */
  private inner class VisitByUuidQuery<out T : Any>(
    public val clientUuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VisitRow", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VisitRow", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1710713568,
        """
        |SELECT VisitRow.clientUuid, VisitRow.communityId, VisitRow.slipCode, VisitRow.propertyId, VisitRow.propertyName, VisitRow.visitorName, VisitRow.guestsJson, VisitRow.visitorAddress, VisitRow.visitorEmail, VisitRow.visitorPhone, VisitRow.purpose, VisitRow.declaredItems, VisitRow.entryGateId, VisitRow.entryGateName, VisitRow.entryAtUtc, VisitRow.photoPath, VisitRow.preApprovedGuestId, VisitRow.exitGateId, VisitRow.exitGateName, VisitRow.exitAtUtc, VisitRow.syncState, VisitRow.syncError, VisitRow.createdAt FROM VisitRow WHERE clientUuid = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, clientUuid)
    }

    override fun toString(): String = "DraveRen.sq:visitByUuid"
  }

  /**
   * Has two placeholders, bound as communityId and then propertyId.
   */
  private inner class PreApprovedForPropertyQuery<out T : Any>(
    public val communityId: Long,
    public val propertyId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PreApprovedRow", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PreApprovedRow", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(605068225,
        """
        |SELECT PreApprovedRow.id, PreApprovedRow.communityId, PreApprovedRow.propertyId, PreApprovedRow.guestName, PreApprovedRow.note, PreApprovedRow.photoRequired FROM PreApprovedRow WHERE communityId = ? AND propertyId = ? ORDER BY guestName
        """.trimMargin(), mapper, 2) {
      bindLong(0, communityId)
      bindLong(1, propertyId)
    }

    override fun toString(): String = "DraveRen.sq:preApprovedForProperty"
  }

  /**
   * Listens on "MovementRow", the name insertMovement and deleteMovement emit.
   */
  private inner class MovementsForCommunityQuery<out T : Any>(
    public val communityId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MovementRow", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MovementRow", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1056211047,
        """
        |SELECT MovementRow.uuid, MovementRow.communityId, MovementRow.visitClientUuid, MovementRow.visitId, MovementRow.kind, MovementRow.gateId, MovementRow.atUtc FROM MovementRow WHERE communityId = ? ORDER BY atUtc
        """.trimMargin(), mapper, 1) {
      bindLong(0, communityId)
    }

    override fun toString(): String = "DraveRen.sq:movementsForCommunity"
  }

  /**
   * Listens on "ExitRow", the name insertExit and deleteExit emit.
   */
  private inner class ExitsForQuery<out T : Any>(
    public val communityId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ExitRow", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ExitRow", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(735773969,
        """
        |SELECT ExitRow.key, ExitRow.communityId, ExitRow.clientUuid, ExitRow.visitId, ExitRow.exitGateId, ExitRow.exitAtUtc FROM ExitRow WHERE communityId = ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, communityId)
    }

    override fun toString(): String = "DraveRen.sq:exitsFor"
  }

  /**
   * These functions write values straight into a prepared statement at zero-based indices, so
   * index n fills the (n+1)th ? of the matching INSERT.
   */
  public companion object {
    /**
     * Binds insertExit's columns in order: key, communityId, clientUuid, visitId, exitGateId,
     * exitAtUtc.
     */
    public fun bindInsertExit(
      `key`: String,
      communityId: Long,
      clientUuid: String,
      visitId: Long,
      exitGateId: Long,
      exitAtUtc: String,
      statement: SqlPreparedStatement,
    ) {
      statement.bindString(0, `key`)
      statement.bindLong(1, communityId)
      statement.bindString(2, clientUuid)
      statement.bindLong(3, visitId)
      statement.bindLong(4, exitGateId)
      statement.bindString(5, exitAtUtc)
    }

    /**
     * Binds insertVisit's 18 columns in order, clientUuid first and createdAt last.
     */
    public fun bindInsertVisit(
      clientUuid: String,
      communityId: Long,
      slipCode: String,
      propertyId: Long,
      propertyName: String,
      visitorName: String,
      guestsJson: String,
      visitorAddress: String,
      visitorEmail: String,
      visitorPhone: String,
      purpose: String,
      declaredItems: String,
      entryGateId: Long,
      entryGateName: String,
      entryAtUtc: String,
      photoPath: String?,
      preApprovedGuestId: Long?,
      createdAt: Long,
      statement: SqlPreparedStatement,
    ) {
      statement.bindString(0, clientUuid)
      statement.bindLong(1, communityId)
      statement.bindString(2, slipCode)
      statement.bindLong(3, propertyId)
      statement.bindString(4, propertyName)
      statement.bindString(5, visitorName)
      statement.bindString(6, guestsJson)
      statement.bindString(7, visitorAddress)
      statement.bindString(8, visitorEmail)
      statement.bindString(9, visitorPhone)
      statement.bindString(10, purpose)
      statement.bindString(11, declaredItems)
      statement.bindLong(12, entryGateId)
      statement.bindString(13, entryGateName)
      statement.bindString(14, entryAtUtc)
      // photoPath may be null, and bindString then binds SQL NULL.
      statement.bindString(15, photoPath)
      // preApprovedGuestId likewise binds NULL when absent.
      statement.bindLong(16, preApprovedGuestId)
      // createdAt sits at index 17 even though it is the 19th value in the SQL, because the
      // 'pending' literal before it takes no index.
      statement.bindLong(17, createdAt)
    }

    /**
     * Binds insertMovement's columns in order: uuid, communityId, visitClientUuid, visitId, kind,
     * gateId, atUtc.
     */
    public fun bindInsertMovement(
      uuid: String,
      communityId: Long,
      visitClientUuid: String,
      visitId: Long,
      kind: String,
      gateId: Long,
      atUtc: String,
      statement: SqlPreparedStatement,
    ) {
      // uuid is index 0, and the other six follow the column order of insertMovement's SQL.
      statement.bindString(0, uuid)
      statement.bindLong(1, communityId)
      statement.bindString(2, visitClientUuid)
      statement.bindLong(3, visitId)
      statement.bindString(4, kind)
      statement.bindLong(5, gateId)
      statement.bindString(6, atUtc)
    }
  }
}
