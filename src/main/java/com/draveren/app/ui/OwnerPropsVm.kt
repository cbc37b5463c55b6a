/*
 * Loads a community's properties into snapshot state on creation and saves an edited property.
 * After saving, it refetches and replaces the whole list, so the UI shows what the server stored.
 */
package com.draveren.app.ui

import androidx.compose.runtime.mutableStateListOf
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.PropertyDto

class OwnerPropsVm(val ctx: CommunityCtx) : BaseVm() {
    val properties = mutableStateListOf<PropertyDto>()
    init { load() }
    private fun load() = run {
        val list = AppGraph.api.properties(ctx.id)
        properties.clear(); properties.addAll(list)
    }
    fun save(p: PropertyDto) = run {
        AppGraph.api.updateProperty(ctx.id, p)
        // The info message is set only once updateProperty returns without throwing.
        info = "Saved. (The server decides whether owners may edit; contact the community admin if rejected.)"
        // Refresh within the same job
        val list = AppGraph.api.properties(ctx.id)
        properties.clear(); properties.addAll(list)
    }
}
