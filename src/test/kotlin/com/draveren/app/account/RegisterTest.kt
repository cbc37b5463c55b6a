/*
 * Covers the signed-out account flows through the real UI: registration and its validation,
 * verification by following the link mailed to the stub outbox, password reset with the token
 * taken from the reset mail, and a server URL that persists across a relaunch.
 */
package com.draveren.app.account

import com.draveren.app.Stub
import com.draveren.app.data.AppGraph
import com.draveren.app.ui.AppState
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test

/** Register and verify, forgotten password, server settings. */
class RegisterTest : AccountTest() {
    /**
     * Filters under the outbox's lock, so a snapshot is taken while mail may still be added.
     */
    private fun mails(to: String) = synchronized(stub.outbox) { stub.outbox.filter { it.to == to } }

    @Test
    fun registerVerifyResendThenLogIn() {
        val email = Stub.email("new")
        launch(); tap("Create an account")
        type("Full name", "Nia New"); type("Email", email); type("Password (min 7 characters)", "short")
        tap("Register"); waitForText("Name, email and a password of at least 7 characters are required")
        type("Password (min 7 characters)", "longer77"); tap("Register")
        waitForText("We sent a verification link to $email", substring = true)
        tap("Resend verification email"); waitForText("Verification email sent", substring = true)
        // Two mails are expected, one from registration and one from the resend; fetching the
        // first http link in the last mail verifies the account.
        waitFor(5_000) { mails(email).size == 2 }
        URL(Regex("http\\S+").find(mails(email).last().body)!!.value).readText()
        tap("Back to log in"); logIn(email, "longer77"); waitForText(picker)
    }

    @Test
    fun forgotThenResetThenLogInWithNewPassword() {
        val email = Stub.email(); stub.seedUser(email, "oldpass7", "Fay")
        launch(); tap("Forgot password")
        type("Email", email); tap("Send reset email"); waitForText("If the email exists", substring = true)
        // The token is captured from the text after "token is:" up to the next whitespace.
        val token = Regex("token is: (\\S+)").find(mails(email).last().body)!!.groupValues[1]
        type("Reset token", token); type("New password", "newpass7"); tap("Set new password")
        waitForText("Create an account")
        logIn(email, "oldpass7"); waitForText("Wrong email or password")
        logIn(email, "newpass7"); waitForText(picker)
    }

    @Test
    fun serverUrlSavedAndReadAfterRestart() {
        val s = launch(); tap("Server settings")
        tap("Reset to production"); waitForText("https://backend.example/draveren/api/v1")
        type("Base URL", "http://127.0.0.1:9/api/v1/"); tap("Save")
        // The typed trailing slash is dropped from the saved URL.
        waitForText("Server URL saved"); waitForText("Current: http://127.0.0.1:9/api/v1")
        // Closing the activity and clearing nav acts as a restart, so the URL must come back from
        // settings.
        s.close(); AppState.nav = null
        launch(); tap("Server settings"); waitForText("Current: http://127.0.0.1:9/api/v1")
        assertEquals("http://127.0.0.1:9/api/v1", AppGraph.settings.baseUrl)
    }
}
