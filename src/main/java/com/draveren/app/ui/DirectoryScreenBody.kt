package com.draveren.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draveren.app.data.Directory
import com.draveren.app.data.flatKey

/**
 * The directory screen body: a "Whom to call" panel at the top, then the
 * guard instructions if the directory has any, then the search bar and the
 * flat/owner list.
 */
@Composable
fun DirectoryScreenBody(
  dir: MutableState<Directory?>,
  loading: MutableState<Boolean>,
  query: MutableState<String>,
) {
  val d = dir.value
  // With no directory, only the status text is shown; the return skips the panels and the search
  // field.
  if (d == null) {
    Text(if (loading.value) "Loading..." else
        "Could not load the list. Connect to the internet once so it can be saved on this phone.")
    return
  }

  SectionCard("Whom to call") { DirectoryContacts(d) }
  d.instructions?.let { GuardInstructions(it) }
  // The count is the full list size, not the number of matches.
  SectionTitle("Flats and owners (${d.properties.size})")
  VoiceField(query.value, { query.value = it }, "Search flat, owner or phone")
  // Flat names match on the normalised key, owner name and phone on the trimmed query.
  val q = flatKey(query.value)
  // A query of only spaces counts as blank and shows every property.
  val shown = if (query.value.isBlank()) d.properties
      else d.properties.filter {
        // A missing owner name or phone becomes "", which never contains a non-blank query. Flat
        // keys and owner names match in any case, as the flat search at the gate does.
        flatKey(it.name).contains(q, ignoreCase = true) ||
        (it.ownerName ?: "").contains(query.value.trim(), ignoreCase = true) ||
        (it.ownerPhone ?: "").contains(query.value.trim())
      }
  if (shown.isEmpty()) Text(
      "No flat matches \"${query.value}\".",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
  shown.forEach { p ->
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) { PropertyCardContent(p) }
  }
}
