/*
 * Provides a single full-width outlined text field that can also be filled by speech. Typed edits
 * go straight to onChange. The microphone button starts the system speech recogniser through an
 * activity-result launcher, and on success the first returned phrase replaces the whole value
 * through that same onChange. The secret, keyboard, autocorrect and line options only shape how
 * the field shows its text and which keyboard it asks for.
 */
package com.draveren.app.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * The app's text field. Unless [voiceInput] is false, its 🎤 starts the device's speech
 * recognition and fills the field with what was said; a [secret] field shows dots.
 */
@Composable
fun VoiceField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboard: KeyboardType = KeyboardType.Text,
    autoCorrect: Boolean = true,
    secret: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else 6,
    voiceInput: Boolean = true,
) {
    // The launcher is registered during composition, as the activity-result API requires. A
    // cancelled or failed recognition, meaning any result code other than RESULT_OK, or a missing
    // or empty result list leaves the value untouched. Otherwise only the first match is used, and
    // it replaces the typed text rather than adding to it.
    val speak = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let(onChange)
    }
    // fillMaxWidth is chained onto the caller's modifier, so every VoiceField spans its parent's
    // width whatever modifier is passed.
    OutlinedTextField(
        value, onChange, modifier.fillMaxWidth(), label = { Text(label) },
        singleLine = singleLine, minLines = minLines, maxLines = maxLines,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = autoCorrect, keyboardType = keyboard),
        trailingIcon = if (!voiceInput) null else {
            {
                IconButton(onClick = {
                    // A device without a speech recogniser leaves the field as typed.
                    runCatching { speak.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)) }
                }, Modifier.semantics { contentDescription = "Voice input" }) { Text("🎤") }
            }
        },
    )
}
