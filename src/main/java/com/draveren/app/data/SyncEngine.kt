package com.draveren.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.draveren.app.platform.Connectivity
import com.draveren.app.platform.FileStore
import com.draveren.app.platform.scheduleBackgroundSync
import com.draveren.app.util.appJson
import com.draveren.app.util.listAt
import com.draveren.app.util.obj
import com.draveren.app.util.str
import com.draveren.db.MovementRow
import com.draveren.db.DraveRenDb
import com.draveren.db.DraveRenQueries
import com.draveren.db.VisitRow
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Offline-first publisher.
 *
 * Captured visits are stored locally and pushed in the background whenever
 * the network is available: on kick (e.g. after a save), on reconnect, from a
 * 30s catch-up loop while the engine runs, and via a scheduled background sync.
 *
 * Rows are deleted only after the server confirms them. After the visits, the
 * local movements queue and the `exits` queue are flushed.
 */
class SyncEngine(
    private val db: DraveRenDb,
    private val api: ApiClient,
    private val settings: AppSettings,
    private val files: FileStore,
    private val conn: Connectivity
) {
    private val q get() = db.draveRenQueries
    /**
     * Serializes passes, since kick, the reconnect callback, the 30s loop and retryFailed can all
     * start syncAll at the same time.
     */
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed launched pass from cancelling the catch-up loop or later
     * passes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var pending by mutableStateOf(0); private set
    var failed by mutableStateOf(0); private set
    var syncing by mutableStateOf(false); private set
    var lastMessage by mutableStateOf<String?>(null); private set

    /** slip_code -> final slip_code assigned by the server after a publish. */
    val slipRemap = mutableStateMapOf<String, String>()

    /** Set when the server blocks the write (HTTP 402 / billing_blocked) - pending
     *  entries are kept locally and upload automatically once billing clears. */
    var billingBlocked by mutableStateOf(false); private set

    private var started = false

    fun refresh() {
        failed = q.countErrors().executeAsOne().toInt()
        // Errored rows are subtracted so only retryable work counts. For example, 10 unsynced with
        // 2 errored, 1 exit and 3 movements gives 12.
        pending = q.countUnsynced().executeAsOne().toInt() - failed +
            q.countExits().executeAsOne().toInt() + q.countMovements().executeAsOne().toInt()
    }

    /** Arm automatic publishing: reachability trigger, 30s catch-up loop, first pass. */
    fun start() {
        if (started) return
        started = true
        refresh()
        conn.observe { online -> if (online) kick() }
        scope.launch {
            while (true) {
                delay(30_000)
                // Uses the count from the last refresh, so rows saved without a kick wait until
                // something refreshes it.
                if (pending > 0 && conn.isOnline()) syncAll()
            }
        }
        kick()
    }

    /** Publish automatically: push if online now + schedule a background catch-up. */
    fun kick() {
        refresh()
        // With nothing queued, no background sync is scheduled.
        if (pending == 0) return
        scheduleBackgroundSync()
        scope.launch { if (conn.isOnline()) syncAll() }
    }

    /** Reset errored rows so they retry. */
    fun retryFailed() { q.retryErrors(); kick() }

    /** Returns true when the pass completed (or there is no token), false when it
     *  stopped on a network or API error. */
    suspend fun syncAll(): Boolean = mutex.withLock {
        // Without a token the pass is skipped and reported as complete. Queued rows stay until a
        // token exists.
        if (settings.token == null) return@withLock true
        syncing = true; var ok = true
        try {
            // Order is visits, then movements, then exits. A throw stops the rest of the pass, but
            // chunks already confirmed stay deleted.
            val batch = q.syncableVisits().executeAsList()
            for ((cid, rows) in batch.groupBy { it.communityId }) {
                // Each request carries at most 5 visits, with their photos inline as Base64.
                for (chunk in rows.chunked(5)) pushChunk(cid, chunk)
            }
            pushMovements()
            pushExits()
            lastMessage = null
            // Billing is cleared only after a pass finishes without error.
            billingBlocked = false
        } catch (e: NetworkException) { lastMessage = "Offline - will retry"; ok = false
        } catch (e: ApiException) {
            if (e.http == 402 || e.code == "billing_blocked") {
                billingBlocked = true
                lastMessage = "Billing blocked - entries are kept on this device until the subscription is active"
            } else lastMessage = e.message
            ok = false
        } finally { syncing = false; refresh() }
        ok
    }

    private suspend fun pushChunk(cid: Long, rows: List<VisitRow>) {
        val visits = rows.map { r ->
            val photo = r.photoPath?.let { files.read(it) }?.let { Base64.encode(it) }
            // Unparsable guests JSON is sent as an empty array instead of failing the whole chunk.
            val guestsEl = try { appJson.parseToJsonElement(r.guestsJson) } catch (e: Exception) { JsonArray(emptyList()) }
            obj(
                "client_uuid" to r.clientUuid, "slip_code" to r.slipCode, "property_id" to r.propertyId,
                "visitor_name" to r.visitorName, "guests" to guestsEl, "visitor_address" to r.visitorAddress,
                "visitor_email" to r.visitorEmail, "visitor_phone" to r.visitorPhone, "purpose" to r.purpose,
                "declared_items" to r.declaredItems, "entry_gate_id" to r.entryGateId, "entry_at_utc" to r.entryAtUtc,
                "photo" to photo, "pre_approved_guest_id" to r.preApprovedGuestId
            )
        }
        // Movements of visits in this chunk ride in the same request as their visit.
        val moves = q.allMovements().executeAsList().filter { mv -> rows.any { it.clientUuid == mv.visitClientUuid } }
        val exits = rows.filter { it.exitAtUtc != null && it.exitGateId != null }.map { r ->
            obj("client_uuid" to r.clientUuid, "exit_gate_id" to r.exitGateId, "exit_at_utc" to r.exitAtUtc)
        }
        val data = api.syncVisits(cid, visits, exits, moves.map(::moveJson))

        // Runs before any visit row is deleted.
        settleMovements(data, moves)   // drop the moves the server settled

        listAt(data, "results", "visits", "items").forEach { el ->
            val o = el as? JsonObject ?: return@forEach
            val uuid = o.str("client_uuid") ?: return@forEach
            val row = rows.find { it.clientUuid == uuid } ?: return@forEach
            val status = o.str("status")
            if (status == "ok" || status == "duplicate") {
                val final = o.str("slip_code")
                // A remap is recorded only when the server returned a non-blank code that differs
                // from the local one.
                if (!final.isNullOrBlank() && final != row.slipCode) slipRemap[row.slipCode] = final
                // An exit may have been captured on this row while its visit
                // was in flight. Carry that exit forward via the exits queue
                // before the row is deleted.
                val live = q.visitByUuid(uuid).executeAsOneOrNull()
                // The row's own exit, if it had one, was already sent in this request. Only an
                // exit added after the snapshot needs queuing.
                if (row.exitAtUtc == null && live?.exitAtUtc != null && live.exitGateId != null) {
                    // The key is derived from the uuid, and the non-blank uuid routes it through
                    // the by-uuid path in pushExits.
                    q.insertExit("u:$uuid", cid, uuid, 0L, live.exitGateId, live.exitAtUtc)
                }
                row.photoPath?.let { files.delete(it) }
                q.deleteVisit(uuid)               // confirmed -> remove
            } else {
                val err = o["error"] as? JsonObject
                // Message precedence is error.message, then the top-level message, then the fixed
                // text.
                q.markVisitError(err?.str("message") ?: o.str("message") ?: "Rejected by server", uuid)
            }
        }
    }

    /** Wire shape for a /sync movement entry. */
    private fun moveJson(m: MovementRow): JsonObject = obj(
        "client_uuid" to m.uuid,
        "visit_client_uuid" to m.visitClientUuid.ifBlank { null },
        "visit_id" to (if (m.visitId > 0) m.visitId else null),
        "kind" to m.kind, "gate_id" to m.gateId, "at_utc" to m.atUtc)

    /** Drop a sent local movement once the server has settled it: applied
     *  (ok/duplicate) or rejected with an error other than not_found. A
     *  not_found reject or any other status keeps the row queued for the next pass. */
    private fun settleMovements(data: JsonElement, sent: List<MovementRow>) {
        listAt(data, "movement_results").forEach { el ->
            val o = el as? JsonObject ?: return@forEach
            val uuid = o.str("client_uuid") ?: return@forEach
            if (sent.none { it.uuid == uuid }) return@forEach
            val st = o.str("status"); val code = (o["error"] as? JsonObject)?.str("code")
            // not_found is kept so the movement is sent again on the next pass.
            if (st == "ok" || st == "duplicate" || (st == "error" && code != "not_found")) q.deleteMovement(uuid)
        }
    }

    /** Flush staged movements per community, in chunks of 40. */
    private suspend fun pushMovements() {
        val groups = q.allMovements().executeAsList().groupBy { it.communityId }
        for ((cid, ms) in groups) {
            for (chunk in ms.chunked(40)) {
                val data = api.syncVisits(cid, emptyList(), emptyList(), chunk.map(::moveJson))
                settleMovements(data, chunk)
            }
        }
    }

    /** Flush the exit queue: a row with a client_uuid is stamped on the server
     *  by that uuid; a row with a blank client_uuid is stamped by its server
     *  visit id. */
    private suspend fun pushExits() {
        val groups = q.allExits().executeAsList().groupBy { it.communityId }
        for ((cid, es) in groups) {
            val byUuid = es.filter { !it.clientUuid.isBlank() }
            if (byUuid.isNotEmpty()) {
                val exits = byUuid.map { e -> obj("client_uuid" to e.clientUuid, "exit_gate_id" to e.exitGateId, "exit_at_utc" to e.exitAtUtc) }
                api.syncVisits(cid, emptyList(), exits)
                // Deleted once the call returns. Per-exit results are not read.
                byUuid.forEach { q.deleteExit(it.key) }
            }
            // Rows with neither a uuid nor a positive visit id are never sent and stay queued.
            for (e in es.filter { it.clientUuid.isBlank() && it.visitId > 0 }) {
                try { api.exitVisit(e.visitId, e.exitGateId, e.exitAtUtc); q.deleteExit(e.key) }
                // A client error other than auth/billing won't succeed on retry,
                // so the exit is dropped rather than queued forever.
                catch (x: ApiException) {
                    // 401, 402 and 403 are rethrown so syncAll reports auth and billing state.
                    // Other 4xx errors drop the exit.
                    if (x.http in 400..499 && x.http != 401 && x.http != 402 && x.http != 403)
                        q.deleteExit(e.key) else throw x
                }
            }
        }
    }
}
