/*
 * Builds the create-community form. A screen wrapper gets a view model through rememberVm and a
 * scaffold whose back action pops navigation. The content composable binds the three text fields
 * and the terms checkbox to that view model's mutable properties, so each edit writes straight
 * back into it. On a successful create, the callback stores the new context in the session and
 * rebuilds the back stack.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** What a head agrees to before creating a community. */
internal val COMMUNITY_TERMS = listOf(
    "The first month is a free trial.",
    "After the trial the community must be paid for; until it is, new visits stay on the device and do not upload.",
)

/** Create a community: name, location, timezone and the terms box. */
@Composable
fun CreateCommunityScreen(nav: Nav, session: Session) {
    val vm = rememberVm { CreateCommunityVm() }
    AppScaffold("Create a community", { nav.pop() }) { pad -> FormColumn(pad) { CreateCommunityContent(vm, session, nav) } }
}

@Composable
internal fun CreateCommunityContent(vm: CreateCommunityVm, session: Session, nav: Nav) {
    VoiceField(vm.name, { vm.name = it }, "Community name")
    // The address may wrap, so this field is multi-line and starts two lines tall.
    VoiceField(vm.location, { vm.location = it }, "Location / address", singleLine = false, minLines = 2)
    // Voice input is turned off for the timezone, which is typed as a zone ID.
    VoiceField(vm.timezone, { vm.timezone = it }, "Timezone (e.g. Asia/Kolkata)", voiceInput = false)
    SectionTitle("Before you create a community")
    // Each term from COMMUNITY_TERMS is shown as its own bulleted small-text line.
    COMMUNITY_TERMS.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
    Text("Full text: Terms & conditions and Privacy policy on the Watchpost website.",
        style = MaterialTheme.typography.bodySmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(vm.acceptTerms, { vm.acceptTerms = it })
        Text("I have read and agree to these terms, including payment after the free trial.", Modifier.weight(1f))
    }
    ErrorText(vm.error)
    // The button is given vm.acceptTerms and vm.busy along with its label.
    PrimaryButton("Agree & create", vm.acceptTerms, vm.busy) {
        // The session context is set before navigating. After the reset to Picker, Home and then
        // Setup are pushed, so Setup is on top and back goes to Home and then to Picker.
        vm.create { ctx -> session.ctx = ctx; nav.reset(Screen.Picker); nav.push(Screen.Home); nav.push(Screen.Setup) }
    }
}
