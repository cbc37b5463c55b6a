/*
 * Compares the installed app version with the latest release the server reports for its platform.
 * A fetch runs in the background on creation and check() fetches again; update() passes the
 * fetched release to the platform updater.
 */
package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.draveren.app.data.AppGraph
import com.draveren.app.data.AppRelease
import com.draveren.app.platform.AppVersion
import com.draveren.app.platform.currentAppVersion
import com.draveren.app.platform.startAppUpdate
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UpdateVm : BaseVm() {
    val installed: AppVersion = currentAppVersion()
    var latest by mutableStateOf<AppRelease?>(null)
    var checked by mutableStateOf(false)

    /** True only when the server reports a newer build with an update URL. */
    val updateAvailable: Boolean
        get() = latest?.let { it.versionCode > installed.code && it.url.isNotBlank() } ?: false

    init {
        scope.launch {
            // If the fetch throws, the error is dropped, so latest keeps its value and checked
            // stays false.
            try {
                latest = AppGraph.api.latestRelease(installed.platform)
                checked = true
            } catch (e: Exception) {}
        }
    }

    fun check(): Job = run {
        latest = AppGraph.api.latestRelease(installed.platform)
        checked = true
        // Example: installed code 41 and a release with code 42 and a URL clears the message;
        // otherwise it reports being current.
        info = if (updateAvailable) null else "You have the latest version."
    }

    fun update() {
        val r = latest ?: return
        info = startAppUpdate(r.url, r.versionName)
    }
}
