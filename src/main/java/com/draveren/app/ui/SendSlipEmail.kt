/*
 * Emails a slip, trying a server-side send for visits already synced. It falls back to the local
 * email action when the visit isn't synced or the server call throws.
 */
package com.draveren.app.ui

import androidx.compose.runtime.MutableState

import com.draveren.app.data.AppGraph
import com.draveren.app.data.SlipDoc
import com.draveren.app.data.VisitItem
import com.draveren.app.platform.SlipActions

internal suspend fun sendSlipEmail(
    item: VisitItem?, to: String,
    actions: SlipActions, doc: SlipDoc, message: MutableState<String?>,
) {
    // Synced means a non-pending visit with a server id above 0. A null item or id 0 goes straight
    // to the local path.
    val synced = item != null && !item.pending && item.serverId > 0
    if (synced && item != null) {
        try {
            AppGraph.visits.emailSlip(item, to)
            message.value = "Email sent by server"
            // Returning here skips the local fallback, so a successful server send isn't followed
            // by a second local send.
            return
        } catch (e: Exception) {
            // Server send failed; fall back to the local email action below.
        }
    }
    // This path leaves message unchanged; any feedback comes from the local action.
    actions.email(doc, to)
}
