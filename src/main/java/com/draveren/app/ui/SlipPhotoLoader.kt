/*
 * Suspends while it fetches the raw photo bytes for a visit from the API, keyed by its serverId.
 */
package com.draveren.app.ui

import com.draveren.app.data.AppGraph
import com.draveren.app.data.VisitItem

suspend fun loadSlipPhoto(item: VisitItem): ByteArray {
    return AppGraph.api.visitPhoto(item.serverId, false)
}
