/*
 * Builds the configuration handed to a WebView: a JSON text of override settings and a JavaScript
 * object literal that routes page calls to native code. Callers pass settings as JsonElement
 * values to encodeOverrides. It copies them into the serializable Fields record, serializes that
 * with CodecHolder.json, converts the text to bytes and back, and returns either a wrapped
 * Overrides or a ConfigInWebViewGeneratingFailed error. ConfigToWebViewFactory then pairs that
 * Overrides with a NativeInterface script, such as DEFAULT, into a ConfigToWebView whose
 * properties are read-only.
 */
package com.lorvemex.android.sdk

import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement

/**
 * The constructor is private, so instances come only from ConfigToWebViewFactory.create.
 */
internal class ConfigToWebView private constructor(
    val overrides: Overrides,
    val nativeInterface: NativeInterface
) {
    object ConfigToWebViewFactory {
        /**
         * Passes both arguments through unchanged with no validation, so Overrides.EMPTY is
         * accepted as readily as an encoded Overrides.
         */
        fun create(
            fromInApp: ConfigToWebView.Overrides,
            nativeInterface: ConfigToWebView.NativeInterface
        ): ConfigToWebView {
            return ConfigToWebView(
                overrides = fromInApp,
                nativeInterface = nativeInterface
            )
        }
    }

    /**
     * Wrapper of the overrides JSON content.
     * The raw value can be read via [encodeToString].
     */
    class Overrides private constructor(private val value: String) {
        object OverridesCodec {
            /**
             * Problems in encoding are not thrown to the caller: a failure from serialization or
             * from either byte conversion comes back as Result.Failure carrying the underlying
             * description.
             */
            fun encodeOverrides(
                propertyId: PropertyId,
                metricsServer: URL,
                adProviders: JsonElement?,
                adReporterEnabled: JsonElement?,
                debugEnabled: JsonElement?,
                debugForceBlockOnLoad: JsonElement?,
                enabled: JsonElement?,
                errorsReportGeneric: JsonElement?,
                errorsReportSpecific: JsonElement?,
                exclusionScanningRules: JsonElement?,
                malwarePassbackVariables: JsonElement?,
                malwareScanningRules: JsonElement?,
                mraidAutoCloseInterstitials: JsonElement?,
                samplingCreativeRate: JsonElement?,
                scanningEnabled: JsonElement?
            ): Result<Overrides, LorvemexError.ConfigInWebViewGeneratingFailed> {
                // debugAllowTestAccount and debugForceBlockImmediate have no matching parameter,
                // so this method always passes null for both.
                val jsonConfigDto = Fields(
                    adProviders = adProviders,
                    adReporterEnabled = adReporterEnabled,
                    propertyId = propertyId,
                    metricsServer = metricsServer,
                    debugAllowTestAccount = null,
                    debugEnabled = debugEnabled,
                    debugForceBlockImmediate = null,
                    debugForceBlockOnLoad = debugForceBlockOnLoad,
                    enabled = enabled,
                    errorsReportGeneric = errorsReportGeneric,
                    errorsReportSpecific = errorsReportSpecific,
                    exclusionScanningRules = exclusionScanningRules,
                    malwareScanningRules = malwareScanningRules,
                    malwarePassbackVariables = malwarePassbackVariables,
                    mraidAutoCloseInterstitials = mraidAutoCloseInterstitials,
                    samplingCreativeRate = samplingCreativeRate,
                    scanningEnabled = scanningEnabled,
                )
                // The try covers both the JSON encoding and the string-to-bytes step. A thrown
                // exception and a failed conversion both become ParserEncodingError, so the when
                // below maps a single failure type.
                val encodedJsonConfig: Result<ByteArray, LorvemexError.ParserEncodingError> = try {
                    when (val bytes = CodecHolder.stringToBytes(CodecHolder.json.encodeToString(jsonConfigDto))) {
                        is Result.Success -> Result.Success(bytes.value)
                        is Result.Failure -> Result.Failure(LorvemexError.ParserEncodingError(bytes.error.description))
                    }
                } catch (e: Throwable) {
                    // A Throwable may have a null message, in which case the description is an
                    // empty string.
                    Result.Failure(LorvemexError.ParserEncodingError(e.message ?: ""))
                }
                // Successful bytes are turned back into a String by CodecHolder.bytesToString, so
                // the stored value is the text after that round trip. A failure at this second
                // step also becomes ConfigInWebViewGeneratingFailed.
                return when (encodedJsonConfig) {
                    is Result.Success -> when (val decoded = CodecHolder.bytesToString(encodedJsonConfig.value)) {
                        is Result.Success -> Result.Success(Overrides(decoded.value))
                        is Result.Failure -> Result.Failure(
                            LorvemexError.ConfigInWebViewGeneratingFailed(decoded.error.description)
                        )
                    }
                    is Result.Failure -> Result.Failure(
                        LorvemexError.ConfigInWebViewGeneratingFailed(encodedJsonConfig.error.description ?: "")
                    )
                }
            }
        }

        @Suppress("UNUSED")
        @Serializable
        class Fields(
            @SerialName("debug_propertyId_allowTestAccount")
            private val debugAllowTestAccount: Boolean? = null,
            @Serializable(with = CodecHolder.PropertyIdSerializer::class)
            private val propertyId: PropertyId,
            @Serializable(with = CodecHolder.UrlSerializer::class)
            private val metricsServer: URL,
            @SerialName("adProviders")
            private val adProviders: JsonElement? = null,
            @SerialName("adReporter_enabled")
            private val adReporterEnabled: JsonElement? = null,
            @SerialName("debug_enabled")
            private val debugEnabled: JsonElement? = null,
            @SerialName("debug_forceBlock_immediate")
            private val debugForceBlockImmediate: JsonElement? = null,
            @SerialName("debug_forceBlock_onLoad")
            private val debugForceBlockOnLoad: JsonElement? = null,
            private val enabled: JsonElement? = null,
            @SerialName("errors_reportGeneric")
            private val errorsReportGeneric: JsonElement? = null,
            @SerialName("errors_reportSpecific")
            private val errorsReportSpecific: JsonElement? = null,
            @SerialName("exclusion_scanning_rules")
            private val exclusionScanningRules: JsonElement? = null,
            @SerialName("malware_passback_variables")
            private val malwarePassbackVariables: JsonElement? = null,
            @SerialName("malware_scanning_rules")
            private val malwareScanningRules: JsonElement? = null,
            @SerialName("mraid_autoCloseInterstitials")
            private val mraidAutoCloseInterstitials: JsonElement? = null,
            @SerialName("sampling_creative_rate")
            private val samplingCreativeRate: JsonElement? = null,
            @SerialName("scanning_enabled")
            private val scanningEnabled: JsonElement? = null,
        )

        /**
         * Returns the stored JSON text unchanged; for EMPTY this is the four characters null.
         */
        fun encodeToString(): String = value

        /**
         * Compares the stored text exactly, so two Overrides match only when their encoded strings
         * are identical, character for character.
         */
        fun sameValueAs(other: Overrides): Boolean {
            return this.value == other.value
        }

        companion object {
            /**
             * Holds the JSON literal null, itself a valid JSON document, for use when there is no
             * override content.
             */
            val EMPTY = Overrides("null")
        }
    }

    /**
     * script is kept as given. It is JavaScript source rather than JSON, because its values are
     * function expressions.
     */
    class NativeInterface(val script: String) {
        companion object {
            /**
             * This must stay above DEFAULT: companion initializers run in declaration order, and
             * DEFAULT reads this value while it builds its string.
             */
            private val sessionTag: String = WebView_Hooks.sessionTag
            /**
             * Each function under interface_toNative forwards its single argument to the
             * same-named method on the object named by sessionTag. The page-side names therefore
             * have to match the native method names.
             */
            val DEFAULT =
                NativeInterface(
                    """
	{
		"interface_toNative": {
			"postDebugMessage": function(str) {${sessionTag}.postDebugMessage(str);},
			"postWerrorMessage": function(payload) {${sessionTag}.postWerrorMessage(payload);},
			"postOneOffScanResultMessage": function(payload) {${sessionTag}.postOneOffScanResultMessage(payload);}
		}
	}
"""
                )
        }
    }
}
