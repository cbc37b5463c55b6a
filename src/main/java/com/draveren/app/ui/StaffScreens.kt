/*
 * Compose screens for platform staff: a home dashboard, a filterable community list and community
 * detail, and property, user and visit lookups. They share a few helpers: JSON accessors, the
 * Loaded wrapper that runs a suspend request and shows a progress bar, then the result or an
 * error, and small card and key/value widgets. Each screen keeps its search text and filter chips
 * in remembered state and puts them, with nav.refresh, into the key of Loaded, so any change
 * reruns the request. Rows navigate with nav.go route strings, and the community detail posts
 * pause/resume actions and then calls nav.bump().
 */
package com.draveren.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draveren.app.data.AppGraph
import com.draveren.app.util.int
import com.draveren.app.util.long
import com.draveren.app.util.obj
import com.draveren.app.util.objs
import com.draveren.app.util.s
import com.draveren.app.util.str
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The DraveRen back office screens for platform staff, built on the shared widgets
 * (RowCard / Kv / VoiceField / StatusChip).
 */

private val STATUS_COLOR = mapOf(
    "active" to Brand.Green, "trial" to Brand.Blue, "past_due" to Color(0xFFB42318),
    "suspended" to Brand.Slate, "terminated" to Brand.Slate,
)

/**
 * Role filter values mapped to chip labels; mapOf keeps insertion order, so the People chips
 * appear as Head, Admin, Guard, Owner.
 */
internal val ROLE_NAME = mapOf(
    "head" to "Head", "admin" to "Admin", "guard" to "Guard", "owner" to "Owner",
)

/**
 * Returns null when the key is missing or its value is not a JSON object, such as a string or an
 * array.
 */
internal fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject

/**
 * A missing key or a non-array value gives an empty list, and array elements that are not objects
 * are dropped silently.
 */
internal fun JsonObject.arr(k: String): List<JsonObject> =
    (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/**
 * Keeps the text content of each primitive, so numbers come through as their digits; JSON nulls
 * have no content and are dropped along with nested arrays or objects.
 */
internal fun JsonObject.strList(k: String): List<String> =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

/**
 * True only when the primitive's content is exactly "true", which a JSON true or the string "true"
 * both give; a missing key, null or "1" gives false.
 */
internal fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.contentOrNull == "true"

// An empty confidential value shows as "-" for the super-admin and as "hidden" for other staff.
internal fun hidden(v: String?): String =
    if (!v.isNullOrBlank()) v else if (AppGraph.auth.staff?.role == "super_admin") "-" else "hidden"

/** Runs [load] once per [key]; shows a progress bar, then [content] or the error. */
@Composable
internal fun <T> Loaded(key: Any?, load: suspend () -> T, content: @Composable (T) -> Unit) {
    // Both states are remembered per key, so a new key resets them to null and the progress bar
    // shows again until the new load finishes.
    var data by remember(key) { mutableStateOf<T?>(null) }
    var err by remember(key) { mutableStateOf<String?>(null) }
    // Keyed on the same value, so a key change cancels the running load and starts a new one.
    LaunchedEffect(key) {
        try {
            data = load()
        } catch (e: Exception) {
            // The error is stored as text from friendly(), and the error text is shown only while
            // there is no data.
            err = e.friendly()
        }
    }
    // Copied to a local val because the delegated state property cannot be smart-cast to non-null.
    val d = data
    // Data takes priority over an error; while neither is set, the progress row stays visible.
    if (d != null) content(d)
    else if (err != null) ErrorText(err)
    else CenterLoadingRow()
}

@Composable
private fun CenterLoadingRow() {
    // No progress value is passed, so the bar is the indeterminate, animated form.
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

@Composable
internal fun StatusChip(s: String?) {
    // Statuses outside the map, or null, fall back to slate; for example, the visit screen's
    // "cancelled" is drawn in slate.
    val c = STATUS_COLOR[s] ?: Brand.Slate
    // Underscores become spaces, so "past_due" reads "past due"; a null status renders as empty
    // text.
    Text(
        (s ?: "").replace('_', ' '), color = c, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 2.dp),
    )
}

@Composable
internal fun RowCard(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val mod = Modifier.fillMaxWidth()
    // The clickable modifier is added only when a handler is given, so display-only cards get no
    // click behaviour or ripple.
    val m = if (onClick != null) mod.clickable { onClick() } else mod
    Card(
        modifier = m, shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // Inner padding and a fixed 3 dp gap between whatever rows the caller supplies.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) { content() }
    }
}

@Composable
internal fun Kv(k: String, v: String?) {
    Row(Modifier.fillMaxWidth()) {
        // The label takes 40% of the width and the value 60%, so values line up across rows.
        Text(k, Modifier.weight(0.4f), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // A null value renders as "-", which is how missing JSON fields appear on the detail
        // screens.
        Text(v ?: "-", Modifier.weight(0.6f), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Loader that downloads a server-relative media path, or null when there is no path. */
internal fun mediaLoader(url: String?): (suspend () -> ByteArray)? {
    // A null path gives a null loader rather than a failing one, so callers can tell there is no
    // media to fetch.
    if (url == null) return null
    // The relative path is turned into a full server URL by serverUrl before downloading.
    return { AppGraph.api.download(AppGraph.api.serverUrl(url), false) }
}

/** Search box that fires [onSearch] after a short pause in typing (debounced). */
@Composable
internal fun SearchBox(label: String, onSearch: (String) -> Unit) {
    var q by remember { mutableStateOf("") }
    // Each change of q restarts this effect and cancels the pending delay, so onSearch runs only
    // after 350 ms with no typing. It also runs once with "" on first composition, and it always
    // passes the trimmed text.
    LaunchedEffect(q) { delay(350); onSearch(q.trim()) }
    VoiceField(q, { q = it }, label)
}

// ======================================================================
// Home
// ======================================================================

@Composable
fun StaffHomeScreen(nav: Nav, session: Session) {
    // The staff profile may be null, and the role and name lines below fall back to "Staff" and
    // "staff".
    val me = AppGraph.auth.staff
    val scope = rememberCoroutineScope()
    var askLogout by remember { mutableStateOf(false) }
    AppScaffold("DraveRen back office",
        actions = {
            TextButton(onClick = { askLogout = true }) { Text("Log out") }
        }) { pad ->
        FormColumn(pad) {
            Text(STAFF_ROLE_NAME[me?.role] ?: "Staff", color = Brand.Blue, fontWeight = FontWeight.Bold)
            // Shows only the first word of the name: "Ana Lopez" gives "Welcome, Ana", and a name
            // without a space is shown whole.
            Text("Welcome, ${me?.name?.substringBefore(' ') ?: "staff"}", style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold)
            SectionTitle("Overview")
            // Each stats entry becomes one row, for example key "open_visits" becomes "Open
            // visits". A value that is an object or array has no primitive content and shows as
            // "-".
            Loaded(key = nav.refresh, load = { staffHomeStats() }) { st ->
                RowCard { st?.forEach { (k, v) -> Kv(k.replace('_', ' ').replaceFirstChar { it.uppercase() }, (v as? JsonPrimitive)?.contentOrNull) } }
            }
            SectionTitle("Manage")
            HubTile("Communities", "Every tenant: status, size, health", "Browse »") { nav.go("staff:communities") }
            HubTile("People", "Users across all communities", "Search »") { nav.go("staff:people") }
            HubTile("Properties", "All units across communities", "Search »") { nav.go("staff:properties") }
            HubTile("Visits", "Reception log across communities", "Search »") { nav.go("staff:visits") }
            SectionTitle("Security")
            Text("Security-officer access, obligations and alerts are managed inside the Security app (switch via the picker on its home screen).",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Super-admins also manage other staff from the web back office (/partner).",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // The confirm button closes the dialog before it launches logoutStaff in the screen's
    // coroutine scope.
    if (askLogout) {
        AlertDialog(
            onDismissRequest = { askLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    askLogout = false
                    scope.launch { logoutStaff(session, nav) }
                }) { Text("Log out") }
            },
            dismissButton = { TextButton(onClick = { askLogout = false }) { Text("Cancel") } },
            title = { Text("Log out of the back office?") },
        )
    }
}

// ======================================================================
// Communities
// ======================================================================

@Composable
fun StaffCommunitiesScreen(nav: Nav) {
    var q by remember { mutableStateOf("") }
    // An empty string means no status filter, and it is left out of the query.
    var status by remember { mutableStateOf("") }
    AppScaffold("Communities", { nav.pop() }) { pad ->
        FormColumn(pad) {
            SearchBox("Search communities…") { q = it }
            // status filter chips
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip per status in STATUS_COLOR order; tapping the selected chip sets the
                // filter back to "" to clear it.
                STATUS_COLOR.keys.forEach { st ->
                    FilterChip(selected = status == st, onClick = { status = if (status == st) "" else st },
                        label = { Text(st.replace('_', ' ')) })
                }
            }
            // Any change to the refresh counter, the debounced query or the status filter reloads
            // the list.
            Loaded(key = Triple(nav.refresh, q, status),
                load = {
                    val qs = buildList {
                        // The query is URL-encoded while the status is not, because the status can
                        // only be one of the fixed chip keys. For example, "oak park" with "trial"
                        // gives "/staff/communities?q=oak+park&status=trial".
                        if (q.isNotEmpty()) add("q=${URLEncoder.encode(q, "UTF-8")}")
                        if (status.isNotEmpty()) add("status=$status")
                    }.joinToString("&")
                    AppGraph.api.getArr("/staff/communities" + if (qs.isEmpty()) "" else "?$qs")
                }) { list ->
                Text("${list.size} community(ies)", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The count line above still renders, so an empty result shows "0 community(ies)"
                // followed by this message.
                if (list.isEmpty()) EmptyText("No communities match that.")
                list.objs().forEach { c ->
                    RowCard(onClick = { nav.go("staff:community/${c.long("id")}") }) {
                        Row(Modifier.fillMaxWidth()) {
                            Text(c.s("name", "Community"), Modifier.weight(1f),
                                fontWeight = FontWeight.Bold)
                            StatusChip(c.s("status"))
                        }
                        // Empty parts are dropped so no stray separator appears: city "Lyon" with
                        // an empty plan shows just "Lyon".
                        Text(listOf(c.s("city"), c.s("plan_name")).filter { it.isNotEmpty() }.joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("${c.int("resident_count")} residents · ${c.int("guard_count")} guards · " +
                            "${c.int("visits_30d")} visits (30d)",
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

@Composable
fun StaffCommunityScreen(nav: Nav, id: Long) {
    AppScaffold("Community", { nav.pop() }) { pad ->
        FormColumn(pad) {
            // The message and busy flag are shared by both the Pause and Resume buttons.
            var msg by remember { mutableStateOf<String?>(null) }
            var busy by remember { mutableStateOf(false) }
            StaffCommunityLoadedContent(id, nav)
            // The key includes nav.refresh, so the details are fetched again when it changes.
            Loaded(key = Pair(nav.refresh, id),
                load = { AppGraph.api.get("/staff/communities/$id").obj() }) { d ->
                val o = d.obj("operation"); val b = d.obj("billing")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BigAction("Impersonate", "Enter this community", Modifier.weight(1f),
                        onClick = { nav.go("staff-impersonate") })
                    BigAction("Terminate", "Cancel billing", Modifier.weight(1f),
                        onClick = { nav.go("staff-terminate") })
                }
                SectionTitle("At a glance")
                RowCard { Kv("Residents", d.int("resident_count").toString())
                    Kv("Units", o?.int("units")?.toString())
                    Kv("Guards (on roster)", d.int("guard_count").toString()) }
                SectionTitle("Billing")
                RowCard { Kv("Plan", o?.str("plan"))
                    Kv("Status", o?.str("status")); Kv("Trial until", o?.str("trial_ends"))
                    Kv("Terminated", b?.str("terminated_at")) }
                SectionTitle("Lifecycle")
                RowCard { Kv("Activated", o?.str("activated_at"))
                    Kv("Closed", o?.str("closed_at")); Kv("Close reason", o?.str("close_reason"))
                    Kv("Requester", o?.str("close_requester")) }
                SectionTitle("Pause / resume service")
                RowCard {
                    Text("Pausing immediately locks the community and ends every live session (its guards go off shift). Resuming lifts it.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Setting busy disables both buttons until the job completes.
                        // invokeOnCompletion clears busy after success or failure, and the error
                        // handler writes a friendly message to msg.
                        BigAction("Pause", "Suspend the community", Modifier.weight(1f),
                            enabled = !busy, onClick = {
                                busy = true; msg = null
                                launchIO({
                                    // The endpoint is posted with an empty JSON object as its
                                    // body.
                                    AppGraph.api.post("/staff/communities/$id/suspend", JsonObject(emptyMap()))
                                    // The success message is set and nav.bump() is called only
                                    // after the post returns without throwing.
                                    msg = "Community paused."; nav.bump()
                                }) { msg = it.friendly() }.invokeOnCompletion { busy = false }
                            })
                        BigAction("Resume", "Lift suspension", Modifier.weight(1f),
                            enabled = !busy, onClick = {
                                busy = true; msg = null
                                launchIO({
                                    AppGraph.api.post("/staff/communities/$id/reinstate", JsonObject(emptyMap()))
                                    msg = "Community resumed."; nav.bump()
                                }) { msg = it.friendly() }.invokeOnCompletion { busy = false }
                            })
                    }
                }
                // Shows whichever text msg last received, either the success line or the error
                // message from the Pause or Resume handler.
                msg?.let { Text(it, color = Brand.Green) }
                SectionTitle("Property prefixes")
                val ps = d["prefixes"] as? JsonArray
                // A missing, non-array or empty prefixes value shows "None set." instead of any
                // cards.
                if (ps.isNullOrEmpty()) EmptyText("None set.")
                else ps.objs().forEach { p ->
                    RowCard { Text(p.s("kind"), fontWeight = FontWeight.Bold)
                        // A missing prefix or next value is shown as "-".
                        Text("prefix ${p.str("prefix","-")} · next ${p.str("next","-")}",
                            style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

// ======================================================================
// Properties
// ======================================================================

@Composable
fun StaffPropertiesScreen(nav: Nav) {
    var q by remember { mutableStateOf("") }
    AppScaffold("Properties", { nav.pop() }) { pad ->
        FormColumn(pad) {
            SearchBox("Search properties…") { q = it }
            // Reloads when nav.refresh or the debounced search text changes.
            Loaded(key = Pair(nav.refresh, q),
                load = { loadStaffProperties(q) }) { list ->
                if (list.isEmpty()) EmptyText("No properties match that.")
                list.objs().forEach { p ->
                    RowCard {
                        Text(p.str("name", "-"), fontWeight = FontWeight.Bold)
                        Text(p.str("community", "-"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

// ======================================================================
// People
// ======================================================================

@Composable
fun StaffPeopleScreen(nav: Nav) {
    var q by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("") }
    AppScaffold("Users", { nav.pop() }) { pad ->
        FormColumn(pad) {
            SearchBox("Search users…") { q = it }
            // role filter chips
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The role chips toggle the same way as the community status chips: tapping the
                // selected role clears it back to "".
                ROLE_NAME.forEach { (r, name) ->
                    FilterChip(selected = role == r, onClick = { role = if (role == r) "" else r },
                        label = { Text(name) })
                }
            }
            // Any change to refresh, query or role reruns fetchStaffPeople with the current
            // values.
            Loaded(key = Triple(nav.refresh, q, role),
                load = { fetchStaffPeople(q, role) }) { list -> StaffPeopleList(list, nav) }
        }
    }
}

@Composable
fun StaffPersonScreen(nav: Nav, id: Long) {
    AppScaffold("User", { nav.pop() }) { pad ->
        FormColumn(pad) {
            // The button navigates to a fixed route that does not include the person's id.
            Button(onClick = { nav.go("staff-person-visits") }) { Text("Visit history") }
            PersonScreenContent(id, nav)
        }
    }
}

@Composable
fun StaffVisitsScreen(nav: Nav, communityId: Long?) {
    // Held as a MutableState object rather than a delegated var, so StaffVisitsContent receives
    // the holder itself.
    val q = remember { mutableStateOf("") }
    AppScaffold("Visits", { nav.pop() }) { pad ->
        FormColumn(pad) {
            StaffVisitsContent(communityId, q, nav)
        }
    }
}

@Composable
fun StaffVisitScreen(nav: Nav, id: Long) {
    AppScaffold("Visit", { nav.pop() }) { pad ->
        FormColumn(pad) {
            // Keyed only on id, not nav.refresh, so the visit is fetched once per id while this
            // screen stays composed.
            Loaded(key = id,
                load = { AppGraph.api.get("/staff/visits/$id").obj() }) { d ->
                Row(Modifier.fillMaxWidth()) {
                    Text(d.s("visitor", "-"), Modifier.weight(1f),
                        style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
                    // The cancelled flag overrides the status field, and "cancelled" has no entry
                    // in STATUS_COLOR, so it is drawn in slate.
                    StatusChip(if (d.bool("cancelled")) "cancelled" else d.str("status"))
                }
                SectionTitle("Details")
                RowCard {
                    Kv("Type", d.str("type"))
                    // An empty or missing unit goes through hidden(), so it shows "-" for a
                    // super-admin and "hidden" for other staff.
                    Kv("Resident (unit)", hidden(d.str("unit")))
                    Kv("Community", d.str("community"))
                    Kv("Expected", d.str("expected"))
                    Kv("Arrived", d.str("arrived"))
                    Kv("Closed", d.str("closed"))
                    // The cancellation reason row is shown only for visits with cancelled set to
                    // true.
                    if (d.bool("cancelled")) Kv("Cancellation", d.str("cancel_reason"))
                }
            }
        }
    }
}
