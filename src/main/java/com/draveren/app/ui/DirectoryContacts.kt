/*
 * Renders one row per directory contact into the caller's layout: an avatar, a name with a role
 * and phone line, and a call button. Avatar bytes load through the shared app API, and the loader
 * is remembered per URL so recomposition reuses it.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draveren.app.data.AppGraph
import com.draveren.app.data.Directory

@Composable
fun DirectoryContacts(directory: Directory) {
    // An empty list shows only this hint, and the loop below then emits nothing.
    if (directory.contacts.isEmpty()) Text("No contacts yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    for (c in directory.contacts) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar loader fetches the image bytes from the server, remembered per URL
            Avatar(c.name, c.name.length.toLong(), 44.dp, c.avatarUrl, c.avatarUrl?.let { u -> remember(u) { { AppGraph.api.download(AppGraph.api.serverUrl(u), false) } } })
            // The weight gives this column all width left after the avatar and button, keeping the
            // button at the row's end.
            Column(Modifier.weight(1f)) {
                Text(c.name, fontWeight = FontWeight.Bold)
                // Roles missing from the label map show as the raw string, so role "guest" with no
                // phone reads "guest · no phone".
                Text((ROLE_LABEL[c.role] ?: c.role) + (c.phone?.let { " · $it" } ?: " · no phone"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            CallButton(c.phone)
        }
    }
}
