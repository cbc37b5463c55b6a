package com.draveren.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.draveren.app.util.lng

internal class StaffVisitsContent(
    private val communityId: Long?,
    private val q: MutableState<String>,
    private val nav: Nav,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SearchBox("Visitor, guest, slip, flat or purpose") { q.value = it }
        val key = q.value to communityId
        // The loader is kept across query edits and rebuilt only when communityId changes, so it
        // must read q itself.
        Loaded(key, remember(communityId) { visitsLoader(communityId, q) }) { list ->
            if (list.isEmpty()) Text("No visits found.")
            list.forEach { v ->
                val vid = lng(v, "id") ?: 0L
                RowCard({ nav.push(Screen.StaffVisit(vid)) }) { StaffVisitRowContent(v, vid) }
            }
        }
    }
}
