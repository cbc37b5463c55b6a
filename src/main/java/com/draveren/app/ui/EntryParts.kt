// The entry form's pieces: a flat found by the search, the picked flat, and the visitor's details.
package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.PropertyDto

/** A flat found by the entry form's search: its name and owner. */
@Composable
fun PropertyRowContent(p: PropertyDto) {
    Column(Modifier.padding(12.dp)) {
        Text(p.name, fontWeight = FontWeight.Bold)
        p.ownerName?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** The picked flat: its owner, the "inform before entry" request and the owner's note for the guards. */
@Composable
fun SelectedPropertyContent(p: PropertyDto, ctx: CommunityCtx) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("✓ ${p.name}", fontWeight = FontWeight.Bold)
        Text("Owner: ${p.ownerName ?: "-"}")
        if (p.informBeforeEntry) Text("The owner asks to be informed before entry.", color = MaterialTheme.colorScheme.error)
        p.instructionNote?.takeIf { it.isNotBlank() }?.let { Text("📝 $it") }
    }
}

/** The visitor's name, the extra guests, address, e-mail and phone. */
@Composable
fun VisitorSection(vm: EntryVm) {
    VoiceField(vm.visitorName, vm::onVisitorName, "Visitor name")
    vm.guests.forEachIndexed { i, g ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            VoiceField(g, { vm.guests[i] = it }, "Guest ${i + 2} name", Modifier.weight(1f))
            TextButton(onClick = { vm.guests.removeAt(i) }) { Text("Remove") }
        }
    }
    TextButton(onClick = { vm.guests.add("") }) { Text("+ Add guest") }
    VoiceField(vm.address, { vm.address = it }, "Address")
    VoiceField(vm.email, { vm.email = it }, "Email", keyboard = KeyboardType.Email, autoCorrect = false)
    VoiceField(vm.phone, { vm.phone = it }, "Phone", keyboard = KeyboardType.Phone)
}
