/*
 * Fetches a community's directory from the API, parses it into a Directory and saves the raw JSON
 * in settings under a key built from the community id. If the request or parsing throws, or
 * parsing yields null, load returns the cached copy instead. cached parses the stored string again
 * on each call.
 */
package com.draveren.app.data

import com.draveren.app.util.appJson
import com.draveren.app.util.listAt
import com.draveren.app.util.objAt
import com.draveren.app.util.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Cached community/resident directory, stored per community id in settings. */
object DirectoryStore {
    /**
     * Returns null unless given a JSON object. A missing name or role becomes an empty string, and
     * blank guard_instructions become null.
     */
    private fun parse(el: JsonElement?): Directory? {
        val d = el as? JsonObject ?: return null
        val instr = d.objAt("community")?.str("guard_instructions")?.ifBlank { null }
        val contacts = d.listAt("contacts").filterIsInstance<JsonObject>().map {
            DirContact(it.str("name") ?: "", it.str("phone"), it.str("role") ?: "", it.str("avatar_url"))
        }
        // A malformed property entry makes decoding throw, and the callers' catch blocks handle
        // that.
        val props = d.listAt("properties").map { appJson.decodeFromJsonElement(PropertyDto.serializer(), it) }
        return Directory(instr, contacts, props)
    }

    /** Instant cached directory (no network). */
    fun cached(cid: Long): Directory? = try {
        AppGraph.settings.getString("directory_$cid")?.let { parse(appJson.parseToJsonElement(it)) }
    } catch (e: Exception) {
        null
    }

    suspend fun load(cid: Long): Directory? {
        return try {
            val resp = AppGraph.api.directoryRaw(cid)
            val dir = resp.objAt("directory")
            // Parsed before it is cached, so a malformed answer leaves the cached copy in place.
            val parsed = parse(dir)
            dir?.let { AppGraph.settings.putString("directory_$cid", it.toString()) }
            parsed ?: cached(cid)
        } catch (e: Exception) { cached(cid) }
    }
}
