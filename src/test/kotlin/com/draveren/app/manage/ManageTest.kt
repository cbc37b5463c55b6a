/*
 * Drives the head's and owner's management screens in MainActivity, and after each action checks
 * the records held by the stub: directory search and its offline cache, pre-approved guests, the
 * owner's note for the guards, community setup with gates, flats and photo, and member roles.
 * openAs signs a user in and taps a home tile. guardPicks ends that session and signs a new guard
 * in, so a test can check what the guard's entry form shows for a flat. pick selects a dropdown
 * option inside its popup.
 */
package com.draveren.app.manage

import android.graphics.Bitmap
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.draveren.app.AppTest
import com.draveren.app.data.AppGraph
import com.draveren.app.ui.AppState
import com.draveren.stub.device.DeviceCamera
import com.draveren.stub.device.DeviceNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Community management through MainActivity against the stub: directory, guests, my flat, setup, members. */
class ManageTest : AppTest() {
    /** Signs [email] in and opens its (only) community's home, then the [tile]. */
    private fun openAs(email: String, tile: String) = signIn(email, "secret1").let { launch().also { tap(tile) } }

    /** Closes [app], signs a new guard of [cid] in and picks [flat] in the guard's entry form. */
    private fun guardPicks(app: ActivityScenario<*>, cid: Long, flat: String) {
        // AppState.nav and session live on an object that outlives the activity, so they are
        // cleared before another user signs in.
        app.close(); AppState.nav = null; AppState.session = null
        val (guard, email) = user("Gail Guard"); stub.seedMember(cid, guard, "guard")
        DeviceNetwork.set(true); signIn(email, "secret1"); launch()
        tap("New visitor entry", substring = true)
        // The dash is stripped, so the flat has to be found by its name without it.
        type("Type flat number or owner name", flat.filter { it != '-' })
        // "✓ A-101" confirms that the flat is selected.
        tap(flat); waitForText("✓ $flat")
    }

    private fun pick(label: String, option: String) {
        // Only a node inside a popup matches, so the dropdown item is clicked rather than the same
        // text somewhere else on screen.
        tap(label); compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }

    @Test
    fun directorySearchesByFlatOwnerAndPhoneAndShowsItsCacheOffline() {
        // The head's phone appears in the directory header as "Community head · +1 555 0100".
        val (head, email) = user("Hana Head", "+1 555 0100")
        val cid = stub.seedCommunity("Palm Court", head)
        stub.communities[cid]!!.guardInstructions = "Ring the owner first"
        stub.seedFlat(cid, "A-101", user("Olga Owner", "98765 43210").first)
        stub.seedFlat(cid, "B-202")
        val app = openAs(email, "Flats & contacts")
        waitForText("Community head · +1 555 0100")
        waitForText("Ring the owner first")
        waitForText("B-202")
        // Each query (the flat without its dash, the owner's name in lower case, the last digits
        // of the phone) must narrow the list to A-101.
        for (q in listOf("a101", "olga", "43210")) {
            type("Search flat, owner or phone", q)
            waitForText("A-101"); compose.onNode(hasText("B-202")).assertDoesNotExist()
        }
        // Back on home, the base URL is pointed at loopback port 1, where the reload fails, so the
        // directory shown next comes from the cache filled on the first visit.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        AppGraph.settings.baseUrl = "http://127.0.0.1:1/api/v1"
        tap("Flats & contacts")
        waitForText("Olga Owner · 98765 43210")
        waitForText("B-202")
    }

    @Test
    fun guestIsAddedEditedAndRemovedAfterItsTwoChecks() {
        val (head, email) = user("Hana Head")
        val cid = stub.seedCommunity("Palm Court", head)
        stub.seedFlat(cid, "A-101")
        val app = openAs(email, "Pre-approved guests")
        // Two checks, in order: the name first, then the property.
        tap("Save guest"); waitForText("Guest name is required")
        type("Guest name", "Maria Maid"); tap("Save guest"); waitForText("Select the property")
        pick("Flat", "A-101")
        // The form starts with "Photo required at entry" on; this tap turns it off, as assertFalse
        // shows.
        type("Phone", "555 0101"); type("Note (e.g. maid, mornings)", "Mornings"); tap("Photo required at entry")
        tap("Save guest")
        waitFor { stub.guests.values.any { it.cid == cid } }
        val g = stub.guests.values.single { it.cid == cid }
        assertEquals(listOf("Maria Maid", "555 0101", "Mornings"), listOf(g.guestName, g.guestPhone, g.note))
        assertFalse(g.photoRequired)
        waitForText("A-101 · 555 0101 · Mornings"); waitForText("Save guest")
        // g is the stub's object, so the waits see the edit; tapping Active clears it, which the
        // "inactive" suffix shows.
        tap("Edit"); type("Guest name", "Maria M."); tap("Active"); tap("Save guest")
        waitFor { g.guestName == "Maria M." }
        assertFalse(g.isActive)
        waitForText("A-101 · 555 0101 · Mornings · inactive"); waitForText("Save guest")
        tap("Remove")
        waitForText("No pre-approved guests yet.")
        assertTrue(stub.guests.values.none { it.cid == cid })
        // A guest added after the removal must appear in a guard's entry form once A-101 is
        // picked.
        type("Guest name", "Dev Driver"); pick("Flat", "A-101"); tap("Save guest"); waitForText("Dev Driver")
        guardPicks(app, cid, "A-101")
        waitForText("Dev Driver")
    }

    @Test
    fun ownerSavesTheGuardsNoteOfTheirFlat() {
        val (head) = user("Hana Head")
        val (owner, email) = user("Olga Owner")
        val cid = stub.seedCommunity("Palm Court", head)
        val flat = stub.seedFlat(cid, "A-101", owner)
        stub.seedFlat(cid, "B-202")
        val app = openAs(email, "My flat")
        // The owner sees only their own flat; B-202 is not listed.
        waitForText("A-101"); compose.onNode(hasText("B-202")).assertDoesNotExist()
        tap("Inform me before entry")
        type("Instructions for the guards", "Leave parcels at the gate")
        tap("Save")
        waitForText("Saved.", substring = true)
        assertEquals("Leave parcels at the gate", stub.flats[flat]!!.instructionNote)
        assertTrue(stub.flats[flat]!!.informBeforeEntry)
        guardPicks(app, cid, "A-101")
        waitForText("📝 Leave parcels at the gate"); waitForText("The owner asks to be informed before entry.")
    }

    @Test
    fun setupSavesTheCommunityGatesFlatsAndPhoto() {
        val (head, email) = user("Hana Head")
        val cid = stub.seedCommunity("Palm Court", head)
        val app = openAs(email, "Setup")
        // Waits until the name field holds the loaded "Palm Court", so the loaded values are in
        // place before the edits.
        waitFor { compose.onAllNodes(hasText("Palm Court") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        type("Community name", "Palm Court II"); type("Location", "Pune"); type("Timezone", "Asia/Kolkata")
        tap("Visitor photo required"); tap("Save community")
        waitForText("Community saved")
        val c = stub.communities[cid]!!
        assertEquals(listOf("Palm Court II", "Pune", "Asia/Kolkata"), listOf(c.name, c.location, c.timezone))
        assertTrue(c.photoRequired)
        // Each gate takes its type from the dropdown and is listed as "name (type)".
        for ((name, type) in listOf("North" to "entry", "South" to "exit", "West" to "both")) {
            type("Gate name", name); pick("Gate type", type); tap("Add gate")
            waitForText("$name ($type)"); waitForText("Add gate")
        }
        assertEquals(mapOf("North" to "entry", "South" to "exit", "West" to "both"),
            stub.gates.values.filter { it.cid == cid }.associate { it.name to it.type })
        // The first Edit belongs to North, as "North main (entry)" confirms; Delete then removes
        // that gate.
        tap("Edit"); type("Gate name", "North main"); tap("Save gate"); waitForText("North main (entry)")
        tap("Delete"); waitFor { stub.gates.values.none { it.cid == cid && it.name == "North main" } }
        type("Flat (e.g. A-101)", "C-303"); type("Owner name", "Carl"); tap("Add flat")
        waitForText("C-303 · Carl"); waitForText("Add flat")
        // onLast picks the Edit of the newest flat, C-303, scrolled into view first.
        compose.onAllNodes(hasText("Edit")).onLast().performScrollTo().performClick()
        type("Owner name", "Carla"); tap("Save flat"); waitForText("C-303 · Carla")
        DeviceCamera.allow()
        tap("Take a new photo")
        // A blank 8×8 picture is accepted as the community photo, and c.photo becomes non-null.
        app.onActivity { DeviceCamera.answer(it, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }
        waitForText("Community photo updated")
        assertNotNull(c.photo)
        // The default photo clears c.photo to null.
        tap("Use the default photo"); waitForText("Using the default photo")
        assertNull(c.photo)
    }

    @Test
    fun membersAreAddedTerminatedAndTheHeadRoleHandedOver() {
        val (head, email) = user("Hana Head")
        val (guard, guardEmail) = user("Gus Guard")
        val (admin, adminEmail) = user("Ada Admin")
        val cid = stub.seedCommunity("Palm Court", head)
        openAs(email, "Members")
        // Adding by email without picking a role gives "guard".
        type("Email", guardEmail); tap("Add")
        waitForText("Gus Guard"); waitForText("$guardEmail · Guard · active")
        assertEquals(listOf("guard"), stub.roles(cid, guard))
        tap("Terminate")
        waitFor { stub.roles(cid, guard).isEmpty() }
        type("Email", adminEmail); pick("Role", "Admin"); tap("Add")
        waitForText("Ada Admin")
        assertEquals(listOf("admin"), stub.roles(cid, admin))
        // The handover swaps roles: the admin becomes head and the head drops to admin, so the
        // session is no longer head and "Make head" disappears.
        tap("Make head"); tap("Hand over")
        waitFor { AppState.session?.ctx?.isHead == false }
        assertEquals(listOf("head"), stub.roles(cid, admin))
        assertEquals(listOf("admin"), stub.roles(cid, head))
        compose.onNode(hasText("Make head")).assertDoesNotExist()
    }
}
