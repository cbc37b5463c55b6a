/*
 * Renders a staff view of one person, loaded as a JSON object by id. It shows a header with
 * avatar, name and account status, then contact fields, last login, community memberships and
 * owned flats. Content is drawn only inside Loaded's lambda, and every value is read from the
 * loaded object by key. Missing contact values show a dash.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draveren.app.util.arr
import com.draveren.app.util.bool
import com.draveren.app.util.lng
import com.draveren.app.util.obj
import com.draveren.app.util.str
import kotlinx.serialization.json.JsonObject

@Composable
internal fun PersonScreenContent(id: Long, nav: Nav) {
    // remember(id) keeps the same loader across recompositions and creates a new one only when id
    // changes, so Loaded is not handed a fresh loader on every redraw.
    val personLoader = remember(id) { staffPersonLoader(id) }
    Loaded(
        key = id,
        load = personLoader
    ) { u ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(
                str(u, "name").orEmpty(),
                id,
                72.dp,
                str(u, "avatar_url"),
                mediaLoader(str(u, "avatar_url"))
            )
            Column {
                Text(
                    str(u, "name").orEmpty(),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The status line has only two outcomes: an is_active value of true reads "Active
                // account", and anything else reads "Suspended".
                Text(
                    text = if (bool(u, "is_active")) "Active account" else "Suspended",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        SectionCard("Contact") {
            Kv("Phone 1", str(u, "phone1") ?: "—")
            Kv("Phone 2", str(u, "phone2") ?: "—")
            Kv("Email", str(u, "email_id") ?: "—")
            Kv("ID number", str(u, "id_number") ?: "—")
        }

        val a = obj(u, "activity")
        SectionCard("Activity") {
            // Tries last_login_at as a number inside the activity object first, then last_login_at
            // as a string on the top-level object, and prints "Never" only when both are absent.
            Text(
                "Last login: ${lng(a, "last_login_at")?.let { dt(it) } ?: str(u, "last_login_at")?.let { dt(it) } ?: "Never"}"
            )
        }

        SectionTitle("Communities and roles")
        arr(u, "memberships").forEach { element ->
            val m = element as JsonObject
            // A membership without community_id still navigates, using community id 0.
            RowCard(onClick = { nav.push(Screen.StaffCommunity(lng(m, "community_id") ?: 0L)) }) {
                Text("${str(m, "community")}  •  ${str(m, "role")}", fontWeight = FontWeight.Medium)
                Text(
                    "Flat ${str(m, "flat_no") ?: "—"} • ${if (bool(m, "is_primary")) "Primary" else "Secondary"}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // The heading is shown only when properties has entries, while the loop below simply draws
        // nothing for an empty array.
        if (arr(u, "properties").isNotEmpty()) {
            SectionTitle("Flats owned")
        }
        arr(u, "properties").forEach { element ->
            val p = element as JsonObject
            RowCard {
                Text(
                    "Flat ${str(p, "flat_no")}  •  ${str(p, "block") ?: ""}",
                    fontWeight = FontWeight.Medium
                )
                Text(
                    "${str(p, "sq_ft") ?: "—"} sq ft — ${str(p, "community")}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
