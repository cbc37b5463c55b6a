/*
 * Shows the user's communities and lets them open one or learn how to join. PickerScreen keeps the
 * community list and a checking flag in remembered state and builds the open and refresh actions.
 * PickerScreenContent draws from that state: an update prompt, a profile header, either join
 * guidance or one card per community, and footer links. Opening a community restores a saved
 * acting role, stores the context in the session and pushes Home. Refreshing asks auth to reload
 * its communities and then reads the list again.
 */
package com.draveren.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.User

import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** The community picker: the user's communities; opening one brings back its acting role. */
@Composable
fun PickerScreen(nav: Nav, session: Session) {
    val upd = rememberVm { UpdateVm() }
    val scope = rememberCoroutineScope()
    // Read once at first composition, so the list changes only when refresh writes a new value.
    val communities = remember { mutableStateOf(AppGraph.auth.communities()) }
    val checking = remember { mutableStateOf(false) }
    // If the saved role is missing or no longer in c.roles, r is null, nothing is written to
    // actingAs and the session gets the full community. For example, a saved "guard" with roles
    // {guard, owner} narrows the context to {guard}.
    val open: (CommunityCtx) -> Unit = { c ->
        // The role picked on the home's chips last time, if the user still holds it.
        val r = AppGraph.settings.getString("acting_role_${c.id}")?.takeIf { it in c.roles }
        r?.let { AppGraph.api.actingAs[c.id] = it }
        session.ctx = if (r == null) c else c.copy(roles = setOf(r))
        nav.push(Screen.Home)
    }
    val refresh: () -> Unit = {
        scope.launch {
            // The flag relabels and disables the "Check again" button until the reload finishes.
            checking.value = true
            // A failed reload is swallowed, so the list is still read again and the flag is
            // cleared.
            runCatching { AppGraph.auth.refreshCommunities() }
            communities.value = AppGraph.auth.communities()
            checking.value = false
        }
    }
    // Once per session, a user with one community goes straight to its home.
    LaunchedEffect(Unit) {
        // The flag is set before opening, so coming back to this screen does not open the
        // community again. singleOrNull is null for zero or several communities, and then nothing
        // opens.
        if (!session.autoOpened) { session.autoOpened = true; communities.value.singleOrNull()?.let(open) }
    }
    AppScaffold("DraveRen") { pad ->
        FormColumn(pad) { PickerScreenContent(upd, nav, AppGraph.auth.user, refresh, communities, checking, open) }
    }
}

@Suppress("CyclomaticComplexMethod", "ComplexMethod")
@Composable
private fun PickerScreenContent(
    upd: UpdateVm,
    nav: Nav,
    me: User?,
    refresh: () -> Unit,
    communities: MutableState<List<CommunityCtx>>,
    checking: MutableState<Boolean>,
    open: (CommunityCtx) -> Unit,
) {
    // The prompt shows only when an update is available, and the version banner also needs latest
    // to be non-null.
    if (upd.updateAvailable) {
        upd.latest?.let { l ->
            Banner("A new version is available: ${l.versionName} (you have ${upd.installed.name}).")
        }
        PrimaryButton("Update now") { upd.update() }
        InfoText(upd.info)
    }

    // Tappable profile header: avatar + greeting, handy way into Profile.
    Row(
        Modifier.clickable { nav.push(Screen.Profile) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // With no user the avatar gets an empty name and id 0L. The loader is remembered per URL,
        // so the same suspend block is reused until the URL changes.
        Avatar(me?.name ?: "", me?.id ?: 0L, 52.dp, key = me?.avatarUrl,
            me?.avatarUrl?.let { u -> remember(u) { suspend { loadAvatar(u) } } })
        Column {
            // Uses the device time zone. Hours 0–11 give morning, 12–16 afternoon and 17–23
            // evening, so 16:59 reads "Good afternoon,".
            val h = Clock.System.now()
                .toLocalDateTime(TimeZone.currentSystemDefault()).hour
            val hello = when { h < 12 -> "Good morning," ; h < 17 -> "Good afternoon," ; else -> "Good evening," }
            Text(hello, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            Text(me?.name ?: "", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall)
        }
    }

    // Empty when there is no user or no email, and then the join texts show no address.
    val email = me?.email.orEmpty()
    if (communities.value.isEmpty()) {
        SectionTitle("You are not part of a community yet")
        Text(
            "Choose what describes you. If your community head already added your email, your community shows up here.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        JoinCard("\uD83D\uDC6E", "I am a security guard",
            "Ask your community head to add you as a guard with your email $email. Then tap \"Check again\" and you can start recording visitors.",
            Brand.Green)
        JoinCard("\uD83C\uDFE0", "I own a flat or property",
            "Ask your community head to add you as the owner of your flat with your email $email. Then you see visitors to your flat and can leave instructions for the guards.",
            Brand.Blue)
        // Only this card gets extra content, the community set-up entry.
        JoinCard("\uD83C\uDFE2", "I manage a community",
            "Community head (secretary, RWA or facility manager)? Set up your community, gates and flats, and invite guards and owners. 1-month free trial.",
            Brand.Purple) { ManageCommunityContent(nav = nav) }
        // Disabled while checking, so a second tap cannot start another reload.
        PrimaryButton(if (checking.value) "Checking..." else "Check again", !checking.value) { refresh() }
    } else {
        SectionTitle(if (communities.value.size == 1) "Your community" else "Your communities")
    }

    // Both the card and its inner content call open. In the empty case no cards are drawn.
    communities.value.forEach { c ->
        Card(
            modifier = Modifier.fillMaxWidth().clickable { open(c) },
            shape = RoundedCornerShape(20.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
        ) { CommunityCardContent(c) { open(c) } }
    }

    OutlinedButton({ nav.push(Screen.Profile) }, Modifier.fillMaxWidth()) {
        Text("\uD83D\uDC64  Profile & my roles")
    }
    // Hidden when there are no communities, since the manage card already covers set-up.
    if (communities.value.isNotEmpty()) {
        TextButton({ nav.push(Screen.CreateCommunity) }) { Text("+ Add another community") }
    }
    OutlinedButton({ openHelp() }, Modifier.fillMaxWidth()) { Text("\u2753  Help") }
    // Version name and build code of the installed app, taken from the update state.
    Text("DraveRen ${upd.installed.name} (build ${upd.installed.code})",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
}
