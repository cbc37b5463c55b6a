// Stands in for android.media.FaceDetector under Robolectric, whose native detector finds nothing.
// Rule: a picture holds a face when at least 1/20 of its pixels are skin-toned, by the common RGB
// skin rule (R > 95, G > 40, B > 20, R > G + 15, R > B, max - min > 15). Pixels are read from the
// bitmap, so tests must run with @GraphicsMode(NATIVE) (the legacy bitmaps hold no pixels).
// Registered through robolectric.properties (shadows=com.draveren.stub.device.ShadowFaceDetector).
package com.draveren.stub.device

import android.graphics.Bitmap
import android.graphics.Color
import android.media.FaceDetector
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric shadow of FaceDetector: 1 face for a picture with enough skin tone, else 0 (the faces array is left unfilled). */
@Implements(FaceDetector::class)
class ShadowFaceDetector {
    @Implementation
    fun findFaces(bitmap: Bitmap, faces: Array<FaceDetector.Face?>): Int {
        val px = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val skin = px.count { skinTone(Color.red(it), Color.green(it), Color.blue(it)) }
        return if (faces.isNotEmpty() && skin * 20 >= px.size) 1 else 0
    }

    private fun skinTone(r: Int, g: Int, b: Int) =
        r > 95 && g > 40 && b > 20 && r > g + 15 && r > b && maxOf(r, g, b) - minOf(r, g, b) > 15
}
