/*
 * Keeps the community's guests and properties in observable lists. Properties are fetched on load,
 * and guests on load and again after every save or delete. This way the list mirrors what the
 * server returns rather than the local edit.
 */
package com.draveren.app.ui

import androidx.compose.runtime.mutableStateListOf

import com.draveren.app.data.ApiException
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.GuestDto
import com.draveren.app.data.PropertyDto

class GuestsVm(val ctx: CommunityCtx) : BaseVm() {

    val guests = mutableStateListOf<GuestDto>()
    val properties = mutableStateListOf<PropertyDto>()

    init { load() }

    fun load() = run {
        properties.clear(); properties.addAll(AppGraph.api.properties(ctx.id))
        reload()
    }

    private suspend fun reload() {
        guests.clear(); guests.addAll(AppGraph.api.guests(ctx.id))
    }

    fun save(g: GuestDto) = run {
        // These checks throw before any API call, so nothing is sent for a blank name or an
        // unpicked property.
        if (g.guestName.isBlank()) throw ApiException("validation", "Guest name is required", 0)
        if (g.propertyId == 0L) throw ApiException("validation", "Select the property", 0)
        // An id of 0 marks a guest not yet stored, so it is added rather than updated.
        if (g.id == 0L) AppGraph.api.addGuest(ctx.id, g) else AppGraph.api.updateGuest(ctx.id, g)
        reload()
        info = "Saved. Guards see the update the next time their app syncs."
    }

    fun remove(g: GuestDto) = run {
        AppGraph.api.deleteGuest(ctx.id, g.id)
        reload()
    }
}
