/*
 * Renders the visit search results held by a VisitsVm, driven entirely by its state: query, error,
 * info, busy, items and hasMore. The query field reports edits through vm.onQuery, and "Load more"
 * calls vm.more; the screen itself does no fetching. Each visit card shows times converted into
 * the community's timezone, plus movement and sync status. Tapping a card pushes a Slip screen
 * built from AppGraph.visits.slipFor with the same community context.
 */
package com.draveren.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.util.formatInZone

// Visit search: query field, status texts, one clickable card per visit and paging.
@Composable
fun VisitsScreenContent(vm: VisitsVm, nav: Nav, ctx: CommunityCtx) {
    VoiceField(vm.query, vm::onQuery, "Search name, phone, slip or flat")
    ErrorText(vm.error)
    InfoText(vm.info)
    if (vm.busy) CenterLoadingInline()

    for (v in vm.items) {
        // Keyed on nav, ctx and the visit, so the click lambda is rebuilt only when one of them
        // changes; slipFor runs at tap time, not during composition.
        val open = remember(nav, ctx, v) {
            { nav.push(Screen.Slip(AppGraph.visits.slipFor(ctx, v), v)) }
        }
        Card(modifier = Modifier.fillMaxWidth().clickable(onClick = open)) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Avatar(
                    name = v.visitorName,
                    id = v.serverId,
                    size = 48.dp,
                    key = v.key,
                    // Photo loader only when the visit has a photo stored on the server.
                    loader = if (v.hasPhoto && v.serverId > 0) {
                        // Keyed on the visit, so Avatar gets the same loader instance across
                        // recompositions until the visit changes.
                        remember(v) { suspend { loadVisitPhoto(v) } }
                    } else null,
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(v.visitorName, style = MaterialTheme.typography.titleSmall)
                    Text("${v.propertyName}  |  ${v.slipCode}")
                    val inTime = formatInZone(v.entryAtUtc, ctx.timezone)
                    val outTime = formatInZone(v.exitAtUtc, ctx.timezone).ifEmpty { "-" }
                    Text("In: $inTime   Out: $outTime")
                    if (v.isOut) {
                        Text("Temporarily outside", color = MaterialTheme.colorScheme.error)
                    }
                    if (v.movementCount > 0) {
                        // Rounds half the movement count up: 1 or 2 movements show once, 3 shows
                        // twice.
                        Text("Stepped out ${(v.movementCount + 1) / 2} time(s)")
                    }
                    if (v.pending) {
                        // Only pending visits get this line: a non-null syncError shows as
                        // "Rejected: …", otherwise "Pending sync".
                        val msg = v.syncError?.let { "Rejected: $it" } ?: "Pending sync"
                        Text(msg, color = MaterialTheme.colorScheme.secondary)
                    }
                }
            }
        }
    }

    if (vm.hasMore) {
        OutlinedButton(
            onClick = remember(vm) { { vm.more() } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Load more") }
    }
    // Checking busy keeps "No visits." from showing while a search is still loading.
    if (!vm.busy && vm.items.isEmpty()) Text("No visits.")
}
