/*
 * Holds one pre-approved guest for a property, with a note and a photoRequired value.
 */
package com.draveren.db

data class PreApprovedRow(
    val id: Long,
    val communityId: Long,
    val propertyId: Long,
    val guestName: String,
    val note: String,
    val photoRequired: Long
)
