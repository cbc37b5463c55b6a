package com.draveren.db

/** A check-in / check-out record. */
data class VisitRow(
    val clientUuid: String,
    val communityId: Long,
    val slipCode: String,
    // ── entry ──
    val propertyId: Long,
    val propertyName: String,
    val visitorName: String,
    val guestsJson: String,             // guests as JSON
    val visitorAddress: String,
    val visitorEmail: String,
    val visitorPhone: String,
    val purpose: String,
    val declaredItems: String,
    val entryGateId: Long,
    val entryGateName: String,
    val entryAtUtc: String,
    val photoPath: String?,
    val preApprovedGuestId: Long?,
    // ── exit ──
    val exitGateId: Long?,
    val exitGateName: String?,
    val exitAtUtc: String?,
    // ── sync ──
    val syncState: String,
    val syncError: String?,
    val createdAt: Long,
)
