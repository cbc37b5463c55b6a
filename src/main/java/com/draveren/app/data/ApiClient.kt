package com.draveren.app.data

import com.draveren.app.util.appJson
import com.draveren.app.util.bool
import com.draveren.app.util.listAt
import com.draveren.app.util.lng
import com.draveren.app.util.obj
import com.draveren.app.util.objAt
import com.draveren.app.util.str
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Used when the stored base URL is missing or blank. It has no trailing slash.
 */
const val DEFAULT_BASE_URL = "https://backend.example/draveren/api/v1"

/**
 * REST client of the DraveRen backend (`settings.baseUrl`, bearer `settings.token`). Error answers
 * carry `{"error":{"code","message"}}` and throw [ApiException]; no connection throws [NetworkException].
 */
class ApiClient(private val settings: AppSettings) {
    /** Called on HTTP 401 before the exception is thrown. */
    var onUnauthorized: () -> Unit = {}
    /** Role the user acts as per community id, sent as `X-Acting-Role` on that community's requests. */
    val actingAs: MutableMap<Long, String> = ConcurrentHashMap()

    /** Makes a server-relative path (`/help`, an `avatar_url`) absolute against the base URL's server. */
    fun serverUrl(path: String): String {
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val u = URI(settings.baseUrl)
        return "${u.scheme}://${u.rawAuthority}" + (if (path.startsWith("/")) path else "/$path")
    }

    /** Raw bytes of [url]; [withToken] sends the bearer token. */
    suspend fun download(url: String, withToken: Boolean): ByteArray = send("GET", url, null, null, null, withToken)

    // ── Transport ──────────────────────────────────────────────────────────
    private suspend fun send(method: String, url: String, body: ByteArray?, type: String?, cid: Long?, withToken: Boolean = true): ByteArray {
        val (code, bytes) = withContext(Dispatchers.IO) {
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.requestMethod = method; c.connectTimeout = 15_000; c.readTimeout = 60_000
                c.instanceFollowRedirects = false
                c.setRequestProperty("Accept", "application/json")
                if (withToken) settings.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                cid?.let { actingAs[it] }?.let { c.setRequestProperty("X-Acting-Role", it) }
                if (body != null) {
                    c.doOutput = true; c.setRequestProperty("Content-Type", type)
                    c.outputStream.use { it.write(body) }
                }
                val code = c.responseCode
                code to ((if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0))
            } catch (e: IOException) {
                throw NetworkException("Cannot reach the server", e)
            }
        }
        if (code < 400) return bytes
        val err = runCatching { objAt(appJson.parseToJsonElement(bytes.decodeToString()), "error") }.getOrNull()
        // onUnauthorized runs on the caller's dispatcher, not the I/O thread.
        if (code == 401) onUnauthorized()
        throw ApiException(err?.str("code") ?: "http_$code", err?.str("message") ?: "Server error ($code)", code)
    }

    private suspend fun call(method: String, path: String, body: JsonElement? = null, cid: Long? = null): JsonElement =
        parse(send(method, settings.baseUrl + path, body?.toString()?.encodeToByteArray(), "application/json; charset=utf-8", cid))

    private suspend fun upload(method: String, path: String, bytes: ByteArray, cid: Long? = null): JsonElement =
        parse(send(method, settings.baseUrl + path, bytes, "image/jpeg", cid))

    /** The answer's JSON; an empty answer reads as {}. */
    private fun parse(bytes: ByteArray): JsonElement =
        bytes.decodeToString().let { if (it.isBlank()) JsonObject(emptyMap()) else appJson.parseToJsonElement(it) }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun user(el: JsonElement) = appJson.decodeFromJsonElement(User.serializer(), objAt(el, "user")!!)
    private fun login(el: JsonElement) = appJson.decodeFromJsonElement(LoginResponse.serializer(), el)
    private fun <T> list(el: JsonElement, s: kotlinx.serialization.KSerializer<T>, vararg keys: String): List<T> =
        appJson.decodeFromJsonElement(ListSerializer(s), JsonArray(listAt(el, *keys)))
    private fun cpath(cid: Long) = "/communities/$cid"

    // ── Generic (staff back office) ────────────────────────────────────────
    suspend fun get(path: String): JsonElement = call("GET", path)
    suspend fun post(path: String, body: JsonObject): JsonElement = call("POST", path, body)
    /** The first list in the answer to GET [path]. */
    suspend fun getArr(path: String): List<JsonElement> =
        get(path).let { el -> listAt(el, *((el as? JsonObject)?.keys?.toTypedArray() ?: emptyArray())) }
    /** GET of a back-office path under `/staff`, with [params] as the query. */
    suspend fun staffGet(path: String, params: Map<String, String> = emptyMap()): JsonElement =
        get("/staff$path" + params.filterValues { it.isNotEmpty() }.entries
            .joinToString("&", "?") { "${enc(it.key)}=${enc(it.value)}" }.takeIf { it != "?" }.orEmpty())
    suspend fun staffMe(): StaffInfo = appJson.decodeFromJsonElement(StaffInfo.serializer(), objAt(get("/staff/me"), "staff")!!)
    suspend fun staffLogout() { call("POST", "/staff/logout") }

    // ── Auth and profile ───────────────────────────────────────────────────
    suspend fun login(email: String, password: String, device: String): LoginResponse =
        login(call("POST", "/auth/login", obj("email" to email, "password" to password, "device" to device)))
    suspend fun ssoExchange(code: String, device: String): LoginResponse =
        login(call("POST", "/auth/sso/exchange", obj("code" to code, "device" to device)))
    suspend fun ssoProviders(): List<String> =
        listAt(get("/auth/sso/providers"), "providers").mapNotNull { (it as? JsonPrimitive)?.content }
    fun ssoStartUrl(provider: String): String = "${settings.baseUrl}/auth/sso/${enc(provider)}/start"
    suspend fun register(email: String, password: String, name: String, phone: String?, address: String?) {
        call("POST", "/auth/register", obj("email" to email, "password" to password, "name" to name, "phone" to phone, "address" to address))
    }
    suspend fun resendVerification(email: String) { call("POST", "/auth/resend-verification", obj("email" to email)) }
    suspend fun forgot(email: String) { call("POST", "/auth/forgot", obj("email" to email)) }
    suspend fun reset(token: String, newPassword: String) { call("POST", "/auth/reset", obj("token" to token, "password" to newPassword)) }
    suspend fun logout() { call("POST", "/auth/logout") }
    suspend fun me(): User = user(get("/me"))
    suspend fun updateMe(name: String, phone: String?, address: String?): User =
        user(call("PUT", "/me", obj("name" to name, "phone" to phone, "address" to address)))
    suspend fun uploadMyPhoto(jpeg: ByteArray): User = user(upload("PUT", "/me/photo", jpeg))
    suspend fun deleteMyPhoto(): User = user(call("DELETE", "/me/photo"))
    suspend fun changePassword(current: String, newPassword: String) {
        call("POST", "/me/password", obj("current" to current, "new" to newPassword))
    }
    suspend fun communities(): List<Membership> = list(get("/me/communities"), Membership.serializer(), "memberships")

    // ── Community ──────────────────────────────────────────────────────────
    /** Creates a community (the caller becomes head); gives its id and the started trial's billing. */
    suspend fun createCommunity(name: String, location: String, timezone: String, acceptTerms: Boolean): Pair<Long, BillingInfo> =
        call("POST", "/communities", obj("name" to name, "location" to location, "timezone" to timezone, "accept_terms" to acceptTerms))
            .let { (it as JsonObject).lng("id")!! to billingOf(objAt(it, "billing")!!) }
    suspend fun getCommunity(cid: Long): JsonObject = objAt(call("GET", cpath(cid), cid = cid), "community")!!
    suspend fun updateCommunity(cid: Long, name: String, location: String, timezone: String, photoRequired: Boolean) {
        call("PUT", cpath(cid), obj("name" to name, "location" to location, "timezone" to timezone, "photo_required" to photoRequired), cid)
    }
    suspend fun uploadCommunityPhoto(cid: Long, jpeg: ByteArray) { upload("PUT", cpath(cid) + "/photo", jpeg, cid) }
    suspend fun deleteCommunityPhoto(cid: Long) { call("DELETE", cpath(cid) + "/photo", cid = cid) }

    suspend fun bootstrap(cid: Long): Bootstrap {
        val o = call("GET", cpath(cid) + "/bootstrap", cid = cid) as JsonObject
        val b = objAt(o, "billing")
        return Bootstrap(
            list(o, GateDto.serializer(), "gates"), list(o, PropertyDto.serializer(), "properties"),
            bool(o, "photo_required"), list(o, GuestDto.serializer(), "pre_approved"),
            bool(b, "blocked"), b?.str("warning"), b?.str("status"),
        )
    }
    private fun billingOf(o: JsonObject) = BillingInfo(o.str("status") ?: "", o.str("plan_name") ?: "", o.str("trial_ends_at"), o.lng("property_count"))
    suspend fun billing(cid: Long): BillingInfo = billingOf(objAt(call("GET", cpath(cid) + "/billing", cid = cid), "billing")!!)
    suspend fun stats(cid: Long): CommunityStats = objAt(call("GET", cpath(cid) + "/stats", cid = cid), "stats")!!.let {
        CommunityStats(it.lng("today") ?: 0, it.lng("inside") ?: 0, it.lng("temp_out") ?: 0, it.lng("flats") ?: 0, it.lng("guards"), it.lng("guests") ?: 0)
    }
    suspend fun directoryRaw(cid: Long): JsonElement = call("GET", cpath(cid) + "/directory", cid = cid)

    suspend fun gates(cid: Long): List<GateDto> = list(call("GET", cpath(cid) + "/gates", cid = cid), GateDto.serializer(), "gates")
    suspend fun addGate(cid: Long, name: String, type: String) { call("POST", cpath(cid) + "/gates", obj("name" to name, "type" to type), cid) }
    suspend fun updateGate(cid: Long, id: Long, name: String, type: String) {
        call("PUT", cpath(cid) + "/gates/$id", obj("name" to name, "type" to type), cid)
    }
    suspend fun deleteGate(cid: Long, id: Long) { call("DELETE", cpath(cid) + "/gates/$id", cid = cid) }

    suspend fun properties(cid: Long): List<PropertyDto> =
        list(call("GET", cpath(cid) + "/properties", cid = cid), PropertyDto.serializer(), "properties")
    suspend fun searchProperties(cid: Long, q: String): List<PropertyDto> =
        list(call("GET", cpath(cid) + "/properties?q=${enc(q)}", cid = cid), PropertyDto.serializer(), "properties")
    suspend fun addProperty(cid: Long, p: PropertyDto) {
        call("POST", cpath(cid) + "/properties", appJson.encodeToJsonElement(PropertyDto.serializer(), p), cid)
    }
    suspend fun updateProperty(cid: Long, p: PropertyDto) {
        call("PUT", cpath(cid) + "/properties/${p.id}", appJson.encodeToJsonElement(PropertyDto.serializer(), p), cid)
    }

    suspend fun members(cid: Long): List<MemberDto> = list(call("GET", cpath(cid) + "/members", cid = cid), MemberDto.serializer(), "members")
    suspend fun addMember(cid: Long, email: String, role: String) { call("POST", cpath(cid) + "/members", obj("email" to email, "role" to role), cid) }
    suspend fun addAdmin(cid: Long, email: String) { call("POST", cpath(cid) + "/admins", obj("email" to email), cid) }
    suspend fun terminateMember(cid: Long, memberId: Long) { call("DELETE", cpath(cid) + "/members/$memberId", cid = cid) }
    suspend fun transferHead(cid: Long, userId: Long) { call("POST", cpath(cid) + "/transfer-head", obj("user_id" to userId), cid) }

    suspend fun guests(cid: Long): List<GuestDto> = list(call("GET", cpath(cid) + "/guests", cid = cid), GuestDto.serializer(), "guests")
    suspend fun addGuest(cid: Long, g: GuestDto) { call("POST", cpath(cid) + "/guests", appJson.encodeToJsonElement(GuestDto.serializer(), g), cid) }
    suspend fun updateGuest(cid: Long, g: GuestDto) {
        call("PUT", cpath(cid) + "/guests/${g.id}", appJson.encodeToJsonElement(GuestDto.serializer(), g), cid)
    }
    suspend fun deleteGuest(cid: Long, id: Long) { call("DELETE", cpath(cid) + "/guests/$id", cid = cid) }

    // ── Visits ─────────────────────────────────────────────────────────────
    /** One page (20 rows) of the community's visits, newest first. */
    suspend fun visits(cid: Long, q: String, openOnly: Boolean, page: Int): List<ServerVisit> =
        list(call("GET", cpath(cid) + "/visits?q=${enc(q)}&open=${if (openOnly) 1 else 0}&page=$page", cid = cid),
            ServerVisit.serializer(), "visits")
    /** Uploads visits, exits and movements; the answer holds `results.visits.items[]` and `movement_results[]`. */
    suspend fun syncVisits(cid: Long, visits: List<JsonObject>, exits: List<JsonObject>, movements: List<JsonObject> = emptyList()): JsonElement =
        call("POST", cpath(cid) + "/sync", obj("visits" to visits, "exits" to exits, "movements" to movements), cid)
    suspend fun exitVisit(visitId: Long, gateId: Long, atUtc: String) {
        call("POST", "/visits/$visitId/exit", obj("gate_id" to gateId, "at_utc" to atUtc))
    }
    suspend fun emailSlip(visitId: Long, to: String) { call("POST", "/visits/$visitId/email", obj("to" to to)) }
    suspend fun visitPhoto(visitId: Long, thumb: Boolean): ByteArray =
        send("GET", settings.baseUrl + "/visits/$visitId/photo?thumb=${if (thumb) 1 else 0}", null, null, null)

    /** The newest published build for [platform], or null when the server has none. */
    suspend fun latestRelease(platform: String): AppRelease? =
        (objAt(get("/releases/latest?platform=${enc(platform)}"), "release") as? JsonObject)
            ?.takeIf { it["version_code"] != null && it["version_code"] !is JsonNull }?.let {
                AppRelease(it.str("version_name") ?: "", it.lng("version_code") ?: 0, it.str("url") ?: "", it.str("notes") ?: "", it.lng("size_bytes"))
            }
}
