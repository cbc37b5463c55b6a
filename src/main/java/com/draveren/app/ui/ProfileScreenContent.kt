/*
 * Renders the profile screen as a flat run of sibling composables, so the caller's layout arranges
 * them. It covers an avatar header with photo and sign-out actions, profile fields, a password
 * form, the server URL, version and update controls, and a sync section. Each text field reads a
 * vm property and writes every edit straight back to it. Buttons call vm or upd methods, or launch
 * signOut and syncNow in the supplied scope. User details come from AppGraph.auth, and unsynced
 * counts come from AppGraph.sync, when the content is composed.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.draveren.app.data.AppGraph
import com.draveren.app.platform.rememberPhotoCapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Public entry point that forwards every argument unchanged to the private content function.
 */
@Composable
fun ProfileScreen(vm: ProfileVm, upd: UpdateVm, scope: CoroutineScope, session: Session, nav: Nav) =
    ProfileScreenContent(vm, upd, scope, session, nav)

@Suppress("FunctionName")
@Composable
private fun ProfileScreenContent(
    vm: ProfileVm,
    upd: UpdateVm,
    scope: CoroutineScope,
    session: Session,
    nav: Nav,
) {
    // The user may be null, so the name and email below fall back to empty strings and the id
    // falls back to 0L.
    val me = AppGraph.auth.user
    val takePhoto = rememberPhotoCapture()

    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The loader is built only when photoKey is non-null, by wrapping photoKeyAction for that
        // key in a suspend lambda. With no key, Avatar receives null for both key and loader.
        Avatar(me?.name ?: "", me?.id ?: 0L, size = 76.dp,
            key = vm.photoKey, loader = vm.photoKey?.let { key -> suspend { photoKeyAction(key) } })
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(me?.name ?: "", style = MaterialTheme.typography.titleMedium)
            Text(me?.email ?: "", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only a non-null capture result reaches setPhoto, while the Remove button below
                // passes null explicitly to clear the photo.
                OutlinedButton(onClick = { takePhoto { b -> if (b != null) vm.setPhoto(b) } }) {
                    Text(if (vm.photoKey == null) "Add photo" else "Replace")
                }
                // signOut runs in a coroutine on the caller's scope, so the click handler returns
                // at once.
                TextButton(onClick = { scope.launch { signOut(session, nav) } }) { Text("Sign out") }
                if (vm.photoKey != null) TextButton(onClick = { vm.setPhoto(null) }) { Text("Remove", color = Danger) }
            }
        }
    }

    VoiceField(vm.name, { vm.name = it }, label = "Name")
    VoiceField(vm.phone, { vm.phone = it },
        label = "Phone", keyboard = KeyboardType.Phone)
    VoiceField(vm.address, { vm.address = it },
        label = "Address", singleLine = false, minLines = 2)
    ErrorText(vm.error); InfoText(vm.info)
    PrimaryButton("Save profile", loading = vm.busy, onClick = { vm.save() })

    HorizontalDivider()
    SectionTitle("Change password")
    // Password fields disable voice input and mask their text through secret = true.
    VoiceField(vm.currentPassword, { vm.currentPassword = it },
        label = "Current password", voiceInput = false, secret = true)
    VoiceField(vm.newPassword, { vm.newPassword = it },
        label = "New password (min 7)", voiceInput = false, secret = true)
    VoiceField(vm.confirmPassword, { vm.confirmPassword = it },
        label = "Confirm new password", voiceInput = false, secret = true)
    OutlinedButton(onClick = { vm.changePassword() }, modifier = Modifier.fillMaxWidth()) {
        Text("Change password")
    }

    HorizontalDivider()
    SectionTitle("Server")
    VoiceField(vm.baseUrl, { vm.baseUrl = it },
        label = "API base URL", keyboard = KeyboardType.Uri, voiceInput = false)
    OutlinedButton(onClick = { vm.saveBaseUrl() }, modifier = Modifier.fillMaxWidth()) { Text("Save server URL") }

    HorizontalDivider()
    SectionTitle("App version")
    // The installed version is always shown, but the latest version and its notes appear only once
    // upd.latest is non-null.
    Text("Installed: ${upd.installed.name} (build ${upd.installed.code})")
    upd.latest?.let {
        Text("Latest: ${it.versionName} (build ${it.versionCode})")
        if (it.notes.isNotBlank()) Text("What's new: ${it.notes}", style = MaterialTheme.typography.bodySmall)
    }
    ErrorText(upd.error); InfoText(upd.info)
    // When an update is available, Update now replaces the Check for update button, so only one of
    // the two is ever shown.
    if (upd.updateAvailable) PrimaryButton("Update now", onClick = { upd.update() })
    else OutlinedButton(onClick = { upd.check() }, modifier = Modifier.fillMaxWidth()) { Text("Check for update") }

    HorizontalDivider()
    // Queued and failed items are summed. For example, 3 pending plus 1 failed gives a banner for
    // 4, and a total of 0 hides the banner.
    val pending = AppGraph.sync.pending + AppGraph.sync.failed
    if (pending > 0) Banner("$pending unsynced visit item(s) are stored on this device and will upload when online.")
    OutlinedButton(onClick = { scope.launch { syncNow(session, nav) } }, modifier = Modifier.fillMaxWidth()) {
        Text("Sync now")
    }
}
