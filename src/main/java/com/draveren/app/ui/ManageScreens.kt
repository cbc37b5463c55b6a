/*
 * Four screens for managing a community, each built on AppScaffold and FormColumn, with a view
 * model from rememberVm for the context's id. The guest, gate and flat forms hold a local DTO copy
 * that is replaced through copy() on each edit. An id of 0 marks a new record, and Edit swaps in a
 * listed item. Saves go through the view model, whose error, info and busy state drive the
 * messages and buttons, and a form resets only when the returned job ends with no error.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.GateDto
import com.draveren.app.data.GuestDto
import com.draveren.app.data.MemberDto
import com.draveren.app.data.PropertyDto
import com.draveren.app.platform.rememberPhotoCapture
import kotlinx.coroutines.launch

// Community management screens: pre-approved guests, my flat, setup and members.

/** A checkbox with its label; the whole row toggles. */
@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        // The Checkbox gets no change handler, so only the row's toggleable reacts to taps and a
        // tap on the box is not handled twice.
        Checkbox(checked, null); Text(label)
    }

/* ================= Pre-approved guests ================= */

@Composable
fun GuestsScreen(nav: Nav, ctx: CommunityCtx) {
    val vm = rememberVm(ctx.id) { GuestsVm(ctx) }
    // An id of 0 is a new guest; Edit loads a listed one into the form.
    var g by remember { mutableStateOf(GuestDto()) }
    AppScaffold("Pre-approved guests", { nav.pop() }) { pad -> FormColumn(pad) {
        SectionCard(if (g.id == 0L) "Add a guest" else "Edit guest") {
            // The shown choice is the listed flat whose id matches the form's propertyId, so
            // nothing shows until one is picked; picking stores both the id and the name.
            DropdownField("Flat", vm.properties, vm.properties.find { it.id == g.propertyId }, { it.name }) {
                g = g.copy(propertyId = it.id, propertyName = it.name)
            }
            VoiceField(g.guestName, { g = g.copy(guestName = it) }, "Guest name")
            // A null phone or note shows as an empty field; once the field is typed into, the form
            // holds a string, which may be empty.
            VoiceField(g.guestPhone ?: "", { g = g.copy(guestPhone = it) }, "Phone", keyboard = KeyboardType.Phone)
            VoiceField(g.note ?: "", { g = g.copy(note = it) }, "Note (e.g. maid, mornings)", singleLine = false)
            CheckRow("Photo required at entry", g.photoRequired) { g = g.copy(photoRequired = it) }
            CheckRow("Active", g.isActive) { g = g.copy(isActive = it) }
            ErrorText(vm.error); InfoText(vm.info)
            // The form is cleared only after a save the server accepted.
            PrimaryButton("Save guest", loading = vm.busy) { vm.save(g).invokeOnCompletion { if (vm.error == null) g = GuestDto() } }
            if (g.id != 0L) TextButton(onClick = { g = GuestDto() }) { Text("Cancel edit") }
        }
        SectionTitle("Guests (${vm.guests.size})")
        if (vm.guests.isEmpty()) EmptyText("No pre-approved guests yet.")
        vm.guests.forEach { x ->
            SectionCard(x.guestName) {
                // Null and blank parts are dropped before the join; for example, flat A-101 with a
                // blank phone, the note maid and an inactive guest gives A-101 · maid · inactive.
                Text(listOfNotNull(x.propertyName, x.guestPhone?.ifBlank { null }, x.note?.ifBlank { null },
                    if (x.isActive) null else "inactive").joinToString(" · "))
                Row {
                    // The form takes the listed object itself, but every edit makes a copy, so the
                    // list entry changes only through the view model.
                    TextButton(onClick = { g = x }) { Text("Edit") }
                    // Removal goes straight to the view model, with no confirmation.
                    TextButton(onClick = { vm.remove(x) }) { Text("Remove") }
                }
            }
        }
    } }
}

/* ================= My flat (owner) ================= */

@Composable
fun OwnerPropertiesScreen(nav: Nav, ctx: CommunityCtx) {
    val vm = rememberVm(ctx.id) { OwnerPropsVm(ctx) }
    AppScaffold("My flat", { nav.pop() }) { pad -> FormColumn(pad) {
        ErrorText(vm.error); InfoText(vm.info)
        // busy tells an empty list that is still loading apart from an owner with no flat.
        if (vm.properties.isEmpty()) EmptyText(if (vm.busy) "Loading..." else "No flat is listed in your name.")
        // key(p) keys on the flat value itself, so any change in the server's copy gives this
        // entry a fresh slot.
        vm.properties.forEach { p -> key(p) {
            // The edited copy starts again from what the server holds after each reload.
            var e by remember { mutableStateOf(p) }
            SectionCard(p.name) {
                CheckRow("Inform me before entry", e.informBeforeEntry) { e = e.copy(informBeforeEntry = it) }
                VoiceField(e.instructionNote ?: "", { e = e.copy(instructionNote = it) }, "Instructions for the guards", singleLine = false)
                // The edited copy e is what gets saved; p stays as the server last sent it.
                PrimaryButton("Save", loading = vm.busy) { vm.save(e) }
            }
        } }
    } }
}

/* ================= Setup (head/admin) ================= */

private val GATE_TYPES = listOf("entry", "exit", "both")

/**
 * The community fields live on the view model, the gate and flat forms are local DTO copies, and
 * the photo actions run through the composition's scope rather than the view model.
 */
@Composable
fun SetupScreen(nav: Nav, ctx: CommunityCtx) {
    val vm = rememberVm(ctx.id) { SetupVm(ctx) }
    // take starts a photo capture and hands its result to the callback; a null result is ignored
    // and nothing is sent.
    val take = rememberPhotoCapture()
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects, not delegated variables, so they can be passed into
    // the photo helpers below.
    val photoBusy = remember { mutableStateOf(false) }
    val photoMsg = remember { mutableStateOf("") }
    // An id of 0 is a new gate or flat; Edit loads a listed one into its form.
    var gate by remember { mutableStateOf(GateDto()) }
    var flat by remember { mutableStateOf(PropertyDto()) }
    AppScaffold("Setup", { nav.pop() }) { pad -> FormColumn(pad) {
        ErrorText(vm.error); InfoText(vm.info)
        SectionCard("Community") {
            VoiceField(vm.name, { vm.name = it }, "Community name")
            VoiceField(vm.location, { vm.location = it }, "Location")
            VoiceField(vm.timezone, { vm.timezone = it }, "Timezone", autoCorrect = false, voiceInput = false)
            CheckRow("Visitor photo required", vm.photoRequired) { vm.photoRequired = it }
            PrimaryButton("Save community", loading = vm.busy) { vm.saveCommunity() }
        }
        SectionCard("Community photo") {
            InfoText(photoMsg.value.ifBlank { null })
            PrimaryButton("Take a new photo", loading = photoBusy.value) {
                take { b -> if (b != null) scope.launch { replaceCommunityPhoto(ctx, b, photoBusy, photoMsg) } }
            }
            // Reset does not touch photoBusy, so the button shows no progress while it runs.
            TextButton(onClick = { scope.launch { resetCommunityPhoto(ctx, photoMsg) } }) { Text("Use the default photo") }
        }
        SectionCard("Gates") {
            vm.gates.forEach { x ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${x.name} (${x.type})", Modifier.weight(1f))
                    TextButton(onClick = { gate = x }) { Text("Edit") }
                    TextButton(onClick = { vm.deleteGate(x.id) }) { Text("Delete") }
                }
            }
            VoiceField(gate.name, { gate = gate.copy(name = it) }, "Gate name")
            DropdownField("Gate type", GATE_TYPES, gate.type, { it }) { gate = gate.copy(type = it) }
            PrimaryButton(if (gate.id == 0L) "Add gate" else "Save gate", loading = vm.busy) {
                // An id of 0 is sent as null, so a new gate reaches the view model without an id;
                // the form clears only if the job ends with no error.
                vm.saveGate(gate.id.takeIf { it != 0L }, gate.name, gate.type).invokeOnCompletion { if (vm.error == null) gate = GateDto() }
            }
        }
        SectionCard("Flats") {
            vm.properties.forEach { x ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The owner, when known, follows the flat name, as in A-101 · owner name.
                    Text(x.name + (x.ownerName?.let { " · $it" } ?: ""), Modifier.weight(1f))
                    TextButton(onClick = { flat = x }) { Text("Edit") }
                }
            }
            VoiceField(flat.name, { flat = flat.copy(name = it) }, "Flat (e.g. A-101)")
            VoiceField(flat.ownerName ?: "", { flat = flat.copy(ownerName = it) }, "Owner name")
            VoiceField(flat.ownerPhone ?: "", { flat = flat.copy(ownerPhone = it) }, "Owner phone", keyboard = KeyboardType.Phone)
            VoiceField(flat.ownerEmail ?: "", { flat = flat.copy(ownerEmail = it) }, "Owner email", keyboard = KeyboardType.Email, autoCorrect = false, voiceInput = false)
            PrimaryButton(if (flat.id == 0L) "Add flat" else "Save flat", loading = vm.busy) {
                // As with gates, the form resets to a blank flat only when the save ends with no
                // error.
                vm.saveProperty(flat).invokeOnCompletion { if (vm.error == null) flat = PropertyDto() }
            }
        }
    } }
}

/* ================= Members ================= */

@Composable
fun MembersScreen(nav: Nav, session: Session, ctx: CommunityCtx) {
    val vm = rememberVm(ctx.id) { MembersVm(ctx) }
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("guard") }
    var newHead by remember { mutableStateOf<MemberDto?>(null) }
    AppScaffold("Members", { nav.pop() }) { pad -> FormColumn(pad) {
        SectionCard("Add a member") {
            VoiceField(email, { email = it }, "Email", keyboard = KeyboardType.Email, autoCorrect = false, voiceInput = false)
            // head is not offered here; it changes hands only through the dialog below.
            DropdownField("Role", listOf("guard", "owner", "admin"), role, { roleName(it) }) { role = it }
            // The email and role are sent as they stand, and the fields are not cleared
            // afterwards.
            PrimaryButton("Add", loading = vm.busy) { vm.add(email, role) }
        }
        ErrorText(vm.error); InfoText(vm.info)
        vm.members.forEach { m ->
            SectionCard(m.name.ifBlank { m.email }) {
                Text("${m.email} · ${roleName(m.role)} · ${m.status}")
                // The head's card gets no buttons, so the head can be neither terminated nor made
                // head again from this list.
                if (m.role != "head") Row {
                    TextButton(onClick = { vm.terminate(m) }) { Text("Terminate") }
                    // Only the current head sees Make head; tapping it records the chosen member,
                    // which opens the dialog.
                    if (ctx.isHead) TextButton(onClick = { newHead = m }) { Text("Make head") }
                }
            }
        }
    } }
    // The dialog sits outside the scaffold and shows while newHead is set; dismiss, cancel and
    // confirm all clear it.
    newHead?.let { m ->
        AlertDialog(
            onDismissRequest = { newHead = null },
            title = { Text("Hand the head role over") },
            text = { Text("${m.name.ifBlank { m.email }} becomes the community head and you no longer are.") },
            confirmButton = { TextButton(onClick = {
                newHead = null
                // This user is no longer head here: the memberships are fetched again before going back.
                vm.transferHead(m) { scope.launch {
                    // A failed refresh is swallowed, and the lookup below uses whatever list
                    // auth.communities() returns.
                    runCatching { AppGraph.auth.refreshCommunities() }
                    // If this community is missing from that list, the old context is kept with
                    // head removed from both role sets; for example, roles {head, guard} become
                    // {guard}.
                    session.ctx = AppGraph.auth.communities().find { it.id == ctx.id }
                        ?: ctx.copy(roles = ctx.roles - "head", allRoles = ctx.allRoles - "head")
                    nav.pop()
                } }
            }) { Text("Hand over") } },
            dismissButton = { TextButton(onClick = { newHead = null }) { Text("Cancel") } },
        )
    }
}
