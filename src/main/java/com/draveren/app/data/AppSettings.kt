/*
 * Keeps the server base URL, session token, per-community gate choices and generic strings in the
 * KeyValueStore.
 */
package com.draveren.app.data

import com.draveren.app.platform.KeyValueStore

/** baseUrl + token, persistidos en el KeyValueStore. */
class AppSettings(private val kv: KeyValueStore) {
    /**
     * A missing or blank value falls back to DEFAULT_BASE_URL. Writes strip surrounding spaces and
     * trailing slashes, so " host/v1// " is stored as "host/v1".
     */
    var baseUrl: String
        get() = kv.getString("base_url")?.ifBlank { null } ?: DEFAULT_BASE_URL
        set(v) { kv.putString("base_url", v.trim().trimEnd('/')) }

    var token: String?
        get() = kv.getString("token")
        set(v) { kv.putString("token", v) }

    /** Ultima puerta elegida por comunidad+tipo. */
    fun getLastGate(communityId: Long, kind: String): Long? =
        kv.getString("gate_${kind}_$communityId")?.toLongOrNull()

    /**
     * The key joins kind and community id, so kind "entry" and community 7 give "gate_entry_7".
     */
    fun setLastGate(communityId: Long, kind: String, gateId: Long) =
        kv.putString("gate_${kind}_$communityId", gateId.toString())

    // Preferencias genericas.
    fun getString(key: String): String? = kv.getString(key)
    fun putString(key: String, v: String?) = kv.putString(key, v)
}
