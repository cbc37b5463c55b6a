package com.draveren.app

import android.content.ContentProvider
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.draveren.android.MainActivity
import com.draveren.app.data.AppGraph
import com.draveren.app.data.SsoBridge
import com.draveren.app.ui.AppState
import com.draveren.stub.StubBackend
import com.draveren.stub.device.DeviceNetwork
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

/** One in-process backend stub for the whole test JVM (ids stay unique across tests). */
object Stub {
    val backend: StubBackend by lazy { StubBackend().start() }
    private val seq = AtomicInteger()
    /** A fresh e-mail address for this run. */
    fun email(prefix: String = "user") = "$prefix${seq.incrementAndGet()}@test.example"
}

/**
 * What a device does at start and a fresh app state for each test: starts Compose resources'
 * provider and WorkManager (Robolectric starts neither), puts the device online, clears the session kept by the app's
 * singletons and points the base URL setting at the stub.
 */
class AppSetupRule : ExternalResource() {
    override fun before() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        @Suppress("UNCHECKED_CAST")
        val provider = Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>
        Robolectric.setupContentProvider(provider, "${ctx.packageName}.resources.AndroidContextProvider")
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        DeviceNetwork.set(true)
        AppState.nav = null
        AppState.session = null
        SsoBridge.consume()
        AppGraph.settings.baseUrl = Stub.backend.baseUrl
        AppGraph.auth.clearSession()
    }
}

/** Base of the app tests: the real DraveRenApplication and MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val setup = AppSetupRule()

    @get:Rule(order = 1)
    val compose: ComposeTestRule = createEmptyComposeRule()

    val stub: StubBackend get() = Stub.backend

    /** Signs in through the app's own AuthRepository, as the Log in screen does. */
    fun signIn(email: String, password: String) = runBlocking { AppGraph.auth.login(email, password, "test") }

    /** Starts MainActivity as the launcher does. */
    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    /** Waits (network calls run off the main thread) until [text] shows, then returns its node. */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring))[0]
    }
}
