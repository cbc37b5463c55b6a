package com.draveren.app.platform

/**
 * Stores only strings; callers must encode any other value type themselves. A null value removes the key.
 */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
}
