/*
 * Fetches up to 100 staff "/people" matching the query and role, keeping only object entries.
 */
package com.draveren.app.ui

import com.draveren.app.data.AppGraph
import com.draveren.app.util.listAt
import kotlinx.serialization.json.JsonObject

internal suspend fun fetchStaffPeople(q: String, role: String): List<JsonObject> {
    val resp = AppGraph.api.staffGet("/people", mapOf("q" to q, "role" to role, "per_page" to "100"))
    return resp.listAt("people").mapNotNull { it as? JsonObject }
}
