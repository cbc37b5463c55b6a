package com.draveren.app.data

import com.draveren.app.util.appJson
import kotlinx.serialization.builtins.ListSerializer

class AuthRepository(
    private val api: ApiClient,
    private val settings: AppSettings,
) {
    var user: User? = null
        private set
    /** Present when the signed-in account is staff, not a tenant. */
    var staff: StaffInfo? = null
        private set

    /** Staff accounts carry no tenancy: a signed-in session is either a tenant or staff, never both. */
    val isStaff: Boolean get() = staff != null
    private var memberships: List<Membership> = emptyList()

    init {
        user = loadUser()
        staff = settings.getString("staff")?.let {
            // Unreadable stored JSON yields null instead of failing startup.
            runCatching { appJson.decodeFromString(StaffInfo.serializer(), it) }.getOrNull()
        }
        memberships = loadMemberships()
    }

    /**
     * Depends only on the token, because staff sessions keep user null.
     */
    val isLoggedIn: Boolean get() = settings.token != null
    private fun loadUser(): User? =
        settings.getString("user")?.let { runCatching { appJson.decodeFromString(User.serializer(), it) }.getOrNull() }

    /**
     * A missing or unreadable list gives an empty list.
     */
    private fun loadMemberships(): List<Membership> =
        settings.getString("memberships")
            ?.let { runCatching { appJson.decodeFromString(ListSerializer(Membership.serializer()), it) }.getOrNull() }
            .orEmpty()

    private fun persist() {
        settings.putString("user", user?.let { appJson.encodeToString(User.serializer(), it) })
        settings.putString("memberships", appJson.encodeToString(ListSerializer(Membership.serializer()), memberships))
    }

    suspend fun login(email: String, password: String, device: String) {
        applyLogin(api.login(email.trim(), password, device))
    }

    /** SSO: exchanges a one-time [code] for a session. */
    suspend fun loginWithSso(code: String, device: String) {
        applyLogin(api.ssoExchange(code, device))
    }

    private suspend fun applyLogin(resp: LoginResponse) {
        // A blank token is rejected before anything is stored, so earlier session state stays as
        // it was; 200 marks a successful HTTP call with an unusable body.
        if (resp.token.isBlank()) throw ApiException("bad_response", "Server did not return a token", 200)
        settings.token = resp.token
        if (resp.staff) {
            // Staff are never tenants: fetch the staff profile, store no user and no memberships.
            val info = api.staffMe()
            staff = info
            settings.putString("staff", appJson.encodeToString(StaffInfo.serializer(), info))
            user = null
            memberships = emptyList()
            persist()
            return
        }
        staff = null
        // Clears the stored staff profile so init on the next launch restores a tenant, not staff.
        settings.putString("staff", null)
        user = resp.user
        memberships = resp.memberships
        persist()
        // Best-effort: pick up any community the login payload didn't carry.
        runCatching { refreshCommunities() }
    }

    /** Revokes the server-side token (best-effort) then clears local state. */
    suspend fun logout() {
        // A failed revoke is ignored so local state is still cleared.
        runCatching { if (isStaff) api.staffLogout() else api.logout() }
        clearSession()
    }

    fun clearSession() {
        settings.token = null
        staff = null
        settings.putString("staff", null)
        user = null
        memberships = emptyList()
        persist()
    }

    /** One entry per community; roles accumulate if the same community appears twice. */
    fun communities(): List<CommunityCtx> =
        memberships.groupBy { it.communityId }.map { (cid, ms) ->
            CommunityCtx(
                cid,
                ms.first().communityName,
                ms.first().timezone,
                ms.map { it.role }.toSet(),
                ms.first().imageUrl,
            )
        }

    fun addLocalMembership(m: Membership) {
        // Replaces only the entry with the same community and role, then appends. With (c1, admin)
        // and (c1, resident) stored, adding (c1, admin) keeps resident and moves admin to the end.
        memberships = memberships.filterNot { it.communityId == m.communityId && it.role == m.role } + m
        persist()
    }

    /** Pulls the community list from the backend; an empty result keeps the cached memberships. */
    suspend fun refreshCommunities() {
        val fresh = api.communities()
        if (fresh.isNotEmpty()) { memberships = fresh; persist() }
    }

    suspend fun updateProfile(name: String, phone: String?, address: String?) {
        user = api.updateMe(name, phone, address); persist()
    }

    suspend fun refreshProfile() { user = api.me(); persist() }

    suspend fun setPhoto(jpeg: ByteArray?) {
        // Null removes the photo; otherwise the bytes are uploaded.
        user = if (jpeg == null) api.deleteMyPhoto() else api.uploadMyPhoto(jpeg)
        persist()
    }

    suspend fun changePassword(current: String, newPassword: String) {
        api.changePassword(current, newPassword)
    }
}
