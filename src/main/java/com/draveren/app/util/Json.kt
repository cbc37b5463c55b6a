/*
 * Builds and reads loosely typed JSON trees: toJson and obj turn Kotlin values into JsonElement,
 * listAt and objAt pull a list or object out of a response envelope, and the field readers return
 * one key's value with null, default or empty fallbacks.
 */
package com.draveren.app.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** App-wide Json: ignore unknown keys, lenient (numbers-as-strings etc.). */
val appJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    coerceInputValues = true
}

@Suppress("UNCHECKED_CAST")
fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Iterable<*> -> JsonArray(map { it.toJson() })
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJson() })
    else -> JsonPrimitive(this.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to it.second.toJson() })

@JvmName("listAtOf") fun JsonElement?.listAt(vararg keys: String): List<JsonElement> = listAt(this, *keys)

/** Finds a list under any of the given keys, descending into nested objects and into `data`. */
fun listAt(el: JsonElement?, vararg keys: String): List<JsonElement> {
    if (el == null || el is JsonNull) return emptyList()
    if (el is JsonArray) return el
    if (el is JsonObject) {
        for (k in keys) {
            el[k]?.let {
                if (it is JsonArray) return it
                if (it is JsonObject) {
                    val inner = listAt(it, *keys)
                    if (inner.isNotEmpty()) return inner
                }
            }
        }
        el["data"]?.let { if (it !is JsonNull) return listAt(it, *keys) }
    }
    return emptyList()
}

@JvmName("objAtOf") fun JsonElement?.objAt(vararg keys: String): JsonObject? = objAt(this, *keys)

/**
 * Only one level is checked; for an object input the result is never null, falling back to data
 * and then to el itself.
 */
fun objAt(el: JsonElement?, vararg keys: String): JsonObject? {
    if (el !is JsonObject) return null
    for (k in keys) el[k].let { if (it is JsonObject) return it }
    val data = el["data"]
    if (data is JsonObject) return data
    return el
}

/**
 * JsonNull is itself a JsonPrimitive, so it needs its own check; objects and arrays under the key
 * give null.
 */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.let { if (it is JsonNull) null else it.contentOrNull }
/**
 * Accepts 12 and "12"; a fraction like "1.5" gives null.
 */
fun JsonObject.lng(key: String): Long? = (this[key] as? JsonPrimitive)?.let { if (it is JsonNull) null else it.longOrNull ?: it.contentOrNull?.toLongOrNull() }

// Readers of the staff back office: a missing value gives [default], 0 or an empty list.
fun JsonObject.s(k: String, default: String = ""): String = str(k) ?: default
fun JsonObject.str(k: String, default: String): String = str(k) ?: default
fun JsonObject.long(k: String): Long? = lng(k)
fun JsonObject.int(k: String): Int = lng(k)?.toInt() ?: 0
fun JsonElement.obj(): JsonObject = jsonObject
fun List<JsonElement>.objs(): List<JsonObject> = mapNotNull { it as? JsonObject }
@JvmName("strOf") fun str(o: JsonObject?, key: String): String? = o?.str(key)
@JvmName("lngOf") fun lng(o: JsonObject?, key: String): Long? = o?.lng(key)
/**
 * Only content exactly true counts; "1" or "yes" are false here, unlike LenientBool.
 */
fun bool(o: JsonObject?, key: String): Boolean = str(o, key) == "true"
fun obj(o: JsonObject?, key: String): JsonObject? = o?.get(key) as? JsonObject
fun arr(o: JsonObject?, key: String): List<JsonElement> = o?.get(key) as? JsonArray ?: emptyList()
