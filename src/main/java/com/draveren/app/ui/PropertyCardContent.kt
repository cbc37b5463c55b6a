package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draveren.app.data.PropertyDto

/** A flat's card in the directory: the flat, its owner and phone with Call, and the owner's note for the guards. */
@Composable
fun PropertyCardContent(p: PropertyDto) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(p.name, fontWeight = FontWeight.Bold)
        Text((p.ownerName ?: "No owner") + (p.ownerPhone?.let { " · $it" } ?: ""), color = MaterialTheme.colorScheme.onSurfaceVariant)
        p.instructionNote?.takeIf { it.isNotBlank() }?.let { Text("📝 $it") }
        CallButton(p.ownerPhone)
    }
}
