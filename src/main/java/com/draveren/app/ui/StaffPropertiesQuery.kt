package com.draveren.app.ui

import com.draveren.app.data.AppGraph
import com.draveren.app.util.listAt

import kotlinx.serialization.json.JsonObject

// --- Staff properties ---

internal suspend fun loadStaffProperties(q: String): List<JsonObject> =
    AppGraph.api.staffGet(
        "/properties",
        mapOf("q" to q, "per_page" to "100")
    ).listAt("properties").mapNotNull { it as? JsonObject }
