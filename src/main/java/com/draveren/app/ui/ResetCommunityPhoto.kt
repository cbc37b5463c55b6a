/*
 * Deletes the community's photo on the server and reports the outcome in msg. Unlike the upload
 * path, it sets no busy flag.
 */
package com.draveren.app.ui

import androidx.compose.runtime.MutableState
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx

// Reset to the default photo.
internal suspend fun resetCommunityPhoto(ctx: CommunityCtx, msg: MutableState<String>) {
    msg.value = try {
        AppGraph.api.deleteCommunityPhoto(ctx.id)
        "Using the default photo"
    } catch (e: Exception) {
        // Any Exception replaces the success text with its friendly message.
        e.friendly()
    }
}
