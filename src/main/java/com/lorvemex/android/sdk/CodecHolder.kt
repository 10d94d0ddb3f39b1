/*
 * Bundles the SDK's JSON format, custom serializers and strict UTF-8 conversion. Lorvemex decodes
 * the CDN config and encodes uploads with json, and download turns response bytes into text with
 * bytesToString. The serializers map every decoding error to a LorvemexError, so callers see one
 * error type.
 */
package com.lorvemex.android.sdk

import java.net.URL
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * The SDK's one codec: its JSON format, the serializers of its own value types and the UTF-8 byte
 * conversions.
 */
internal object CodecHolder {
    /**
     * The CDN config carries keys this SDK does not read, so unknown keys are ignored.
     */
    val json = Json { ignoreUnknownKeys = true }

    object JsonPrimitives {
        /**
         * A null Boolean gives null instead of a JSON primitive.
         */
        fun fromBoolean(value: Boolean?): JsonPrimitive? = value?.let { JsonPrimitive(it) }
    }

    /**
     * Why a byte conversion failed; the description is never null.
     */
    class ConversionError(val description: String)

    /**
     * Unlike String.toByteArray, malformed input (e.g. a lone surrogate) is reported, not replaced.
     */
    fun stringToBytes(string: String): Result<ByteArray, ConversionError> {
        return try {
            val buffer = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(string))
            // The encoded buffer may have spare capacity, so only its remaining bytes are copied;
            // for example "é" yields exactly two bytes.
            Result.Success(ByteArray(buffer.remaining()).also { buffer.get(it) })
        } catch (e: CharacterCodingException) {
            Result.Failure(ConversionError(e.toString()))
        }
    }

    fun bytesToString(bytes: ByteArray): Result<String, ConversionError> {
        return try {
            // A fresh decoder reports malformed input, so bytes that are not valid UTF-8 fail
            // instead of turning into replacement characters.
            Result.Success(Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString())
        } catch (e: CharacterCodingException) {
            Result.Failure(ConversionError(e.toString()))
        }
    }

    /**
     * A JSON number of seconds.
     */
    object TimeIntervalSerializer : KSerializer<TimeInterval> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("TimeInterval", PrimitiveKind.DOUBLE)

        override fun serialize(encoder: Encoder, value: TimeInterval) = encoder.encodeDouble(value.interval)

        /**
         * Any exception from decoding or from TimeInterval.of becomes TimeIntervalDecodingFailed,
         * with an empty message when the exception has none.
         */
        override fun deserialize(decoder: Decoder): TimeInterval = try {
            TimeInterval.of(decoder.decodeDouble())
        } catch (e: Exception) {
            throw LorvemexError.TimeIntervalDecodingFailed(e.message ?: "")
        }
    }

    object UrlSerializer : KSerializer<URL> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: URL) = encoder.encodeString(value.toString())

        override fun deserialize(decoder: Decoder): URL = try {
            // The URL constructor throws MalformedURLException for text without a known protocol,
            // which becomes URLDecodingFailed.
            URL(decoder.decodeString())
        } catch (e: Exception) {
            throw LorvemexError.URLDecodingFailed(e.message ?: "")
        }
    }

    /**
     * A string that must pass PropertyId.parse.
     */
    object PropertyIdSerializer : KSerializer<PropertyId> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PropertyId", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: PropertyId) = encoder.encodeString(value.value)

        override fun deserialize(decoder: Decoder): PropertyId {
            // Two failure paths lead to the same error: an exception while decoding or parsing,
            // and a Failure result from PropertyId.parse.
            val result = try {
                PropertyId.parse(decoder.decodeString())
            } catch (e: Exception) {
                throw LorvemexError.PropertyIdDecodingFailed(e.message ?: "")
            }
            return when (result) {
                is Result.Success -> result.value
                is Result.Failure -> throw LorvemexError.PropertyIdDecodingFailed(result.error.description ?: "")
            }
        }
    }
}
