/*
 * Holds the profile, password and server URL form state for a Compose screen, read once from the
 * signed-in user and settings when the view model is created. Each action runs inside BaseVm's
 * run, which returns a Job, and reports through the inherited info or error fields.
 */
package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.draveren.app.data.AppGraph
import kotlinx.coroutines.Job

class ProfileVm : BaseVm() {
    /**
     * With no user or no field this falls back to an empty string.
     */
    var name by mutableStateOf(AppGraph.auth.user?.name ?: "")
    var phone by mutableStateOf(AppGraph.auth.user?.phone ?: "")
    var address by mutableStateOf(AppGraph.auth.user?.address ?: "")
    var baseUrl by mutableStateOf(AppGraph.settings.baseUrl)
    var currentPassword by mutableStateOf("")
    var newPassword by mutableStateOf("")
    var confirmPassword by mutableStateOf("")
    var photoKey by mutableStateOf(AppGraph.auth.user?.avatarUrl)


    fun save(): Job = run {
        AppGraph.auth.updateProfile(
            name.trim(),
            phone.ifBlank { null },
            address.ifBlank { null },
        )
        info = "Profile saved"
    }

    fun setPhoto(jpeg: ByteArray?): Job = run {
        AppGraph.auth.setPhoto(jpeg)
        // Read back after the update so the key matches what the auth layer stored.
        photoKey = AppGraph.auth.user?.avatarUrl
        info = if (jpeg == null) "Photo removed" else "Photo updated"
    }

    /**
     * Checks stop at the first failure, so a 6-character password reports the length error even
     * when the confirmation differs.
     */
    fun changePassword() {
        if (currentPassword.isBlank()) {
            error = "Enter your current password"
            return
        }
        if (newPassword.length < 7) {
            error = "New password must be at least 7 characters"
            return
        }
        if (newPassword != confirmPassword) {
            error = "New password and confirmation do not match"
            return
        }
        run {
            AppGraph.auth.changePassword(currentPassword, newPassword)
            currentPassword = ""
            newPassword = ""
            confirmPassword = ""
            info = "Password changed"
        }
    }

    fun saveBaseUrl() {
        // A blank URL leaves the setting unchanged, yet the saved message still shows.
        if (baseUrl.isNotBlank()) AppGraph.settings.baseUrl = baseUrl
        info = "Server URL saved"
    }
}
