package com.draveren.app.ui

import com.draveren.app.data.AppGraph
import com.draveren.app.data.VisitItem

/** Fetches the stored photo of a visit from the server. */
internal suspend fun loadVisitPhoto(v: VisitItem): ByteArray {
    // Any failure from the api call propagates to the caller unhandled.
    return AppGraph.api.visitPhoto(v.serverId, true)
}
