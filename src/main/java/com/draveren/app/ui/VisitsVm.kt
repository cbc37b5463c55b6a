/*
 * Keeps a paged, searchable list of visits for one community context. Typing restarts a delay that
 * reloads from page 1, while more() appends the next page.
 */
package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.VisitItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VisitsVm(val ctx: CommunityCtx) : BaseVm() {
    var query by mutableStateOf("")
    val items = mutableStateListOf<VisitItem>()
    var page by mutableStateOf(1)
    var hasMore by mutableStateOf(false)
    private var searchJob: Job? = null

    init { reload() }

    fun onQuery(q: String) {
        query = q
        searchJob?.cancel()
        // Cancelling the previous job means only a query left unchanged for 300 ms triggers a
        // reload.
        searchJob = scope.launch { delay(300); reload() }
    }

    fun reload() { page = 1; load(replace = true) }
    fun more() { page += 1; load(replace = false) }

    private fun load(replace: Boolean) = run {
        val (rows, note) = AppGraph.visits.listVisits(ctx, query, page)
        if (replace) items.clear()
        items.addAll(rows)
        // A full page is taken as 20 rows, so 20 returned rows set hasMore and 7 clear it.
        hasMore = rows.size >= 20
        info = note
    }
}
