/*
 * Hosts the Compose UI and forwards the data URI string of each launching or re-delivered intent
 * to SsoBridge.deliver.
 */
package com.draveren.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.draveren.app.data.SsoBridge
import com.draveren.app.ui.DraveRenApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Deep link del SSO: onCreate cubre arranque en frío; onNewIntent cubre app ya abierta.
        intent?.dataString?.let { SsoBridge.deliver(it) }
        setContent { DraveRenApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reads the new intent parameter because the activity's stored intent is not replaced by
        // onNewIntent unless setIntent is called.
        intent.dataString?.let { SsoBridge.deliver(it) }
    }
}
