package com.draveren.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.draveren.app.data.AppGraph

/** Profile screen: its scaffold, view models and scope around the profile body. */
@Composable
fun ProfileScreen(nav: Nav, session: Session) {
    val vm = rememberVm { ProfileVm() }
    val upd = rememberVm { UpdateVm() }
    val scope = rememberCoroutineScope()
    AppScaffold("Profile", onBack = { nav.pop() }) { pad ->
        FormColumn(pad) { ProfileScreen(vm, upd, scope, session, nav) }
    }
}

/** Revokes the token, clears the community context and returns to Log in. */
suspend fun signOut(session: Session, nav: Nav) {
    AppGraph.auth.logout()
    session.ctx = null
    nav.reset(Screen.Login)
}

/** Runs one sync pass now; the unsynced count refreshes when it ends. */
suspend fun syncNow(session: Session, nav: Nav) {
    AppGraph.sync.syncAll()
}

/** The avatar's bytes for the server-relative [key]. */
suspend fun photoKeyAction(key: String): ByteArray = loadAvatar(key)
