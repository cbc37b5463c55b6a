/*
 * Builds the Compose screens for signing in: log in, register, the email verification prompt,
 * password reset and server URL settings. Each screen keeps one view model through rememberVm and
 * binds its fields to VoiceField inputs. It passes success callbacks that move the user on through
 * Nav. Provider sign-in results arrive on SsoBridge.incoming. Log in finishes them, while Register
 * pops itself so that Log in, the screen beneath, can finish them.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.draveren.app.data.AppGraph
import com.draveren.app.data.DEFAULT_BASE_URL
import com.draveren.app.data.SsoBridge

@Composable
fun LoginScreen(nav: Nav, session: Session) {
    // The view model outlives recomposition, so loadProviders runs once when the screen is entered
    // and fills the providers list that SsoButtons reads.
    val vm = rememberVm { AuthVm().apply { loadProviders() } }
    val sso by SsoBridge.incoming.collectAsState()
    // Clears the session context and resets navigation to Picker, the same steps as a successful
    // password login.
    val done: () -> Unit = {
        session.ctx = null; nav.reset(Screen.Picker)
    }
    // Finish a provider sign-in result delivered through SsoBridge.
    LaunchedEffect(sso) { sso?.let { vm.finishSso(it, done) } }

    AppScaffold("DraveRen") { pad ->
        FormColumn(pad) {
            BrandHeader()
            Text("Log in", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            SsoButtons(vm, "Continue")
            VoiceField(vm.email, { vm.email = it }, "Email", keyboard = KeyboardType.Email, autoCorrect = false)
            VoiceField(vm.password, { vm.password = it }, "Password", secret = true)
            ErrorText(vm.error)
            // login takes two callbacks: the first runs on success, and the second receives the
            // value that opens VerifyPrompt, pushed on top of Log in.
            PrimaryButton("Log in", loading = vm.busy, onClick = {
                vm.login(
                    { session.ctx = null; nav.reset(Screen.Picker) },
                    { nav.push(Screen.VerifyPrompt(it)) },
                )
            })
            TextButton(onClick = { nav.push(Screen.Register) }) { Text("Create an account") }
            TextButton(onClick = { nav.push(Screen.Forgot) }) { Text("Forgot password") }
            TextButton(onClick = { nav.push(Screen.Settings) }) { Text("Server settings") }
            TextButton(onClick = { openHelp() }) {
                Text("New here? Help & guides", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Provider buttons shown above manual credentials. */
@Composable
fun SsoButtons(vm: AuthVm, verb: String) {
    // If no providers are loaded, nothing is drawn, not even the info line or the "or use your
    // email" text.
    if (vm.providers.isEmpty()) return
    // A button appears only for a provider key that is in the list, so any other key from
    // loadProviders draws no button.
    if ("google" in vm.providers) {
        OutlinedButton(onClick = { vm.startSso("google") }, modifier = Modifier.fillMaxWidth()) {
            Text("$verb with Google")
        }
    }
    // Only rendered when Facebook is among the loaded providers.
    if ("facebook" in vm.providers) {
        OutlinedButton(onClick = { vm.startSso("facebook") }, modifier = Modifier.fillMaxWidth()) {
            Text("$verb with Facebook")
        }
    }
    InfoText(vm.info)
    Text("or use your email", style = MaterialTheme.typography.bodySmall)
}

@Composable
fun RegisterScreen(nav: Nav) {
    val vm = rememberVm { AuthVm().apply { loadProviders() } }
    // A provider result coming back here is finished by Log in, the screen beneath.
    val sso by SsoBridge.incoming.collectAsState()
    // The effect is keyed on the bridge value, so it runs again for each new result; a null value
    // does nothing.
    LaunchedEffect(sso) { if (sso != null) nav.pop() }
    AppScaffold("Register", onBack = { nav.pop() }) { pad ->
        FormColumn(pad) {
            SsoButtons(vm, "Sign up")
            VoiceField(vm.name, { vm.name = it }, "Full name")
            VoiceField(vm.email, { vm.email = it }, "Email", keyboard = KeyboardType.Email, autoCorrect = false)
            VoiceField(vm.password, { vm.password = it }, "Password (min 7 characters)", secret = true)
            VoiceField(vm.phone, { vm.phone = it }, "Phone (optional)", keyboard = KeyboardType.Phone)
            VoiceField(vm.address, { vm.address = it }, "Address (optional)", singleLine = false, minLines = 2)
            ErrorText(vm.error)
            // On success, navigation resets to VerifyPrompt with the value register returns,
            // rather than pushing it on top of Register.
            PrimaryButton("Register", loading = vm.busy, onClick = {
                vm.register { nav.reset(Screen.VerifyPrompt(it)) }
            })
        }
    }
}

/** Asks the user to open the verification link sent to [email] before logging in. */
@Composable
fun VerifyPromptScreen(nav: Nav, email: String) {
    // This view model skips loadProviders because the screen only resends the email.
    val vm = rememberVm { AuthVm() }
    AppScaffold("Verify your email") { pad ->
        FormColumn(pad) {
            Text(
                "We sent a verification link to $email. Open it, then log in. " +
                    "The link expires in 24 hours.",
            )
            InfoText(vm.info)
            ErrorText(vm.error)
            // The email is resent to the address passed into the screen, not to vm.email.
            PrimaryButton("Resend verification email", loading = vm.busy, onClick = { vm.resend(email) })
            TextButton(onClick = { nav.reset(Screen.Login) }) { Text("Back to log in") }
        }
    }
}

@Composable
fun ForgotScreen(nav: Nav) {
    val vm = rememberVm { AuthVm() }
    AppScaffold("Forgot password", onBack = { nav.pop() }) { pad ->
        FormColumn(pad) {
            VoiceField(vm.email, { vm.email = it }, "Email", keyboard = KeyboardType.Email, autoCorrect = false)
            // Both buttons share vm.busy, so either request shows loading on both. Sending the
            // email and setting the password are separate calls: the second uses the token and the
            // new password typed below.
            PrimaryButton("Send reset email", loading = vm.busy, onClick = { vm.forgot() })
            InfoText(vm.info)
            Text("Have a reset token from the email?")
            VoiceField(vm.token, { vm.token = it }, "Reset token", autoCorrect = false)
            VoiceField(vm.newPassword, { vm.newPassword = it }, "New password", secret = true)
            ErrorText(vm.error)
            // On success, navigation resets to Log in.
            PrimaryButton("Set new password", loading = vm.busy, onClick = {
                vm.reset { nav.reset(Screen.Login) }
            })
        }
    }
}

@Composable
fun ServerSettingsScreen(nav: Nav) {
    val vm = rememberVm { ProfileVm() }
    AppScaffold("Server settings", onBack = { nav.pop() }) { pad ->
        FormColumn(pad) {
            Text("API base URL. Android emulator default reaches the host machine via 10.0.2.2.")
            VoiceField(vm.baseUrl, { vm.baseUrl = it }, "Base URL", keyboard = KeyboardType.Uri, autoCorrect = false)
            InfoText(vm.info)
            PrimaryButton("Save", onClick = { vm.saveBaseUrl() })
            // This only fills the field with DEFAULT_BASE_URL; nothing is stored until Save calls
            // saveBaseUrl.
            TextButton(onClick = { vm.baseUrl = DEFAULT_BASE_URL }) {
                Text("Reset to production")
            }
            // Shows the stored setting rather than the text being edited, so it can differ from
            // the field until Save is pressed.
            Text("Current: ${AppGraph.settings.baseUrl}")
        }
    }
}
