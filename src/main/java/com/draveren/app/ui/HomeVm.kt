package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.draveren.app.data.AppGraph
import com.draveren.app.data.BillingInfo
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.CommunityStats
import com.draveren.app.data.DirectoryStore
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class HomeVm(val ctx: CommunityCtx) : BaseVm() {
    var billing by mutableStateOf<BillingInfo?>(null)
    var stats by mutableStateOf<CommunityStats?>(null)
    var imageUrl by mutableStateOf<String?>(null)
    var imageLoaded by mutableStateOf(false)
    var guardInstructions by mutableStateOf<String?>(null)
    /** Billing warning from the last bootstrap refresh, or null. */
    var bootstrapWarning by mutableStateOf<String?>(null)
    /** Billing-blocked flag from the last bootstrap refresh. */
    var bootstrapBlocked by mutableStateOf(false)

    init {
        loadStats()
        // Community image and checkpoint instructions come from one fetch.
        scope.launch {
            try {
                // A non-object response throws here and takes the cached-instructions path, like a
                // network failure.
                val j = AppGraph.api.getCommunity(ctx.id) as JsonObject
                imageUrl = (j["image_url"] as? JsonPrimitive)?.contentOrNull
                // Blank instructions are treated as absent.
                guardInstructions = (j["guard_instructions"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            } catch (e: Exception) {
                // On failure, fall back to the cached directory instructions.
                guardInstructions = DirectoryStore.cached(ctx.id)?.instructions
            }
            // Guards and admins preload the directory.
            if (ctx.isGuard || ctx.isAdminOrHead) DirectoryStore.load(ctx.id)
            // Set even when the fetch failed, but only after the directory preload returns, so the
            // flag means "attempt finished", not "image present".
            imageLoaded = true
        }
        // Billing is fetched for admins only; guards and admins then refresh the
        // bootstrap. Failures here are silent.
        scope.launch {
            if (ctx.isAdminOrHead) {
                // A billing failure leaves billing null and does not stop the bootstrap refresh
                // below.
                try { billing = AppGraph.api.billing(ctx.id) } catch (_: Exception) {}
            }
            if (!(ctx.isGuard || ctx.isAdminOrHead)) return@launch
            try {
                val b = AppGraph.community.refreshBootstrap(ctx.id)
                bootstrapWarning = b.billingWarning
                bootstrapBlocked = b.billingBlocked
            } catch (_: Exception) {}
        }
        AppGraph.sync.kick()
    }

    fun loadStats() {
        // On failure the previous stats stay in place, so a repeat call keeps stale data rather
        // than clearing it.
        scope.launch { try { stats = AppGraph.api.stats(ctx.id) } catch (_: Exception) {} }
    }
}
