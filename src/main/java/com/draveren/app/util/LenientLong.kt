/*
 * Decodes Json-format counts to a Long, with 0 as the result for any value that is not a number,
 * while encoding writes a plain long.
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

/** Non-null `Long` that tolerates numbers and numeric strings; null or bad values become 0. */
object LenientLong : KSerializer<Long> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LenientLong", PrimitiveKind.LONG)
    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)
    override fun deserialize(decoder: Decoder): Long {
        // Casting to JsonDecoder ties this serializer to the Json format.
        val e: JsonElement = (decoder as JsonDecoder).decodeJsonElement()
        val p = e as? JsonPrimitive ?: return 0L
        if (p is JsonNull) return 0L
        // longOrNull covers 12 and "12"; "12.9" then parses as a double and truncates toward zero
        // to 12, and "abc" gives 0.
        return p.longOrNull ?: p.contentOrNull?.toDoubleOrNull()?.toLong() ?: 0L
    }
}
