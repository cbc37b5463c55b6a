package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx

// Parts of the community picker.

/** Downloads the photo at a server-relative avatar URL. */
internal suspend fun loadAvatar(url: String): ByteArray = AppGraph.api.download(AppGraph.api.serverUrl(url), false)

/** A "how to join" card: icon and title in [color], the text, then optional content. */
@Composable
internal fun JoinCard(icon: String, title: String, text: String, color: Color, content: @Composable () -> Unit = {}) {
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("$icon  $title", fontWeight = FontWeight.Bold, color = color)
            Text(text, style = MaterialTheme.typography.bodyMedium)
            content()
        }
    }
}

/** The community head's way in: create a community. */
@Composable
internal fun ManageCommunityContent(nav: Nav) = PrimaryButton("Create a community") { nav.push(Screen.CreateCommunity) }

/** One community in the picker: its name, the user's roles in it and an Open button. */
@Composable
internal fun CommunityCardContent(c: CommunityCtx, onOpen: () -> Unit) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("🏘️ ${c.name}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(c.allRoles.joinToString(" · ") { roleName(it) }, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onOpen) { Text("Open") }
    }
}
