/*
 * Draws a filter chip for each role in ctx.allRoles, in fixed order; clicking one stores it as the
 * community's acting role, narrows the session context and reloads stats.
 */
package com.draveren.app.ui

import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx

@Composable
fun RoleChipsContent(ctx: CommunityCtx, session: Session, vm: HomeVm) {
    // One chip per staff role held in this community; picking one makes it the acting role.
    for (r in listOf("guard", "head", "admin", "owner")) {
        // Roles outside ctx.allRoles get no chip.
        if (r !in ctx.allRoles) continue
        val label = RoleChipLabel(r)
        FilterChip(
            selected = r in ctx.roles,
            onClick = remember(ctx, r, session, vm) {
                {
                    // The key includes the community id, so each community keeps its own stored
                    // role.
                    AppGraph.settings.putString("acting_role_" + ctx.id, r)
                    AppGraph.api.actingAs[ctx.id] = r
                    // Roles shrink to just the picked one, so only its chip shows selected.
                    session.ctx = ctx.copy(roles = setOf(r))
                    // Runs last, after the new role is set everywhere.
                    vm.loadStats()
                }
            },
            label = label,
        )
    }
}
