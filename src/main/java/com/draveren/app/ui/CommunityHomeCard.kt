/*
 * Renders the home screen's community card: the current community's name, a Switch button back to
 * the picker screen, and a row of role chips. The card keeps no state of its own. The community
 * and its roles come from ctx; the chips (RoleChipsContent) highlight the acting role and switch it.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draveren.app.data.CommunityCtx

/**
 * "Community" header card content: the community name with a switch button when the user
 * belongs to more than one community, and a role chip row when the user holds more than one
 * role in it.
 */
@Composable
fun ColumnScope.CommunityHomeCard(
    ctx: CommunityCtx,
    communityCount: Int,
    nav: Nav,
    session: Session,
    vm: HomeVm,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name column the row's leftover width, which pushes the Switch
            // button to the end of the row.
            Column(Modifier.weight(1f)) {
                Text("Community", style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(ctx.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            // Shown only when communityCount is 2 or more, since a count of 0 or 1 leaves nothing
            // to switch to.
            if (communityCount > 1) TextButton(onClick = { nav.popTo(Screen.Picker) }) { Text("Switch") }
        }
        // The label and the chip row use the same test, so a user with one role sees neither of
        // them.
        if (ctx.allRoles.size > 1) Text("In ${ctx.name} you are acting as",
            style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (ctx.allRoles.size > 1) ChipRow { RoleChipsContent(ctx, session, vm) }
    }
}
