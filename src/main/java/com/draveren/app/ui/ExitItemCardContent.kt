/*
 * Renders the body of one visit card: avatar and name, property and slip, entry time, optional
 * guest and status lines, then a row of action buttons. Every value shown comes from the VisitItem
 * plus the timezone in ctx. Each button only forwards that same item to the ExitVm, so the card
 * changes only when a new item is passed in.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.VisitItem
import com.draveren.app.util.formatInZone

@Composable
internal fun ColumnScope.ExitItemCardContent(item: VisitItem, ctx: CommunityCtx, vm: ExitVm) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only uploaded visits with a photo get a loader for the avatar image
            val photoLoader = if (item.hasPhoto && item.serverId > 0) remember(item) { suspend { loadVisitPhoto(item) } } else null
            // The loader is remembered with item as its key, so Avatar keeps the same loader
            // instance across recompositions until the item changes.
            Avatar(item.visitorName, item.serverId, 48.dp, item.key, photoLoader)
            Text(item.visitorName, style = MaterialTheme.typography.titleSmall)
        }
        Text("Visiting ${item.propertyName}  |  Slip ${item.slipCode}")
        // entryAtUtc is formatted in the community timezone taken from ctx.
        Text("Entered ${formatInZone(item.entryAtUtc, ctx.timezone)}")
        if (item.guests.isNotEmpty()) Text("Guests: ${item.guests.joinToString(", ")}")
        if (item.pending) Text("Not yet uploaded", color = MaterialTheme.colorScheme.secondary)
        if (item.isOut) Text("Temporarily outside", color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // isOut picks the toggle button: outside visitors get Re-entry and the others get Temp
            // exit, while Exit appears in both cases.
            if (item.isOut) {
                // Click lambdas are remembered per vm and item, so the buttons keep stable
                // callbacks between recompositions.
                Button(modifier = Modifier.weight(1f), onClick = remember(vm, item) { { vm.reEntry(item) } }) { Text("Re-entry") }
            } else {
                OutlinedButton(modifier = Modifier.weight(1f), onClick = remember(vm, item) { { vm.tempExit(item) } }) { Text("Temp exit") }
            }
            Button(modifier = Modifier.weight(1f), onClick = remember(vm, item) { { vm.markExit(item) } }) { Text("Exit") }
        }
    }
}
