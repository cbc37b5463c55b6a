/*
 * Drives the guard's screens in MainActivity against the stub server and asserts on what the stub
 * receives: entry with the face-checked photo, the slip's print, PDF and email, offline saving
 * followed by sync, temp exit, re-entry and exit, search cancelling and paging. openAsGuard seeds
 * a fresh community, stores its ids in the four fields, signs the guard in, launches the activity
 * and taps a home tile once the gates are cached. serverVisit and guest read those fields, so they
 * run inside openAsGuard's seed lambda, which runs after the fields are set, or later. The network
 * is switched with DeviceNetwork, and online() also kicks the sync.
 */
package com.draveren.app.guard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import com.draveren.android.MainActivity
import com.draveren.app.AppTest
import com.draveren.app.Stub
import com.draveren.app.data.AppGraph
import com.draveren.app.ui.AppState
import com.draveren.app.ui.Screen
import com.draveren.stub.Guest
import com.draveren.stub.Visit
import com.draveren.stub.device.DeviceCamera
import com.draveren.stub.device.DeviceNetwork
import com.draveren.stub.device.ShadowPrintManager
import java.io.File
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The guard's jobs through MainActivity against the stub: entry, slip, exit, sync and the visits list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuardTest : AppTest() {
    /**
     * openAsGuard fills these for each test; they stay 0 until then.
     */
    private var cid = 0L
    private var flat = 0L
    private var gate = 0L
    private var guard = 0L

    /** A community with a gate and flat A-101 (its owner asks to be told), and a guard signed in on its home. */
    private fun openAsGuard(tile: String, seed: () -> Unit = {}): ActivityScenario<MainActivity> {
        // The owner belongs to flat A-101, so the entry form can show "Owner: Olga Owner".
        val head = stub.seedUser(Stub.email("head"), "secret1", "Hana Head")
        val owner = stub.seedUser(Stub.email("owner"), "secret1", "Olga Owner")
        val guardEmail = Stub.email("guard")
        cid = stub.seedCommunity("Palm Court", head)
        guard = stub.seedUser(guardEmail, "secret1", "Gus Guard")
        stub.seedMember(cid, guard, "guard")
        gate = stub.seedGate(cid, "Main gate", "both")
        flat = stub.seedFlat(cid, "A-101", owner)
        // These two flat settings produce "The owner asks to be informed before entry." and the "📝
        // Call before sending up" note in the entry form.
        stub.flats[flat]!!.apply { informBeforeEntry = true; instructionNote = "Call before sending up" }
        // seed runs after cid, guard, gate and flat are set, so it can add guests or visits that
        // use them, and before launch, so they exist when the first screen loads.
        seed()
        DeviceNetwork.set(true)
        signIn(guardEmail, "secret1")
        // The tile is tapped only once the gates for cid are cached, so the entry form has "Main
        // gate" to show.
        return launch().also { waitFor { AppGraph.community.cachedGates(cid).isNotEmpty() }; tap(tile, true) }
    }

    /** A visit already on the server, entered [minutesAgo] at the main gate. */
    private fun serverVisit(name: String, minutesAgo: Long = 5) = Visit(1_000_000_000L + stub.visits.size, cid, UUID.randomUUID().toString(),
        "SRV${stub.visits.size}", flat, name, emptyList(), "", "", "$name@visit.example".replace(' ', '.'), "", "", gate,
        Instant.now().minusSeconds(60 * minutesAgo).toString(), null, null, guard).also { stub.visits[it.id] = it }

    /** Enters [name] for A-101 with the device offline and returns the slip code on the slip screen. */
    private fun offlineEntry(name: String): String {
        // Waiting for the gate before going offline makes sure the form has loaded, so that only
        // the save takes the offline path.
        waitForText("Main gate")
        DeviceNetwork.set(false)
        // Typing "a101" without the dash still has to find A-101.
        type("Type flat number or owner name", "a101"); tap("A-101")
        type("Visitor name", name); type("Email", "vera@visit.example")
        tap("Save & generate slip")
        waitForText("Entry slip")
        // The code is read from the current Screen.Slip in the nav state rather than from the
        // screen, so callers can match it against the printed slip and the server.
        return (AppState.nav!!.current as Screen.Slip).doc.slipCode
    }

    /**
     * Brings the device online. AppGraph outlives each test's Application in this JVM, so the sync's
     * reconnect callback sits on the first test's ConnectivityManager: the kick stands in for it.
     */
    private fun online() { DeviceNetwork.set(true); AppGraph.sync.kick() }

    /** Maria Maid, a pre-approved guest of A-101 whose photo is required. */
    private fun guest(note: String?) { stub.guests[1_000_000_000L + flat] = Guest(1_000_000_000L + flat, cid, flat, "Maria Maid", null, note, true, null, null, true) }

    /**
     * A single-colour 40×40 picture: solid blue fails the face check, while the skin tone used in
     * the first test passes it.
     */
    private fun picture(color: Int) = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun entryWithFacePhotoCachedFlatGuestAndTwoExtraGuestsGivesTheSlip() {
        // The seed makes photos required and adds Maria with the note "Mornings", under guest id
        // 1_000_000_000 + flat.
        val app = openAsGuard("New visitor entry") {
            stub.communities[cid]!!.photoRequired = true
            guest("Mornings")
        }
        waitForText("Main gate")
        DeviceCamera.allow()
        tap("Tap to take the visitor's photo")
        app.onActivity { DeviceCamera.answer(it, picture(Color.BLUE)) }
        // The blue picture is rejected; the skin-toned retake is accepted, which "Retake photo"
        // shows.
        waitForText("No human face detected", substring = true)
        tap("Tap to take the visitor's photo")
        app.onActivity { DeviceCamera.answer(it, picture(Color.rgb(224, 172, 130))) }
        waitForText("Retake photo")
        // Offline from here on, so the flat search runs on cached flats and the save stays on the
        // device ("Saved on this device").
        DeviceNetwork.set(false)
        type("Type flat number or owner name", "a101")
        tap("A-101")
        waitForText("Owner: Olga Owner"); waitForText("The owner asks to be informed before entry.")
        waitForText("📝 Call before sending up")
        // Picking the pre-approved guest fills her name and shows her note.
        tap("Maria Maid"); waitForText("Note: Mornings")
        tap("+ Add guest"); tap("+ Add guest")
        type("Guest 2 name", "Ann"); type("Guest 3 name", "Bob")
        // Chooses the "Guest" purpose that the upload check expects.
        tap("Guest")
        tap("Save & generate slip")
        waitForText("Entry slip"); waitForText("Ann, Bob"); waitForText("Saved on this device", substring = true)
        online()
        waitFor { stub.visits.values.any { it.cid == cid } }
        val v = stub.visits.values.single { it.cid == cid }
        assertEquals(listOf("Maria Maid", "Guest"), listOf(v.visitorName, v.purpose))
        assertEquals(listOf("Ann", "Bob"), v.guests)
        // The pick of Maria carries through the sync as preApprovedGuestId.
        assertEquals(1_000_000_000L + flat, v.preApprovedGuestId)
        assertNotNull(v.photo)
    }

    @Test
    fun saveChecksComeInOrderAndRenamingDropsTheGuestAndItsPhotoRule() {
        // The save checks come in order (property, then visitor name, then photo), and each
        // appears only after the earlier one is satisfied.
        openAsGuard("New visitor entry") { guest(null) }
        tap("Save & generate slip"); waitForText("Select the property being visited")
        type("Type flat number or owner name", "a101"); tap("A-101")
        tap("Save & generate slip"); waitForText("Visitor name is required")
        // Maria's guest record requires a photo, so picking her turns the photo into the next
        // check; renaming the visitor drops her link and that rule, and the save goes through
        // without a photo.
        tap("Maria Maid"); tap("Save & generate slip"); waitForText("A visitor photo with a clearly visible face is required")
        type("Visitor name", "Mario Courier"); tap("Save & generate slip")
        waitForText("Entry slip"); waitForText("Mario Courier")
    }

    @Test
    fun slipIsPrintedSavedAsPdfAndEmailedByTheDeviceThenByTheServer() {
        val app = openAsGuard("New visitor entry")
        val code = offlineEntry("Vera Visitor")
        tap("Print")
        // The print manager records each printed document; it is read as ISO-8859-1 text to find
        // the slip code.
        assertTrue(ShadowPrintManager.printed.last().readText(Charsets.ISO_8859_1).contains("Slip code: $code"))
        tap("Save PDF")
        // The file path is taken from the "Saved PDF: " message on screen.
        val pdf = File(waitForText("Saved PDF: ", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text.removePrefix("Saved PDF: "))
        // "%PDF" is the header every PDF file starts with.
        assertTrue(pdf.readText(Charsets.ISO_8859_1).let { it.startsWith("%PDF") && it.contains("Visitor: Vera Visitor") })
        tap("Email"); type("Recipient email", "desk@palm.example"); tap("Send")
        // Sending while offline hands the mail to the device as an ACTION_SENDTO intent carrying
        // the recipient and the slip text.
        app.onActivity {
            val mail = shadowOf(it.application).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertArrayEquals(arrayOf("desk@palm.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Slip code: $code"))
        }
        // Once the visit is on the server, the slip is emailed from My visits; Send without a
        // typed recipient must go to the visitor's email from the entry, through the stub's
        // outbox.
        online()
        waitFor { stub.visits.values.any { it.cid == cid } }
        tap("Back"); tap("My visits"); tap("Vera Visitor")
        tap("Email"); tap("Send")
        waitFor { stub.outbox.any { it.to == "vera@visit.example" && it.body.contains("Visitor: Vera Visitor") } }
    }

    @Test
    fun syncUploadsTheVisitAndATakenSlipCodeShowsTheNewCodeBanner() {
        openAsGuard("New visitor entry")
        val code = offlineEntry("Vera Visitor")
        // An existing server visit takes the same slip code before the upload, so the sync gets a
        // new code, and slipRemap maps the old code to it.
        serverVisit("Earlier Visitor").slipCode = code
        online()
        waitForText("The server assigned a new slip code ($code was already in use).", substring = true)
        val v = stub.visits.values.single { it.cid == cid && it.visitorName == "Vera Visitor" }
        assertEquals(AppGraph.sync.slipRemap[code], v.slipCode)
    }

    @Test
    fun tempExitReEntryAndExitReachTheServer() {
        lateinit var v: Visit
        // v is the stub's own object, so the waits below see each action as the stub applies it.
        openAsGuard("Visitor exit") { v = serverVisit("Vic Visitor") }
        waitForText("Vic Visitor")
        tap("Temp exit"); waitForText("Temporarily outside")
        waitFor { v.movements.map { it.kind } == listOf("out") }
        tap("Re-entry"); waitForText("Vic Visitor is back inside")
        waitFor { v.movements.map { it.kind } == listOf("out", "in") }
        tap("Exit"); waitForText("Exit recorded for Vic Visitor")
        waitFor { v.exitAtUtc != null }
        assertEquals(gate, v.exitGateId)
    }

    @Test
    fun exitSearchTypedOverOneInFlightShowsNoErrorAndTheNewResults() {
        openAsGuard("Visitor exit") { serverVisit("Vic Visitor"); serverVisit("Val Visitor") }
        waitForText("Vic Visitor")
        val loading = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        synchronized(stub) {   // the stand-in answers nothing until this block ends
            type("Search visitor name / slip code", "V")
            // Waits until the progress bar shows that the search for "V" is in flight, then types
            // "Val", which replaces that search.
            waitFor { compose.onAllNodes(loading).fetchSemanticsNodes().isNotEmpty() }
            type("Search visitor name / slip code", "Val")
        }
        // The looper's clock stands still, so the bar goes when the cancelled search ends, before "Val" is sent.
        compose.waitUntil(10_000) { compose.onAllNodes(loading).fetchSemanticsNodes().isEmpty() }
        // The cancelled search must not surface as an error message.
        compose.onNode(hasText("cancelled", substring = true)).assertDoesNotExist()
        // Vic Visitor drops out once the results for "Val" arrive.
        waitFor { compose.onAllNodes(hasText("Vic Visitor")).fetchSemanticsNodes().isEmpty() }
        waitForText("Val Visitor")
    }

    @Test
    fun visitsListPagesWithLoadMoreOpensASlipAndShowsTheOfflineNote() {
        lateinit var seeded: List<Visit>
        // minutesAgo = 100 − n, so Visitor 25 is the newest (75 minutes ago) and Visitor 01 the
        // oldest (99 minutes); the first page leaves out 01, and Load more brings it in and then
        // disappears.
        openAsGuard("My visits") { seeded = (1..25).map { serverVisit("Visitor %02d".format(it), minutesAgo = 100L - it) } }
        waitForText("Visitor 25")
        compose.onNode(hasText("Visitor 01")).assertDoesNotExist()
        tap("Load more"); waitForText("Visitor 01")
        compose.onNode(hasText("Load more")).assertDoesNotExist()
        // seeded[6] is Visitor 07, the visit that was tapped.
        tap("Visitor 07"); waitForText("Entry slip"); waitForText(seeded[6].slipCode)
        tap("Back")
        // Nothing answers on loopback port 1, so the search fails and the list falls back to the
        // pending local visits, with the offline note.
        AppGraph.settings.baseUrl = "http://127.0.0.1:1/api/v1"
        type("Search name, phone, slip or flat", "Visitor")
        waitForText("Offline - showing pending local visits only")
    }
}
