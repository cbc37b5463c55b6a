/*
 * Builds the visitor entry form from five titled cards (photo, flat, visitor, purpose and entry
 * gate), which all read and write state held on the EntryVm. Purpose can be set by a chip or typed
 * freely, because both edit the same vm.purpose string. The save button calls vm.save(), and only
 * a non-null slip swaps the form for the slip screen.
 */
package com.draveren.app.ui

import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.draveren.app.data.CommunityCtx

/** Entry form with camera + explicit Save. */
@Composable
fun EntryContent(vm: EntryVm, nav: Nav, takePhoto: (onResult: (ByteArray?) -> Unit) -> Unit, ctx: CommunityCtx) {
    Text(
        "Tip: tap 🎤 in any box to speak instead of typing.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The title changes with vm.photoRequired.
    SectionCard(if (vm.photoRequired) "1. Visitor photo (required)" else "1. Visitor photo") {
        EntryPhotoContent(vm, takePhoto)
    }
    SectionCard("2. Flat being visited") { PropertySection(vm, ctx) }
    SectionCard("3. Visitor") { VisitorSection(vm) }
    SectionCard("4. Purpose") {
        ChipRow {
            // A chip shows as selected only when vm.purpose equals its exact text, so any custom
            // typed purpose deselects every chip.
            PURPOSES.forEach { p ->
                FilterChip(selected = vm.purpose == p, onClick = { vm.purpose = p }, label = { Text(p) })
            }
        }
        VoiceField(vm.purpose, { vm.purpose = it }, "Purpose of visit")
        VoiceField(vm.declaredItems, { vm.declaredItems = it }, "Items carried (optional)", singleLine = false, maxLines = 2)
    }
    SectionCard("5. Entry") {
        Text("🕒 ${vm.entryAtDisplay} (${ctx.timezone})")
        DropdownField("Entry gate", vm.gates, vm.gate, { it.name }) { vm.gate = it }
        // With an empty gate list the dropdown has nothing to pick, so this warning tells the user
        // why.
        if (vm.gates.isEmpty()) {
            Text("No gates cached yet. Connect once so gates can be downloaded.",
                color = MaterialTheme.colorScheme.error)
        }
    }
    ErrorText(vm.error)
    PrimaryButton("Save & generate slip") {
        // When save() returns null, no navigation happens and the form stays filled in.
        vm.save()?.let { slip ->
            // Replace the form with the slip screen.
            nav.pop()
            nav.push(Screen.Slip(slip, null))
        }
    }
}
