/*
 * Renders one tappable card per person, each opening that person's staff screen, or a notice when
 * the list is empty.
 */
package com.draveren.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draveren.app.util.lng
import kotlinx.serialization.json.JsonObject

@Composable
internal fun StaffPeopleList(list: List<JsonObject>, nav: Nav) {
    if (list.isEmpty()) Text("No users found.")
    // A missing "id" falls back to 0L in the pushed screen.
    list.forEach { u ->
        RowCard(onClick = { nav.push(Screen.StaffPerson(u.lng("id") ?: 0L)) }) { StaffRowContent(u) }
    }
}
