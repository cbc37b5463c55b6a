package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draveren.app.data.AppGraph
import com.draveren.app.util.formatInZone
import com.draveren.app.util.objs
import com.draveren.app.util.obj
import com.draveren.app.util.s
import com.draveren.app.util.str
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

/* The parts the staff back office screens and their pieces call. */

internal val STAFF_ROLE_NAME = mapOf("super_admin" to "Super-admin")

/** A hub entry on the staff home: title, subtitle and an action word; the whole card is tappable. */
@Composable
internal fun HubTile(title: String, subtitle: String, action: String, onClick: () -> Unit) = RowCard(onClick) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(action, color = Brand.Blue, fontWeight = FontWeight.Bold)
    }
}

/** A large outlined button with a title and a subtitle. */
@Composable
internal fun BigAction(title: String, subtitle: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    OutlinedButton(onClick, modifier, enabled, shape = RoundedCornerShape(14.dp)) {
        Column { Text(title, fontWeight = FontWeight.Bold); Text(subtitle, style = MaterialTheme.typography.bodySmall) }
    }

/** Signs the staff member out (the server token is revoked) and returns to Log in. */
internal suspend fun logoutStaff(session: Session, nav: Nav) = signOut(session, nav)

/** Runs [block] in a coroutine of its own, so it outlives a click handler; a failure goes to [onError]. */
internal fun launchIO(block: suspend () -> Unit, onError: (Exception) -> Unit) =
    CoroutineScope(Dispatchers.Main).launch { try { block() } catch (e: Exception) { onError(e) } }

/** The query string of the staff visits list: "" or "?q=…&community_id=…". */
internal fun visitsQuery(q: String, communityId: Long?): String =
    listOfNotNull(q.ifEmpty { null }?.let { "q=${URLEncoder.encode(it, "UTF-8")}" }, communityId?.let { "community_id=$it" })
        .joinToString("&").let { if (it.isEmpty()) "" else "?$it" }

/** Loader of the staff visits list; it reads [q] when it runs. */
internal fun visitsLoader(communityId: Long?, q: MutableState<String>): suspend () -> List<JsonObject> =
    { AppGraph.api.getArr("/staff/visits" + visitsQuery(q.value, communityId)).objs() }

/** One visit of the staff visits list; a cancelled visit shows "cancelled" whatever its status. */
@Composable
internal fun StaffVisitRowContent(v: JsonObject, vid: Long) = Row(verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
        Text(v.s("visitor", "-"), fontWeight = FontWeight.Bold)
        Text("${v.s("type")} → ${v.s("unit")}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(listOf("#$vid", v.s("community"), v.s("arrived")).filter { it.isNotEmpty() }.joinToString(" · "),
            style = MaterialTheme.typography.bodySmall)
    }
    StatusChip(if (v.bool("cancelled")) "cancelled" else v.str("status"))
}

/** Loader of a community's staff page. */
internal fun staffCommunityLoad(id: Long): suspend () -> JsonObject = { AppGraph.api.get("/staff/communities/$id").obj() }

/** The community card: photo (or initials), name and status. */
@Composable
internal fun communityCardBody(id: Long, c: JsonObject) = Row(Modifier.padding(14.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
    Avatar(c.s("name"), id, 56.dp, c.str("image_url"), mediaLoader(c.str("image_url")))
    Column {
        Text(c.s("name", "Community"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
        StatusChip(c.str("status"))
    }
}

@Composable
internal fun communityDetails(c: JsonObject) {
    Kv("City", c.str("city")); Kv("Address", c.str("address")); Kv("Timezone", c.str("timezone"))
}

/** The community head's contacts; e-mail and phone go through hidden(). */
@Composable
internal fun communityHead(h: JsonObject?) {
    if (h == null) EmptyText("No head.")
    else { Kv("Name", h.str("name")); Kv("Email", hidden(h.str("email"))); Kv("Phone", hidden(h.str("phone"))) }
}

@Composable
internal fun communityButtonContent() = Text("Visits in this community")

/** A flat with its owner. */
@Composable
internal fun ownerRow(p: JsonObject) {
    Text(p.s("name", "-"), fontWeight = FontWeight.Bold)
    Text(p.str("owner_name") ?: "No owner", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A member with the role held. */
@Composable
internal fun memberRow(m: JsonObject) {
    Text(m.s("name", "-"), fontWeight = FontWeight.Bold)
    Text(ROLE_NAME[m.s("role")] ?: m.s("role"), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Loader of a person's staff page. */
internal fun staffPersonLoader(id: Long): suspend () -> JsonObject = { AppGraph.api.get("/staff/people/$id").obj() }

/** A time for display in the device's zone: epoch seconds or an ISO text. */
internal fun dt(v: Any): String = formatInZone(if (v is Long) Instant.fromEpochSeconds(v).toString() else v.toString(), null)
