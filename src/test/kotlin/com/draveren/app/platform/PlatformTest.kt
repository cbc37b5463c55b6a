/*
 * Tests SyncWorker, rememberPhotoCapture and detectFace on Robolectric with native graphics, so
 * bitmaps are really drawn and encoded. The first test saves a visit offline, which queues the
 * unique work "draveren-sync" with a CONNECTED network constraint, then runs the worker directly
 * twice: it answers retry while the upload fails and success once it goes through. The second test
 * takes photos through DeviceCamera and sorts the resulting bytes into OK, NO_FACE or UNAVAILABLE.
 */
package com.draveren.app.platform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.draveren.app.AppTest
import com.draveren.app.Stub
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.GateDto
import com.draveren.app.data.PropertyDto
import com.draveren.app.data.VisitRepository
import com.draveren.stub.device.DeviceCamera
import com.draveren.stub.device.DeviceNetwork
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/** The Android platform layer on the Robolectric device: background sync, camera and face check. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlatformTest : AppTest() {
    /**
     * A getter, so each test gets its current Application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Builds the worker directly, so its network constraint does not apply, and runs doWork to
     * completion.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    /** A picture 161 px wide (odd, as the detector must cope with) with or without a skin-toned face. */
    private fun picture(face: Boolean): Bitmap = Bitmap.createBitmap(161, 120, Bitmap.Config.ARGB_8888).apply {
        // A blue-grey background with, when face is true, a skin-toned oval 60 px wide and 80 px
        // tall near the middle.
        Canvas(this).run { drawColor(Color.rgb(60, 90, 140)); if (face) drawOval(50f, 20f, 110f, 100f, Paint().apply { color = Color.rgb(224, 172, 140) }) }
    }
    /**
     * Encodes the bitmap as a JPEG at quality 90, like a captured photo.
     */
    private fun jpeg(b: Bitmap) = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    @Test
    fun syncWorkerRetriesWhileTheServerIsDownAndSucceedsOnceThePassCompletes() {
        val email = Stub.email("guard"); val guard = stub.seedUser(email, "secret1", "Gus Guard")
        val cid = stub.seedCommunity("Elm Yard", guard)
        val gate = GateDto(stub.seedGate(cid, "North", "both"), "North", "both")
        val flat = PropertyDto(stub.seedFlat(cid, "B-2"), "B-2", null, null, null, false, null)
        signIn(email, "secret1")
        DeviceNetwork.set(false) // so the save's own kick leaves the visit to the worker
        AppGraph.visits.createEntry(CommunityCtx(cid, "Elm Yard", "UTC", setOf("guard")),
            VisitRepository.NewEntry(flat, "Wanda Worker", emptyList(), "", "", "", "Guest", "", gate, null))
        // Saving queued the background sync, waiting for a connection.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("draveren-sync").get().single()
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)

        // With the upload failing at this address the worker answers retry; back at stub.baseUrl,
        // the same queued visit uploads and it answers success.
        AppGraph.settings.baseUrl = "http://127.0.0.1:9"
        assertEquals(Result.retry(), runWorker())
        AppGraph.settings.baseUrl = stub.baseUrl
        assertEquals(Result.success(), runWorker())
        assertTrue(stub.visits.values.any { it.cid == cid && it.visitorName == "Wanda Worker" })
    }

    @Test
    fun cameraPictureComesBackAsJpegWithAFaceAndCancelAsNull() {
        DeviceCamera.allow()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // take is captured from the composition; each call takes a callback that receives JPEG
        // bytes, or null.
        var take: (((ByteArray?) -> Unit) -> Unit)? = null
        activity.setContent { take = rememberPhotoCapture() }
        compose.waitForIdle()
        val got = mutableListOf<ByteArray?>()
        // DeviceCamera.answer completes the pending capture: a bitmap gives bytes, null gives a
        // cancel.
        take!! { got += it }; DeviceCamera.answer(activity, picture(face = true))
        take!! { got += it }; DeviceCamera.answer(activity, null)
        assertEquals(FaceCheck.OK, detectFace(got[0]!!))
        assertNull(got[1])
        assertEquals(FaceCheck.NO_FACE, detectFace(jpeg(picture(face = false))))
        // Three bytes that do not decode as an image give UNAVAILABLE rather than NO_FACE.
        assertEquals(FaceCheck.UNAVAILABLE, detectFace(byteArrayOf(1, 2, 3)))
    }
}
