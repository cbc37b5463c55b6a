package com.draveren.app.ui

import com.draveren.app.data.AppGraph
import com.draveren.app.util.objAt
import kotlinx.serialization.json.JsonObject

/** Loads the `stats` object shown on the staff home screen. */
suspend fun staffHomeStats(): JsonObject? = objAt(AppGraph.api.staffGet("/stats"), "stats")
