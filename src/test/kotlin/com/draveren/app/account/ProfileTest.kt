package com.draveren.app.account

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.draveren.android.MainActivity
import com.draveren.app.Stub
import com.draveren.app.data.AppGraph
import com.draveren.stub.StubBackend
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 6 and 7: profile, photo, password, sign out, app update. */
class ProfileTest : AccountTest() {
    private var id = 0L
    private fun openProfile(): ActivityScenario<MainActivity> {
        val email = Stub.email(); id = stub.seedUser(email, "secret77", "Ada Lovelace"); signIn(email, "secret77")
        return start().also { tap("\uD83D\uDC64  Profile & my roles"); waitForText("Change password") }
    }

    /** Answers the camera app the photo button started with a small picture. */
    private fun takePicture(s: ActivityScenario<MainActivity>) = s.onActivity { a ->
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val pic = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("data", pic))
    }

    @Test
    fun profileSavedAndPhotoAddedThenRemoved() {
        val s = openProfile()
        type("Name", "Ada King"); type("Phone", "+15550100"); tap("Save profile"); waitForText("Profile saved")
        assertEquals("Ada King", stub.accounts[id]!!.name); assertEquals("+15550100", stub.accounts[id]!!.phone)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        tap("Add photo"); compose.waitForIdle(); takePicture(s)
        waitForText("Photo updated"); assertNotNull(stub.accounts[id]!!.photo)
        tap("Remove"); waitForText("Photo removed"); waitForText("Add photo")
        assertNull(stub.accounts[id]!!.photo)
    }

    @Test
    fun passwordChecksThenChangeThenSignOut() {
        openProfile()
        tap("Change password"); waitForText("Enter your current password")
        type("Current password", "secret77"); type("New password (min 7)", "short")
        tap("Change password"); waitForText("New password must be at least 7 characters")
        type("New password (min 7)", "better77"); type("Confirm new password", "better78")
        tap("Change password"); waitForText("New password and confirmation do not match")
        type("Confirm new password", "better77"); tap("Change password"); waitForText("Password changed")
        assertEquals("better77", stub.accounts[id]!!.password)
        val token = AppGraph.settings.token
        tap("Sign out"); waitForText("Create an account")
        assertNull(AppGraph.settings.token); assertFalse(stub.sessions.containsKey(token))
    }

    @Test
    fun newerReleasePromptsAndUpdateStartsTheDownload() {
        val newer = StubBackend("9.9.9:999:http://127.0.0.1:9/draveren-9.9.9.apk").start()
        try {
            AppGraph.settings.baseUrl = newer.baseUrl
            start(); waitForText("Update Available: 9.9.9 (current 1.0.0)")
            tap("Update"); compose.waitForIdle()
            val dm = ApplicationProvider.getApplicationContext<Application>().getSystemService(DownloadManager::class.java)
            assertEquals(1, shadowOf(dm).requestCount)
            compose.onNodeWithText("Later").assertDoesNotExist()
        } finally { newer.stop() }
    }
}
