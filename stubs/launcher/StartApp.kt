package com.draveren.stub

import android.content.ContentProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.draveren.android.MainActivity
import com.draveren.app.data.AppGraph
import com.draveren.stub.device.DeviceNetwork
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's host: Robolectric stands in for the Android device. Starts the backend stub,
 * points the base URL setting at it, launches the real DraveRenApplication and MainActivity, then
 * prints the first screen's texts and saves a screenshot to target/start-screen.png.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = StubBackend(System.getProperty("release")).start()
        println("backend stub: ${backend.baseUrl}")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // What a device does at start and Robolectric does not: Compose resources' provider, WorkManager, a network.
        @Suppress("UNCHECKED_CAST")
        val provider = Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>
        Robolectric.setupContentProvider(provider, "${ctx.packageName}.resources.AndroidContextProvider")
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        DeviceNetwork.set(true)
        AppGraph.settings.baseUrl = backend.baseUrl
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        println("first screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.forEach { println("  $it") }
        scenario.onActivity { a ->
            val view = a.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/start-screen.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
        }
        backend.stop()
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            n.children.flatMap { texts(it) }
}
