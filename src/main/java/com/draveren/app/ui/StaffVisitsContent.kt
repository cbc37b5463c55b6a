/*
 * Lists community visits matching the typed query; tapping a row opens that visit.
 */
package com.draveren.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.draveren.app.util.lng

@Composable
internal fun StaffVisitsContent(communityId: Long?, q: MutableState<String>, nav: Nav) {
    SearchBox("Visitor, guest, slip, flat or purpose") { q.value = it }
    val key = q.value to communityId
    // The loader is rebuilt only when communityId changes; it receives q as live state, not its
    // current text.
    Loaded(key, remember(communityId) { visitsLoader(communityId, q) }) { list ->
        if (list.isEmpty()) Text("No visits found.")
        list.forEach { v ->
            val vid = lng(v, "id") ?: 0L
            RowCard({ nav.push(Screen.StaffVisit(vid)) }) { StaffVisitRowContent(v, vid) }
        }
    }
}
