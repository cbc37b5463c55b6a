/*
 * Building blocks of the community home screen. Role names are looked up in ROLE_NAME, and an
 * unknown role falls back to its raw text. The card composables turn caller-supplied text, colours
 * and click handlers into the welcome badge, the main action card and a two-column tile grid.
 */
package com.draveren.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Parts of the community home.

/** A role's display name; an unknown role shows as it is. */
internal fun roleName(role: String): String = ROLE_NAME[role] ?: role

/** The label of a role chip. */
internal fun RoleChipLabel(role: String): @Composable () -> Unit = { Text(roleName(role)) }

/** The roles the user acts in, under the name on the welcome card. */
@Composable
internal fun RoleBadge(roles: Set<String>) {
    // Each role goes through roleName and the results are joined with " · " in the set's iteration
    // order; an empty set gives an empty text.
    Text(roles.joinToString(" · ") { roleName(it) }, color = Brand.Blue, fontWeight = FontWeight.SemiBold)
}

/** The home's main action: a large coloured card. */
@Composable
internal fun HeroAction(icon: String, title: String, subtitle: String, color: Color, onClick: () -> Unit) {
    // clickable sits on the card's own modifier, so a tap anywhere on the card calls onClick.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(20.dp),
        CardDefaults.cardColors(containerColor = color)) {
        Column(Modifier.padding(20.dp)) {
            Text("$icon  $title", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Color.White)
        }
    }
}

/** The tiles, two a row. */
@Composable
internal fun TileGrid(tiles: List<Tile>) {
    // chunked(2) splits the tiles into rows; for example, five tiles give rows of 2, 2 and 1.
    tiles.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            row.forEach { t ->
                Card(Modifier.weight(1f).clickable(onClick = t.onClick), RoundedCornerShape(16.dp)) {
                    Column(Modifier.padding(14.dp)) {
                        Text(t.icon, style = MaterialTheme.typography.headlineSmall)
                        Text(t.title, color = t.color, fontWeight = FontWeight.Bold)
                        Text(t.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // A lone last tile gets an empty weighted spacer beside it, so it keeps half the width
            // instead of stretching across the row.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
