package com.draveren.app.platform

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.FaceDetector
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream

/** Runs SyncWorker once the device is connected; a sync already waiting is kept. */
fun scheduleBackgroundSync() {
    val request = OneTimeWorkRequestBuilder<SyncWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
    WorkManager.getInstance(AndroidAppContext.context).enqueueUniqueWork("draveren-sync", ExistingWorkPolicy.KEEP, request)
}

/** Opens a web or tel: link in the app that handles it. */
fun openInBrowser(url: String) = AndroidAppContext.context.startActivity(
    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) = BackHandler(enabled, onBack)

/** The camera app's picture as JPEG bytes, null when cancelled or the camera permission is refused. */
@Composable
fun rememberPhotoCapture(): ((ByteArray?) -> Unit) -> Unit {
    val pending = remember { arrayOfNulls<(ByteArray?) -> Unit>(1) }
    fun finish(bytes: ByteArray?) { pending[0]?.invoke(bytes); pending[0] = null }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        finish(bmp?.let { ByteArrayOutputStream().apply { it.compress(Bitmap.CompressFormat.JPEG, 90, this) }.toByteArray() })
    }
    // The manifest declares CAMERA, so the camera app may be started only once it is granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null) else finish(null)
    }
    return remember(permission) { { onResult -> pending[0] = onResult; permission.launch(Manifest.permission.CAMERA) } }
}

fun decodeImageBitmap(bytes: ByteArray): ImageBitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

/** Android's FaceDetector, which needs an RGB_565 bitmap of even width. */
fun detectFace(bytes: ByteArray): FaceCheck = try {
    val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    if (src == null) FaceCheck.UNAVAILABLE else {
        val bmp = Bitmap.createBitmap(src, 0, 0, src.width and 1.inv(), src.height).copy(Bitmap.Config.RGB_565, false)
        val found = FaceDetector(bmp.width, bmp.height, 1).findFaces(bmp, arrayOfNulls(1))
        if (found > 0) FaceCheck.OK else FaceCheck.NO_FACE
    }
} catch (e: Exception) { FaceCheck.UNAVAILABLE }

fun currentAppVersion(): AppVersion {
    val ctx = AndroidAppContext.context
    val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    return AppVersion(info.versionName ?: "", PackageInfoCompat.getLongVersionCode(info), "android")
}

/** Downloads the build through DownloadManager; its notification opens the installer. */
fun startAppUpdate(url: String, versionName: String): String {
    val ctx = AndroidAppContext.context
    ctx.getSystemService(DownloadManager::class.java)!!.enqueue(
        DownloadManager.Request(Uri.parse(url))
            .setTitle("DraveRen $versionName")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED),
    )
    return "Downloading version $versionName. Open the finished download to install it."
}
