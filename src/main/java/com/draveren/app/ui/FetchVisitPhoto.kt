/*
 * Fetches a visit's photo bytes through the shared API by server id, with thumb set to true.
 */
package com.draveren.app.ui

import com.draveren.app.data.AppGraph
import com.draveren.app.data.VisitItem

internal suspend fun fetchVisitPhoto(v: VisitItem): ByteArray =
    AppGraph.api.visitPhoto(v.serverId, thumb = true)
