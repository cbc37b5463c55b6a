/*
 * Records gate visits offline-first and reads them back merged with server data. Each write
 * (entry, temporary exit or re-entry, final exit) goes into the local database, remembers the gate
 * per community and kind, then calls the sync engine. Each read combines locally pending rows with
 * server results, drops server copies that are still pending or already exited locally, and maps
 * both sources into VisitItem. Item keys start with "l:" or "s:", and exit keys with "u:" or "i:",
 * which lets the two sources be told apart and matched.
 */
package com.draveren.app.data

import com.draveren.app.platform.Connectivity
import com.draveren.app.platform.FileStore
import com.draveren.app.util.appJson
import com.draveren.app.util.formatInZone
import com.draveren.app.util.generateSlipCode
import com.draveren.app.util.newUuid
import com.draveren.app.util.nowUtcIso
import com.draveren.db.MovementRow
import com.draveren.db.DraveRenDb
import com.draveren.db.DraveRenQueries
import com.draveren.db.VisitRow
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class VisitRepository(
    private val db: DraveRenDb,
    private val api: ApiClient,
    private val files: FileStore,
    private val settings: AppSettings,
    private val sync: SyncEngine,
    private val conn: Connectivity,
) {
    /**
     * A getter, not a stored field, so every use reads the queries object from db again.
     */
    private val q: DraveRenQueries get() = db.draveRenQueries

    /** Offline-first: write locally, queue for sync, return the slip. */
    fun createEntry(ctx: CommunityCtx, e: NewEntry): SlipDoc {
        val uuid = newUuid()
        val slip = generateSlipCode()
        val ts = nowUtcIso()
        // The photo file is named after the visit UUID and saved before the insert, so the row can
        // store its path; with no photo the path is null.
        val photoPath = e.photo?.let { files.save("visit_$uuid.jpg", it) }
        // Guests are trimmed and blanks are dropped, so [" Ana ", "  "] becomes ["Ana"]. The same
        // list is stored as JSON and printed on the slip, so the two always match.
        val guests = e.guests.map { it.trim() }.filter { it.isNotEmpty() }

        // The arguments are positional and must follow the parameter order of insertVisit.
        q.insertVisit(
            uuid, ctx.id, slip,
            e.property.id, e.property.name,
            e.visitorName.trim(),
            appJson.encodeToString(ListSerializer(String.serializer()), guests),
            e.address.trim(), e.email.trim(), e.phone.trim(), e.purpose.trim(), e.declaredItems.trim(),
            e.gate.id, e.gate.name, ts, photoPath,
            e.preApprovedGuestId,
            Clock.System.now().toEpochMilliseconds(),
        )
        // Entry gates are remembered under the "entry" kind. Movements and exits use "exit", which
        // keeps the two defaults separate.
        settings.setLastGate(ctx.id, "entry", e.gate.id)
        // This is called only after the local insert, so the queued row already exists when the
        // sync engine runs.
        sync.kick()

        // The slip is built from the same trimmed values as the row. The UTC timestamp is shown in
        // the community's timezone.
        return SlipDoc(
            slipCode = slip,
            communityName = ctx.name,
            visitorName = e.visitorName.trim(),
            guests = guests,
            propertyName = e.property.name,
            purpose = e.purpose.trim(),
            entryAtLocal = formatInZone(ts, ctx.timezone),
            entryGate = e.gate.name,
            address = e.address.trim(),
            phone = e.phone.trim(),
            declaredItems = e.declaredItems.trim(),
            timezone = ctx.timezone,
        )
    }

    /** Last gate used for the given kind ("entry" / "exit") in this community. */
    fun lastGate(ctx: CommunityCtx, kind: String): Long? = settings.getLastGate(ctx.id, kind)

    /**
     * Holds raw form input; createEntry does the trimming.
     */
    class NewEntry(
        val property: PropertyDto,
        val visitorName: String,
        val guests: List<String>,
        val address: String,
        val email: String,
        val phone: String,
        val purpose: String,
        val declaredItems: String,
        val gate: GateDto,
        val photo: ByteArray?,
        val preApprovedGuestId: Long? = null,
    )

    /**
     * Visits still inside the community: the union of locally pending visits
     * and open server visits (when online), with pending movements overlaid.
     */
    suspend fun openVisits(ctx: CommunityCtx, query: String): List<VisitItem> {
        // Locally recorded full exits; matching server visits are dropped.
        val exitedKeys = q.exitsFor(ctx.id).executeAsList().map { it.key }.toSet()
        // The trimmed query is passed to the local SQL query for filtering.
        val local = q.localOpenVisitsFor(ctx.id, query.trim())
            .executeAsList().map { it.toItem() }
        val localUuids = local.map { it.clientUuid }.toSet()

        // If offline, or if the call throws NetworkException, the remote list is empty and only
        // local visits are shown. Other exceptions still propagate.
        val remote = if (conn.isOnline()) {
            try {
                api.visits(ctx.id, query.trim(), openOnly = true, page = 1).map { it.toItem() }
            } catch (_: NetworkException) { emptyList() }
        } else emptyList()

        // Example: a server visit with clientUuid "abc" is dropped if "abc" is still in the local
        // list, or if a local exit keyed "u:abc" exists. A server visit with id 42 is dropped if
        // "i:42" exists.
        val remoteFiltered = remote.filter {
            it.exitAtUtc == null && it.clientUuid !in localUuids &&
                "u:${it.clientUuid}" !in exitedKeys && "i:${it.serverId}" !in exitedKeys
        }

        // Overlay queued movements so a just-tapped exit/re-entry shows immediately.
        val pendingMoves = q.movementsForCommunity(ctx.id).executeAsList()
        // Local visits come first, followed by the remaining server visits.
        return (local + remoteFiltered).map { item -> withPendingMovements(item, pendingMoves) }
    }

    private fun withPendingMovements(
        item: VisitItem,
        moves: List<MovementRow>,
    ): VisitItem {
        // A movement matches by client UUID or by server id. The guards stop blank UUIDs and
        // serverId 0 (all local items) from matching unrelated movements.
        val mine = moves.filter {
            (item.clientUuid.isNotBlank() && it.visitClientUuid == item.clientUuid) ||
                (item.serverId > 0 && it.visitId == item.serverId)
        }
        if (mine.isEmpty()) return item
        // The last element counts as the newest, so isOut depends on the order
        // movementsForCommunity returns. Example: a server item with 2 movements plus pending
        // "out" then "in" gets movementCount 4 and isOut false.
        val last = mine.last()
        return item.copy(
            isOut = last.kind == "out",
            movementCount = item.movementCount + mine.size,
        )
    }

    /** Temporary exit. Local append; works offline. */
    fun tempExit(ctx: CommunityCtx, item: VisitItem, gate: GateDto) = addMovement(ctx, item, gate, "out")

    /** Re-entry after a temporary exit. Local append; works offline. */
    fun reEntry(ctx: CommunityCtx, item: VisitItem, gate: GateDto) = addMovement(ctx, item, gate, "in")

    /**
     * For a pending local item, visitId is stored as 0 and only visitClientUuid links the
     * movement.
     */
    private fun addMovement(ctx: CommunityCtx, item: VisitItem, gate: GateDto, kind: String) {
        q.insertMovement(
            uuid = newUuid(),
            communityId = ctx.id,
            visitClientUuid = item.clientUuid,
            visitId = item.serverId,
            kind = kind,
            gateId = gate.id,
            atUtc = nowUtcIso(),
        )
        // Both "out" and "in" movements update the "exit" gate default.
        settings.setLastGate(ctx.id, "exit", gate.id)
        sync.kick()
    }

    /** Search with a live-server page; for guards, pending local visits are merged on page 1. */
    suspend fun listVisits(ctx: CommunityCtx, query: String, page: Int): Pair<List<VisitItem>, String?> {
        val text = query.trim()
        // Pending local visits are merged only on page 1 for guards, so later pages do not repeat
        // them.
        val local = if (page == 1 && ctx.isGuard) {
            q.localVisitsFor(ctx.id).executeAsList().map { it.toItem() }.filter {
                // Matching ignores case and checks visitor name or slip code. A blank query keeps
                // every local visit.
                query.isBlank() || it.visitorName.contains(text, true) || it.slipCode.contains(text, true)
            }
        } else emptyList()

        // No online check is made here; offline is detected only through NetworkException. The
        // second value of the pair is null on success and a notice when offline.
        return try {
            val remote = api.visits(ctx.id, text, openOnly = false, page = page).map { it.toItem() }
            // Drop server copies of visits that are still pending locally.
            val pendingIds = local.map { it.clientUuid }.toSet()
            (local + remote.filter { it.clientUuid !in pendingIds }) to null
        } catch (_: NetworkException) {
            local to "Offline - showing pending local visits only"
        }
    }

    /** Full / final exit from the search list. Local append; works offline. */
    fun markExit(ctx: CommunityCtx, item: VisitItem, gate: GateDto) {
        val ts = nowUtcIso()
        // A pending visit has no server id yet, so its own row is closed. Synced visits instead
        // get an exits row that openVisits later checks.
        if (item.pending) {
            // Never reached the server: finalize the local row directly.
            q.setVisitExit(gate.id, gate.name, ts, item.clientUuid)
        } else {
            // Record the exit in the exits table so it syncs out.
            val key = if (item.clientUuid.isNotBlank()) "u:${item.clientUuid}" else "i:${item.serverId}"
            q.insertExit(
                key = key,
                communityId = ctx.id,
                clientUuid = item.clientUuid,
                visitId = item.serverId,
                exitGateId = gate.id,
                exitAtUtc = ts,
            )
        }
        // Final exits share the "exit" gate default with movements.
        settings.setLastGate(ctx.id, "exit", gate.id)
        sync.kick()
    }

    /** Server-rendered slip email; only for visits already synced. */
    @Throws(ApiException::class)
    suspend fun emailSlip(item: VisitItem, to: String) {
        // Local items always have serverId 0, so pending visits fail here with code "not_synced"
        // and status 0.
        if (item.serverId <= 0) throw ApiException("not_synced", "Visit is not synced yet; use the device email option.", 0)
        api.emailSlip(item.serverId, to)
    }

    /**
     * Rebuilds a slip from an existing item, formatting its stored UTC entry time in the community
     * timezone.
     */
    fun slipFor(ctx: CommunityCtx, v: VisitItem): SlipDoc = SlipDoc(
        slipCode = v.slipCode,
        communityName = ctx.name,
        visitorName = v.visitorName,
        guests = v.guests,
        propertyName = v.propertyName,
        purpose = v.purpose,
        entryAtLocal = formatInZone(v.entryAtUtc, ctx.timezone),
        entryGate = v.entryGateName,
        address = v.address,
        phone = v.phone,
        declaredItems = v.declaredItems,
        timezone = ctx.timezone,
    )

    private fun VisitRow.toItem(): VisitItem {
        // Unreadable guest JSON gives an empty guest list instead of failing the whole listing.
        val guestList = try {
            appJson.decodeFromString(ListSerializer(String.serializer()), guestsJson)
        } catch (e: Exception) {
            emptyList()
        }
        // Local items always have serverId 0 and pending true. A sync error is shown only when
        // syncState is "error", with "Rejected" as the fallback message.
        return VisitItem(
            key = "l:$clientUuid",
            clientUuid = clientUuid,
            serverId = 0,
            slipCode = slipCode,
            visitorName = visitorName,
            guests = guestList,
            propertyName = propertyName,
            address = visitorAddress,
            phone = visitorPhone,
            email = visitorEmail,
            purpose = purpose,
            declaredItems = declaredItems,
            entryAtUtc = entryAtUtc,
            entryGateName = entryGateName,
            exitAtUtc = exitAtUtc,
            exitGateName = exitGateName,
            pending = true,
            syncError = if (syncState == "error") syncError ?: "Rejected" else null,
            isOut = false,
            movementCount = 0,
            hasPhoto = false,   // a just-entered visit has no server-side photo yet
        )
    }

    /**
     * Nullable server fields become empty strings, and a blank exitAtUtc becomes null, so
     * openVisits' null check treats the visit as still open.
     */
    private fun ServerVisit.toItem() = VisitItem(
        key = "s:$id",
        clientUuid = clientUuid ?: "",
        serverId = id,
        slipCode = slipCode,
        visitorName = visitorName,
        guests = guests,
        propertyName = propertyName ?: "",
        address = visitorAddress ?: "",
        phone = visitorPhone ?: "",
        email = visitorEmail ?: "",
        purpose = purpose ?: "",
        declaredItems = declaredItems ?: "",
        entryAtUtc = entryAtUtc ?: "",
        entryGateName = entryGateName ?: "",
        exitAtUtc = exitAtUtc?.takeIf { it.isNotBlank() },
        exitGateName = exitGateName,
        pending = false,
        syncError = null,
        isOut = isOut,
        movementCount = movements.size,
        hasPhoto = hasPhoto,
    )
}
