/*
 * Keeps a per-community local copy of gates, properties and pre-approved guests so they can be
 * read without the network. Each refresh replaces a community's rows in one transaction per table.
 * Reads map rows back to the DTOs the API returns, and the photo requirement is kept in app
 * settings rather than the database.
 */
package com.draveren.app.data

import com.draveren.app.platform.Connectivity
import com.draveren.db.GateRow
import com.draveren.db.PreApprovedRow
import com.draveren.db.PropertyRow
import com.draveren.db.DraveRenDb

/**
 * Community / gate / property data: online calls hit the API and refresh the
 * local cache; property search falls back to what's cached when offline or
 * on failure.
 */
class CommunityRepository(
    private val api: ApiClient,
    private val db: DraveRenDb,
    private val auth: AuthRepository,
    private val conn: Connectivity,
    private val settings: AppSettings,
) {
    private val q get() = db.draveRenQueries

    // ── Bootstrap (gates + properties + pre-approved) ─────────────────────
    suspend fun refreshBootstrap(cid: Long): Bootstrap {
        val b = api.bootstrap(cid)
        cacheGates(cid, b.gates)
        cacheProperties(cid, b.properties)
        cachePreApproved(cid, b.preApproved)
        // Stored as text; photoRequired treats anything but "1" as false, so a community that was
        // never bootstrapped reads false.
        settings.putString("photo_req_$cid", if (b.photoRequired) "1" else "0")
        return b
    }

    /**
     * Deleting and then reinserting makes the cache match the server list; a null note is stored
     * as empty, and toGuest turns a blank note back into null.
     */
    private fun cachePreApproved(cid: Long, list: List<GuestDto>) = db.transaction {
        q.deletePreApprovedFor(cid)
        list.forEach {
            q.insertPreApproved(it.id, cid, it.propertyId, it.guestName, it.note ?: "",
                if (it.photoRequired) 1L else 0L)
        }
    }

    /** Cached bootstrap requirements, readable offline. */
    fun photoRequired(cid: Long): Boolean = settings.getString("photo_req_$cid") == "1"

    fun preApprovedFor(cid: Long, propertyId: Long): List<GuestDto> =
        q.preApprovedForProperty(cid, propertyId).executeAsList().map { it.toGuest() }

    private fun PreApprovedRow.toGuest() = GuestDto(
        id = id, propertyId = propertyId, guestName = guestName,
        note = note.ifBlank { null }, photoRequired = photoRequired != 0L,
    )

    private fun cacheGates(cid: Long, gates: List<GateDto>) = db.transaction {
        q.deleteGatesFor(cid); gates.forEach { q.insertGate(it.id, cid, it.name, it.type) }
    }

    /**
     * Null ownerName and instructionNote are stored as empty strings, and the flag is stored as 1
     * or 0.
     */
    private fun cacheProperties(cid: Long, props: List<PropertyDto>) = db.transaction {
        q.deletePropertiesFor(cid); props.forEach {
            q.insertProperty(it.id, cid, it.name, it.ownerName ?: "",
                if (it.informBeforeEntry) 1L else 0L, it.instructionNote ?: "")
        }
    }

    fun cachedGates(cid: Long): List<GateDto> = q.gatesFor(cid).executeAsList().map { it.toDto() }

    fun searchLocalProperties(cid: Long, query: String): List<PropertyDto> {
        val raw = query.trim()
        // flatKey gets the untrimmed query; if it returns blank, the trimmed raw text is used for
        // both search arguments.
        val flat = flatKey(query)
        return q.searchProperties(cid, raw, flat.ifBlank { raw }).executeAsList().map { it.toDto() }
    }

    suspend fun searchProperties(cid: Long, query: String): List<PropertyDto> {
        val local = searchLocalProperties(cid, query)
        // The local result is computed first so every fallback returns it: an empty remote list,
        // an ApiException or a NetworkException. Other exceptions propagate.
        if (query.isBlank() || !conn.isOnline()) return local
        return try {
            val remote = api.searchProperties(cid, query.trim())
            remote.ifEmpty { local }
        } catch (_: ApiException) { local } catch (_: NetworkException) { local }
    }

    // ── Community creation (head) ──────────────────────────────────────────
    suspend fun createCommunity(name: String, location: String, timezone: String, acceptTerms: Boolean): Long {
        // Only the first element of the API result is used as the new id, and the creator is
        // recorded locally as head.
        val cid = api.createCommunity(name, location, timezone, acceptTerms).first
        auth.addLocalMembership(Membership(cid, name, "head", timezone))
        return cid
    }

    // ── Gates & properties (refresh from API and cache) ────────────────────
    suspend fun gates(cid: Long): List<GateDto> = api.gates(cid).also { cacheGates(cid, it) }
    /**
     * Unlike searchProperties, this has no fallback: an API failure propagates and leaves the
     * cache unchanged.
     */
    suspend fun properties(cid: Long): List<PropertyDto> =
        api.properties(cid).also { cacheProperties(cid, it) }

    private fun GateRow.toDto() = GateDto(id, name, type)
    private fun PropertyRow.toDto() = PropertyDto(
        id, name, ownerName, null, null,
        informBeforeEntry != 0L, instructionNote,
    )
}
