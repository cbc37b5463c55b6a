/*
 * Drives the staff back office through MainActivity under Robolectric against the in-memory stub
 * backend, asserting on the texts the screens show and on the stub's records. seed() writes
 * records straight into the stub's maps, and openStaff() signs a staff account in and launches the
 * app. Each test therefore seeds first, then opens, then searches by the per-test tag. The stub
 * and AppGraph.auth are shared state that the tests read back after UI actions.
 */
package com.draveren.app.staff

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import com.draveren.android.MainActivity
import com.draveren.app.AppTest
import com.draveren.app.Stub
import com.draveren.app.data.AppGraph
import com.draveren.stub.Visit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The staff back office, from MainActivity against the stub. */
@Config(qualifiers = "w411dp-h2000dp")
class StaffTest : AppTest() {
    /** Unique in this test JVM, so lists searched by it hold only this test's records. */
    private val tag = Stub.email("z").substringBefore('@')
    private val headEmail = Stub.email("head")

    /**
     * Waits for each text in turn, so a later text is only looked for once the earlier ones have
     * appeared.
     */
    private fun shows(vararg texts: String, substring: Boolean = false) = texts.forEach { waitForText(it, substring) }
    /**
     * Polls until no node carries the text, which lets a test confirm that a filter or a dialog
     * has actually removed it.
     */
    private fun gone(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }
    /**
     * onNode needs exactly one match, so this fails if the screen shows no Back button or more
     * than one.
     */
    private fun back() = compose.onNode(hasContentDescription("Back")).performClick()

    /** A staff account of [role] signed in, and the app opened on the back office home. */
    private fun openStaff(role: String = "super_admin") {
        val email = Stub.email("staff")
        // The role decides what the stub reveals: only "super_admin" gets e-mails and phones, and
        // any other role gets them as null.
        stub.seedStaff(email, "secret1", "Sam Staffer", role)
        signIn(email, "secret1"); launch()
    }

    /** "Oak <tag>" (head Hana, owner Olga of flat A-1, guard Gus, two visits) and a paused "Elm <tag>" (one visit). */
    private fun seed(): Pair<Long, Long> {
        val head = stub.seedUser(headEmail, "secret1", "Hana Head $tag")
        // seedUser takes no phone, so the phone is set on the stored account. The people and flat
        // pages later look for it.
        val owner = stub.seedUser(Stub.email("own"), "secret1", "Olga Owner $tag").also { stub.accounts[it]!!.phone = "555-0101" }
        val guard = stub.seedUser(Stub.email("gd"), "secret1", "Gus Guard $tag")
        val oak = stub.seedCommunity("Oak $tag", head)
        // A non-null pausedAt makes the stub report "suspended" for Elm. Oak stays in "trial"
        // because its trial ends a month after seeding.
        val elm = stub.seedCommunity("Elm $tag", head).also { stub.communities[it]!!.pausedAt = java.time.Instant.now() }
        // Giving the flat an owner also makes the stub add Olga as an "owner" member. With Hana as
        // head and Gus as guard, Oak has three members.
        val flat = stub.seedFlat(oak, "A-1 $tag", owner)
        stub.seedMember(oak, guard, "guard")
        val gate = stub.seedGate(oak, "Main", "both")
        for ((cid, visitor) in listOf(oak to "Vera $tag", oak to "Vic $tag", elm to "Eli $tag")) {
            // Ids are made here rather than by the stub's counter, as 800000 plus the visits
            // already stored. Each insert grows the map, so the three ids differ.
            val id = 800_000L + stub.visits.size
            // A null pre-approved guest id makes the staff view call each visit "walk-in". A null
            // exit makes it "inside". The fixed 2026 entry time keeps these visits out of "today"
            // counts on any other day.
            stub.visits[id] = Visit(id, cid, "u$id", "S$id", flat, visitor, emptyList(), "", "", "", "Guest", "", gate,
                "2026-01-01T10:00:00Z", null, null, guard)
        }
        return oak to elm
    }

    @Test
    fun homeShowsStatsOpensTheFourHubsAndLogsOutAfterConfirm() {
        openStaff()
        shows("Super-admin", "Welcome, Sam", "Visits today", "Suspended")
        // Each hub is opened, recognised by its search hint, and left with Back before the next
        // one.
        for ((hub, inside) in listOf("Communities" to "Search communities…", "People" to "Search users…",
            "Properties" to "Search properties…", "Visits" to "Visitor, guest, slip, flat or purpose")) {
            tap(hub); shows(inside); back(); shows("Welcome, Sam")
        }
        tap("Log out"); shows("Log out of the back office?")
        tap("Cancel"); gone("Log out of the back office?")
        // Cancelling the dialog must keep the staff session.
        assertTrue(AppGraph.auth.isStaff)
        tap("Log out")
        // The dialog's confirm button reads "Log out" just like the button behind it, so only the
        // one inside a dialog is waited for and clicked.
        waitFor(5_000) { compose.onAllNodes(hasText("Log out") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Log out") and hasAnyAncestor(isDialog())).performClick()
        shows("Log in", "Create an account")
        assertFalse(AppGraph.auth.isStaff)
    }

    @Test
    fun communitiesSearchFilterPageVisitsOwnerAndMember() {
        seed(); openStaff()
        tap("Communities"); type("Search communities…", tag)
        // Both seeded communities carry the tag, so the count is 2.
        shows("2 community(ies)"); shows("Oak $tag", "Elm $tag")
        // Only Elm is paused, so the suspended filter leaves one row and hides Oak.
        tap("suspended"); shows("1 community(ies)"); gone("Oak $tag")
        // Tapping the filter again brings Oak back so it can be opened.
        tap("suspended"); tap("Oak $tag", substring = true)
        shows("Hana Head $tag", "Flats and owners (1)", "Members (3)", "Pause / resume service", "At a glance")
        tap("Visits in this community"); shows("Vera $tag", "Vic $tag"); gone("Eli $tag"); back()
        // The phone shows because the default staff role is super_admin.
        tap("A-1 $tag", substring = true); shows("Olga Owner $tag", "Active account", "555-0101"); back()
        tap("Gus Guard $tag", substring = true); shows("Oak $tag  •  guard")
    }

    @Test
    fun pauseSuspendsTheCommunityUntilResumed() {
        val (oak, _) = seed(); openStaff()
        // The search applies 350 ms after typing: tap only once the list has reloaded for it.
        tap("Communities"); type("Search communities…", "Oak $tag")
        shows("1 community(ies)"); tap("Oak $tag", substring = true)
        // The page's two parts load apart: tap only once both show, so the buttons no longer move.
        shows("Hana Head $tag", "At a glance")
        // Suspending sets pausedAt in the stub, which turns the status to "suspended".
        tap("Pause"); shows("Community paused.", "Hana Head $tag", "suspended")
        assertNotNull(stub.communities[oak]!!.pausedAt)
        // Clearing pausedAt drops the status back to "trial", since the trial end is still a month
        // away and the community is not paid.
        tap("Resume"); shows("Community resumed.", "trial")
        assertNull(stub.communities[oak]!!.pausedAt)
    }

    @Test
    fun peopleSearchRoleFilterAndPersonPage() {
        seed(); openStaff()
        tap("People"); type("Search users…", tag)
        // All three names contain the tag, so all three people appear.
        shows("Olga Owner $tag", "Gus Guard $tag", "Hana Head $tag")
        shows("555-0101", substring = true)
        // The role filter keeps only people with an active "guard" membership, so only Gus
        // remains.
        tap("Guard"); gone("Olga Owner $tag"); shows("Gus Guard $tag")
        tap("Gus Guard $tag", substring = true)
        shows("Active account", "Communities and roles", "Oak $tag  •  guard", "Visit history")
    }

    @Test
    fun contactsShowHiddenToStaffWhoAreNotSuperAdmins() {
        seed(); openStaff("support")
        // A "support" account is labelled "Staff", not "Super-admin".
        shows("Staff")
        tap("People"); type("Search users…", "Olga Owner $tag")
        // The stub sends null e-mail and phone to non-super-admins, and the list shows them as
        // hidden.
        shows("hidden · hidden", substring = true)
        // Counting zero nodes proves the phone appears nowhere on the screen, not merely that one
        // node lacks it.
        compose.onAllNodes(hasText("555-0101", substring = true)).assertCountEquals(0)
    }

    @Test
    fun propertiesSearch() {
        seed(); openStaff()
        tap("Properties"); type("Search properties…", "A-1 $tag")
        shows("A-1 $tag", "Oak $tag")
        // The stub matches flat name, community name or owner name, and none of them contains this
        // text.
        type("Search properties…", "nothing-$tag"); shows("No properties match that.")
    }

    @Test
    fun visitsSearchAllAndOneCommunityAndOpenOne() {
        seed(); openStaff()
        tap("Visits"); type("Visitor, guest, slip, flat or purpose", tag)
        // With no community id, the staff visit search spans every community, so Elm's visit
        // appears next to Oak's.
        shows("Vera $tag", "Vic $tag", "Eli $tag")
        type("Visitor, guest, slip, flat or purpose", "Eli $tag"); gone("Vera $tag"); shows("Eli $tag")
        tap("Eli $tag", substring = true)
        // The stub sends the entry time as stored, with no conversion.
        shows("Details", "Elm $tag", "walk-in", "2026-01-01T10:00:00Z")
        // The first Back leaves the visit, the second leaves the Visits hub and returns home.
        back(); back()
        tap("Communities"); type("Search communities…", "Oak $tag")
        shows("1 community(ies)"); tap("Oak $tag", substring = true)
        tap("Visits in this community"); type("Visitor, guest, slip, flat or purpose", "Vic")
        // "Vera" does not contain "Vic", so only Vic's visit stays in Oak's list.
        shows("Vic $tag"); gone("Vera $tag")
    }
}
