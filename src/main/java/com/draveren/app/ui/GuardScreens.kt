/*
 * Defines the Compose screens for the guard's visitor entry, entry slip, visitor exit and visit
 * list flows. Each screen wraps its content in AppScaffold with a back action that calls
 * nav.pop(), inside a FormColumn that receives the scaffold padding. The entry, exit and visit
 * screens get their view model from rememberVm, keyed by the community id. The slip screen keeps
 * its own state: a status message, whether the e-mail dialog is open, and the typed recipient.
 * Those state holders are passed into SlipScreenContent and sendSlipEmail so that the content and
 * the send step share them.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.SlipDoc
import com.draveren.app.data.VisitItem
import com.draveren.app.platform.rememberPhotoCapture
import kotlinx.coroutines.launch

// Preset visitor purposes.
val PURPOSES = listOf("Item delivery", "Guest", "Maintenance", "Cab")

/* ================= New visitor entry ================= */

@Composable
fun EntryScreen(nav: Nav, ctx: CommunityCtx) {
    // The community id is the key given to rememberVm, and the lambda builds the EntryVm for this
    // context.
    val vm = rememberVm(ctx.id) { EntryVm(ctx) }
    val takePhoto = rememberPhotoCapture()
    AppScaffold("New visitor entry", { nav.pop() }) { pad -> FormColumn(pad) {
        EntryContent(vm, nav, takePhoto, ctx)
    } }
}

/* ================= Entry slip ================= */

@Composable
fun SlipScreen(nav: Nav, ctx: CommunityCtx, origDoc: SlipDoc, item: VisitItem?) {
    // Use the remapped slip code when one exists.
    val remappedCode = AppGraph.sync.slipRemap[origDoc.slipCode]
    // For example, if slipRemap maps "A1" to "B7", doc carries "B7" while origDoc still holds
    // "A1", and both are passed to the content.
    val doc = if (remappedCode != null) origDoc.copy(slipCode = remappedCode) else origDoc
    // The slip actions are read once and reused across recompositions.
    val actions = remember { AppGraph.slipActions }
    val scope = rememberCoroutineScope()
    val msg = remember { mutableStateOf<String?>(null) }
    val showEmail = remember { mutableStateOf(false) }
    val emailTo = remember { mutableStateOf("") }
    AppScaffold("Entry slip", { nav.pop() }) { pad -> FormColumn(pad) {
        SlipScreenContent(
            item = item, remapped = remappedCode, origDoc = origDoc,
            actions = actions, doc = doc, nav = nav, message = msg, emailDialog = showEmail,
        )
    } }
    // Send closes the dialog before it launches the send. The coroutine runs in the composition's
    // scope, so it is cancelled if the screen leaves composition.
    if (showEmail.value) {
        // Send trims the typed address; a blank one means the visit's own e-mail.
        AlertDialog(
            onDismissRequest = { showEmail.value = false },
            confirmButton = { TextButton(onClick = {
                showEmail.value = false; scope.launch { sendSlipEmail(item, emailTo.value.trim().ifBlank { item?.email.orEmpty() }, actions, doc, msg) } }) { Text("Send") } },
            dismissButton = { TextButton(onClick = { showEmail.value = false }) { Text("Cancel") } },
            title = { Text("Email entry slip") },
            text = {
                VoiceField(
                    emailTo.value, { emailTo.value = it }, "Recipient email",
                    keyboard = KeyboardType.Email,
                )
            },
        )
    }
}

/* ================= Exit entry ================= */

@Composable
fun ExitScreen(nav: Nav, ctx: CommunityCtx) {
    val vm = rememberVm(ctx.id) { ExitVm(ctx) }
    AppScaffold("Visitor exit", { nav.pop() }) { pad -> FormColumn(pad) {
        ExitScreenContent(vm, ctx)
    } }
}

/* ================= Visits ================= */

@Composable
fun CenterLoadingInline() { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }

@Composable
fun VisitsScreen(nav: Nav, ctx: CommunityCtx) {
    val vm = rememberVm(ctx.id) { VisitsVm(ctx) }
    // The title depends on the viewer's role.
    val title = when {
        ctx.isAdminOrHead -> "All visits"
        ctx.isGuard -> "My visits"
        else -> "Visits to my properties"
    }
    AppScaffold(title, { nav.pop() }) { pad -> FormColumn(pad) {
        VisitsScreenContent(vm, nav, ctx)
    } }
}
