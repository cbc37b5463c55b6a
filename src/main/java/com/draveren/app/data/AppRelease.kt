/*
 * Describes one release: version, download URL, notes and optional byte size.
 */
package com.draveren.app.data

data class AppRelease(
    val versionName: String,
    val versionCode: Long,
    val url: String,
    val notes: String,
    val sizeBytes: Long?,
)
