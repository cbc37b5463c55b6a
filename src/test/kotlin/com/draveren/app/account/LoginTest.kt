package com.draveren.app.account

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.draveren.android.MainActivity
import com.draveren.app.AppTest
import com.draveren.app.Stub
import com.draveren.app.data.AppGraph
import com.draveren.app.data.AuthRepository
import com.draveren.app.ui.AppState
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Steps shared by the account tests: log in from the Log in screen. */
@Config(qualifiers = "w411dp-h2000dp")
abstract class AccountTest : AppTest() {
    fun logIn(email: String, password: String) { type("Email", email); type("Password", password); tap("Log in") }
    val picker = "You are not part of a community yet"
}

/** Log in, sign-in with Google (SSO), and a token the server refuses. */
class LoginTest : AccountTest() {
    @Test
    fun logInMessagesUnverifiedSuccessAndStaff() {
        val email = Stub.email(); stub.seedUser(email, "secret77", "Ada Lovelace")
        val unverified = Stub.email(); stub.seedUser(unverified, "secret77", "Bob", verified = false)
        val staff = Stub.email("staff"); stub.seedStaff(staff, "staff777", "Sam Staff", "super_admin")
        val s = launch()
        tap("Log in"); waitForText("Enter email and password")
        logIn(email, "wrong-pass"); waitForText("Wrong email or password")
        logIn(unverified, "secret77"); waitForText("Verify your email")
        tap("Back to log in")
        logIn(email, "secret77"); waitForText(picker); waitForText("Ada Lovelace")
        // The session is kept in settings: a fresh repository (as after a restart) reads it back.
        assertEquals(email, AuthRepository(AppGraph.api, AppGraph.settings).user?.email)
        s.close()
        AppGraph.auth.clearSession(); AppState.nav = null
        launch(); logIn(staff, "staff777"); waitForText("Welcome, Sam")
    }

    @Test
    fun ssoCancelledOnLogInThenCodeFromRegister() {
        val s = launch()
        tap("Continue with Google")
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(AppGraph.api.ssoStartUrl("google"), started.dataString)
        deliver(s, "draveren://sso?error=cancelled"); waitForText("Sign-in was cancelled.")
        // Signing up from Register: the link is finished by Log in beneath it.
        tap("Create an account"); tap("Sign up with Google")
        // The stand-in provider answers the start URL with a redirect to the app's link.
        val c = URL(started.dataString + "?email=${Stub.email("sso")}&name=Sso+User").openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        deliver(s, c.getHeaderField("Location")); waitForText(picker); waitForText("Sso User")
    }

    private fun deliver(s: ActivityScenario<MainActivity>, link: String) = s.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    @Test
    fun refusedTokenDropsToLogIn() {
        val email = Stub.email(); stub.seedUser(email, "secret77", "Ada"); signIn(email, "secret77")
        launch(); waitForText(picker)
        stub.sessions.remove(AppGraph.settings.token)
        tap("Check again")
        waitForText("Create an account"); assertNull(AppGraph.settings.token)
    }
}
