/*
 * Exercises SyncEngine end to end: each test seeds a community on the stub server through
 * guardCommunity, records visits through AppGraph.visits, calls AppGraph.sync.syncAll and then
 * checks both the local queue counts and the stub's visit records. guardCommunity has to run
 * first, because it sets the lateinit ctx, gate and flat that entry and serverVisit read.
 * DeviceNetwork is switched off to keep actions queued on the device until a sync is asked for.
 * Besides plain uploads, the tests cover a billing block that leaves rows queued, and a server
 * rejection that stores a syncError on the row until retryFailed clears it.
 */
package com.draveren.app.data

import com.draveren.app.AppTest
import com.draveren.app.Stub
import com.draveren.stub.device.DeviceNetwork
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** SyncEngine through AppGraph against the backend stub: uploads, billing block and rejects. */
class SyncTest : AppTest() {
    /**
     * A getter, so every use reads AppGraph.db again instead of holding one query object across
     * tests.
     */
    private val q get() = AppGraph.db.draveRenQueries
    /**
     * Set by guardCommunity; reading ctx, gate or flat before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ctx: CommunityCtx
    private lateinit var gate: GateDto
    private lateinit var flat: PropertyDto

    /** A guard signed in to a fresh community with one gate and one flat. */
    private fun guardCommunity() {
        val email = Stub.email("guard")
        val guard = stub.seedUser(email, "secret1", "Gus Guard")
        // A separate head user creates the community; the guard joins it only through seedMember
        // with the "guard" role.
        val cid = stub.seedCommunity("Oak Court", stub.seedUser(Stub.email("head"), "secret1", "Hana Head"))
        stub.seedMember(cid, guard, "guard")
        gate = GateDto(stub.seedGate(cid, "Main gate", "both"), "Main gate", "both")
        // Only the id and name matter to these tests; the other PropertyDto fields are left null
        // or false.
        flat = PropertyDto(stub.seedFlat(cid, "A-101"), "A-101", null, null, null, false, null)
        signIn(email, "secret1")
        // The id must be the seeded cid, so that serverVisit and the stub's community lookups
        // match ctx.
        ctx = CommunityCtx(cid, "Oak Court", "UTC", setOf("guard"))
    }

    /**
     * Every entry has the same guest list, address, phone and purpose; photo defaults to null, so
     * only callers that pass bytes upload a picture.
     */
    private fun entry(name: String, photo: ByteArray? = null) = AppGraph.visits.createEntry(ctx,
        VisitRepository.NewEntry(flat, name, listOf("Kid"), "1 Road", "", "555", "Delivery", "", gate, photo))

    /**
     * single throws when the community holds zero visits with this name, or more than one, so
     * names within a test must be unique.
     */
    private fun serverVisit(name: String) = stub.visits.values.single { it.cid == ctx.id && it.visitorName == name }

    @Test
    fun syncUploadsVisitWithPhotoThenMovementAndExitAndDeletesThemLocally() = runBlocking {
        guardCommunity()
        // The three bytes are checked byte for byte on the server after the sync.
        entry("Vera Visitor", byteArrayOf(9, 8, 7))
        entry("Walt Walker")
        // A count of 0 unsynced rows shows that both visits left the local queue in this one pass.
        assertTrue(AppGraph.sync.syncAll())
        assertEquals(0L, q.countUnsynced().executeAsOne())
        assertEquals(listOf<Byte>(9, 8, 7), serverVisit("Vera Visitor").photo!!.toList())

        // Online only for the listing, then offline again, so the temp exit and the exit stay
        // queued; the counts of 1 and 1 below depend on that.
        DeviceNetwork.set(true)
        val open = AppGraph.visits.openVisits(ctx, "")
        DeviceNetwork.set(false)
        AppGraph.visits.tempExit(ctx, open.single { it.visitorName == "Vera Visitor" }, gate)
        AppGraph.visits.markExit(ctx, open.single { it.visitorName == "Walt Walker" }, gate)
        assertEquals(1L, q.countMovements().executeAsOne()); assertEquals(1L, q.countExits().executeAsOne())
        assertTrue(AppGraph.sync.syncAll())

        assertEquals(0L, q.countMovements().executeAsOne()); assertEquals(0L, q.countExits().executeAsOne())
        // The temp exit reaches the server as a single "out" movement, and the exit sets
        // exitGateId instead of adding a movement.
        assertEquals("out", serverVisit("Vera Visitor").movements.single().kind)
        assertEquals(gate.id, serverVisit("Walt Walker").exitGateId)
        // pending falls to 0 once the movement and exit queues are empty.
        assertEquals(0, AppGraph.sync.pending)
    }

    @Test
    fun visitRecordedWhollyOfflineKeepsItsStepOutsWhenItsExitRidesTheSameSync() = runBlocking {
        guardCommunity()
        // Everything up to markExit happens offline, so the visit, its out, its in and its exit
        // all go up in the same sync.
        DeviceNetwork.set(false)
        entry("Olly Offline")
        val item = AppGraph.visits.openVisits(ctx, "").single()
        AppGraph.visits.tempExit(ctx, item, gate)
        AppGraph.visits.reEntry(ctx, item, gate)
        AppGraph.visits.markExit(ctx, item, gate)
        // Captured before the sync, so kind, gate and time can be compared with what the server
        // stores.
        val local = q.allMovements().executeAsList()
        DeviceNetwork.set(true)
        assertTrue(AppGraph.sync.syncAll())

        val v = serverVisit("Olly Offline")
        assertEquals(local.map { Triple(it.kind, it.gateId, it.atUtc) }, v.movements.map { Triple(it.kind, it.gateId, it.atUtc) })
        // Only the out and the in become movements; the exit lands on exitGateId.
        assertEquals(listOf("out", "in"), v.movements.map { it.kind })
        assertEquals(gate.id, v.exitGateId)
        // The sum is 0 only when all three local queues are empty.
        assertEquals(0L, q.countUnsynced().executeAsOne() + q.countMovements().executeAsOne() + q.countExits().executeAsOne())
    }

    @Test
    fun billingBlockKeepsRowsAndSetsTheFlag() = runBlocking {
        guardCommunity()
        // A trial that ended 60 seconds ago blocks billing: syncAll returns false and sets
        // billingBlocked, the row stays queued and nothing reaches the stub.
        stub.communities[ctx.id]!!.trialEndsAt = Instant.now().minusSeconds(60)
        entry("Bill Blocked")
        assertFalse(AppGraph.sync.syncAll())
        assertTrue(AppGraph.sync.billingBlocked)
        assertEquals(1L, q.countUnsynced().executeAsOne())
        assertTrue(stub.visits.values.none { it.cid == ctx.id })
    }

    @Test
    fun rejectedVisitTurnsToErrorAndRetryFailedUploadsIt() = runBlocking {
        guardCommunity()
        // A required photo makes the stub reject this photo-less entry; syncAll still returns
        // true, while failed counts 1 and the server's message is stored as syncError and shown by
        // listVisits.
        stub.communities[ctx.id]!!.photoRequired = true
        entry("No Photo")
        assertTrue(AppGraph.sync.syncAll())
        assertEquals(1, AppGraph.sync.failed)
        assertEquals("This community requires a visitor photo", q.localVisitsFor(ctx.id).executeAsOne().syncError)
        assertEquals("This community requires a visitor photo", AppGraph.visits.listVisits(ctx, "", 1).first.single().syncError)

        stub.communities[ctx.id]!!.photoRequired = false
        // retryFailed sets failed back to 0, and the next syncAll uploads the row now that photos
        // are optional.
        AppGraph.sync.retryFailed()
        assertEquals(0, AppGraph.sync.failed)
        assertTrue(AppGraph.sync.syncAll())
        assertEquals(0L, q.countUnsynced().executeAsOne())
        // The call is the check: it throws if the visit never reached the stub.
        serverVisit("No Photo")
        // Ends the lambda with Unit, so runBlocking returns Unit and JUnit 4 gets the void test
        // method it requires, instead of a method that returns the Visit.
        Unit
    }
}
