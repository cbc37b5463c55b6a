/*
 * Decodes Json-format flags from whatever value arrives, while encoding writes a plain boolean.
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

/** Accepts JSON booleans *and* "1" / "true" / "yes" (any case) values; anything else is false. */
object LenientBool : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LenientBool", PrimitiveKind.BOOLEAN)
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
    override fun deserialize(decoder: Decoder): Boolean {
        // Casting ties this serializer to the Json format, where another Decoder throws
        // ClassCastException; reading the whole element lets arrays and objects fall through to
        // false below.
        val e: JsonElement = (decoder as JsonDecoder).decodeJsonElement()
        val p = e as? JsonPrimitive ?: return false
        if (p is JsonNull) return false
        val c = p.content
        // Numeric 1 also matches, since its content is "1"; 0, "no" and "2" are false.
        return c == "1" || c.equals("true", true) || c.equals("yes", true)
    }
}
