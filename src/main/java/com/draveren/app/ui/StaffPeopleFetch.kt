package com.draveren.app.ui

import androidx.compose.runtime.MutableState
import com.draveren.app.data.AppGraph
import com.draveren.app.util.listAt
import kotlinx.serialization.json.JsonObject

private suspend fun fetchStaffPeople(q: MutableState<String>, role: MutableState<String>): List<JsonObject> {
    // Sends the current search text and role filter, asking for up to 100 people.
    val resp = AppGraph.api.staffGet("/people", mapOf("q" to q.value, "role" to role.value, "per_page" to "100"))
    return resp.listAt("people").mapNotNull { it as? JsonObject }
}
