/*
 * Draws a community's home screen for the user's acting role. The public HomeScreen keeps a HomeVm
 * tied to the community id and wraps the content in a scaffold. It then hands that vm, the shared
 * sync engine and the community context to the internal overload. The overload reads sync
 * counters, vm fields (billing, bootstrap warnings, guard instructions, stats) and the role flags
 * on ctx. From these it decides which banners, cards and navigation tiles appear and in what
 * order.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.SyncEngine
import com.draveren.app.data.billingWarning
import com.draveren.app.platform.openInBrowser

/** A community's home for the role the user acts as. */
@Composable
fun HomeScreen(nav: Nav, session: Session, ctx: CommunityCtx) {
    // Keyed on the community only: switching the acting role keeps this vm, whose stats the chips reload.
    val vm = rememberVm(ctx.id) { HomeVm(ctx) }
    // The back arrow pops the navigation stack, and the body passes the app-wide sync engine so
    // its counters drive the banners below.
    AppScaffold(ctx.name, { nav.pop() }) { pad -> FormColumn(pad) { HomeScreen(vm, AppGraph.sync, ctx, nav, session) } }
}

@Composable
internal fun HomeScreen(vm: HomeVm, sync: SyncEngine, ctx: CommunityCtx, nav: Nav, session: Session) {
    // Billing banners
    if (sync.billingBlocked || vm.bootstrapBlocked) {
        // A blocked state from either the sync engine or the vm bootstrap wins. Otherwise the
        // bootstrap warning is shown first, then one derived from billing and the community
        // timezone, and with neither no banner appears.
        Banner("Billing blocked: new visits are saved on this device (pending) and will upload once the community subscription is active.")
    } else (vm.bootstrapWarning ?: billingWarning(vm.billing, ctx.timezone))?.let { Banner(it) }

    // Offline / sync status
    if (sync.pending > 0 || sync.failed > 0) {
        // Example: pending 3, failed 1, lastMessage "timeout" gives "3 item(s) waiting to sync, 1
        // rejected by server - timeout"; with failed 0 the middle part is left out.
        val msg = buildString {
            append("${sync.pending} item(s) waiting to sync")
            if (sync.failed > 0) append(", ${sync.failed} rejected by server")
            sync.lastMessage?.let { append(" - $it") }
        }
        Banner(msg)
        OutlinedButton(onClick = { sync.retryFailed() }, modifier = Modifier.fillMaxWidth()) { Text("Retry failed syncs") }
    }

    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)) {
        Column(Modifier.padding(18.dp)) {
            Text("👋 Welcome back", style = MaterialTheme.typography.labelLarge, color = Brand.Slate)
            // orEmpty passes an empty name to Text when there is no signed-in user.
            Text(AppGraph.auth.user?.name.orEmpty(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
            RoleBadge(ctx.roles)
            Spacer(Modifier.height(8.dp))
            Text("🏘️ ${ctx.name}", fontWeight = FontWeight.SemiBold)
            Text("🕐 ${ctx.timezone}", style = MaterialTheme.typography.bodySmall, color = Brand.Slate)
        }
    }

    // The count is read once and passed to the card so it doesn't need to fetch the list again.
    val communityCount = AppGraph.auth.communities().size
    // The switcher card appears only if there is something to switch to. Example: one role but two
    // communities shows it, and one role in one community hides it.
    if (ctx.allRoles.size > 1 || communityCount > 1) {
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
            CommunityHomeCard(ctx, communityCount, nav, session, vm)
        }
    }

    // Guard instructions
    if (ctx.isGuard) {
        // Nothing is shown until the vm has loaded instructions, because a null value skips the
        // block.
        vm.guardInstructions?.let { GuardInstructions(it) }
    }

    if (ctx.isGuard) {
        // This is placed above the tile grid so a guard's main action comes first.
        HeroAction("📸", "New visitor entry", "Take photo, speak the details, print the slip", Brand.Green) { nav.push(Screen.Entry) }
    }
    // Navigation tiles, filtered by role.
    val stats = vm.stats
    // Tiles appear in the order they are added, and each condition hides a tile from roles that
    // lack it.
    val tiles = buildList {
        if (ctx.isGuard) add(Tile("🚪", "Visitor exit", "Mark gone, stepped out or back in", Brand.Amber) { nav.push(Screen.Exit) })
        // Admin or head takes priority for the label, then an owner who is not a guard. An owner
        // who is also a guard sees "My visits".
        add(Tile("📋", if (ctx.isAdminOrHead) "All visits" else if (ctx.isOwner && !ctx.isGuard) "My visitors" else "My visits", "Search, photos and slips", Brand.Blue) { nav.push(Screen.Visits) })
        if (ctx.isGuard || ctx.isAdminOrHead) add(Tile("📞", "Flats & contacts", "Owners, phone numbers, instructions", Brand.Green) { nav.push(Screen.Directory) })
        // Before stats load, the subtitle is static text. Once loaded, guests = 4 shows "4
        // active".
        if (ctx.isOwner || ctx.isAdminOrHead) add(Tile("✅", "Pre-approved guests", stats?.let { "${it.guests} active" } ?: "Maids, drivers, family", Brand.Teal) { nav.push(Screen.Guests) })
        if (ctx.isOwner) add(Tile("🏠", "My flat", "Instructions for the guards", Brand.Purple) { nav.push(Screen.OwnerProperties) })
        if (ctx.isAdminOrHead) {
            add(Tile("🏗️", "Setup", stats?.let { "${it.flats} flats, gates, photo" } ?: "Gates, flats, photo", Brand.Slate) { nav.push(Screen.Setup) })
            add(Tile("👥", "Members", stats?.guards?.let { "$it guards, owners, admins" } ?: "Guards, owners, admins", Brand.Pink) { nav.push(Screen.Members) })
            // Billing opens the server's community page in the browser instead of an in-app
            // screen.
            add(Tile("💳", "Billing & plans", "Opens the website", Brand.Purple) { openInBrowser(AppGraph.api.serverUrl("/c/${ctx.id}#billing")) })
        }
        add(Tile("👤", "Profile", "Photo, password, log out", Brand.Slate) { nav.push(Screen.Profile) })
        // The help topic is chosen by priority: guard, then head, then owner. A guard who is also
        // an admin gets "guard".
        add(Tile("❓", "Help", "User guide for your role", Brand.Teal) { openHelp(if (ctx.isGuard) "guard" else if (ctx.isAdminOrHead) "head" else "owner") })
    }
    TileGrid(tiles)
}
