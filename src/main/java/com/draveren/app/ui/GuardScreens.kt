package com.draveren.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.SlipDoc
import com.draveren.app.data.VisitItem
import com.draveren.app.platform.SlipActions
import com.draveren.app.platform.rememberPhotoCapture
import kotlinx.coroutines.launch

// Preset visitor purposes.
private val PURPOSES = listOf("Item delivery", "Guest", "Maintenance", "Cab")

/* ================= New visitor entry ================= */

@Composable
fun EntryScreen(nav: Nav, ctx: CommunityCtx) {
    val vm = rememberVm(ctx.id) { EntryVm(ctx) }
    val takePhoto = rememberPhotoCapture()
    AppScaffold("New visitor entry", { nav.pop() }) { pad -> FormColumn(pad) {
        EntryFormContent(vm, nav, takePhoto, ctx)
    } }
}

/* ================= Entry slip ================= */

@Composable
fun SlipScreen(nav: Nav, ctx: CommunityCtx, origDoc: SlipDoc, item: VisitItem?) {
    // Use the remapped slip code when one exists.
    val remappedCode = AppGraph.sync.slipRemap[origDoc.slipCode]
    // From here on the slip uses the remapped code, while origDoc keeps the code it was created
    // with. The lookup runs again on every recomposition.
    val doc = if (remappedCode != null) origDoc.copy(slipCode = remappedCode) else origDoc
    // The same actions instance is kept across recompositions.
    val actions = remember { AppGraph.slipActions }
    val scope = rememberCoroutineScope()
    val msg = remember { mutableStateOf<String?>(null) }
    val showEmail = remember { mutableStateOf(false) }
    val emailTo = remember { mutableStateOf("") }
    AppScaffold("Entry slip", { nav.pop() }) { pad -> FormColumn(pad) {
        SlipFormContent(
            item = item, remappedCode = remappedCode, origDoc = origDoc,
            actions = actions, doc = doc, nav = nav, msg = msg, showEmail = showEmail,
        )
    } }
    if (showEmail.value) {
        // Send trims the typed address and turns a blank one into null. In that case the slip goes
        // to the visit's own contacts.
        AlertDialog(
            onDismissRequest = { showEmail.value = false },
            confirmButton = { TextButton(onClick = {
                showEmail.value = false; scope.launch { sendSlip(item, emailTo.value.trim().ifBlank { null }, actions, doc, msg) } }) { Text("Send") } },
            dismissButton = { TextButton(onClick = { showEmail.value = false }) { Text("Cancel") } },
            title = { Text("Email entry slip") },
            text = {
                VoiceField(
                    emailTo.value, { emailTo.value = it }, "Recipient email",
                    keyboardType = KeyboardType.Email,
                )
            },
        )
    }
}

/* send the entry slip to the visit's contacts (or the given address) and report the result in msg */
private suspend fun sendSlip(
    item: VisitItem?,
    overrideEmail: String?,
    actions: SlipActions,
    doc: SlipDoc,
    msg: MutableState<String?>,
) {
    // The file name uses the code that may have been remapped, so code A12 gives
    // "DraveRen-Visitor-A12.pdf".
    val fileName = "DraveRen-Visitor-${doc.slipCode}.pdf"
    // With no item the caption ends in an empty name after the dash.
    val caption = "Visitor entry slip — ${item?.name ?: ""}"
    // A flyer caption goes only with bulk visits. A missing event name falls back to "Visitor
    // event".
    val flyer = if (item?.isBulk == true) "Event flyer — ${item?.eventName ?: "Visitor event"}" else null
    val r = AppGraph.sendEntrySendNow(
        "visitor_entry", item?.visitorId, item?.phone, item?.email,
        overrideEmail, fileName, caption, AppGraph.pdf,
        slipCode = doc.slipCode, pdfExport = AppGraph.pdfExport, actions = actions,
        flyerCaption = flyer,
        onEmail = { null })
    // Success is reported only when nothing failed. Channel names are capitalised, so sent
    // ["whatsapp", "sms"] reads "Slip sent to WhatsApp, SMS". Queued sends are still noted.
    msg.value = if (r.failed == 0) "Slip sent to ${r.sent.joinToString {
        it.replace("whatsapp", "WhatsApp").replace("sms", "SMS")
    }}" + (if (r.queued.isNotEmpty()) " (some sends queued for retry)" else "")
        else "Some sends failed — retrying in the background"
}

/* ================= Exit entry ================= */

@Composable
fun ExitScreen(nav: Nav, ctx: CommunityCtx) {
    val vm = rememberVm(ctx.id) { ExitVm(ctx) }
    AppScaffold("Visitor exit", { nav.pop() }) { pad -> FormColumn(pad) {
        ExitFormContent(vm, ctx)
    } }
}

/* ================= Visits ================= */

@Composable
private fun CenterLoadingInline() { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }

@Composable
fun VisitsScreen(nav: Nav, ctx: CommunityCtx) {
    val vm = rememberVm(ctx.id) { VisitsVm(ctx) }
    // The title depends on the viewer's role.
    val title = when {
        // The admin or head check comes first, so a user who is also a guard sees all visits.
        ctx.isAdminOrHead -> "All visits"
        ctx.isGuard -> "My visits"
        else -> "Visits to my properties"
    }
    AppScaffold(title, { nav.pop() }) { pad -> FormColumn(pad) {
        VisitsFormContent(vm, nav, ctx)
    } }
}
