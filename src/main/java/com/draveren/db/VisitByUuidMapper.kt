/*
 * Maps 23 positional column values onto a VisitRow after a count check.
 */
package com.draveren.db

import kotlin.jvm.functions.FunctionN

// Maps the 23 columns of a visit row to a VisitRow.
internal object VisitByUuidMapper : FunctionN<VisitRow> {
  /**
   * Kotlin's Function interfaces go up to 22 parameters, so 23 columns need FunctionN.
   */
  override val arity: Int
    get() = 23

  /**
   * photoPath, exitGateName, exitAtUtc and syncError are the nullable String columns; the
   * remaining String columns must be non-null.
   */
  override fun invoke(vararg args: Any?): VisitRow {
    // Rejects any count but 23 before indexing.
    if (args.size != 23) throw IllegalArgumentException("Expected 23 arguments")
    // Example: a Long 7 at index 12 gives entryGateId 7; null at index 16 gives preApprovedGuestId
    // null.
    return VisitRow(
        clientUuid = args[0] as String,
        communityId = (args[1] as Number).toLong(),
        slipCode = args[2] as String,
        propertyId = (args[3] as Number).toLong(),
        propertyName = args[4] as String,
        visitorName = args[5] as String,
        guestsJson = args[6] as String,
        visitorAddress = args[7] as String,
        visitorEmail = args[8] as String,
        visitorPhone = args[9] as String,
        purpose = args[10] as String,
        declaredItems = args[11] as String,
        entryGateId = (args[12] as Number).toLong(),
        entryGateName = args[13] as String,
        entryAtUtc = args[14] as String,
        photoPath = args[15] as String?,
        preApprovedGuestId = args[16] as Long?,
        exitGateId = args[17] as Long?,
        exitGateName = args[18] as String?,
        exitAtUtc = args[19] as String?,
        syncState = args[20] as String,
        syncError = args[21] as String?,
        createdAt = (args[22] as Number).toLong(),
    )
  }
}
