/*
 * Drives the profile screen end to end against the stub backend. Each test seeds a user, signs in,
 * launches the real activity and works the UI by its visible text, then checks the stub's account
 * and session records. The tests cover saving details, adding and removing a camera photo,
 * password validation and change, sign-out, a manual sync of a visit queued while offline, and the
 * update prompt served by a second stub that announces a newer release.
 */
package com.draveren.app.account

import android.app.Application
import android.app.DownloadManager
import android.graphics.Bitmap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.draveren.android.MainActivity
import com.draveren.app.Stub
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.GateDto
import com.draveren.app.data.PropertyDto
import com.draveren.app.data.VisitRepository
import com.draveren.app.ui.AppState
import com.draveren.app.ui.Session
import com.draveren.stub.StubBackend
import com.draveren.stub.device.DeviceCamera
import com.draveren.stub.device.DeviceNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The profile: details and photo, password and sign out, sync now, and the app update. */
class ProfileTest : AccountTest() {
    /**
     * Stub account id of the user that openProfile seeded; the assertions read stub.accounts[id]
     * after acting on the screen.
     */
    private var id = 0L
    private fun openProfile(): ActivityScenario<MainActivity> {
        // Signing in before launch makes the app open already logged in.
        val email = Stub.email(); id = stub.seedUser(email, "secret77", "Ada Lovelace"); signIn(email, "secret77")
        // Waiting for Change password confirms that the profile screen, not the home screen, is
        // showing.
        return launch().also { tap("\uD83D\uDC64  Profile & my roles"); waitForText("Change password") }
    }

    @Test
    fun profileSavedAndPhotoAddedThenRemoved() {
        val s = openProfile()
        type("Name", "Ada King"); type("Phone", "+15550100"); tap("Save profile"); waitForText("Profile saved")
        // Checks that the values reached the stub, not only that the confirmation message
        // appeared.
        assertEquals("Ada King", stub.accounts[id]!!.name); assertEquals("+15550100", stub.accounts[id]!!.phone)
        // The camera must be allowed before Add photo, and the capture is answered inside the
        // activity with a 16x16 solid-colour bitmap.
        DeviceCamera.allow()
        tap("Add photo")
        s.onActivity { DeviceCamera.answer(it, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }) }
        waitForText("Photo updated"); assertNotNull(stub.accounts[id]!!.photo)
        // The avatar's initials give way to the uploaded picture, and come back once it is removed.
        waitFor { compose.onAllNodesWithContentDescription("Ada King").fetchSemanticsNodes().isNotEmpty() }
        // After removal the avatar falls back to the initials of the saved name Ada King, which
        // gives AK.
        tap("Remove"); waitForText("Photo removed"); waitForText("Add photo"); waitForText("AK")
        assertNull(stub.accounts[id]!!.photo)
    }

    @Test
    fun passwordChecksThenChangeThenSignOut() {
        openProfile()
        // The steps go from a short password, to a mismatched confirmation, to a valid change, so
        // each attempt trips exactly one message.
        tap("Change password"); waitForText("Enter your current password")
        type("Current password", "secret77"); type("New password (min 7)", "short")
        tap("Change password"); waitForText("New password must be at least 7 characters")
        type("New password (min 7)", "better77"); type("Confirm new password", "better78")
        tap("Change password"); waitForText("New password and confirmation do not match")
        type("Confirm new password", "better77"); tap("Change password"); waitForText("Password changed")
        assertEquals("better77", stub.accounts[id]!!.password)
        // The token is read before signing out, because sign-out clears it from settings; the
        // final assertion uses it to check that the stub also dropped that session.
        val token = AppGraph.settings.token
        tap("Sign out"); waitForText("Create an account")
        assertNull(AppGraph.settings.token); assertFalse(stub.sessions.containsKey(token))
    }

    @Test
    fun syncNowUploadsTheQueuedVisitAndClearsTheBanner() {
        val email = Stub.email("guard"); val guard = stub.seedUser(email, "secret77", "Gus Guard")
        // A separate head user owns the community, and the signed-in user joins it only with the
        // guard role.
        val cid = stub.seedCommunity("Oak Court", stub.seedUser(Stub.email("head"), "secret77", "Hana")).also { stub.seedMember(it, guard, "guard") }
        val gate = GateDto(stub.seedGate(cid, "Main gate", "both"), "Main gate", "both")
        val flat = PropertyDto(stub.seedFlat(cid, "A-101"), "A-101", null, null, null, false, null)
        signIn(email, "secret77")
        // The network is switched off before createEntry, so the entry stays in the local queue
        // that the profile banner counts.
        DeviceNetwork.set(false) // offline: the entry stays queued on the device
        AppGraph.visits.createEntry(CommunityCtx(cid, "Oak Court", "UTC", setOf("guard")),
            VisitRepository.NewEntry(flat, "Vera Visitor", emptyList(), "1 Road", "", "555", "Delivery", "", gate, null))
        AppState.session = Session().apply { autoOpened = true } // stay on the picker, not the only community
        launch(); tap("\uD83D\uDC64  Profile & my roles")
        // With one queued visit the banner reports 1; the substring match allows the rest of the
        // banner text.
        waitForText("1 unsynced visit item(s)", substring = true)
        tap("Sync now")
        // The first wait confirms that the stub received the visit; the second confirms that the
        // unsynced banner is gone.
        waitFor { stub.visits.values.any { it.cid == cid && it.visitorName == "Vera Visitor" } }
        waitFor { compose.onAllNodes(hasText("unsynced visit", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun newerReleasePromptsAndUpdateStartsTheDownload() {
        // A second stub whose release spec announces version 9.9.9 against the app's 1.0.0; only
        // the DownloadManager request is counted, so the apk URL is never fetched.
        val newer = StubBackend("9.9.9:999:http://127.0.0.1:9/draveren-9.9.9.apk").start()
        // The finally block stops this extra stub even when an assertion fails, because unlike
        // Stub.backend it is not shared across tests.
        try {
            AppGraph.settings.baseUrl = newer.baseUrl
            launch(); waitForText("Update Available: 9.9.9 (current 1.0.0)")
            tap("Update"); compose.waitForIdle()
            val dm = ApplicationProvider.getApplicationContext<Application>().getSystemService(DownloadManager::class.java)
            // Exactly one download request was enqueued, and the missing Later button shows that
            // the prompt closed after Update.
            assertEquals(1, shadowOf(dm).requestCount)
            compose.onNodeWithText("Later").assertDoesNotExist()
        } finally { newer.stop() }
    }
}
