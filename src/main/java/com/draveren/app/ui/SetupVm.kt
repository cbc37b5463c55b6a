/*
 * Holds the community's editable settings and its gate and property lists as Compose state, and
 * loads them from the API when created. Each action passes a suspending block to the base class's
 * run. Saves and deletes call the API, then reload both lists, so the screen shows what the server
 * holds.
 */
package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue

import com.draveren.app.data.ApiException
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.GateDto
import com.draveren.app.data.PropertyDto

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonPrimitive

// Community setup: core settings, gates, property directory.

class SetupVm(val ctx: CommunityCtx) : BaseVm() {
    /**
     * Name and timezone start from ctx, so the form has values before load finishes; location
     * starts empty.
     */
    var name by mutableStateOf(ctx.name); var location by mutableStateOf(""); var timezone by mutableStateOf(ctx.timezone)
    var photoRequired by mutableStateOf(false)
    val gates = mutableStateListOf<GateDto>()
    val properties = mutableStateListOf<PropertyDto>()

    init { load() }

    fun load(): Job = run {
        val c = AppGraph.api.getCommunity(ctx.id)
        // Fields missing from the response keep their current values
        c["name"]?.let { name = (it as? JsonPrimitive)?.content ?: name }
        c["location"]?.let { location = (it as? JsonPrimitive)?.content ?: location }
        c["timezone"]?.let { timezone = (it as? JsonPrimitive)?.content ?: timezone }
        // Only the exact content "true" sets true; any other primitive or a non-primitive sets
        // false.
        c["photo_required"]?.let { photoRequired = (it as? JsonPrimitive)?.content == "true" }
        reloadLists()
    }

    private suspend fun reloadLists() {
        // Each list is cleared before its suspending fetch, so it shows empty while the fetch runs
        // and stays empty if the fetch throws.
        gates.clear(); gates += AppGraph.community.gates(ctx.id)
        properties.clear(); properties += AppGraph.community.properties(ctx.id)
    }

    /**
     * info is set only after updateCommunity returns.
     */
    fun saveCommunity() = run { AppGraph.api.updateCommunity(ctx.id, name.trim(), location.trim(), timezone.trim(), photoRequired); info = "Community saved" }

    fun saveGate(id: Long?, gateName: String, type: String) = run {
        // Blank-name check throws before any API call, so nothing is sent.
        if (gateName.isBlank()) throw ApiException("validation", "Gate name is required", 0)
        // A null id adds a new gate; gateName is trimmed, type is sent as given.
        if (id == null) AppGraph.api.addGate(ctx.id, gateName.trim(), type) else AppGraph.api.updateGate(ctx.id, id, gateName.trim(), type)
        reloadLists()
    }
    fun deleteGate(id: Long) = run { AppGraph.api.deleteGate(ctx.id, id); reloadLists() }

    fun saveProperty(p: PropertyDto) = run {
        if (p.name.isBlank()) throw ApiException("validation", "Property name is required", 0)
        // An id of 0 marks an unsaved property; p is sent untrimmed.
        if (p.id == 0L) AppGraph.api.addProperty(ctx.id, p) else AppGraph.api.updateProperty(ctx.id, p)
        reloadLists()
    }
}
