/*
 * Defines the SDK's error hierarchy: a sealed Throwable base that carries a numeric code and an
 * optional description, with one nested subclass for each failure. The leading text of each
 * message names the area the error belongs to. Subclasses that carry no varying data are
 * singletons, reached through a companion field. Subclasses with data build their message once, in
 * the constructor, by formatting their arguments into a fixed template with positional specifiers.
 * Callers can branch on the subclass, or on code, because no two subclasses here share a code
 * value. Only the two classes with privately settable properties hold mutable state.
 */
package com.lorvemex.android.sdk

import java.net.URL
import java.net.URLConnection
import kotlin.reflect.KClass

/**
 * The description is passed to Throwable as its message, so message and description always agree.
 * Both are null for the subclasses that pass null. The cause is passed explicitly as null, so
 * cause stays null and initCause cannot attach one later. Any wrapped throwable is kept only in a
 * subclass property, such as UnexpectedError.error. Because the class is sealed, a when expression
 * over LorvemexError can be exhaustive without an else branch.
 */
sealed class LorvemexError(
    val code: Int,
    val description: String?
) : Throwable(message = description, cause = null) {

    /**
     * Singleton pattern used by every data-free subclass. The private constructor means the only
     * instance is the one held by the companion, so identity checks against instance work. A
     * Throwable records its stack trace when it is constructed. This shared object therefore
     * carries the trace from the point where the companion was first initialized, not from where
     * it is later thrown.
     */
    class LorvemexAlreadyInitialized private constructor() : LorvemexError(
        code = 1,
        description = "Lorvemex SDK: SDK is already initialized"
    ) {
        companion object {
            @JvmField
            val instance = LorvemexAlreadyInitialized()
        }
    }

    class LorvemexIsAlreadyBeingInitialized private constructor() : LorvemexError(
        code = 2,
        description = "Lorvemex SDK: SDK is already being initialized"
    ) {
        companion object {
            @JvmField
            val instance = LorvemexIsAlreadyBeingInitialized()
        }
    }

    class LorvemexNotInitialized private constructor() : LorvemexError(
        code = 3,
        description = "Lorvemex SDK: SDK is not initialized"
    ) {
        companion object {
            @JvmField
            val instance = LorvemexNotInitialized()
        }
    }

    class LorvemexDisabled private constructor() : LorvemexError(
        code = 4,
        description = "Lorvemex SDK: SDK is disabled"
    ) {
        companion object {
            @JvmField
            val instance = LorvemexDisabled()
        }
    }

    class IntegrationDisabled private constructor() : LorvemexError(
        code = 5,
        description = "Integration: integration is disabled"
    ) {
        companion object {
            @JvmField
            val instance = IntegrationDisabled()
        }
    }

    class ScanningDisabled private constructor() : LorvemexError(
        code = 6,
        description = "Scanning: scanning is disabled"
    ) {
        companion object {
            @JvmField
            val instance = ScanningDisabled()
        }
    }

    /**
     * A null rate is replaced by -1.0 before formatting, so an unknown value prints as -1.00. Each
     * rate is rounded to two decimals: virtual 0.8734 and device null give "virtual <0.87>, device
     * <-1.00>". String.format uses the default locale here, so under a locale with a comma decimal
     * separator the same value prints as 0,87. The original nullable values stay available as
     * properties.
     */
    class ScanningDisabledDueToMemoryThreshold(
        val virtualMemoryUsedRate: Double?,
        val deviceMemoryUsedRate: Double?
    ) : LorvemexError(
        code = 7,
        description = "Scanning: scanning is disabled due to reaching memory usage threshold; virtual <%1\$.2f>, device <%2\$.2f>".format(
            virtualMemoryUsedRate ?: -1.0,
            deviceMemoryUsedRate ?: -1.0
        )
    )

    class ScanningNotAvailable private constructor() : LorvemexError(
        code = 8,
        description = "Scanning: scanning is not available at the moment"
    ) {
        companion object {
            @JvmField
            val instance = ScanningNotAvailable()
        }
    }

    class ScanningTargetExcluded private constructor() : LorvemexError(
        code = 9,
        description = "Scanning: scanning target is excluded from scanning"
    ) {
        companion object {
            @JvmField
            val instance = ScanningTargetExcluded()
        }
    }

    /**
     * Only the text of the interrupting exception is kept, not the exception itself, so its stack
     * trace is not reachable from this error.
     */
    class InitializationInterrupted(val exceptionDescription: String) : LorvemexError(
        code = 10,
        description = "Lorvemex SDK: initialization wait interrupted with error <%1\$s>".format(
            exceptionDescription
        )
    )

    class RuntimeAlreadyInitialized private constructor() : LorvemexError(
        code = 11,
        description = "Runtime: runtime already initialized"
    ) {
        companion object {
            @JvmField
            val instance = RuntimeAlreadyInitialized()
        }
    }

    /**
     * The build spec is stored and printed as a pre-rendered string. The error holds no structured
     * hardware data.
     */
    class HardwareNotSupported(val buildSpecDescription: String) : LorvemexError(
        code = 12,
        description = "Runtime: hardware not supported <%1\$s>".format(buildSpecDescription)
    )

    /**
     * Raised when more than one option matches. Both the build spec and the full list of candidate
     * specs are embedded in the message, so its length grows with the number of available
     * integration specs.
     */
    class HardwareSupportTooManyMatches(
        val buildSpecDescription: String,
        val availableIntegrationSpecsDescription: String
    ) : LorvemexError(
        code = 13,
        description = "Runtime: more than 1 integration option available for build spec <%1\$s>; integration specs <%2\$s>".format(
            buildSpecDescription,
            availableIntegrationSpecsDescription
        )
    )

    class HardwareBlacklisted(val buildSpecDescription: String) : LorvemexError(
        code = 14,
        description = "Runtime: hardware blacklisted <%1\$s>".format(buildSpecDescription)
    )

    class RuntimeIntegrationFailed private constructor() : LorvemexError(
        code = 15,
        description = "Runtime: integration failed error"
    ) {
        companion object {
            @JvmField
            val instance = RuntimeIntegrationFailed()
        }
    }

    /**
     * The failure is carried as a description string. No underlying throwable is kept.
     */
    class IntegrationLoadFailed(val errorDescription: String) : LorvemexError(
        code = 16,
        description = "Runtime: integration load failed with error <%1\$s>".format(
            errorDescription
        )
    )

    class ConfigInWebViewGeneratingFailed(val string: String) : LorvemexError(
        code = 17,
        description = "InWebView Config: error generating <%1\$s>".format(string)
    )

    /**
     * taskName and methodName are plain constructor parameters, not properties. After construction
     * they survive only inside the formatted message. The same applies to the other hook errors
     * below.
     */
    class HookError0(taskName: String, methodName: String) : LorvemexError(
        code = 18,
        description = "Hook <%1\$s>: error 0 parameter <%2\$s>".format(taskName, methodName)
    )

    class HookError1(taskName: String, methodName: String) : LorvemexError(
        code = 19,
        description = "Hook <%1\$s>: error 1 parameter <%2\$s>".format(taskName, methodName)
    )

    class HookError4(taskName: String) : LorvemexError(
        code = 22,
        description = "Hook <%1\$s>: error 4".format(taskName)
    )

    /**
     * The only hook error with no message: description and message are both null, and no arguments
     * are taken. It has a public constructor, so each construction creates a separate object with
     * its own stack trace.
     */
    class HookError5 : LorvemexError(code = 23, description = null)

    class HookError6(taskName: String) : LorvemexError(
        code = 24,
        description = "Hook <%1\$s>: error 6".format(taskName)
    )

    class HookError7(taskName: String) : LorvemexError(
        code = 25,
        description = "Hook <%1\$s>: error 7".format(taskName)
    )

    class HookError8(taskName: String) : LorvemexError(
        code = 26,
        description = "Hook <%1\$s>: error 8".format(taskName)
    )

    /**
     * The decoding and encoding errors below share this shape. The caller supplies a description
     * string, which is wrapped in angle brackets after the area prefix.
     */
    class ParserDecodingError(val errorDescription: String) : LorvemexError(
        code = 27,
        description = "Decoding: error <%1\$s>".format(errorDescription)
    )

    class ParserEncodingError(val errorDescription: String) : LorvemexError(
        code = 28,
        description = "Encoding: error <%1\$s>".format(errorDescription)
    )

    /**
     * requiredType is rendered with KClass.toString(), so the exact text in the message depends on
     * that implementation. The KClass itself stays available as a property for programmatic
     * checks.
     */
    class ParserDecodeSingleValueInvalidInputType(
        val decodeErrorDescription: String,
        val requiredType: KClass<*>
    ) : LorvemexError(
        code = 29,
        description = "Decoding: error with single value <%1\$s>; required type <%2\$s>".format(
            decodeErrorDescription,
            requiredType.toString()
        )
    )

    /**
     * The full input string is copied into the message. Large base64 payloads therefore produce
     * equally large messages.
     */
    class ParserDecodingBase64StringToDataFailed(
        val base64EncodedString: String,
        val errorDescription: String
    ) : LorvemexError(
        code = 30,
        description = "Decoding: converting base64 string <%1\$s> to data failed with error <%2\$s>".format(
            base64EncodedString,
            errorDescription
        )
    )

    class ParserDecodingDataToUTF8Failed(
        val base64EncodedString: String,
        val errorDescription: String
    ) : LorvemexError(
        code = 31,
        description = "Decoding: converting data <%1\$s> to utf8 string failed with error <%2\$s>".format(
            base64EncodedString,
            errorDescription
        )
    )

    class ParserRegexCreationFailed(
        val pattern: String,
        val regexErrorDescription: String
    ) : LorvemexError(
        code = 32,
        description = "Decoding: creating regex from pattern <%1\$s> failed with error <%2\$s>".format(
            pattern,
            regexErrorDescription
        )
    )

    /**
     * The class is final and its constructor is protected, so instances can only be created from
     * inside this class. Its description is null, so message is null. Any detail has to be read
     * from the properties below.
     */
    class ParserPercentEscapingPathFailed protected constructor() : LorvemexError(
        code = 33,
        description = null
    ) {
        // Starts as null and can only be assigned from inside this class, because the setter is
        // private. Readers must handle null.
        var errorDescription: String? = null
            private set
        var string: String? = null
            private set
    }

    class ParserEncodeSingleValueInvalidInputType(
        val encodeErrorDescription: String,
        val requiredType: KClass<*>
    ) : LorvemexError(
        code = 34,
        description = "Encoding: error with single value <%1\$s>; required type <%2\$s>".format(
            encodeErrorDescription,
            requiredType.toString()
        )
    )

    class ParserEncodingBase64DataToStringFailed(val errorDescription: String) : LorvemexError(
        code = 35,
        description = "Encoding: converting base64 data to string failed with error <%1\$s>".format(
            errorDescription
        )
    )

    class ParserEncodingBase64DataToDataFailed(val errorDescription: String) : LorvemexError(
        code = 36,
        description = "Encoding: converting base64 data to data failed with error <%1\$s>".format(
            errorDescription
        )
    )

    class ParserEncodingUTF8ToDataFailed(val string: String, val errorDescription: String) :
        LorvemexError(
            code = 37,
            description = "Encoding: converting utf8 string <%1\$s> to data failed with error <%2\$s>".format(
                string,
                errorDescription
            )
        )

    /**
     * Follows the same pattern as ParserPercentEscapingPathFailed. The constructor can only be
     * called from within the class, the message is null, and the three properties are read-only
     * from outside and start as null.
     */
    class ParserConvertGenericValueToJsonElement protected constructor() : LorvemexError(
        code = 38,
        description = null
    ) {
        var underlyingErrorDescription: String? = null
            private set
        var value: Any? = null
            private set
        var valueType: KClass<*>? = null
            private set
    }

    class TimeIntervalDecodingFailed(val errorDescription: String) : LorvemexError(
        code = 39,
        description = "Time Interval: decoding failed with error <%1\$s>".format(errorDescription)
    )

    class URLDecodingFailed(val errorDescription: String) : LorvemexError(
        code = 40,
        description = "URL: decoding failed with error <%1\$s>".format(errorDescription)
    )

    class PropertyIdDecodingFailed(val errorDescription: String) : LorvemexError(
        code = 41,
        description = "Property ID: propertyId decoding failed with error <%1\$s>".format(
            errorDescription
        )
    )

    /**
     * Keeps the rejected raw value together with the error text, so the input that failed stays
     * inspectable without parsing the message.
     */
    class PropertyIdCreationFromStringFailed(
        val propertyIdValue: String,
        val errorDescription: String
    ) : LorvemexError(
        code = 42,
        description = "Property ID: propertyId creation from string <%1\$s> failed with error <%2\$s>".format(
            propertyIdValue,
            errorDescription
        )
    )

    class PropertyIdInvalidFormat(val propertyIdValue: String) : LorvemexError(
        code = 43,
        description = "Property ID: invalid format <%1\$s>".format(propertyIdValue)
    )

    class PropertyIdCheckFailed(val propertyIdValue: String, val regexErrorDescription: String) :
        LorvemexError(
            code = 44,
            description = "Property ID: propertyId check for string <%1\$s> failed with error <%2\$s>".format(
                propertyIdValue,
                regexErrorDescription
            )
        )

    /**
     * The whole payload string is formatted into the message, so its size and content appear
     * wherever the message is logged.
     */
    class WerrorSubmissionFailed(val payload: String, val errorDescription: String) : LorvemexError(
        code = 45,
        description = "Werror: submission of werror with payload <%1\$s> failed with error <%2\$s>".format(
            payload,
            errorDescription
        )
    )

    class OneOffScanResultSubmissionFailed(val payload: String, val errorDescription: String) :
        LorvemexError(
            code = 46,
            description = "OneOff Scan Result: submission of one off scan result with payload <%1\$s> failed with error <%2\$s>".format(
                payload,
                errorDescription
            )
        )

    /**
     * Each unknown field prints as the literal Unknown. A known value uses its toString: didCrash
     * true and priorityAtExit null give "did crash <true>, priority at exit <Unknown>".
     */
    class OneOffScanResultWebViewRenderProcessGone(
        val didCrash: Boolean?,
        val priorityAtExit: Int?
    ) : LorvemexError(
        code = 47,
        description = "OneOff Scan Result: WebView Render Process used for Native Scanning is gone; did crash <%1\$s>, priority at exit <%2\$s>".format(
            didCrash?.toString() ?: "Unknown",
            priorityAtExit?.toString() ?: "Unknown"
        )
    )

    /**
     * The URL is stored as a java.net.URL and rendered with toString(). The network and config
     * errors below follow the same pattern.
     */
    class ConfigCDNRetrievalError(val url: URL, val exceptionDescription: String) : LorvemexError(
        code = 48,
        description = "Config CDN Retrieval: retrieval of CDN config from <%1\$s> failed with error <%2\$s>".format(
            url.toString(),
            exceptionDescription
        )
    )

    class ConfigCDNResolutionMissingAdditionalConfig1(val additionalConfigName: String) :
        LorvemexError(
            code = 49,
            description = "Config CDN Resolution: missing additional config name <%1\$s>, alternative 1".format(
                additionalConfigName
            )
        )

    class ConfigCDNResolutionMissingAdditionalConfig2(val additionalConfigName: String) :
        LorvemexError(
            code = 50,
            description = "Config CDN Resolution: missing additional config name <%1\$s>, alternative 2".format(
                additionalConfigName
            )
        )

    class ScanningScriptError(val url: URL, val exceptionDescription: String) : LorvemexError(
        code = 51,
        description = "Scanning Script: retrieval from <%1\$s> failed with error <%2\$s>".format(
            url.toString(),
            exceptionDescription
        )
    )

    class DownloadFailed(val url: URL, val exceptionDescription: String) : LorvemexError(
        code = 52,
        description = "Download: retrieval from <%1\$s> failed with error <%2\$s>".format(
            url.toString(),
            exceptionDescription
        )
    )

    class DownloadNoData(val url: URL) : LorvemexError(
        code = 53,
        description = "Download: <%1\$s> returned no data".format(url.toString())
    )

    /**
     * The header map is kept only as a property and is not part of the message. %2$d prints the
     * status as a decimal integer: a 503 response with message "Service Unavailable" gives
     * "responded with failure code <503> and message <Service Unavailable>".
     */
    class DownloadHTTPResponseNotOK(
        val url: URL,
        val responseCode: Int,
        val responseMessage: String,
        val headerFields: Map<String, List<String>>
    ) : LorvemexError(
        code = 54,
        description = "Download: <%1\$s> responded with failure code <%2\$d> and message <%3\$s>".format(
            url.toString(),
            responseCode,
            responseMessage
        )
    )

    class DownloadConnectionIsNull(val url: URL) : LorvemexError(
        code = 56,
        description = "Download: retrieved from <%1\$s> content <null>".format(url.toString())
    )

    class DownloadInputStreamIsNull(val url: URL) : LorvemexError(
        code = 57,
        description = "Download: <%1\$s> input stream missing".format(url.toString())
    )

    class UploadFailed(val url: URL, val exceptionDescription: String) : LorvemexError(
        code = 58,
        description = "Upload: <%1\$s> failed with error: <%2\$s>".format(
            url.toString(),
            exceptionDescription
        )
    )

    class UploadConnectionIsNull(val url: URL) : LorvemexError(
        code = 61,
        description = "Upload: <%1\$s> could not connect".format(url.toString())
    )

    class UploadOutputStreamIsNull(val url: URL) : LorvemexError(
        code = 62,
        description = "Upload: <%1\$s> output stream missing".format(url.toString())
    )

    class UploadInputStreamIsNull(val url: URL) : LorvemexError(
        code = 63,
        description = "Upload: <%1\$s> input stream missing".format(url.toString())
    )

    /**
     * type.canonicalName is not defaulted here. For a class without a canonical name, such as an
     * anonymous or local class, it is null, and %s prints the text null in the message.
     */
    class UploadConnectionUnexpectedType(
        val url: URL,
        val type: Class<out URLConnection>
    ) : LorvemexError(
        code = 64,
        description = "Upload: <%1\$s> connection has unexpected class <%2\$s>".format(
            url.toString(),
            type.canonicalName
        )
    )

    /**
     * Carries both the original URL and the modified URI string that failed. This lets the message
     * show the two values side by side.
     */
    class CacheBreakerCompositionError(val url: URL, val modifiedURIString: String) : LorvemexError(
        code = 65,
        description = "Cache Breaker: composition error for <%1\$s> from <%2\$s>".format(
            url.toString(),
            modifiedURIString
        )
    )

    class CacheBreakerDecompositionError(val url: URL) : LorvemexError(
        code = 66,
        description = "Cache Breaker: decomposition error for <%1\$s>".format(url.toString())
    )

    /**
     * Data-free singleton, as above. Every throw shares the one companion instance.
     */
    class ScanningScriptTemplateMissingUponCompilation private constructor() : LorvemexError(
        code = 67,
        description = "Scanning Script: template missing upon compilation"
    ) {
        companion object {
            @JvmField
            val instance = ScanningScriptTemplateMissingUponCompilation()
        }
    }

    class EnvironmentMatchingURLRegexDecodingFailed(val string: String) : LorvemexError(
        code = 68,
        description = "Environment Matching URL Regex: decoding failed with error <%1\$s>".format(
            string
        )
    )

    /**
     * The parameter description is the caller's detail text. It is wrapped into the final message
     * passed to the base class and is not stored as its own property.
     */
    class SubmitNativeAdGC(description: String) : LorvemexError(
        code = 69,
        description = "Native Ad: GC error <%1\$s>".format(description)
    )

    /**
     * Only sourceClass is kept as a property, while targetClass survives only in the message. A
     * class without a canonical name prints as empty angle brackets because of the ?: "" default.
     * The native ad errors below use the same default.
     */
    class SubmitNativeAdUC(val sourceClass: Class<*>, targetClass: Class<*>) : LorvemexError(
        code = 70,
        description = "Native Ad: UC error <%1\$s> <%2\$s>".format(
            sourceClass.canonicalName ?: "",
            targetClass.canonicalName ?: ""
        )
    )

    /**
     * value is non-null and exposed to Java as a public field. Its toString() and class name are
     * evaluated during construction, so a toString() that throws makes the constructor throw
     * instead.
     */
    class SubmitNativeAdOT(
        sourceClass: Class<*>,
        @JvmField val value: Any,
        label: String
    ) : LorvemexError(
        code = 71,
        description = "Native Ad: OT error <%1\$s> <%2\$s> <%3\$s> <%4\$s>".format(
            sourceClass.canonicalName ?: "",
            label,
            value.toString(),
            value.javaClass.canonicalName ?: ""
        )
    )

    /**
     * Takes a single description string, which is wrapped after the fixed "LM error" prefix.
     */
    class SubmitNativeAdLM(description: String) : LorvemexError(
        code = 79,
        description = "Native Ad: LM error <%1\$s>".format(description)
    )

    class SubmitNativeAdMM(sourceClass: Class<*>, label: String) : LorvemexError(
        code = 80,
        description = "Native Ad: MM error <%1\$s> <%2\$s>".format(
            sourceClass.canonicalName ?: "",
            label
        )
    )

    class SubmitNativeAdMS(sourceClass: Class<*>, label: String) : LorvemexError(
        code = 81,
        description = "Native Ad: MS error <%1\$s> <%2\$s>".format(
            sourceClass.canonicalName ?: "",
            label
        )
    )

    /**
     * label and detail are plain parameters and survive only inside the formatted message.
     */
    class SubmitNativeAdMC(
        sourceClass: Class<*>,
        label: String,
        detail: String
    ) : LorvemexError(
        code = 82,
        description = "Native Ad: MC error <%1\$s> <%2\$s> <%3\$s>".format(
            sourceClass.canonicalName ?: "",
            label,
            detail
        )
    )

    /**
     * Formats the target class name first, then the value's text and its runtime class name, then
     * detail. Only value is retained as a field.
     */
    class SubmitNativeAdILM(
        targetClass: Class<*>,
        @JvmField val value: Any,
        detail: String
    ) : LorvemexError(
        code = 83,
        description = "Native Ad: ILM error <%1\$s> <%2\$s> <%3\$s> <%4\$s>".format(
            targetClass.canonicalName ?: "",
            value.toString(),
            value.javaClass.canonicalName ?: "",
            detail
        )
    )

    /**
     * The fourth placeholder is always the fixed literal shown, not caller data. Every IMS message
     * therefore ends with that constant.
     */
    class SubmitNativeAdIMS(sourceClass: Class<*>, @JvmField val value: Any) : LorvemexError(
        code = 84,
        description = "Native Ad: IMS error <%1\$s> <%2\$s> <%3\$s> <%4\$s>".format(
            sourceClass.canonicalName ?: "",
            value.toString(),
            value.javaClass.canonicalName ?: "",
            "GURIM"
        )
    )

    /**
     * Uses the same field order as IMS, with the fixed literal in fourth place and the caller's
     * detail appended as the fifth placeholder.
     */
    class SubmitNativeAdIMC(
        sourceClass: Class<*>,
        @JvmField val value: Any,
        detail: String
    ) : LorvemexError(
        code = 85,
        description = "Native Ad: IMC error <%1\$s> <%2\$s> <%3\$s> <%4\$s> <%5\$s>".format(
            sourceClass.canonicalName ?: "",
            value.toString(),
            value.javaClass.canonicalName ?: "",
            "GURIM",
            detail
        )
    )

    /**
     * Both values are exposed as fields. Each value's text and runtime class name are formatted
     * around the fixed literal in the fourth position, giving six placeholders in total.
     */
    class SubmitNativeAdIOT(
        sourceClass: Class<*>,
        @JvmField val firstValue: Any,
        @JvmField val secondValue: Any
    ) : LorvemexError(
        code = 86,
        description = "Native Ad: OT error <%1\$s> <%2\$s> <%3\$s> <%4\$s> <%5\$s> <%6\$s>".format(
            sourceClass.canonicalName ?: "",
            firstValue.toString(),
            firstValue.javaClass.canonicalName ?: "",
            "GURIM",
            secondValue.toString(),
            secondValue.javaClass.canonicalName ?: ""
        )
    )

    class SubmitNativeAdData(val errorDescription: String) : LorvemexError(
        code = 87,
        description = "Native Ad Data: error <%1\$s>".format(errorDescription)
    )

    /**
     * Data-free singleton. Every occurrence throws the same companion instance.
     */
    class SubmitNativeAdDataApplicationContextNotAvailable private constructor() : LorvemexError(
        code = 88,
        description = "Native Ad Data: Application Context not available"
    ) {
        companion object {
            @JvmField
            val instance = SubmitNativeAdDataApplicationContextNotAvailable()
        }
    }

    /**
     * Keeps the original throwable in error, but does not set it as the Throwable cause. A null
     * message from the wrapped error becomes an empty string, giving "unexpected error <>".
     */
    class UnexpectedError(val error: Throwable) : LorvemexError(
        code = 91,
        description = "Lorvemex: unexpected error <%1\$s>".format(error.message ?: "")
    )
}
