package com.draveren.app.staff

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.draveren.android.MainActivity
import com.draveren.app.AppTest
import com.draveren.app.Stub
import com.draveren.app.data.AppGraph
import com.draveren.stub.Visit
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.annotation.Config

/** Jobs 22–26: the staff back office, from MainActivity against the stub. */
@Config(qualifiers = "w411dp-h2000dp")
class StaffLookTmpTest : AppTest() {
    /** Unique in this test JVM, so lists searched by it hold only this test's records. */
    private val tag = Stub.email("z").substringBefore('@')
    private val headEmail = Stub.email("head")

    private fun tap(text: String, substring: Boolean = false) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring) and hasClickAction() and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text, substring) and hasClickAction() and !hasSetTextAction())[0].apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun type(label: String, value: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    private fun shows(vararg texts: String, substring: Boolean = false) = texts.forEach { waitForText(it, substring) }
    private fun gone(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }
    private fun back() = compose.onNode(hasContentDescription("Back")).performClick()

    /** A staff account of [role] signed in, and the app opened on the back office home. */
    private fun openStaff(role: String = "super_admin") {
        val email = Stub.email("staff")
        stub.seedStaff(email, "secret1", "Sam Staffer", role)
        signIn(email, "secret1"); app = launch()
    }
    private var app: ActivityScenario<MainActivity>? = null
    @After fun close() { app?.close() }

    /** "Oak <tag>" (head Hana, owner Olga of flat A-1, guard Gus, two visits) and a paused "Elm <tag>" (one visit). */
    private fun seed(): Pair<Long, Long> {
        val head = stub.seedUser(headEmail, "secret1", "Hana Head $tag")
        val owner = stub.seedUser(Stub.email("own"), "secret1", "Olga Owner $tag").also { stub.accounts[it]!!.phone = "555-0101" }
        val guard = stub.seedUser(Stub.email("gd"), "secret1", "Gus Guard $tag")
        val oak = stub.seedCommunity("Oak $tag", head)
        val elm = stub.seedCommunity("Elm $tag", head).also { stub.communities[it]!!.pausedAt = java.time.Instant.now() }
        val flat = stub.seedFlat(oak, "A-1 $tag", owner)
        stub.seedMember(oak, guard, "guard")
        val gate = stub.seedGate(oak, "Main", "both")
        for ((cid, visitor) in listOf(oak to "Vera $tag", oak to "Vic $tag", elm to "Eli $tag")) {
            val id = 800_000L + stub.visits.size
            stub.visits[id] = Visit(id, cid, "u$id", "S$id", flat, visitor, emptyList(), "", "", "", "Guest", "", gate,
                "2026-01-01T10:00:00Z", null, null, guard)
        }
        return oak to elm
    }

    /** A write by the head of [cid] (rename), answered with its HTTP status. */
    private fun headWrite(cid: Long): Int {
        fun call(method: String, path: String, body: String, token: String? = null) =
            (URL(stub.baseUrl + path).openConnection() as HttpURLConnection).run {
                requestMethod = method; doOutput = true; setRequestProperty("Content-Type", "application/json")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                outputStream.use { it.write(body.toByteArray()) }
                responseCode to ((if (responseCode < 400) inputStream else errorStream).bufferedReader().readText())
            }
        val token = Regex("\"token\":\"(\\w+)\"").find(call("POST", "/auth/login", """{"email":"$headEmail","password":"secret1"}""").second)!!.groupValues[1]
        return call("PUT", "/communities/$cid", """{"name":"Oak $tag"}""", token).first
    }

    private fun dump(n: String) { compose.waitForIdle(); Thread.sleep(1500); compose.waitForIdle(); val r = compose.onAllNodes(androidx.compose.ui.test.isRoot()); println("=== $n"); repeat(r.fetchSemanticsNodes().size) { i -> r[i].fetchSemanticsNode().let { fun walk(x: androidx.compose.ui.semantics.SemanticsNode, d: Int) { val t = x.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.joinToString(" | "); if (t != null) println("  ".repeat(d) + t); x.children.forEach { c -> walk(c, d + 1) } }; walk(it, 0) } } }
    @Test fun look() {
        seed(); openStaff("support"); shows("Welcome, Sam"); dump("home")
        tap("Communities"); type("Search communities…", "Oak $tag"); tap("Oak $tag", substring = true); shows("At a glance"); dump("community")
        tap("A-1 $tag", substring = true); shows("Active account"); dump("person")
        back(); back(); back(); tap("People"); type("Search users…", tag); shows("Olga Owner $tag"); dump("people")
        back(); tap("Properties"); type("Search properties…", tag); shows("Oak $tag"); dump("props")
        back(); tap("Visits"); shows("Vera $tag"); tap("Vera $tag", substring = true); shows("Details"); dump("visit")
    }
}
