/*
 * Exercises community selection and the per-role home screens against the stub. Each test seeds
 * users, communities, memberships, flats or visits directly on the stub. openAs then resets the
 * app's session and navigation, signs in and launches, so every launch behaves like a cold start.
 * Assertions combine visible texts with the stub's records and the values in AppState or settings.
 */
package com.draveren.app.community

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.draveren.android.MainActivity
import com.draveren.app.AppTest
import com.draveren.app.data.AppGraph
import com.draveren.app.ui.AppState
import com.draveren.stub.Visit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The community picker, creating a community, the community home and its acting role. */
@Config(qualifiers = "w411dp-h2000dp")
class CommunityTest : AppTest() {
    /**
     * shows waits for each text in turn, while lacks asserts at once without waiting, so lacks
     * only means something after a shows has let the screen settle.
     */
    private fun shows(vararg texts: String) = texts.forEach { waitForText(it) }
    private fun lacks(vararg texts: String) = texts.forEach { compose.onAllNodes(hasText(it)).assertCountEquals(0) }
    /**
     * Sends back through the activity's dispatcher, as the system back key would.
     */
    private fun back(app: ActivityScenario<MainActivity>) = app.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Signs [email] in on a fresh app, as after a restart. */
    private fun openAs(email: String): ActivityScenario<MainActivity> {
        // All three are cleared so that no earlier session or screen carries over; "secret1" is
        // the password that user() seeds.
        AppGraph.auth.clearSession(); AppState.nav = null; AppState.session = null
        signIn(email, "secret1"); return launch()
    }
    /**
     * Returns the URI of the next activity the app started, or null if there is none; reading it
     * takes it off Robolectric's queue.
     */
    private fun opened(): String? = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.dataString

    @Test
    fun noCommunityShowsJoinCardsThenCheckAgainFindsTheCommunity() {
        val (head, _) = user("Hana Head")
        val (guard, email) = user("Gary Guard")
        val cid = stub.seedCommunity("Palm Court", head)
        openAs(email)
        shows("You are not part of a community yet", "Gary Guard")
        for (t in listOf("I am a security guard", "I own a flat or property", "I manage a community")) waitForText(t, substring = true)
        // The membership is added after the screen is showing, so only Check again can bring it
        // in.
        stub.seedMember(cid, guard, "guard")
        tap("Check again")
        waitForText("Your community")
        tap("Palm Court", substring = true)
        shows("Visitor exit")
    }

    @Test
    fun twoCommunitiesPickOneThenSwitch() {
        val (head, _) = user("Hana Head")
        val (me, email) = user("Mia Member")
        // One community is reached through the guard role and the other through owning flat B-1;
        // Alpha's non-default timezone is checked at the end.
        stub.seedMember(stub.seedCommunity("Alpha Gardens", head, "Asia/Kolkata"), me, "guard")
        stub.seedFlat(stub.seedCommunity("Beta Towers", head), "B-1", me)
        openAs(email)
        shows("Your communities", "+ Add another community")
        tap("Beta Towers", substring = true)
        shows("My flat"); lacks("Visitor exit")
        tap("Switch")
        tap("Alpha Gardens", substring = true)
        shows("Visitor exit"); lacks("My flat")
        // The timezone of the chosen community is carried into the session context.
        assertEquals("Asia/Kolkata", AppState.session!!.ctx!!.timezone)
    }

    @Test
    fun createdCommunityOpensInSetupAsHead() {
        val (me, email) = user("Carl Creator")
        openAs(email)
        tap("Create a community")
        waitForText("The first month is a free trial.", substring = true)
        type("Community name", "Cedar Park")
        type("Timezone (e.g. Asia/Kolkata)", "Asia/Kolkata")
        // onNode requires exactly one toggleable control, which must be ticked before Agree &
        // create.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tap("Agree & create")
        waitForText("Save community")
        val cid = stub.communities.values.single { it.name == "Cedar Park" }.id
        // The creator holds only the head role, both on the stub and in the session.
        assertEquals(listOf("head"), stub.roles(cid, me))
        assertEquals(setOf("head"), AppState.session!!.ctx!!.roles)
    }

    @Test
    fun eachRoleGetsItsTilesAndHelpAndBillingOpenTheWebsite() {
        val (head, headEmail) = user("Hana Head")
        val (guard, guardEmail) = user("Gary Guard")
        val (owner, ownerEmail) = user("Olga Owner")
        val cid = stub.seedCommunity("Palm Court", head)
        stub.seedMember(cid, guard, "guard"); stub.seedFlat(cid, "A-101", owner)

        // use closes each activity before the next openAs, so only one runs at a time.
        openAs(guardEmail).use {
            waitForText("New visitor entry", substring = true)
            shows("Visitor exit", "My visits", "Flats & contacts"); lacks("Setup", "My flat", "Members")
            // Comparing with true also fails when no activity was started and opened() returns
            // null.
            tap("Help"); assertEquals(true, opened()?.endsWith("/help#guard"))
        }
        openAs(ownerEmail).use {
            shows("My visitors", "My flat", "Pre-approved guests"); lacks("Visitor exit", "Flats & contacts", "Setup")
        }
        openAs(headEmail).use {
            shows("All visits", "Setup", "Members", "Pre-approved guests", "Flats & contacts"); lacks("Visitor exit", "My flat")
            tap("Billing & plans"); assertEquals(true, opened()?.endsWith("/c/$cid#billing"))
        }
    }

    @Test
    fun switchedRoleNarrowsTilesAndVisitsAndSurvivesReopening() {
        val (me, email) = user("Hana Head")
        val cid = stub.seedCommunity("Oak Residency", me)
        val gate = stub.seedGate(cid, "Main", "both")
        val mine = stub.seedFlat(cid, "A-101", me)
        val other = stub.seedFlat(cid, "B-202")
        for ((n, flat) in listOf("Vera Visitor" to mine, "Bruno Visitor" to other)) {
            // The id is 900000 plus the current map size, so each pass adds one; on an empty map
            // the ids are 900000 and then 900001.
            val id = 900_000L + stub.visits.size
            stub.visits[id] = Visit(id, cid, "u$id", "S$id", flat, n, emptyList(), "", "", "", "Guest", "", gate,
                "2026-01-01T10:00:00Z", null, null, me)
        }
        val app = openAs(email)
        shows("All visits", "Setup", "My flat")
        // Switching to Owner narrows the tiles and is stored per community under acting_role_
        // followed by the community id.
        tap("Owner")
        shows("My visitors"); lacks("All visits", "Setup")
        assertEquals("owner", AppGraph.settings.getString("acting_role_$cid"))
        tap("My visitors")
        // Under the owner role, only the visit to the user's own flat A-101 is listed.
        shows("Vera Visitor"); lacks("Bruno Visitor")
        // Two backs return to the picker; reopening the community must restore the stored owner
        // role.
        back(app); back(app)
        tap("Oak Residency", substring = true)
        shows("My visitors", "My flat"); lacks("All visits", "Setup")
        tap("Head")
        shows("All visits", "Setup")
    }

    @Test
    fun aStoredRoleNoLongerHeldIsIgnored() {
        val (head, _) = user("Hana Head")
        val (guard, email) = user("Gary Guard")
        val cid = stub.seedCommunity("Palm Court", head)
        stub.seedMember(cid, guard, "guard")
        // A head role is stored for a user who is only a guard: guard tiles must show, and no
        // acting role may be sent for this community.
        AppGraph.settings.putString("acting_role_$cid", "head")
        openAs(email)
        shows("Visitor exit", "My visits"); lacks("Setup")
        assertNull(AppGraph.api.actingAs[cid])
    }
}
