/*
 * Lenient readers for Xtream JSON, whose providers send the same field as a string, a number, an
 * array or null: FlexText takes any scalar (or the first of an array) as text, FlexString takes a
 * scalar id as text, and FlexInt takes a number or a numeric string.
 */
package tv.q.player.data.remote.xtream

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

private fun Decoder.scalar(firstOfArray: Boolean): String? {
    val element: JsonElement = (this as? JsonDecoder)?.decodeJsonElement()
        ?: return if (decodeNotNullMark()) decodeString() else decodeNull()
    val primitive = when (element) {
        is JsonNull -> null
        is JsonPrimitive -> element
        is JsonArray -> if (firstOfArray) element.firstOrNull() as? JsonPrimitive else null
        else -> null
    }
    return primitive?.takeUnless { it is JsonNull }?.content
}

object FlexText : KSerializer<String?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexText", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): String? = decoder.scalar(firstOfArray = true)
    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }
}

object FlexString : KSerializer<String?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexString", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): String? = decoder.scalar(firstOfArray = false)?.takeIf(String::isNotBlank)
    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }
}

object FlexInt : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexInt", PrimitiveKind.INT)
    override fun deserialize(decoder: Decoder): Int? =
        decoder.scalar(firstOfArray = false)?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value)
    }
}
