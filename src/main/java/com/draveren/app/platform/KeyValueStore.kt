package com.draveren.app.platform

/**
 * Stores only strings; callers must encode any other value type themselves.
 */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}
