/*
 * Holds an app version's display name, numeric code and platform label.
 */
package com.draveren.app.platform

data class AppVersion(val name: String, val code: Long, val platform: String)
