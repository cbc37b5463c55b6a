/*
 * Uploads the photo bytes for the community, raising busy while the call runs and writing either a
 * success text or a friendly error into msg.
 */
package com.draveren.app.ui

import androidx.compose.runtime.MutableState
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx

// Upload or replace the community photo.
internal suspend fun replaceCommunityPhoto(
    ctx: CommunityCtx, bytes: ByteArray,
    busy: MutableState<Boolean>, msg: MutableState<String>) {
    busy.value = true
    msg.value = try {
        AppGraph.api.uploadCommunityPhoto(ctx.id, bytes)
        "Community photo updated"
    } catch (e: Exception) {
        e.friendly()
    }
    // This line runs after success or after any caught Exception, so busy is always cleared.
    busy.value = false
}
