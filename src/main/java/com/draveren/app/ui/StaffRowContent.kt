/*
 * Lays out one person row: an avatar, then a weighted column with the name, a role and community
 * summary, and contact fields passed through hidden.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draveren.app.util.lng
import com.draveren.app.util.str
import kotlinx.serialization.json.JsonObject

@Composable
internal fun StaffRowContent(u: JsonObject) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    // The avatar URL is used both as the key and as the loader source; a missing name or id falls
    // back to "" and 0L.
    Avatar(u.str("name") ?: "", u.lng("id") ?: 0L, size = 44.dp, key = u.str("avatar_url"), loader = mediaLoader(u.str("avatar_url")))
    Column(Modifier.weight(1f)) {
        Text(u.str("name") ?: "", fontWeight = FontWeight.SemiBold)
        // Each role code is mapped through ROLE_NAME and falls back to the raw code. For example,
        // ["x"] with no mapping shows "x", and an empty list gives "no role".
        val roles = u.strList("roles").joinToString(", ") { ROLE_NAME[it] ?: it }.ifBlank { "no role" }
        Text("$roles · ${u.lng("communities") ?: 0L} communities", style = MaterialTheme.typography.bodySmall)
        Text("${hidden(u.str("email"))} · ${hidden(u.str("phone"))}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
