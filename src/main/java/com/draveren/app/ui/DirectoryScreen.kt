package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.DirectoryStore
import com.draveren.app.platform.openInBrowser

// ---------------------------------------------------------------------------
// Community helpers: calling contacts, the head's instructions and the
// directory of flats and contacts.
// ---------------------------------------------------------------------------

internal val ROLE_LABEL = mapOf("head" to "Community head", "admin" to "Admin")

/** Open the help page in the browser, optionally at a given section. */
fun openHelp(section: String = "") =
    openInBrowser(AppGraph.api.serverUrl("/help") + if (section.isBlank()) "" else "#$section")

/** Place a call, keeping only digits and '+' of the given number. */
fun callPhone(phone: String) {
    // Only digits and '+' are kept, so "+1 (555) 010-2000" becomes "+15550102000" before it goes
    // into the tel: link.
    val digits = phone.filter { it.isDigit() || it == '+' }
    openInBrowser("tel:$digits")
}

/** A button that calls the given number; shows nothing when there is no number. */
@Composable
fun CallButton(phone: String?, label: String = "Call") {
    // Returning here draws no button for a null or blank number, and it lets the click lambda use
    // phone as non-null.
    if (phone.isNullOrBlank()) return
    OutlinedButton(onClick = { callPhone(phone) }) { Text("📞 $label") }
}

/** A card with the community head's own instructions. */
@Composable
fun GuardInstructions(text: String) {
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp),
        CardDefaults.cardColors(containerColor = Color(0xFFFFF7ED))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("📌 Instructions from the community head", fontWeight = FontWeight.Bold, color = Color(0xFF9A3412))
            Text(text, color = Color(0xFF7C2D12))
        }
    }
}

@Composable
fun DirectoryScreen(nav: Nav, ctx: CommunityCtx) {
    // Starting from the cached copy gives the screen content before the network load finishes.
    val dir = remember { mutableStateOf(DirectoryStore.cached(ctx.id)) }
    val loading = remember { mutableStateOf(true) }
    val query = remember { mutableStateOf("") }
    // Show the cached directory first, then replace it with a fresh load.
    LaunchedEffect(ctx.id) {
        // The effect is keyed on ctx.id, so opening another community runs the load again, while
        // the cached directory stays on screen until the fresh one arrives.
        dir.value = DirectoryStore.load(ctx.id)
        // Loading is cleared only after the fresh directory has been assigned.
        loading.value = false
    }
    AppScaffold("Flats & contacts", onBack = { nav.pop() }) {
        FormColumn(it) {
            DirectoryScreenBody(dir, loading, query)
        }
    }
}
