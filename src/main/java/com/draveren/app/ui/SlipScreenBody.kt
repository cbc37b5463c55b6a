/*
 * Builds the slip screen body: an optional visit photo, the slip card, notices about a replaced
 * slip code and offline saving, a status line, and Print, Save PDF, Email and Back buttons. Print
 * and Save PDF call the passed SlipActions on doc. Results are written into message, which
 * InfoText renders. The Email button only sets emailDialog, so showing the dialog and sending are
 * left to the caller.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.draveren.app.data.AppGraph
import com.draveren.app.data.SlipDoc
import com.draveren.app.data.VisitItem
import com.draveren.app.platform.SlipActions

@Composable
internal fun SlipScreenContent(
    item: VisitItem?,
    remapped: String?,
    origDoc: SlipDoc,
    actions: SlipActions,
    doc: SlipDoc,
    nav: Nav,
    message: MutableState<String?>,
    emailDialog: MutableState<Boolean>,
) {
    item?.let { visit ->
        if (visit.hasPhoto && visit.serverId > 0) {
            // Shown only when the visit has a photo and a positive server id. onLoad passes false
            // where fetchVisitPhoto passes thumb = true, and remember(visit) keeps one loader per
            // visit across recompositions.
            RemoteImage(
                visit.serverId, Modifier.fillMaxWidth().height(260.dp), ContentScale.Fit,
                { Text("Loading photo...") },
                onLoad = remember(visit) { suspend { AppGraph.api.visitPhoto(visit.serverId, false) } },
            )
        }
    }
    Card(Modifier.fillMaxWidth()) { SlipDocContent(doc) }
    // A non-null remapped means the server replaced the slip code, so the notice quotes origDoc's
    // old slipCode.
    if (remapped != null) {
        Banner(
            "The server assigned a new slip code (${origDoc.slipCode} was already in use). " +
                "Re-print this slip.",
        )
    }
    // A null or pending item is treated as not yet uploaded, matching sendSlipEmail's unsynced
    // case.
    if (item == null || item.pending) {
        Text(
            "Saved on this device. It uploads automatically when online; " +
                "the server may replace the slip code if it collides.",
        )
    }
    InfoText(message.value)
    // Keying remember on actions and doc rebuilds the handler when either changes, so it never
    // prints a stale doc.
    PrimaryButton("Print", onClick = remember(actions, doc) { { actions.print(doc) } })
    OutlinedButton(
        onClick = remember(actions, doc) {
            {
                // A null result from savePdf is reported as a failure. Otherwise the returned
                // value is shown in the message.
                val out = actions.savePdf(doc)
                message.value = if (out == null) "Could not save PDF" else "Saved PDF: $out"
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Save PDF") }
    OutlinedButton(
        onClick = remember { { emailDialog.value = true } },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Email") }
    TextButton(onClick = { nav.pop() }) { Text("Back") }
}
