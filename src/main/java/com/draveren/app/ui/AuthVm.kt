/*
 * Holds the Compose-observable form fields for the sign-in screens and sends each auth action
 * through AppGraph. Each action first checks its fields locally; on a failed check it sets error
 * and returns without a network call. Otherwise it makes the call inside the inherited run block
 * and invokes the caller's callback only if the call returns without throwing. SSO takes two
 * steps: startSso opens the browser, and finishSso later exchanges the returned code.
 */
package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.draveren.app.data.ApiException
import com.draveren.app.data.AppGraph
import com.draveren.app.data.SsoBridge
import com.draveren.app.data.SsoResult
import com.draveren.app.platform.openInBrowser

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Login / register / verification / password-reset / SSO. */
class AuthVm : BaseVm() {
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var name by mutableStateOf("")
    var phone by mutableStateOf("")
    var address by mutableStateOf("")
    var token by mutableStateOf("")          // reset token
    var newPassword by mutableStateOf("")
    var providers by mutableStateOf<List<String>>(emptyList())

    fun loadProviders() {
        scope.launch {
            // Any failure to fetch providers leaves an empty list instead of setting error.
            providers = try { AppGraph.api.ssoProviders() } catch (e: Exception) { emptyList() }
        }
    }

    fun startSso(provider: String) {
        error = null
        // This message is set before the browser opens, so it is already showing when the user
        // comes back.
        info = "Finish signing in in your browser. You will come back here automatically."
        openInBrowser(AppGraph.api.ssoStartUrl(provider))
    }

    /**
     * Trade the SSO code the browser redirected back with for a session.
     * The pending result is consumed first so it is only handled once.
     */
    fun finishSso(result: SsoResult, onSuccess: () -> Unit) {
        // The result is consumed before its code is checked, so an error result is not handled
        // again either.
        SsoBridge.consume()
        val code = result.code
        if (code == null) {
            info = null
            error = SsoBridge.message(result.error ?: "")
            return
        }
        run {
            AppGraph.auth.loginWithSso(code, "mobile")
            onSuccess()
        }
    }

    fun login(onSuccess: () -> Unit, onUnverified: (String) -> Unit) {
        if (email.isBlank() || password.isBlank()) { error = "Enter email and password"; return }
        run {
            try {
                AppGraph.auth.login(email, password, "mobile")
                onSuccess()
            } catch (e: ApiException) {
                // The match ignores case and checks both the code and the message, so a code such
                // as EMAIL_NOT_VERIFIED goes to onUnverified with the trimmed email. Any other
                // ApiException is rethrown to run.
                if (e.code.contains("verif", true) || (e.message.orEmpty()).contains("verif", true))
                    onUnverified(email.trim()) else throw e
            }
        }
    }

    fun register(onDone: (String) -> Unit) {
        // The password needs at least 7 characters, so a 6-character password is rejected here.
        if (email.isBlank() || password.length < 7 || name.isBlank()) {
            error = "Name, email and a password of at least 7 characters are required"; return
        }
        run {
            // Blank phone and address values are sent as null.
            AppGraph.api.register(email.trim(), password, name.trim(),
                phone.ifBlank { null }, address.ifBlank { null })
            onDone(email.trim())
        }
    }

    /**
     * Unlike the other actions, this one returns run's Job to the caller.
     */
    fun resend(emailAddr: String): Job = run {
        AppGraph.api.resendVerification(emailAddr)
        info = "Verification email sent. Open the link in the email, then log in."
    }

    fun forgot() {
        if (email.isBlank()) { error = "Enter your email"; return }
        run { AppGraph.api.forgot(email.trim());
            info = "If the email exists, a reset link/token was sent. Paste the token below with a new password." }
    }

    fun reset(onDone: () -> Unit) {
        // The new password has the same 7-character minimum as register.
        if (token.isBlank() || newPassword.length < 7) { error = "Token and a new password (7+ characters) are required"; return }
        run { AppGraph.api.reset(token.trim(), newPassword); onDone() }
    }
}
