/*
 * Holds one community's identity and the caller's role strings there; the flag getters test only
 * roles, never allRoles.
 */
package com.draveren.app.data

data class CommunityCtx(
    val id: Long,
    val name: String,
    val timezone: String,
    val roles: Set<String>,
    val imageUrl: String? = null,
    val allRoles: Set<String> = roles,
) {
    val isGuard: Boolean get() = "guard" in roles
    val isOwner: Boolean get() = "owner" in roles
    val isHead: Boolean get() = "head" in roles
    val isAdminOrHead: Boolean get() = "head" in roles || "admin" in roles
}
