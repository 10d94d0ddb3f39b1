/*
 * Builds SDK settings from a raw property id string, checking it with PropertyId.parse and passing
 * a parse failure straight back as a Failure with the same error. Boolean flags become JSON
 * primitives through CodecHolder and are exposed as JsonElement, so they can be encoded as they
 * are.
 */
package com.lorvemex.android.sdk

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

public class Settings (
    public val propertyId : PropertyId,
    public val enableRate : Double?,
    enableAdReporter : JsonPrimitive?,
    forceBlockOnLoad : JsonPrimitive?,
    forceBlockOnLoadAlt : JsonPrimitive?) {
        /**
         * The constructor takes JsonPrimitive, but the property is typed as the wider JsonElement.
         */
        public val enableAdReporter : JsonElement? = enableAdReporter
        public val forceBlockOnLoad : JsonElement? = forceBlockOnLoad
        public val forceBlockOnLoadAlt : JsonElement? = forceBlockOnLoadAlt

        public companion object {
            @JvmStatic
            public fun with (propertyId : String, enableRate : Double?, enableAdReporter : Boolean?, forceBlockOnLoad : Boolean?) : Result <Settings, LorvemexError> {
                
                return when(val result = PropertyId.parse(propertyId)) {
                    is Result.Success -> {
                        val enableAdReporterPrimitive = CodecHolder.JsonPrimitives.fromBoolean(enableAdReporter)
                        val forceBlockOnLoadPrimitive = CodecHolder.JsonPrimitives.fromBoolean(forceBlockOnLoad)
                        // The same primitive fills both forceBlockOnLoad and forceBlockOnLoadAlt,
                        // so through this overload the two always match.
                        Result.Success(Settings(result.value, enableRate, enableAdReporterPrimitive, forceBlockOnLoadPrimitive, forceBlockOnLoadPrimitive))
                    }
                    is Result.Failure -> {
                        Result.Failure(result.error)
                    }
                }
            }
            @JvmStatic
            public fun with (propertyId : String) : Result <Settings, LorvemexError> {
                
                return when(val result = PropertyId.parse(propertyId)) {
                    is Result.Success -> {
                        // The short overload leaves the rate and all three flags null.
                        Result.Success(Settings(result.value, null, null, null, null))
                    }
                    is Result.Failure -> {
                        Result.Failure(result.error)
                    }
                }
            }
        }
}
