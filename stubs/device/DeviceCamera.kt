// Stands in for the device's camera app under Robolectric, which has none: allow() grants the CAMERA
// permission as the user's "Allow" does, and answer() returns the picture the camera app would give
// to the pending ACTION_IMAGE_CAPTURE request (a thumbnail Bitmap in the "data" extra), or a
// cancel when the picture is null.
package com.draveren.stub.device

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The camera app and the permission dialog of the Robolectric device. */
object DeviceCamera {
    fun allow() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    fun answer(activity: Activity, picture: Bitmap?) {
        shadowOf(Looper.getMainLooper()).idle()  // the permission answer is posted before the camera opens
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("the app has not opened the camera")
        check(request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) { "not a camera request: ${request.intent}" }
        shadowOf(activity).receiveResult(request.intent, if (picture != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            picture?.let { Intent().putExtra("data", it) })
    }
}
