package com.draveren.app.data

import com.draveren.app.AppTest
import com.draveren.app.Stub
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.draveren.stub.device.DeviceNetwork
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Log in, the offline property search and the cached directory, through AppGraph against the stub. */
class DataTest : AppTest() {
    @Test
    fun loginStoresTheSessionAndAWrongPasswordIsRefused() = runBlocking {
        val email = Stub.email("login")
        val uid = stub.seedUser(email, "secret1", "Lena Login")
        val cid = stub.seedCommunity("Elm Park", uid, "Asia/Kolkata")
        val e = runCatching { signIn(email, "wrong-pass") }.exceptionOrNull() as ApiException
        assertEquals("invalid_credentials", e.code)
        assertTrue(!AppGraph.auth.isLoggedIn)

        signIn(email, "secret1")
        assertTrue(AppGraph.auth.isLoggedIn)
        assertEquals("Lena Login", AppGraph.auth.user!!.name)
        assertEquals(listOf(CommunityCtx(cid, "Elm Park", "Asia/Kolkata", setOf("head"))), AppGraph.auth.communities())
    }

    @Test
    fun logInScreenShowsTheServersRefusalThenOpensThePicker() {
        val email = Stub.email("screen")
        stub.seedCommunity("Birch Gate", stub.seedUser(email, "secret1", "Sia Screen"))
        launch()
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput("wrong-pass")
        compose.onAllNodes(hasText("Log in") and hasClickAction())[0].performScrollTo().performClick()
        waitForText("Wrong email or password")
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput("secret1")
        compose.onAllNodes(hasText("Log in") and hasClickAction())[0].performScrollTo().performClick()
        waitForText("Birch Gate", substring = true)
    }

    @Test
    fun tokenTheServerRefusesDropsTheUserToLogIn() {
        val email = Stub.email("revoked")
        stub.seedUser(email, "secret1", "Rex Revoked")
        signIn(email, "secret1")
        launch()
        waitForText("Check again")
        synchronized(stub) { stub.sessions.remove(AppGraph.settings.token) }   // e.g. revoked on another device
        compose.onAllNodes(hasText("Check again") and hasClickAction())[0].performScrollTo().performClick()
        waitForText("Forgot password")
        assertTrue(!AppGraph.auth.isLoggedIn)
    }

    @Test
    fun propertySearchFallsBackToTheCacheOffline() = runBlocking {
        val email = Stub.email("guard")
        val cid = stub.seedCommunity("Pine Row", stub.seedUser(email, "secret1", "Gia Guard"))
        stub.seedFlat(cid, "B-12/4")
        signIn(email, "secret1")
        AppGraph.community.refreshBootstrap(cid)
        stub.seedFlat(cid, "C-7")   // added on the server after the cache was filled

        DeviceNetwork.set(false)
        assertEquals(listOf("B-12/4"), AppGraph.community.searchProperties(cid, "B124").map { it.name })
        assertEquals(emptyList<String>(), AppGraph.community.searchProperties(cid, "C-7").map { it.name })
        DeviceNetwork.set(true)
        assertEquals(listOf("C-7"), AppGraph.community.searchProperties(cid, "C-7").map { it.name })
    }

    @Test
    fun directoryShowsTheCachedCopyWhenTheServerFails() = runBlocking {
        val email = Stub.email("head")
        val head = stub.seedUser(email, "secret1", "Hugo Head")
        val cid = stub.seedCommunity("Cedar Nook", head)
        stub.communities[cid]!!.guardInstructions = "Call the owner first"
        stub.seedFlat(cid, "D-1", head)
        signIn(email, "secret1")
        assertNull(DirectoryStore.cached(cid))
        assertEquals("Call the owner first", DirectoryStore.load(cid)!!.instructions)

        stub.seedFlat(cid, "D-2")
        AppGraph.settings.baseUrl = "http://127.0.0.1:1/api/v1"   // nothing listens there
        val dir = DirectoryStore.load(cid)!!
        assertEquals(listOf("D-1"), dir.properties.map { it.name })
        assertEquals("Hugo Head", dir.contacts.single().name)
    }
}
