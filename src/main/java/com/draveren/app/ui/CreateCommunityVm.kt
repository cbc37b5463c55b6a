/*
 * Holds the create-community form as Compose state and submits it, rejecting a blank name or
 * unaccepted terms before launching creation through the inherited runner.
 */
package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import kotlinx.datetime.TimeZone

class CreateCommunityVm : BaseVm() {
    var name by mutableStateOf("")
    var location by mutableStateOf("")
    var timezone by mutableStateOf(TimeZone.currentSystemDefault().id)
    var acceptTerms by mutableStateOf(false)

    /** Creates the community; on success invokes [onCreated] with the new context. */
    fun create(onCreated: (CommunityCtx) -> Unit) {
        // These checks fail fast by setting error and returning, so busy never changes and no
        // coroutine starts.
        if (name.isBlank()) { error = "Community name is required"; return }
        if (!acceptTerms) { error = "Please read and accept the terms first"; return }
        run {
            val id = AppGraph.community.createCommunity(name.trim(), location.trim(), timezone.trim(), acceptTerms)
            // Reached only if creation returns without throwing, and the context reuses the
            // trimmed inputs.
            onCreated(CommunityCtx(id, name.trim(), timezone.trim(), setOf("head")))
        }
    }
}
