/*
 * Builds the app's root composable. It reuses the navigation stack and session held on AppState,
 * or creates and stores them there the first time. It starts AppGraph once and installs a handler
 * that clears the login and returns to Login when the API reports an unauthorized call. When
 * UpdateVm reports a newer release, an update dialog is drawn over the current screen. At most one
 * screen is then rendered from nav.current, and screens that need a selected community draw only
 * while session.ctx is set.
 */
package com.draveren.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.draveren.app.data.AppGraph
import com.draveren.app.data.AppRelease
import com.draveren.app.platform.PlatformBackHandler

/** App root: starts AppGraph, restores/routes session, switches screens. */
@Composable
fun DraveRenApp() {
    // The start screen is chosen only when AppState holds no Nav yet; an existing Nav keeps its
    // whole stack, so the login check is not repeated.
    val nav = remember {
        AppState.nav ?: Nav(
            if (AppGraph.auth.isLoggedIn) Screen.Picker else Screen.Login,
        ).also { AppState.nav = it }
    }
    val session = remember {
        AppState.session ?: Session().also { AppState.session = it }
    }
    // A Unit key runs this effect once when the composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        AppGraph.start()
        // The handler captures these same nav and session objects. Clearing ctx makes the
        // community screens below stop drawing, and the reset leaves Login as the only stack
        // entry.
        AppGraph.api.onUnauthorized = {
            // token expired/revoked: drop to login
            AppGraph.auth.clearSession()
            session.ctx = null
            nav.reset(Screen.Login)
        }
    }
    // Edge-swipe back pops in-app steps; at a root of the current mode the
    // PlatformBackHandler is disabled, so the gesture falls through to the
    // native root-return / home behaviour.
    PlatformBackHandler(enabled = nav.stack.size > 1) { nav.pop() }

    // In-app self-update prompt; declining just closes it.
    val upd: UpdateVm = rememberVm { UpdateVm() }
    // This flag hides the dialog for the rest of this composition, even though upd.updateAvailable
    // stays true.
    var updDismissed by remember { mutableStateOf(false) }
    // After Update is pressed, the Later button disappears, but an outside dismiss still closes
    // the dialog.
    var updStarted by remember { mutableStateOf(false) }

    DraveRenTheme {
        // The dialog is composed before the screen switch, so it appears over whichever screen is
        // shown.
        if (upd.updateAvailable && !updDismissed) {
            val l: AppRelease? = upd.latest
            AlertDialog(
                onDismissRequest = { updDismissed = true },
                title = { Text("Update Available") },
                text = {
                    Text(
                        if (l == null) "Update Available"
                        else "Update Available: ${l.versionName} (current ${upd.installed.name})",
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        updStarted = true
                        upd.update()
                    }) { Text("Update") }
                },
                dismissButton = {
                    if (!updStarted) {
                        TextButton(onClick = { updDismissed = true }) { Text("Later") }
                    }
                },
            )
        }
        // Binding the current screen as s lets screens that carry data read their fields, such as
        // email, doc, item or id.
        when (val s = nav.current) {
            Screen.Login -> LoginScreen(nav, session)
            Screen.Register -> RegisterScreen(nav)
            is Screen.VerifyPrompt -> VerifyPromptScreen(nav, s.email)
            Screen.Forgot -> ForgotScreen(nav)
            Screen.Settings -> ServerSettingsScreen(nav)
            Screen.Picker ->
                // Staff are not community-seated; route to the admin console.
                if (AppGraph.auth.isStaff) StaffHomeScreen(nav, session)
                else PickerScreen(nav, session)
            Screen.CreateCommunity -> CreateCommunityScreen(nav, session)
            // Only Home falls back to the picker; the reset empties the stack down to Picker.
            Screen.Home -> session.ctx?.let { HomeScreen(nav, session, it) }
                // no community selected: fall back to the picker
                ?: LaunchedEffect(Unit) { nav.reset(Screen.Picker) }
            // With no community set, let yields null here and the screen is simply left blank.
            Screen.Setup -> session.ctx?.let { SetupScreen(nav, it) }
            Screen.Members -> session.ctx?.let { MembersScreen(nav, session, it) }
            Screen.Entry -> session.ctx?.let { EntryScreen(nav, it) }
            is Screen.Slip -> session.ctx?.let { SlipScreen(nav, it, s.doc, s.item) }
            Screen.Exit -> session.ctx?.let { ExitScreen(nav, it) }
            Screen.Visits -> session.ctx?.let { VisitsScreen(nav, it) }
            Screen.OwnerProperties -> session.ctx?.let { OwnerPropertiesScreen(nav, it) }
            Screen.Guests -> session.ctx?.let { GuestsScreen(nav, it) }
            Screen.Profile -> ProfileScreen(nav, session)
            Screen.Directory -> session.ctx?.let { DirectoryScreen(nav, it) }
            Screen.StaffCommunities -> StaffCommunitiesScreen(nav)
            is Screen.StaffCommunity -> StaffCommunityScreen(nav, s.id)
            Screen.StaffPeople -> StaffPeopleScreen(nav)
            is Screen.StaffPerson -> StaffPersonScreen(nav, s.id)
            Screen.StaffProperties -> StaffPropertiesScreen(nav)
            is Screen.StaffVisits -> StaffVisitsScreen(nav, s.communityId)
            is Screen.StaffVisit -> StaffVisitScreen(nav, s.id)
        }
    }
}
