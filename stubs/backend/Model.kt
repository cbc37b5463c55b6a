/*
 * Local stand-in for the DraveRen app's backend (not part of the app): the in-memory records it keeps.
 */
package com.draveren.stub

import java.time.Instant

/** A mail the backend would send (verification link, reset token, visit slip), kept in the outbox. */
data class Mail(val to: String, val subject: String, val body: String)

/** A tenant account (resident, guard, head...). */
class Account(
    val id: Long, var email: String, var password: String, var name: String, var verified: Boolean,
    var phone: String? = null, var address: String? = null, var photo: ByteArray? = null, var photoVersion: Int = 0,
    var active: Boolean = true, var lastLoginAt: Instant? = null,
)

/** A back-office account, given at start. */
class StaffAccount(val id: Long, val email: String, val password: String, val name: String, val role: String)

/** A gated community with its trial / billing state. [paid] is only ever set by test code. */
class Community(
    val id: Long, var name: String, var location: String, var timezone: String,
    val createdAt: Instant = Instant.now(), var trialEndsAt: Instant = createdAt,
    var photoRequired: Boolean = false, var photo: ByteArray? = null, var photoVersion: Int = 0,
    var guardInstructions: String = "", var pausedAt: Instant? = null, var paid: Boolean = false,
)

/** A role held by an account in a community; terminated rows grant nothing. */
class Member(val id: Long, val cid: Long, val userId: Long, var role: String, var status: String = "active")

class Gate(val id: Long, val cid: Long, var name: String, var type: String)

/** A flat; the owner is a linked account ([ownerUserId]) or names typed by the head. */
class Flat(
    val id: Long, val cid: Long, var name: String, var ownerUserId: Long? = null,
    var ownerName: String? = null, var ownerPhone: String? = null, var ownerEmail: String? = null,
    var informBeforeEntry: Boolean = false, var instructionNote: String? = null,
)

/** A pre-approved guest of a flat. */
class Guest(
    val id: Long, val cid: Long, var propertyId: Long, var guestName: String, var guestPhone: String?,
    var note: String?, var photoRequired: Boolean, var validFrom: String?, var validUntil: String?, var isActive: Boolean,
)

class Movement(val uuid: String, val kind: String, val gateId: Long, val atUtc: String)

/** A visit recorded at a gate and uploaded by sync. */
class Visit(
    val id: Long, val cid: Long, val clientUuid: String, var slipCode: String, val propertyId: Long,
    val visitorName: String, val guests: List<String>, val address: String, val phone: String, val email: String,
    val purpose: String, val declaredItems: String, val entryGateId: Long, val entryAtUtc: String,
    val photo: ByteArray?, val preApprovedGuestId: Long?, val guardUserId: Long,
    var exitGateId: Long? = null, var exitAtUtc: String? = null, val movements: MutableList<Movement> = mutableListOf(),
)

/** A bearer token: either a tenant's ([userId]) or staff's ([staffId]). */
class Session(val token: String, val userId: Long? = null, val staffId: Long? = null)

/** Thrown by a handler: answered as `{"error":{"code","message"}}` with [status]. */
class HttpError(val status: Int, val code: String, message: String) : Exception(message)
