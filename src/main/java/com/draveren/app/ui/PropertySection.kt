/*
 * Lets the entry form find and pick a flat. Typed text goes to vm.onPropertyQuery, and vm.results
 * show as tappable cards until vm.pick sets vm.property. The picked flat's card then replaces the
 * list, and its pre-approved guests appear as chips that call vm.chooseGuest.
 */
package com.draveren.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.draveren.app.data.CommunityCtx

@Composable
internal fun PropertySection(vm: EntryVm, ctx: CommunityCtx) {
    val query = vm.propertyQuery
    VoiceField(query, { vm.onPropertyQuery(it) }, "Type flat number or owner name")
    // The hint shows only while no flat is picked, the query has non-blank text and no results
    // came back.
    if (vm.property == null && query.isNotBlank() && vm.results.isEmpty()) {
        Text("No flat found. Try only the number (e.g. 101) or the owner's name.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    if (vm.property == null) vm.results.forEach {
        Card(Modifier.fillMaxWidth().clickable { vm.pick(it) }, colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC))) { PropertyRowContent(it) }
    }
    vm.property?.let { value ->
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF1FF))) {
            SelectedPropertyContent(value, ctx)
        }
    }
    // A chip is marked selected when its id equals the selected guest's id.
    if (vm.property != null && vm.preApproved.isNotEmpty()) {
        Text("Pre-approved guests for this flat", style = MaterialTheme.typography.labelLarge)
        ChipRow { vm.preApproved.forEach { FilterChip(selected = vm.selectedGuest?.id == it.id, onClick = { vm.chooseGuest(it) }, label = { Text(it.guestName) }) } }
        vm.selectedGuest?.note?.takeIf { it.isNotBlank() }?.let { Text("Note: $it") }
    }
}
