/*
 * Keeps a community's member list in Compose snapshot state, loading it on construction and
 * replacing the whole list after each add or termination. Adding sends role "admin" to a separate
 * admin call and passes any other role through, both with the trimmed email. Head transfer reloads
 * nothing and instead hands control to the caller's callback.
 */
package com.draveren.app.ui

import androidx.compose.runtime.mutableStateListOf
import com.draveren.app.data.ApiException
import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.MemberDto

class MembersVm(val ctx: CommunityCtx) : BaseVm() {
    val members = mutableStateListOf<MemberDto>()
    init { load() }
    fun load() = run {
        val list = AppGraph.api.members(ctx.id)
        members.clear(); members.addAll(list)
    }
    fun add(email: String, role: String) = run {
        // A blank email throws here, before any API call, so no request is sent.
        if (email.isBlank()) throw ApiException("validation", "Email is required", 0)
        if (role == "admin") AppGraph.api.addAdmin(ctx.id, email.trim())
        else AppGraph.api.addMember(ctx.id, email.trim(), role)
        info = "Added (the user must already be registered)"
        // Refresh within the same job
        val list = AppGraph.api.members(ctx.id)
        members.clear(); members.addAll(list)
    }
    fun terminate(m: MemberDto) = run {
        AppGraph.api.terminateMember(ctx.id, m.id)
        val list = AppGraph.api.members(ctx.id)
        members.clear(); members.addAll(list)
    }
    fun transferHead(m: MemberDto, onDone: () -> Unit) = run {
        // onDone is reached only if transferHead returns without throwing.
        AppGraph.api.transferHead(ctx.id, m.userId); onDone()
    }
}
