/*
 * Holds exit-screen state for one community: search text, matching open visits, cached gates and
 * the chosen gate. Searches are debounced by cancelling the previous job before a 200 ms wait.
 * Temporary exits, re-entries and final exits each need a selected gate. Each records the movement
 * through AppGraph.visits, then patches items locally rather than searching again.
 */
package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.GateDto
import com.draveren.app.data.VisitItem

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExitVm(val ctx: CommunityCtx) : BaseVm() {

    var query by mutableStateOf("")
    var items by mutableStateOf<List<VisitItem>>(emptyList())
    var gates by mutableStateOf<List<GateDto>>(emptyList())
    var gate by mutableStateOf<GateDto?>(null)
    var loading by mutableStateOf(false)

    private var job: Job? = null

    init {
        gates = AppGraph.community.cachedGates(ctx.id)
        val last = AppGraph.visits.lastGate(ctx, "exit")
        // Falls back to the first cached gate when the last-used exit gate is not among them; with
        // no cached gates, gate stays null and every movement is refused.
        gate = gates.find { it.id == last } ?: gates.firstOrNull()
        search("")
    }

    fun search(q: String) {
        query = q
        // Typing "a" then "ab" within 200 ms cancels the "a" job during its delay, so only "ab" is
        // queried.
        job?.cancel()
        job = scope.launch {
            delay(200)
            // Set only after the delay, so keystrokes cancelled while waiting never show the
            // loading state.
            loading = true
            try {
                items = AppGraph.visits.openVisits(ctx, q)
            } catch (c: CancellationException) {
                // A newer query cancelled this search: not an error.
                throw c
            } catch (e: Exception) {
                error = e.friendly()
            } finally {
                loading = false
            }
        }
    }

    /** Visitor steps outside temporarily; the visit stays in the open list. */
    fun tempExit(item: VisitItem) = movement(item, true)

    /** Visitor comes back inside; same visit, still open. */
    fun reEntry(item: VisitItem) = movement(item, false)

    private fun movement(item: VisitItem, out: Boolean) {
        val g = gate
        if (g == null) {
            error = "Select the gate"
            return
        }
        if (out) AppGraph.visits.tempExit(ctx, item, g) else AppGraph.visits.reEntry(ctx, item, g)
        // Reflect the new state in the open list.
        items = items.map {
            // Each toggle bumps movementCount, for example 2 becomes 3, and sets isOut to the side
            // just recorded.
            if (it.key == item.key) it.copy(isOut = out, movementCount = it.movementCount + 1) else it
        }
        info = if (out) "${item.visitorName} marked outside (temporary exit)"
        else "${item.visitorName} is back inside"
        error = null
    }

    fun markExit(item: VisitItem) {
        val g = gate
        if (g == null) {
            error = "Select the exit gate"
            return
        }
        AppGraph.visits.markExit(ctx, item, g)
        // A finished visit is no longer open, so it is dropped from the list without a new query.
        items = items.filterNot { it.key == item.key }
        info = "Exit recorded for ${item.visitorName}"
        error = null
    }
}
