/*
 * Renders the visitor exit screen from ExitVm state: a gate picker writing vm.gate, a search field
 * that calls vm.search, error and info texts, and one card per open visit in vm.items.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.draveren.app.data.CommunityCtx

@Composable
internal fun ExitScreenContent(vm: ExitVm, ctx: CommunityCtx) {
    DropdownField("Gate", vm.gates, vm.gate, { it.name }, { vm.gate = it })
    Text("Temp exit: the visitor steps out and comes back later (repeatable). " +
        "Mark exit: the visit is over.")

    VoiceField(vm.query, { vm.search(it) }, "Search visitor name / slip code")
    ErrorText(vm.error)
    InfoText(vm.info)
    if (vm.loading) CenterLoadingInline()

    for (v in vm.items) {
        Card(Modifier.fillMaxWidth()) { ExitItemCardContent(v, ctx, vm) }
    }
    // The empty message is hidden while vm.loading is true, so a load that has no results yet does
    // not read as "none found".
    if (!vm.loading && vm.items.isEmpty()) Text("No open visits found.")
}
