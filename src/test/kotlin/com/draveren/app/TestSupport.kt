package com.draveren.app

import android.content.ContentProvider
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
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
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** One in-process backend stub for the whole test JVM (ids stay unique across tests). */
object Stub {
    val backend: StubBackend by lazy { StubBackend(System.getProperty("release")).start() }
    private val seq = AtomicInteger()
    /** A fresh e-mail address for this run. */
    fun email(prefix: String = "user") = "$prefix${seq.incrementAndGet()}@test.example"
}

/**
 * What a device does at start and a fresh app state for each test: starts Compose resources'
 * provider and WorkManager (Robolectric starts neither), puts the device online, clears the session and
 * the sync queues kept by the app's singletons and points the base URL setting at the stub. State
 * written with no screen open (the sync engine's counters) is applied on the main thread, as Compose
 * does once a screen exists; left pending, it keeps the test from ever going idle.
 */
class AppSetupRule : ExternalResource() {
    private var writes: ObserverHandle? = null

    override fun after() { writes?.dispose() }

    override fun before() {
        writes = Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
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
        clearQueues()
    }
}

/**
 * The app's database outlives each test's Application: empty its queues, so no test sees (or
 * leaves a background sync retrying) rows of another, e.g. a billing-blocked one.
 */
fun clearQueues() {
    val q = AppGraph.db.draveRenQueries
    q.retryErrors()
    q.syncableVisits().executeAsList().forEach { q.deleteVisit(it.clientUuid) }
    q.allMovements().executeAsList().forEach { q.deleteMovement(it.uuid) }
    q.allExits().executeAsList().forEach { q.deleteExit(it.key) }
    AppGraph.sync.refresh()
}

/** Base of the app tests: the real DraveRenApplication and MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val setup = AppSetupRule()

    @get:Rule(order = 1)
    val compose: ComposeTestRule = createEmptyComposeRule()

    val stub: StubBackend get() = Stub.backend

    /** A verified account (password "secret1") seeded on the stub: its id and e-mail. */
    fun user(name: String, phone: String? = null): Pair<Long, String> {
        val email = Stub.email(name.substringBefore(' ').lowercase())
        return stub.seedUser(email, "secret1", name).also { stub.accounts[it]!!.phone = phone } to email
    }

    /** Signs in through the app's own AuthRepository, as the Log in screen does. */
    fun signIn(email: String, password: String) = runBlocking { AppGraph.auth.login(email, password, "test") }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts MainActivity as the launcher does. */
    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { launched += it; compose.waitForIdle() }

    /** An activity or a sync left running keeps Compose from going idle at the end of the test. */
    @After
    fun closeApp() {
        launched.forEach { it.close() }
        clearQueues()
    }

    /** Waits until [cond] holds, moving the paused main looper's clock on (debounces, delayed work). */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }

    /** Waits (network calls run off the main thread) until [text] shows, then returns its node. */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        waitFor(timeoutMs) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    /** Taps the first control showing [text] that is not a text field (dialog buttons have no scroller). */
    fun tap(text: String, substring: Boolean = false) {
        val control = hasText(text, substring) and hasClickAction() and !hasSetTextAction()
        waitFor { compose.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(control)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        compose.onNode(hasText(label) and hasSetTextAction()).apply { runCatching { performScrollTo() } }.performTextReplacement(value)
    }
}
