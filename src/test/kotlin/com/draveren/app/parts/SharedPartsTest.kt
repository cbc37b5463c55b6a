/*
 * Checks VoiceField in two ways. The first class uses the real Log in screen: the mic starts a
 * speech-recognition activity for a result, the test answers it with two candidates, and the field
 * shows the first; the password field shows its input as bullets. The second class renders
 * VoiceField alone under AppSetupRule, with the mic switched off.
 */
package com.draveren.app.parts

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.draveren.app.AppSetupRule
import com.draveren.app.AppTest
import com.draveren.app.ui.VoiceField
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Voice input and the secret field, on the real Log in screen. */
class VoiceInputAppTest : AppTest() {
    @Test
    fun micFillsTheFieldFromSpeechAndPasswordShowsDots() {
        val scenario = launch()
        waitForText("Log in")
        // Clicks the first of the screen's mic buttons.
        compose.onAllNodesWithContentDescription("Voice input")[0].performClick()
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
            val said = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("ada@example.com", "ada example"))
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, said)
        }
        waitForText("ada@example.com")
        compose.onNodeWithText("Password").performTextInput("hunter22")
        // Eight U+2022 bullets, one for each character of "hunter22".
        compose.onNodeWithText("\u2022".repeat(8)).assertExists()
        compose.onNodeWithText("hunter22", substring = true).assertDoesNotExist()
    }
}

/** The mic's absence with voiceInput = false. */
@RunWith(RobolectricTestRunner::class)
class SharedPartsTest {
    /**
     * Order 0 runs the setup rule before the compose rule starts its activity.
     */
    @get:Rule(order = 0)
    val setup = AppSetupRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun noMicWhenVoiceInputIsOff() {
        // With voiceInput = false the label is still shown, but no "Voice input" button appears.
        compose.setContent { VoiceField("", {}, "Timezone", voiceInput = false) }
        compose.onNodeWithText("Timezone").assertExists()
        compose.onNodeWithContentDescription("Voice input").assertDoesNotExist()
    }
}
