/*
 * Nullable counterpart of LenientLong for the Json format: decoding keeps absent or bad input as
 * null rather than 0, and encoding writes null back as JSON null.
 */
package com.draveren.app.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Nullable `Long?` that tolerates a number or a numeric string; null or bad values become null. */
object LenientLongN : KSerializer<Long?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LenientLongN", PrimitiveKind.LONG)
    override fun serialize(encoder: Encoder, value: Long?) {
        // Null must go through encodeNull, since encodeLong only takes a non-null value.
        if (value == null) encoder.encodeNull() else encoder.encodeLong(value)
    }
    override fun deserialize(decoder: Decoder): Long? {
        val e: JsonElement = (decoder as JsonDecoder).decodeJsonElement()
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        // "7.5" becomes 7 through the double fallback, while "x", an array or an object gives
        // null.
        return p.longOrNull ?: p.contentOrNull?.toDoubleOrNull()?.toLong()
    }
}
