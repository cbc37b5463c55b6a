/*
 * Local stand-in for the DraveRen app's backend (not part of the app): an HTTP server on 127.0.0.1 that
 * answers the calls ApiClient makes, keeping its state in memory. Mails go to [StubBackend.outbox].
 */
package com.draveren.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** The backend stand-in; [release] is "versionName:versionCode:url" of the latest app build, or null. */
class StubBackend(val release: String? = null) {
    val outbox: MutableList<Mail> = java.util.Collections.synchronizedList(mutableListOf())
    val accounts = mutableMapOf<Long, Account>()
    val staff = mutableMapOf<Long, StaffAccount>()
    val communities = mutableMapOf<Long, Community>()
    val members = mutableMapOf<Long, Member>()
    val gates = mutableMapOf<Long, Gate>()
    val flats = mutableMapOf<Long, Flat>()
    val guests = mutableMapOf<Long, Guest>()
    val visits = mutableMapOf<Long, Visit>()
    val sessions = mutableMapOf<String, Session>()
    /** One-use tokens: e-mail verification, password reset (token -> account id, expiry) and SSO codes (code -> e-mail). */
    val verifyTokens = mutableMapOf<String, Long>()
    val resetTokens = mutableMapOf<String, Pair<Long, Instant>>()
    val ssoCodes = mutableMapOf<String, Pair<String, Instant>>()
    private var seq = 0L
    private fun nextId() = ++seq
    private var server: HttpServer? = null

    fun start(port: Int = 0): StubBackend {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.start(); server = s
        return this
    }
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/api/v1"
    fun stop() { server?.stop(0); server = null }

    // ── Seeding (tests and the start options) ──────────────────────────────
    @Synchronized fun seedUser(email: String, password: String, name: String, verified: Boolean = true): Long =
        nextId().also { accounts[it] = Account(it, email.trim().lowercase(), password, name, verified) }
    @Synchronized fun seedStaff(email: String, password: String, name: String, role: String): Long =
        nextId().also { staff[it] = StaffAccount(it, email.trim().lowercase(), password, name, role) }
    /** A community headed by [headUserId], its one-month free trial starting now. */
    @Synchronized fun seedCommunity(name: String, headUserId: Long, timezone: String = "UTC"): Long {
        val now = Instant.now()
        val c = Community(nextId(), name, "", timezone, now, now.atZone(ZoneOffset.UTC).plusMonths(1).toInstant())
        communities[c.id] = c; seedMember(c.id, headUserId, "head")
        return c.id
    }
    @Synchronized fun seedMember(cid: Long, userId: Long, role: String) { nextId().let { members[it] = Member(it, cid, userId, role) } }
    @Synchronized fun seedGate(cid: Long, name: String, type: String): Long = nextId().also { gates[it] = Gate(it, cid, name, type) }
    @Synchronized fun seedFlat(cid: Long, name: String, ownerUserId: Long? = null): Long = nextId().also {
        flats[it] = Flat(it, cid, name, ownerUserId)
        if (ownerUserId != null && roles(cid, ownerUserId).none { r -> r == "owner" }) seedMember(cid, ownerUserId, "owner")
    }

    // ── Billing ────────────────────────────────────────────────────────────
    /** trial, active (paid, set only by tests), past_due (trial over) or suspended (paused by staff). */
    fun status(c: Community): String = when {
        c.pausedAt != null -> "suspended"
        c.paid -> "active"
        Instant.now().isAfter(c.trialEndsAt) -> "past_due"
        else -> "trial"
    }
    fun blocked(c: Community) = status(c) == "past_due" || status(c) == "suspended"
    private fun writable(c: Community) {
        if (blocked(c)) throw HttpError(402, "billing_blocked", "The community subscription is not active (${status(c)}).")
    }
    private fun billingJson(c: Community) = j(
        "status" to status(c), "plan_name" to if (c.paid) "Paid" else "Free trial",
        "trial_ends_at" to c.trialEndsAt.toString(), "property_count" to flats.values.count { it.cid == c.id },
    )

    // ── HTTP plumbing ──────────────────────────────────────────────────────
    /** One request: [key] is "METHOD /path" with numbers as '#', their values in [ids]. */
    class Req(val method: String, val segs: List<String>, val query: Map<String, String>, val body: ByteArray,
              val token: String?, val acting: String?) {
        val ids = segs.mapNotNull { it.toLongOrNull() }
        val key = "$method /" + segs.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }
        val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }.getOrElse { JsonObject(emptyMap()) } }
        fun s(k: String): String? = (json[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
        fun l(k: String): Long? = (json[k] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
        fun b(k: String): Boolean? = (json[k] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.contentOrNull?.let { v -> v == "1" } }
    }
    class Res(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val location: String? = null)

    private fun handle(ex: HttpExchange) {
        val res = try {
            val path = ex.requestURI.rawPath.removePrefix("/api/v1").trim('/')
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val req = Req(ex.requestMethod, path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") },
                query, ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
                ex.requestHeaders.getFirst("X-Acting-Role"))
            synchronized(this) { route(req) }
        } catch (e: HttpError) {
            Res(e.status, j("error" to j("code" to e.code, "message" to e.message)).toString().encodeToByteArray())
        } catch (e: Exception) {
            Res(500, j("error" to j("code" to "internal", "message" to (e.message ?: e.toString()))).toString().encodeToByteArray())
        }
        ex.responseHeaders.add("Content-Type", res.type)
        res.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) } else ex.close()
    }

    private fun ok(el: JsonElement) = Res(200, el.toString().encodeToByteArray())
    private fun okDone() = ok(j("ok" to true))
    private fun html(text: String) = Res(200, "<!doctype html><html><body>$text</body></html>".encodeToByteArray(), "text/html; charset=utf-8")
    private fun bad(code: String, msg: String): Nothing = throw HttpError(400, code, msg)
    private fun notFound(what: String): Nothing = throw HttpError(404, "not_found", "$what not found")
    private fun forbidden(): Nothing = throw HttpError(403, "forbidden", "You may not do this here")

    private fun route(r: Req): Res = when (r.key) {
        "POST /auth/login" -> login(r)
        "POST /auth/register" -> register(r)
        "GET /auth/verify" -> verify(r)
        "POST /auth/resend-verification" -> { accountByEmail(r.s("email"))?.takeIf { !it.verified }?.let { sendVerification(it) }; okDone() }
        "POST /auth/forgot" -> forgot(r)
        "POST /auth/reset" -> reset(r)
        "POST /auth/logout", "POST /staff/logout" -> { r.token?.let { sessions.remove(it) }; okDone() }
        "GET /auth/sso/providers" -> ok(j("providers" to listOf("google", "facebook")))
        "POST /auth/sso/exchange" -> ssoExchange(r)
        "GET /me" -> ok(j("user" to userJson(user(r))))
        "PUT /me" -> updateMe(r)
        "PUT /me/photo" -> user(r).let { it.photo = image(r.body); it.photoVersion++; ok(j("user" to userJson(it))) }
        "DELETE /me/photo" -> user(r).let { it.photo = null; ok(j("user" to userJson(it))) }
        "POST /me/password" -> changePassword(r)
        "GET /me/communities" -> ok(j("memberships" to membershipsJson(user(r).id)))
        "POST /communities" -> createCommunity(r)
        "GET /releases/latest" -> latestRelease()
        else -> when {
            r.segs.size >= 4 && r.segs[0] == "auth" && r.segs[1] == "sso" && r.segs[3] == "start" -> ssoStart(r)
            r.method == "GET" && r.segs.size == 3 && r.segs[0] == "media" -> media(r)
            r.segs.firstOrNull() == "communities" -> communityRoute(r)
            r.segs.firstOrNull() == "visits" -> visitRoute(r)
            r.segs.firstOrNull() == "staff" -> staffRoute(r)
            else -> notFound("Path /${r.segs.joinToString("/")}")
        }
    }

    // ── Accounts ───────────────────────────────────────────────────────────
    private fun accountByEmail(email: String?) = email?.trim()?.lowercase()?.let { e -> accounts.values.find { it.email == e } }
    private fun user(r: Req): Account = sessions[r.token ?: ""]?.userId?.let { accounts[it] }?.takeIf { it.active }
        ?: if (sessions[r.token ?: ""]?.staffId != null) forbidden() else throw HttpError(401, "unauthorized", "Please log in again")
    private fun staffOf(r: Req): StaffAccount = sessions[r.token ?: ""]?.staffId?.let { staff[it] }
        ?: if (sessions[r.token ?: ""]?.userId != null) forbidden() else throw HttpError(401, "unauthorized", "Please log in again")
    private fun newToken() = UUID.randomUUID().toString().replace("-", "")
    private fun avatarUrl(a: Account) = a.photo?.let { "/api/v1/media/users/${a.id}.jpg?v=${a.photoVersion}" }
    private fun userJson(a: Account) = j("id" to a.id, "email" to a.email, "name" to a.name, "phone" to a.phone,
        "address" to a.address, "avatar_url" to avatarUrl(a))
    private fun membershipsJson(userId: Long) = members.values.filter { it.userId == userId && it.status == "active" }.mapNotNull { m ->
        communities[m.cid]?.let { c -> j("community_id" to c.id, "community_name" to c.name, "role" to m.role,
            "timezone" to c.timezone, "image_url" to communityImage(c)) }
    }
    private fun communityImage(c: Community) = c.photo?.let { "/api/v1/media/communities/${c.id}.jpg?v=${c.photoVersion}" }
    private fun validEmail(e: String?) = e != null && Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e.trim())
    private fun checkPassword(p: String?) { if (p == null || p.length < 7) bad("validation", "The password needs at least 7 characters") }
    private fun mail(to: String, subject: String, body: String) = Mail(to, subject, body).also { outbox += it }
    private fun sendVerification(a: Account) {
        val t = newToken(); verifyTokens[t] = a.id
        mail(a.email, "Verify your DraveRen email", "Hello ${a.name},\nopen this link to verify your email: $baseUrl/auth/verify?token=$t")
    }

    private fun login(r: Req): Res {
        val email = r.s("email")?.trim()?.lowercase() ?: ""
        val st = staff.values.find { it.email == email }
        if (st != null && st.password == r.s("password")) {
            val t = newToken(); sessions[t] = Session(t, staffId = st.id)
            return ok(j("token" to t, "staff" to true))
        }
        val a = accountByEmail(email)?.takeIf { it.password == r.s("password") }
            ?: bad("invalid_credentials", "Wrong email or password")
        if (!a.active) throw HttpError(403, "inactive", "This account is disabled")
        if (!a.verified) throw HttpError(403, "email_not_verified", "Please verify your email first")
        return session(a)
    }
    private fun session(a: Account): Res {
        val t = newToken(); sessions[t] = Session(t, userId = a.id); a.lastLoginAt = Instant.now()
        return ok(j("token" to t, "user" to userJson(a), "memberships" to membershipsJson(a.id), "staff" to false))
    }

    private fun register(r: Req): Res {
        val email = r.s("email")?.trim()?.lowercase()
        if (!validEmail(email)) bad("validation", "Enter a valid email")
        checkPassword(r.s("password"))
        if (r.s("name").isNullOrBlank()) bad("validation", "Enter your name")
        if (accountByEmail(email) != null || staff.values.any { it.email == email }) throw HttpError(409, "email_taken", "This email is already registered")
        val a = accounts[seedUser(email!!, r.s("password")!!, r.s("name")!!.trim(), verified = false)]!!
        a.phone = r.s("phone"); a.address = r.s("address")
        sendVerification(a)
        return ok(j("ok" to true, "verification_sent" to true))
    }
    private fun verify(r: Req): Res {
        val a = verifyTokens.remove(r.query["token"] ?: "")?.let { accounts[it] } ?: return html("This link is invalid or was already used.")
        a.verified = true
        return html("Your email ${a.email} is verified. You can log in in the app.")
    }
    private fun forgot(r: Req): Res {
        accountByEmail(r.s("email"))?.let { a ->
            val t = Random.nextInt(100000, 999999).toString() + newToken().take(4)
            resetTokens[t] = a.id to Instant.now().plus(1, ChronoUnit.HOURS)
            mail(a.email, "Reset your DraveRen password", "Your password reset token is: $t\nIt works once, within one hour.")
        }
        return okDone()
    }
    private fun reset(r: Req): Res {
        val (uid, until) = resetTokens[r.s("token")?.trim() ?: ""] ?: bad("invalid_token", "This reset token is invalid or was already used")
        if (Instant.now().isAfter(until)) { resetTokens.remove(r.s("token")!!.trim()); bad("expired", "This reset token has expired") }
        checkPassword(r.s("password"))
        resetTokens.remove(r.s("token")!!.trim())
        accounts[uid]!!.password = r.s("password")!!
        sessions.values.removeIf { it.userId == uid }
        return okDone()
    }
    private fun updateMe(r: Req): Res {
        val a = user(r)
        if (r.s("name").isNullOrBlank()) bad("validation", "Enter your name")
        a.name = r.s("name")!!.trim(); a.phone = r.s("phone")?.trim()?.ifEmpty { null }; a.address = r.s("address")?.trim()?.ifEmpty { null }
        return ok(j("user" to userJson(a)))
    }
    private fun changePassword(r: Req): Res {
        val a = user(r)
        if (a.password != r.s("current")) bad("wrong_password", "The current password is wrong")
        checkPassword(r.s("new"))
        a.password = r.s("new")!!
        return okDone()
    }

    // ── SSO stand-in (instead of Google / Facebook) ────────────────────────
    /** Start URL: asks for the e-mail the provider would vouch for, then sends the browser to draveren://sso. */
    private fun ssoStart(r: Req): Res {
        val provider = r.segs[2]
        if (provider !in listOf("google", "facebook")) return Res(302, ByteArray(0), location = "draveren://sso?error=not_configured")
        val email = r.query["email"]?.trim()?.lowercase()
            ?: return html("<h3>Sign in with $provider (local stand-in)</h3><form method=get>Email <input name=email> " +
                "Name <input name=name> <button>Continue</button></form>")
        val target = when {
            !validEmail(email) -> "draveren://sso?error=no_email"
            staff.values.any { it.email == email } -> "draveren://sso?error=staff"
            else -> {
                if (accountByEmail(email) == null) seedUser(email, newToken(), r.query["name"]?.ifBlank { null } ?: email.substringBefore('@'))
                val code = newToken(); ssoCodes[code] = email to Instant.now().plus(10, ChronoUnit.MINUTES)
                "draveren://sso?code=$code"
            }
        }
        return Res(302, ByteArray(0), location = target)
    }
    private fun ssoExchange(r: Req): Res {
        val (email, until) = ssoCodes.remove(r.s("code") ?: "") ?: bad("invalid_code", "This sign-in link is invalid or was already used")
        if (Instant.now().isAfter(until)) bad("expired", "The sign-in took too long")
        val a = accountByEmail(email)!!
        if (!a.active) throw HttpError(403, "inactive", "This account is disabled")
        a.verified = true
        return session(a)
    }

    // ── Communities ────────────────────────────────────────────────────────
    fun roles(cid: Long, userId: Long): List<String> =
        members.values.filter { it.cid == cid && it.userId == userId && it.status == "active" }.map { it.role }
    /** The caller's roles in the community, narrowed to the acting role when the caller holds it. */
    private fun rolesIn(r: Req, c: Community): Set<String> {
        val held = roles(c.id, user(r).id).toSet()
        if (held.isEmpty()) forbidden()
        return if (r.acting != null && r.acting in held) setOf(r.acting) else held
    }
    private fun Set<String>.need(vararg any: String) { if (none { it in any }) forbidden() }
    private fun Set<String>.manager() = "head" in this || "admin" in this

    private fun createCommunity(r: Req): Res {
        val a = user(r)
        if (r.b("accept_terms") != true) bad("terms_required", "Accept the terms to start the free trial")
        if (r.s("name").isNullOrBlank()) bad("validation", "Enter the community name")
        val tz = r.s("timezone")?.trim().orEmpty()
        if (runCatching { ZoneId.of(tz) }.isFailure) bad("validation", "Unknown timezone $tz")
        val c = communities[seedCommunity(r.s("name")!!.trim(), a.id, tz)]!!
        c.location = r.s("location")?.trim().orEmpty()
        return ok(j("id" to c.id, "billing" to billingJson(c)))
    }

    private fun flatJson(f: Flat): JsonObject {
        val o = f.ownerUserId?.let { accounts[it] }
        return j("id" to f.id, "name" to f.name, "owner_name" to (o?.name ?: f.ownerName), "owner_phone" to (o?.phone ?: f.ownerPhone),
            "owner_email" to (o?.email ?: f.ownerEmail), "inform_before_entry" to f.informBeforeEntry, "instruction_note" to f.instructionNote)
    }
    private fun guestJson(g: Guest) = j("id" to g.id, "property_id" to g.propertyId, "property_name" to flats[g.propertyId]?.name,
        "guest_name" to g.guestName, "guest_phone" to g.guestPhone, "note" to g.note, "photo_required" to g.photoRequired,
        "valid_from" to g.validFrom, "valid_until" to g.validUntil, "is_active" to g.isActive)
    private fun memberJson(m: Member) = accounts[m.userId].let {
        j("id" to m.id, "user_id" to m.userId, "name" to it?.name, "email" to it?.email, "role" to m.role, "status" to m.status)
    }
    /** Flats the caller sees: all for guards and managers, their own for owners. */
    private fun visibleFlats(r: Req, c: Community, roles: Set<String>): List<Flat> {
        val all = flats.values.filter { it.cid == c.id }.sortedBy { it.name }
        return if (roles.manager() || "guard" in roles) all else all.filter { it.ownerUserId == user(r).id }
    }
    private fun gateIn(c: Community, id: Long?) = gates[id ?: -1]?.takeIf { it.cid == c.id }
    private fun flatIn(c: Community, id: Long?) = flats[id ?: -1]?.takeIf { it.cid == c.id }

    private fun communityRoute(r: Req): Res {
        val c = communities[r.ids.firstOrNull() ?: -1] ?: notFound("Community")
        val roles = rolesIn(r, c)
        if (r.method != "GET") writable(c)
        val id2 = r.ids.getOrNull(1)
        return when (r.key) {
            "GET /communities/#" -> ok(j("community" to j("id" to c.id, "name" to c.name, "location" to c.location,
                "timezone" to c.timezone, "photo_required" to c.photoRequired, "image_url" to communityImage(c),
                "guard_instructions" to c.guardInstructions)))
            "PUT /communities/#" -> {
                roles.need("head", "admin")
                if (r.s("name").isNullOrBlank()) bad("validation", "Enter the community name")
                val tz = r.s("timezone")?.trim() ?: c.timezone
                if (runCatching { ZoneId.of(tz) }.isFailure) bad("validation", "Unknown timezone $tz")
                c.name = r.s("name")!!.trim(); c.location = r.s("location")?.trim() ?: c.location; c.timezone = tz
                r.b("photo_required")?.let { c.photoRequired = it }
                okDone()
            }
            "PUT /communities/#/photo" -> { roles.need("head", "admin"); c.photo = image(r.body); c.photoVersion++; okDone() }
            "DELETE /communities/#/photo" -> { roles.need("head", "admin"); c.photo = null; okDone() }
            "GET /communities/#/bootstrap" -> ok(j(
                "gates" to gates.values.filter { it.cid == c.id }.sortedBy { it.name }.map { j("id" to it.id, "name" to it.name, "type" to it.type) },
                "properties" to visibleFlats(r, c, roles).map(::flatJson), "photo_required" to c.photoRequired,
                "pre_approved" to guests.values.filter { it.cid == c.id && it.isActive }.map(::guestJson),
                "billing" to j("blocked" to blocked(c), "status" to status(c),
                    "warning" to if (blocked(c)) "New visits cannot upload: the community subscription is ${status(c).replace('_', ' ')}." else null),
            ))
            "GET /communities/#/billing" -> ok(j("billing" to billingJson(c)))
            "GET /communities/#/stats" -> stats(c)
            "GET /communities/#/directory" -> ok(j("directory" to j(
                "community" to j("id" to c.id, "name" to c.name, "guard_instructions" to c.guardInstructions),
                "contacts" to members.values.filter { it.cid == c.id && it.status == "active" && it.role in listOf("head", "admin", "guard") }
                    .sortedBy { listOf("head", "admin", "guard").indexOf(it.role) }.mapNotNull { m ->
                        accounts[m.userId]?.let { j("name" to it.name, "phone" to it.phone, "role" to m.role, "avatar_url" to avatarUrl(it)) }
                    },
                "properties" to visibleFlats(r, c, roles).map(::flatJson),
            )))
            "GET /communities/#/gates" -> ok(j("gates" to gates.values.filter { it.cid == c.id }.sortedBy { it.name }
                .map { j("id" to it.id, "name" to it.name, "type" to it.type) }))
            "POST /communities/#/gates", "PUT /communities/#/gates/#" -> {
                roles.need("head", "admin")
                val name = r.s("name")?.trim()?.ifEmpty { null } ?: bad("validation", "Gate name is required")
                val type = r.s("type") ?: "both"
                if (type !in listOf("entry", "exit", "both")) bad("validation", "Gate type must be entry, exit or both")
                if (id2 == null) ok(j("id" to seedGate(c.id, name, type)))
                else (gateIn(c, id2) ?: notFound("Gate")).let { it.name = name; it.type = type; okDone() }
            }
            "DELETE /communities/#/gates/#" -> { roles.need("head", "admin"); gates.remove((gateIn(c, id2) ?: notFound("Gate")).id); okDone() }
            "GET /communities/#/properties" -> {
                val q = r.query["q"]?.trim().orEmpty()
                val key = q.filter { it != '-' && it != ' ' && it != '/' }
                ok(j("properties" to visibleFlats(r, c, roles).filter { f ->
                    q.isEmpty() || f.name.contains(q, true) || (f.ownerUserId?.let { accounts[it]?.name } ?: f.ownerName ?: "").contains(q, true) ||
                        (key.isNotEmpty() && f.name.filter { it != '-' && it != ' ' && it != '/' }.contains(key, true))
                }.map(::flatJson)))
            }
            "POST /communities/#/properties", "PUT /communities/#/properties/#" -> saveFlat(r, c, roles, id2)
            "GET /communities/#/members" -> { roles.need("head", "admin")
                ok(j("members" to members.values.filter { it.cid == c.id && it.status == "active" }.map(::memberJson))) }
            "POST /communities/#/members", "POST /communities/#/admins" -> {
                roles.need("head", "admin")
                val role = if (r.segs[2] == "admins") { roles.need("head"); "admin" } else r.s("role") ?: ""
                if (role !in listOf("admin", "guard", "owner", "resident")) bad("validation", "Unknown role $role")
                val a = accountByEmail(r.s("email")) ?: throw HttpError(404, "user_not_found", "No registered account has this email")
                if (role in roles(c.id, a.id)) throw HttpError(409, "already_member", "${a.name} already has this role")
                seedMember(c.id, a.id, role); okDone()
            }
            "DELETE /communities/#/members/#" -> {
                roles.need("head", "admin")
                val m = members[id2 ?: -1]?.takeIf { it.cid == c.id && it.status == "active" } ?: notFound("Member")
                if (m.role == "head") bad("head_cannot_be_removed", "Hand the head role over before removing the head")
                if (m.role == "admin" && "head" !in roles) forbidden()
                m.status = "terminated"; okDone()
            }
            "POST /communities/#/transfer-head" -> {
                roles.need("head")
                val to = r.l("user_id") ?: bad("validation", "Choose the new head")
                if (roles(c.id, to).isEmpty()) bad("not_member", "The new head must be a member of the community")
                members.values.filter { it.cid == c.id && it.role == "head" && it.status == "active" }.forEach { it.role = "admin" }
                members.values.find { it.cid == c.id && it.userId == to && it.role == "admin" && it.status == "active" }?.let { it.role = "head" }
                    ?: seedMember(c.id, to, "head")
                okDone()
            }
            "GET /communities/#/guests" -> { roles.need("head", "admin", "owner", "guard")
                val mine = visibleFlats(r, c, roles).map { it.id }.toSet()
                ok(j("guests" to guests.values.filter { it.cid == c.id && it.propertyId in mine }.map(::guestJson))) }
            "POST /communities/#/guests", "PUT /communities/#/guests/#" -> saveGuest(r, c, roles, id2)
            "DELETE /communities/#/guests/#" -> {
                val g = guests[id2 ?: -1]?.takeIf { it.cid == c.id } ?: notFound("Guest")
                if (!roles.manager() && flats[g.propertyId]?.ownerUserId != user(r).id) forbidden()
                guests.remove(g.id); okDone()
            }
            "GET /communities/#/visits" -> listVisits(r, c, roles)
            "POST /communities/#/sync" -> { roles.need("guard", "head", "admin"); sync(r, c) }
            else -> notFound("Path /${r.segs.joinToString("/")}")
        }
    }

    private fun saveFlat(r: Req, c: Community, roles: Set<String>, id: Long?): Res {
        val f = id?.let { flatIn(c, it) ?: notFound("Flat") }
        if (!roles.manager()) {
            // An owner may change only the guards' instructions of their own flat.
            if (f == null || "owner" !in roles || f.ownerUserId != user(r).id) forbidden()
            f.instructionNote = r.s("instruction_note"); r.b("inform_before_entry")?.let { f.informBeforeEntry = it }
            return okDone()
        }
        val name = r.s("name")?.trim()?.ifEmpty { null } ?: bad("validation", "Property name is required")
        if (flats.values.any { it.cid == c.id && it.id != id && it.name.equals(name, true) }) throw HttpError(409, "duplicate", "Flat $name already exists")
        val ownerEmail = r.s("owner_email")?.trim()?.ifEmpty { null }
        val owner = ownerEmail?.let { accountByEmail(it) }
        val flat = f ?: Flat(nextId(), c.id, name).also { flats[it.id] = it }
        flat.name = name; flat.ownerUserId = owner?.id; flat.ownerEmail = ownerEmail
        flat.ownerName = r.s("owner_name")?.trim()?.ifEmpty { null }; flat.ownerPhone = r.s("owner_phone")?.trim()?.ifEmpty { null }
        flat.informBeforeEntry = r.b("inform_before_entry") ?: false; flat.instructionNote = r.s("instruction_note")
        if (owner != null && "owner" !in roles(c.id, owner.id)) seedMember(c.id, owner.id, "owner")
        return ok(j("id" to flat.id))
    }

    private fun saveGuest(r: Req, c: Community, roles: Set<String>, id: Long?): Res {
        val flat = flatIn(c, r.l("property_id")) ?: bad("validation", "Select the property")
        if (!roles.manager() && !("owner" in roles && flat.ownerUserId == user(r).id)) forbidden()
        val name = r.s("guest_name")?.trim()?.ifEmpty { null } ?: bad("validation", "Guest name is required")
        val g = id?.let { guests[it]?.takeIf { g -> g.cid == c.id } ?: notFound("Guest") }
            ?: Guest(nextId(), c.id, flat.id, name, null, null, true, null, null, true).also { guests[it.id] = it }
        g.propertyId = flat.id; g.guestName = name; g.guestPhone = r.s("guest_phone"); g.note = r.s("note")
        g.photoRequired = r.b("photo_required") ?: true; g.validFrom = r.s("valid_from"); g.validUntil = r.s("valid_until")
        g.isActive = r.b("is_active") ?: true
        return ok(j("id" to g.id))
    }

    private fun stats(c: Community): Res {
        val zone = runCatching { ZoneId.of(c.timezone) }.getOrDefault(ZoneOffset.UTC)
        val today = LocalDate.now(zone)
        val vs = visits.values.filter { it.cid == c.id }
        val open = vs.filter { it.exitAtUtc == null }
        return ok(j("stats" to j(
            "today" to vs.count { runCatching { Instant.parse(it.entryAtUtc).atZone(zone).toLocalDate() == today }.getOrDefault(false) },
            "inside" to open.count { !isOut(it) }, "temp_out" to open.count { isOut(it) },
            "flats" to flats.values.count { it.cid == c.id },
            "guards" to members.values.count { it.cid == c.id && it.role == "guard" && it.status == "active" },
            "guests" to guests.values.count { it.cid == c.id && it.isActive },
        )))
    }

    // ── Visits ─────────────────────────────────────────────────────────────
    private fun isOut(v: Visit) = v.exitAtUtc == null && v.movements.maxByOrNull { it.atUtc }?.kind == "out"
    private fun visitJson(v: Visit) = j(
        "id" to v.id, "client_uuid" to v.clientUuid, "slip_code" to v.slipCode, "property_id" to v.propertyId,
        "property_name" to flats[v.propertyId]?.name, "visitor_name" to v.visitorName, "guests" to v.guests,
        "visitor_address" to v.address, "visitor_phone" to v.phone, "visitor_email" to v.email, "purpose" to v.purpose,
        "declared_items" to v.declaredItems, "entry_gate_id" to v.entryGateId, "entry_gate_name" to gates[v.entryGateId]?.name,
        "entry_at_utc" to v.entryAtUtc, "exit_gate_id" to v.exitGateId, "exit_gate_name" to v.exitGateId?.let { gates[it]?.name },
        "exit_at_utc" to v.exitAtUtc,
        "movements" to v.movements.sortedBy { it.atUtc }.map { j("kind" to it.kind, "gate_name" to gates[it.gateId]?.name, "at_utc" to it.atUtc) },
        "is_out" to isOut(v), "has_photo" to (v.photo != null),
    )

    /** Search (visitor, guests, slip, flat, purpose), open-only and pages of 20, newest first; owners see their flats' visits. */
    private fun listVisits(r: Req, c: Community, roles: Set<String>): Res {
        val q = r.query["q"]?.trim().orEmpty()
        val page = (r.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val mine = visibleFlats(r, c, roles).map { it.id }.toSet()
        val all = visits.values.filter { v ->
            v.cid == c.id && v.propertyId in mine && (r.query["open"] != "1" || v.exitAtUtc == null) &&
                (q.isEmpty() || listOf(v.visitorName, v.slipCode, flats[v.propertyId]?.name ?: "", v.purpose).any { it.contains(q, true) } ||
                    v.guests.any { it.contains(q, true) })
        }.sortedWith(compareByDescending<Visit> { it.entryAtUtc }.thenByDescending { it.id })
        val rows = all.drop((page - 1) * 20).take(20)
        return ok(j("visits" to rows.map(::visitJson), "page" to page, "has_more" to (all.size > page * 20)))
    }

    private fun slipCode(): String {
        val letters = Random.nextInt(3, 8)
        return (List(letters) { "ABCDEFGHJKLMNPQRSTUVWXYZ".random() } + List(10 - letters) { "23456789".random() }).shuffled().joinToString("")
    }
    private fun item(uuid: String?, status: String, vararg more: Pair<String, Any?>) = j("client_uuid" to uuid, "status" to status, *more)
    private fun itemError(uuid: String?, code: String, msg: String) = item(uuid, "error", "error" to j("code" to code, "message" to msg))

    /** Uploads visits (photo inline, Base64), then movements, then exits (a step-out precedes the exit it rides with); each item answered ok / duplicate / error. */
    private fun sync(r: Req, c: Community): Res {
        val guard = user(r)
        fun arr(k: String) = (r.json[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
        fun JsonObject.l(k: String) = s(k)?.toLongOrNull()
        val byUuid = { u: String? -> visits.values.find { it.cid == c.id && it.clientUuid == u } }
        val visitItems = arr("visits").map { v ->
            val uuid = v.s("client_uuid")
            val existing = byUuid(uuid)
            when {
                uuid.isNullOrBlank() -> itemError(uuid, "validation", "client_uuid is required")
                existing != null -> item(uuid, "duplicate", "id" to existing.id, "slip_code" to existing.slipCode)
                v.s("visitor_name").isNullOrBlank() -> itemError(uuid, "validation", "Visitor name is required")
                flatIn(c, v.l("property_id")) == null -> itemError(uuid, "unknown_property", "The flat is not in this community")
                gateIn(c, v.l("entry_gate_id")) == null -> itemError(uuid, "unknown_gate", "The entry gate is not in this community")
                runCatching { Instant.parse(v.s("entry_at_utc")) }.isFailure -> itemError(uuid, "validation", "Entry time is not a UTC time")
                c.photoRequired && v.s("photo").isNullOrBlank() -> itemError(uuid, "photo_required", "This community requires a visitor photo")
                else -> {
                    val photo = v.s("photo")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() ?: ByteArray(0) }
                    if (photo != null && photo.isEmpty()) itemError(uuid, "bad_photo", "The photo could not be read")
                    else {
                        var code = v.s("slip_code")?.trim()?.uppercase().orEmpty()
                        while (code.isEmpty() || visits.values.any { it.cid == c.id && it.slipCode == code }) code = slipCode()
                        val guests = (v["guests"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null } } ?: emptyList()
                        val nv = Visit(nextId(), c.id, uuid, code, v.l("property_id")!!, v.s("visitor_name")!!.trim(), guests,
                            v.s("visitor_address").orEmpty(), v.s("visitor_phone").orEmpty(), v.s("visitor_email").orEmpty(),
                            v.s("purpose").orEmpty(), v.s("declared_items").orEmpty(), v.l("entry_gate_id")!!, v.s("entry_at_utc")!!,
                            photo, v.l("pre_approved_guest_id"), guard.id)
                        visits[nv.id] = nv
                        item(uuid, "ok", "id" to nv.id, "slip_code" to code)
                    }
                }
            }
        }
        val moveItems = arr("movements").map { m ->
            val uuid = m.s("client_uuid")
            val v = m.s("visit_client_uuid")?.let { byUuid(it) } ?: visits[m.l("visit_id") ?: -1]?.takeIf { it.cid == c.id }
            when {
                uuid.isNullOrBlank() -> itemError(uuid, "validation", "client_uuid is required")
                visits.values.any { vv -> vv.movements.any { it.uuid == uuid } } -> item(uuid, "duplicate")
                v == null -> itemError(uuid, "not_found", "The visit is not on the server yet")
                v.exitAtUtc != null -> itemError(uuid, "visit_closed", "The visitor has already left")
                m.s("kind") !in listOf("in", "out") -> itemError(uuid, "validation", "Movement kind must be in or out")
                gateIn(c, m.l("gate_id")) == null -> itemError(uuid, "unknown_gate", "The gate is not in this community")
                else -> { v.movements += Movement(uuid, m.s("kind")!!, m.l("gate_id")!!, m.s("at_utc") ?: Instant.now().toString()); item(uuid, "ok", "visit_id" to v.id) }
            }
        }
        val exitItems = arr("exits").map { e ->
            val uuid = e.s("client_uuid"); val v = byUuid(uuid)
            when {
                v == null -> itemError(uuid, "not_found", "No visit with this client_uuid")
                v.exitAtUtc != null -> item(uuid, "duplicate", "id" to v.id)
                gateIn(c, e.l("exit_gate_id")) == null -> itemError(uuid, "unknown_gate", "The exit gate is not in this community")
                else -> { v.exitGateId = e.l("exit_gate_id"); v.exitAtUtc = e.s("exit_at_utc") ?: Instant.now().toString(); item(uuid, "ok", "id" to v.id) }
            }
        }
        return ok(j("results" to j("visits" to j("items" to visitItems), "exits" to j("items" to exitItems)), "movement_results" to moveItems))
    }

    private fun visitRoute(r: Req): Res {
        val v = visits[r.ids.firstOrNull() ?: -1] ?: notFound("Visit")
        val c = communities[v.cid]!!
        val roles = rolesIn(r, c)
        if (!roles.manager() && "guard" !in roles && flats[v.propertyId]?.ownerUserId != user(r).id) forbidden()
        return when (r.key) {
            "GET /visits/#/photo" -> {
                val p = v.photo ?: notFound("Photo")
                Res(200, if (r.query["thumb"] == "1") thumb(p) else p, "image/jpeg")
            }
            "POST /visits/#/exit" -> {
                roles.need("guard", "head", "admin"); writable(c)
                if (v.exitAtUtc != null) throw HttpError(409, "already_exited", "The visitor has already left")
                v.exitGateId = (gateIn(c, r.l("gate_id")) ?: bad("unknown_gate", "The exit gate is not in this community")).id
                v.exitAtUtc = r.s("at_utc") ?: Instant.now().toString()
                okDone()
            }
            "POST /visits/#/email" -> {
                val to = r.s("to")?.trim()
                if (!validEmail(to)) bad("validation", "Enter a valid email")
                val zone = runCatching { ZoneId.of(c.timezone) }.getOrDefault(ZoneOffset.UTC)
                val lines = listOf("Slip code" to v.slipCode, "Community" to c.name, "Visitor" to v.visitorName,
                    "Guests" to v.guests.joinToString(", "), "Visiting" to (flats[v.propertyId]?.name ?: ""), "Purpose" to v.purpose,
                    "Entry" to "${Instant.parse(v.entryAtUtc).atZone(zone).toLocalDateTime().withNano(0)} (${c.timezone})",
                    "Entry gate" to (gates[v.entryGateId]?.name ?: ""), "Exit" to (v.exitAtUtc ?: ""))
                mail(to!!, "Visitor slip ${v.slipCode} - ${c.name}", lines.filter { it.second.isNotBlank() }.joinToString("\n") { "${it.first}: ${it.second}" })
                okDone()
            }
            else -> notFound("Path /${r.segs.joinToString("/")}")
        }
    }

    // ── Media ──────────────────────────────────────────────────────────────
    /** Uploaded image bytes; an empty upload is refused. */
    private fun image(b: ByteArray): ByteArray = if (b.isEmpty()) bad("validation", "The photo is empty") else b
    private fun media(r: Req): Res {
        val id = r.segs[2].removeSuffix(".jpg").toLongOrNull() ?: notFound("Photo")
        val bytes = if (r.segs[1] == "users") accounts[id]?.photo else communities[id]?.photo
        return Res(200, bytes ?: notFound("Photo"), "image/jpeg")
    }
    /** A JPEG at most 240 px on its longer side; bytes no image reader understands are sent as they are. */
    private fun thumb(p: ByteArray): ByteArray {
        val img = runCatching { ImageIO.read(p.inputStream()) }.getOrNull() ?: return p
        val k = 240.0 / maxOf(img.width, img.height)
        if (k >= 1) return p
        val t = BufferedImage((img.width * k).toInt().coerceAtLeast(1), (img.height * k).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
        t.createGraphics().apply { drawImage(img, 0, 0, t.width, t.height, null); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(t, "jpg", it) }.toByteArray()
    }

    private fun latestRelease(): Res {
        val p = release?.split(':', limit = 3)?.takeIf { it.size == 3 }
        return ok(j("release" to p?.let { j("version_name" to it[0], "version_code" to it[1].toLong(), "url" to it[2], "notes" to "", "size_bytes" to null) }))
    }

    // ── Staff back office ──────────────────────────────────────────────────
    private fun staffRoute(r: Req): Res {
        val st = staffOf(r)
        val seeAll = st.role == "super_admin"
        fun conf(v: String?) = if (seeAll) v else null
        fun matches(q: String?, vararg texts: String?) = q.isNullOrBlank() || texts.any { it?.contains(q.trim(), true) == true }
        fun personRow(a: Account): JsonObject {
            val ms = members.values.filter { it.userId == a.id && it.status == "active" }
            return j("id" to a.id, "name" to a.name, "email" to conf(a.email), "phone" to conf(a.phone), "avatar_url" to avatarUrl(a),
                "role" to ms.firstOrNull()?.role, "roles" to ms.map { it.role }.distinct(), "communities" to ms.map { it.cid }.distinct().size,
                "community" to ms.firstOrNull()?.let { communities[it.cid]?.name })
        }
        fun visitRow(v: Visit) = j("id" to v.id, "visitor" to v.visitorName, "type" to if (v.preApprovedGuestId != null) "pre-approved" else "walk-in",
            "unit" to flats[v.propertyId]?.name, "community" to communities[v.cid]?.name, "community_id" to v.cid,
            "arrived" to v.entryAtUtc, "closed" to v.exitAtUtc, "expected" to null,
            "status" to if (v.exitAtUtc != null) "left" else if (isOut(v)) "out" else "inside", "cancelled" to false)
        fun communityRow(c: Community) = j("id" to c.id, "name" to c.name, "status" to status(c), "city" to c.location,
            "address" to c.location, "timezone" to c.timezone, "image_url" to communityImage(c), "plan_name" to if (c.paid) "Paid" else "Free trial",
            "resident_count" to members.values.filter { it.cid == c.id && it.status == "active" && it.role in listOf("owner", "resident") }.map { it.userId }.distinct().size,
            "guard_count" to members.values.count { it.cid == c.id && it.status == "active" && it.role == "guard" },
            "visits_30d" to visits.values.count { it.cid == c.id && runCatching { Instant.parse(it.entryAtUtc).isAfter(Instant.now().minus(30, ChronoUnit.DAYS)) }.getOrDefault(false) })
        val id = r.ids.firstOrNull()
        return when (r.key) {
            "GET /staff/me" -> ok(j("staff" to j("id" to st.id, "name" to st.name, "email" to st.email, "role" to st.role)))
            "GET /staff/stats" -> ok(j("stats" to j("communities" to communities.size,
                "trial" to communities.values.count { status(it) == "trial" }, "past_due" to communities.values.count { status(it) == "past_due" },
                "suspended" to communities.values.count { status(it) == "suspended" }, "people" to accounts.size,
                "properties" to flats.size, "visits_today" to visits.values.count { it.entryAtUtc.startsWith(LocalDate.now(ZoneOffset.UTC).toString()) })))
            "GET /staff/communities" -> ok(j("communities" to communities.values.filter {
                matches(r.query["q"], it.name, it.location) && (r.query["status"].isNullOrEmpty() || status(it) == r.query["status"])
            }.sortedBy { it.name }.map(::communityRow)))
            "GET /staff/communities/#" -> {
                val c = communities[id] ?: notFound("Community")
                val head = members.values.find { it.cid == c.id && it.role == "head" && it.status == "active" }?.let { accounts[it.userId] }
                ok(JsonObject(communityRow(c) + j(
                    "operation" to j("units" to flats.values.count { it.cid == c.id }, "plan" to if (c.paid) "Paid" else "Free trial",
                        "status" to status(c), "trial_ends" to c.trialEndsAt.toString(), "activated_at" to c.createdAt.toString(),
                        "closed_at" to c.pausedAt?.toString(), "close_reason" to c.pausedAt?.let { "Paused by staff" }, "close_requester" to null),
                    "billing" to j("terminated_at" to null), "prefixes" to emptyList<Any>(),
                    "head" to head?.let { j("id" to it.id, "name" to it.name, "email" to conf(it.email), "phone" to conf(it.phone)) },
                    "properties" to flats.values.filter { it.cid == c.id }.sortedBy { it.name }.map { f ->
                        JsonObject(flatJson(f) + j("owner_user_id" to f.ownerUserId)) },
                    "members" to members.values.filter { it.cid == c.id && it.status == "active" }.map(::memberJson),
                )))
            }
            "POST /staff/communities/#/suspend" -> { (communities[id] ?: notFound("Community")).let { if (it.pausedAt == null) it.pausedAt = Instant.now() }
                sessions.values.removeIf { s -> s.userId != null && roles(id!!, s.userId).contains("guard") }; okDone() }
            "POST /staff/communities/#/reinstate" -> { (communities[id] ?: notFound("Community")).pausedAt = null; okDone() }
            "GET /staff/people" -> ok(j("people" to accounts.values.filter { a ->
                matches(r.query["q"], a.name, a.email, a.phone) && (r.query["role"].isNullOrEmpty() ||
                    members.values.any { it.userId == a.id && it.status == "active" && it.role == r.query["role"] })
            }.sortedBy { it.name }.take(r.query["per_page"]?.toIntOrNull() ?: 100).map(::personRow)))
            "GET /staff/people/#" -> {
                val a = accounts[id] ?: notFound("User")
                val ms = members.values.filter { it.userId == a.id && it.status == "active" }
                val owned = flats.values.filter { it.ownerUserId == a.id }
                ok(JsonObject(personRow(a) + j("active" to a.active, "is_active" to a.active, "phone1" to conf(a.phone), "email_id" to conf(a.email),
                    "property" to owned.firstOrNull()?.name, "last_login_at" to a.lastLoginAt?.toString(),
                    "activity" to j("last_login_at" to a.lastLoginAt?.epochSecond),
                    "memberships" to ms.map { m -> j("community_id" to m.cid, "community" to communities[m.cid]?.name, "role" to m.role,
                        "flat_no" to owned.firstOrNull { it.cid == m.cid }?.name, "is_primary" to (m == ms.first())) },
                    "properties" to owned.map { j("id" to it.id, "flat_no" to it.name, "community" to communities[it.cid]?.name) })))
            }
            "GET /staff/properties" -> ok(j("properties" to flats.values.filter { f ->
                matches(r.query["q"], f.name, communities[f.cid]?.name, f.ownerUserId?.let { accounts[it]?.name } ?: f.ownerName)
            }.sortedBy { it.name }.take(r.query["per_page"]?.toIntOrNull() ?: 100).map { f ->
                JsonObject(flatJson(f) + j("community" to communities[f.cid]?.name, "community_id" to f.cid, "owner_user_id" to f.ownerUserId)) }))
            "GET /staff/visits" -> ok(j("visits" to visits.values.filter { v ->
                (r.query["community_id"] == null || v.cid.toString() == r.query["community_id"]) &&
                    matches(r.query["q"], v.visitorName, v.slipCode, flats[v.propertyId]?.name, v.purpose, *v.guests.toTypedArray())
            }.sortedByDescending { it.entryAtUtc }.take(100).map(::visitRow)))
            "GET /staff/visits/#" -> ok(visitRow(visits[id] ?: notFound("Visit")))
            else -> notFound("Path /${r.segs.joinToString("/")}")
        }
    }
}

/** JSON object from pairs; values may be JSON, text, numbers, booleans, lists, maps or null. */
internal fun j(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to jv(it.second) })
private fun jv(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::jv))
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to jv(it.value) })
    else -> JsonPrimitive(v.toString())
}
