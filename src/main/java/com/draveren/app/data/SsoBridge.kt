package com.draveren.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide hand-off for the Google / Facebook sign-in round trip.
 *
 * A `draveren://sso?code=…` (or `?error=…`) link is passed to [deliver],
 * which publishes the parsed result on [incoming] until [consume] clears it.
 */
object SsoBridge {
    private val _incoming = MutableStateFlow<SsoResult?>(null)
    val incoming: StateFlow<SsoResult?> = _incoming

    /** Parses and publishes a deep-link [url]; returns true if it was an SSO link. */
    fun deliver(url: String): Boolean {
        if (!url.startsWith("draveren://sso")) return false
        val query = url.substringAfter('?', "")
        val params = query.split('&').mapNotNull { part ->
            part.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }.toMap()
        _incoming.value = SsoResult(
            code = params["code"],
            error = params["error"] ?: if (params["code"] == null) "cancelled" else null,
        )
        return true
    }

    fun consume() { _incoming.value = null }

    /** Maps a server error code to a short, human message for the sign-in screen. */
    fun message(error: String): String = when (error) {
        "cancelled" -> "Sign-in was cancelled."
        "expired" -> "The sign-in took too long. Please try again."
        "no_email" -> "Your account did not share a verified email address."
        "inactive" -> "This account is disabled."
        "staff" -> "This email belongs to a back-office account. Use the website back office."
        "not_configured" -> "Google / Facebook sign-in is not set up on this server yet."
        else -> "Sign-in failed. Please try again."
    }
}
