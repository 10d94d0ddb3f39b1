/*
 * Holds the settings the SDK runs with after combining the app's Settings with an optional
 * CDN-resolved config, and builds versioned config and script URLs from two base URLs.
 * ConfigBuilder.create is the path that makes one: it merges a few values through
 * ConfigMergePolicy, takes the rest from the resolved config or fixed defaults, derives an error
 * endpoint under the metrics URL and encodes the WebView overrides. Callers then pass random draws
 * to isSampled and isScriptSampled, which compare them with the stored rates.
 */
package com.lorvemex.android.sdk.callbacks

import android.net.Uri
import com.lorvemex.android.sdk.ConfigCDN
import com.lorvemex.android.sdk.ConfigMergePolicy
import com.lorvemex.android.sdk.ConfigToWebView
import com.lorvemex.android.sdk.Exclusion
import com.lorvemex.android.sdk.PropertyId
import com.lorvemex.android.sdk.Result
import com.lorvemex.android.sdk.Settings
import com.lorvemex.android.sdk.TimeInterval
import java.net.MalformedURLException
import java.net.URL

/**
 * Its values are fixed once built; when made by ConfigBuilder, metricsServer is the werror
 * endpoint under the metrics URL rather than the metrics URL itself.
 */
internal class ResolvedConfig(
    val propertyId: PropertyId,

    val enabled: Boolean,
    val timeout: TimeInterval,
    val reportingEnabled: Boolean,
    val sampleRate: Double,

    val scanEnabled: Boolean,
    val scriptSampleRate: Double,
    val hookEnabled: Boolean,
    val virtualMemoryThreshold: Double?,
    val deviceMemoryThreshold: Double?,

    val policy: Exclusion.Policy,
    val includeEnvironment: Exclusion.EnvironmentMatching,
    val excludeEnvironment: Exclusion.EnvironmentMatching,

    val metricsServer: URL,
    val allowlist: List<String>?,

    val overrides: ConfigToWebView.Overrides,

    private val configBaseUrl: URL,
    private val scriptBaseUrl: URL
) {

    /**
     * True when rand is below scriptSampleRate; with the builder default 0.0025, a draw of 0.001
     * is sampled and 0.01 is not.
     */
    fun isScriptSampled(rand: Double): Boolean {
        return rand < scriptSampleRate
    }
    /**
     * Same strict comparison against sampleRate, so a rate of 0.0 never samples a non-negative
     * draw.
     */
    fun isSampled(rand: Double): Boolean {
        return rand < sampleRate
    }

    fun buildConfigUrl(versionConfigCDNFormat: ConfigCdnFormat): URL {
        val resultURI = Uri.parse(configBaseUrl.toString()).buildUpon()
            .appendPath(propertyId.value)
            .appendPath("sdk")
            .appendPath(versionConfigCDNFormat.version)
            .appendPath("appconfig.json")
            .build()
            .toString()
        // A malformed result falls back to the base URL.
        return try {
            URL(resultURI)
        } catch (e: MalformedURLException) {
            configBaseUrl
        }
    }
    /**
     * Same construction on scriptBaseUrl, ending in wrap.js instead of appconfig.json.
     */
    fun buildScriptUrl(versionScanningScriptAPI: ScriptApiVersion): URL {
        val resultURI = Uri.parse(scriptBaseUrl.toString()).buildUpon()
            .appendPath(propertyId.value)
            .appendPath("sdk")
            .appendPath(versionScanningScriptAPI.version)
            .appendPath("wrap.js")
            .build()
            .toString()
        // A malformed result falls back to the base URL.
        return try {
            URL(resultURI)
        } catch (e: MalformedURLException) {
            scriptBaseUrl
        }
    }

    companion object {
        /**
         * The system properties lorvemex.metrics.url and lorvemex.cdn.url, when set, replace the
         * bases below; they are read each time a base is made.
         */
        val defaultServerUrl get() = URL(System.getProperty("lorvemex.metrics.url", "https://reports.example/"))
        val defaultCdnUrl get() = URL(System.getProperty("lorvemex.cdn.url", "https://assets.example/"))

        /**
         * Used as the timeout when the resolved config has no timeToLive.
         */
        val defaultInterval = TimeInterval(3600.0)
        /**
         * Reads the same property and default as defaultCdnUrl, so the two give equal URLs.
         */
        val fallbackCdnUrl get() = URL(System.getProperty("lorvemex.cdn.url", "https://assets.example/"))

        val defaultPolicy = Exclusion.Policy.DisallowIncludeExclude
        val defaultMatching = Exclusion.EnvironmentMatching.Exactly
        /**
         * Same value as defaultMatching, so include and exclude matching default alike.
         */
        val fallbackMatching = defaultMatching
    }

    /**
     * Stateless; each create call rereads the system-property URLs through the companion getters.
     */
    object ConfigBuilder {
        fun create(
            user: Settings,
            resolved: ConfigCDN.ResolvedConfig?,
            randomNumber: Double,
        ): ResolvedConfig {
            // Without a resolved config, or without a merge policy in it, InApp decides every
            // merge below.
            val mergePolicy = resolved?.config?.mergePolicy ?: ConfigMergePolicy.InApp
            // The resolved property id wins over the user's.
            val property = resolved?.propertyId ?: user.propertyId

            // If mergeValues yields null the rate is 1.0, so any draw below 1 enables the SDK.
            val mergedEnableRate =
                ConfigMergePolicy.mergeValues(
                    mergePolicy,
                    user.enableRate,
                    resolved?.config?.enableRate,
                ) ?: 1.0

            // With a merged rate of 0.3, a draw of 0.25 enables and 0.3 does not.
            val enabled = randomNumber < mergedEnableRate

            val mergedAdReporterEnabled =
                ConfigMergePolicy.mergeValues(
                    mergePolicy,
                    user.enableAdReporter,
                    resolved?.config?.webViewAdReporterEnabled,
                )

            // The user's forceBlockOnLoad is merged with the CDN's webViewDebugEnabled and later
            // passed on as debugEnabled.
            val mergedBlockOnLoad =
                ConfigMergePolicy.mergeValues(
                    mergePolicy,
                    user.forceBlockOnLoad,
                    resolved?.config?.webViewDebugEnabled,
                )

            // Taken from the user alone, with no merge.
            val mergedBlockOnLoadAlt = user.forceBlockOnLoadAlt

            // The resolved metrics URL wins; otherwise the system property or its default is used.
            val metricsUrl =
                resolved?.config?.metricsUrl
                    ?: defaultServerUrl

            // The config base ignores the resolved config; only the script base can come from it.
            val configUrl = defaultCdnUrl
            val scriptUrl = resolved?.config?.scriptUrl ?: fallbackCdnUrl

            val ttl = resolved?.config?.timeToLive ?: defaultInterval

            // sampleRate and scriptSampleRate both read samplingRate with default 0.0025, and
            // scanEnabled and hookEnabled both read scanningEnabled, so each pair holds equal
            // values.
            val reportingEnabled = resolved?.config?.integrationEnabled ?: true
            val sampleRate = resolved?.config?.samplingRate ?: 0.0025
            val scanEnabled = resolved?.config?.scanningEnabled ?: true
            val scriptSampleRate = resolved?.config?.samplingRate ?: 0.0025
            val hookEnabled = resolved?.config?.scanningEnabled ?: true

            // Thresholds stay null when absent; no default is applied.
            val virtualMemoryThreshold = resolved?.config?.virtualMemoryRate
            val deviceMemoryThreshold = resolved?.config?.deviceMemoryRate

            val exclusionPolicy = resolved?.config?.exclusionPolicy ?: defaultPolicy
            val include = resolved?.config?.includeEnvironment ?: defaultMatching
            val exclude = resolved?.config?.excludeEnvironment ?: fallbackMatching

            // These WebView values stay nullable and go to the overrides encoder unchanged.
            val adProviders = resolved?.config?.webViewAdProviders
            val webViewEnabled = resolved?.config?.webViewEnabled

            val errorsReportGeneric = resolved?.config?.webViewReportGeneric
            val errorsReportSpecific = resolved?.config?.webViewReportSpecific

            val exclusionScanningRules = resolved?.config?.webViewExclusionScanningRules
            val malwarePassbackVariables = resolved?.config?.webViewMalwarePassbackVariables
            val malwareScanningRules = resolved?.config?.webViewMalwareScanningRules

            val autoClose = resolved?.config?.webViewAutoCloseInterstitials
            val creativeSamplingRate = resolved?.config?.webViewCreativeRate

            val webViewScanningEnabled = resolved?.config?.webViewScanningEnabled

            val werrorString =
                Uri.parse(metricsUrl.toString())
                    .buildUpon()
                    .appendPath("werror")
                    .build()
                    .toString()
            // A malformed error endpoint falls back to the metrics server itself.
            val werrorUrl =
                try {
                    URL(werrorString)
                } catch (e: MalformedURLException) {
                    metricsUrl
                }

            // An encoding failure leaves the overrides as Overrides.EMPTY instead of failing the
            // build.
            val overrides = when (
                val result = ConfigToWebView.Overrides.OverridesCodec.encodeOverrides(
                    propertyId = property,
                    metricsServer = metricsUrl,
                    adProviders = adProviders,
                    adReporterEnabled = mergedAdReporterEnabled,
                    debugEnabled = mergedBlockOnLoad,
                    debugForceBlockOnLoad = mergedBlockOnLoadAlt,
                    enabled = webViewEnabled,
                    errorsReportGeneric = errorsReportGeneric,
                    errorsReportSpecific = errorsReportSpecific,
                    exclusionScanningRules = exclusionScanningRules,
                    malwarePassbackVariables = malwarePassbackVariables,
                    malwareScanningRules = malwareScanningRules,
                    mraidAutoCloseInterstitials = autoClose,
                    samplingCreativeRate = creativeSamplingRate,
                    scanningEnabled = webViewScanningEnabled
                )
            ) {
                is Result.Success -> result.value
                is Result.Failure -> ConfigToWebView.Overrides.EMPTY
            }

            // allowlist is null when no resolved config is given.
            return ResolvedConfig(
                propertyId = property,
                enabled = enabled,
                timeout = ttl,
                reportingEnabled = reportingEnabled,
                sampleRate = sampleRate,
                scanEnabled = scanEnabled,
                scriptSampleRate = scriptSampleRate,
                hookEnabled = hookEnabled,
                virtualMemoryThreshold = virtualMemoryThreshold,
                deviceMemoryThreshold = deviceMemoryThreshold,
                policy = exclusionPolicy,
                includeEnvironment = include,
                excludeEnvironment = exclude,
                metricsServer = werrorUrl,
                allowlist = resolved?.additionalConfigsSelected,
                overrides = overrides,
                configBaseUrl = configUrl,
                scriptBaseUrl = scriptUrl
            )
        }
    }
}
