/*
 * Models a JSON configuration and resolves it into one effective Settings value for the running
 * device. resolve first checks that every named distribution entry refers to a known additional
 * config. It then picks one entry from each distribution group with a weighted random sample and
 * drops picks whose filters reject the runtime environment. Finally it layers the chosen
 * additional configs over the common settings in group order, so later picks override earlier
 * ones. The nested classes are the serializable shapes of that JSON; ResolvedConfig carries the
 * result.
 */
package com.lorvemex.android.sdk

import java.net.URL
import kotlinx.serialization.json.JsonElement

/**
 * Root of the configuration: common settings always apply, and the distribution groups decide
 * which entries of additionalConfigs are layered on top of them.
 */
@kotlinx.serialization.Serializable
internal class ConfigCDN(
    val common: ConfigCDN.Settings,
    val additionalConfigsDistributions: List<List<AdditionalConfigsDistributionEntry>>? = null,
    val additionalConfigs: Map<String, AdditionalConfig>? = null
) {
    /**
     * Returns Failure as soon as a reference is missing, so a partly merged config never leaks
     * out; on success the selected names are reported in the order they were applied.
     */
    fun resolve(sample: Double, runtimeEnvironment: Runtime.Environment): Result<ResolvedConfig, LorvemexError> {
        // Absent lists or maps behave as empty, so a config with only common settings resolves to
        // those settings, no property id and no names.
        val distributions = this.additionalConfigsDistributions.orEmpty()
        val configs = this.additionalConfigs.orEmpty()

        // Checks every named entry of every group, not just the ones the sample will pick, so a
        // bad reference fails on every device and not just some. Entries with a null name are
        // exempt.
        val missingRef = distributions.firstNotNullOfOrNull { entries ->
            entries.firstOrNull { it.name != null && !configs.containsKey(it.name) }?.name
        }
        if (missingRef != null)
            return Result.Failure(LorvemexError.ConfigCDNResolutionMissingAdditionalConfig1(missingRef))

        // Each group yields at most one (name, filters) pair. The sample is scaled by the group's
        // total weight and matched against running sums. For example, with weights 1 and 3 and
        // sample 0.5 the value is 2: it is not below 1 but is below 4, so the second entry wins.
        val selected = distributions.mapNotNull { entries ->
            entries.fold(0.0) { acc, entry -> acc + entry.weight }
                .let { threshold -> sample * threshold }
                .let { value ->
                    var max = 0.0
                    // An entry chosen here may have a null name; the pair is still non-null, so
                    // the group counts as decided and the fallback below is skipped.
                    entries.firstNotNullOfOrNull { entry ->
                        max += entry.weight
                        // Strict less-than, so a value equal to the full total matches no entry.
                        // This happens when sample is 1.0 or when every weight is 0, and the last
                        // entry is then used only if it has a name. An empty group contributes
                        // nothing.
                        if (value < max)
                            Pair(entry.name, entry.filters)
                        else
                            null
                    }
                }
                ?: (entries.lastOrNull()?.let { entry -> entry.name?.let { name -> Pair(name, entry.filters) } })
        }

        // Picks without a name, or whose filters the runtime environment does not match, are
        // dropped. Entries with no filters always pass.
        val names = selected.mapNotNull { (name, filters) ->
            if (name != null && (filters == null || runtimeEnvironment.matches(filters))) {
                name
            } else
                null
        }

        // Among the applied configs, the last non-null alternative property id wins, and it stays
        // null if none sets one.
        var propertyId: PropertyId? = null
        // Starts from the common settings; each merge returns a new Settings, so common itself is
        // left unchanged.
        var config = this.common
        // Stops at the first selected name with no config and returns that name. The configs
        // merged before it are discarded by the failure return below.
        val missingAdditionalConfig = names.firstNotNullOfOrNull { name ->
            val additionalConfig = configs[name] ?: return@firstNotNullOfOrNull name
            propertyId = additionalConfig.propertyId ?: propertyId
            // The additional config's non-null fields override the values built up so far.
            config = config.merge(additionalConfig.settings)
            return@firstNotNullOfOrNull null
        }
        if (missingAdditionalConfig != null)
            return Result.Failure(LorvemexError.ConfigCDNResolutionMissingAdditionalConfig2(missingAdditionalConfig))

        return Result.Success(ResolvedConfig(propertyId, config, names))
    }

    /**
     * One weighted slot in a distribution group. Weight is a share relative to the group's total,
     * not an absolute probability. A null name lets a slot select "no additional config" for its
     * group; the JSON key for filters is "filter".
     */
    @kotlinx.serialization.Serializable
    class AdditionalConfigsDistributionEntry(
        @kotlinx.serialization.SerialName("name")
        val name: String? = null,
        val weight: Double,
        @kotlinx.serialization.SerialName("filter")
        val filters: AdditionalConfigsDistributionEntryFilters? = null
    )

    /**
     * Include and exclude criteria, passed whole to the runtime environment's matches check.
     */
    @kotlinx.serialization.Serializable
    class AdditionalConfigsDistributionEntryFilters(
        val include: AdditionalConfigsDistributionEntryFilter? = null,
        val exclude: AdditionalConfigsDistributionEntryFilter? = null
    )

    /**
     * The Android block is read from the JSON key "Android"; every field is optional.
     */
    @kotlinx.serialization.Serializable
    class AdditionalConfigsDistributionEntryFilter(
        val sdkVersionString: String? = null,
        @kotlinx.serialization.SerialName("Android")
        val android: AdditionalConfigsDistributionEntryFilterAndroid? = null
    )

    @kotlinx.serialization.Serializable
    class AdditionalConfigsDistributionEntryFilterAndroid(
        val manufacturer: String? = null,
        val model: String? = null,
        val versionCodename: String? = null,
        val versionIncremental: String? = null,
        val versionSDKInt: Int? = null,
        val versionRelease: String? = null,
        val utsSysname: String? = null,
        val utsMachine: String? = null,
        val utsRelease: String? = null,
        val utsVersion: String? = null
    )

    /**
     * A named settings overlay. It may also supply a property id, read from
     * "propertyId.alternative" through CodecHolder's property-id serializer.
     */
    @kotlinx.serialization.Serializable
    class AdditionalConfig(
        @kotlinx.serialization.Serializable(with = CodecHolder.PropertyIdSerializer::class)
        @kotlinx.serialization.SerialName("propertyId.alternative")
        val propertyId: PropertyId? = null,
        val settings: Settings
    )

    /**
     * Output of resolve. additionalConfigsSelected lists names in the order they were merged.
     */
    class ResolvedConfig(
        val propertyId: PropertyId?,
        val config: Settings,
        val additionalConfigsSelected: List<String>
    )

    /**
     * JSON keys are flat dotted paths. Every field is nullable so that an absent key means "not
     * set", which is what lets merge fall back to an earlier layer. In-WebView values stay as raw
     * JsonElement and are not interpreted here.
     */
    @kotlinx.serialization.Serializable
    class Settings(
        /// Global
        @kotlinx.serialization.SerialName("global.servers.metrics")
        @kotlinx.serialization.Serializable(with = CodecHolder.UrlSerializer::class)
        val metricsUrl: URL? = null,
        /// In-App
        @kotlinx.serialization.SerialName("inApp.config.mergePolicy")
        val mergePolicy: ConfigMergePolicy? = null,
        @kotlinx.serialization.SerialName("inApp.config.timeToLive")
        @kotlinx.serialization.Serializable(with = CodecHolder.TimeIntervalSerializer::class)
        val timeToLive: TimeInterval? = null,
        @kotlinx.serialization.SerialName("inApp.debug.enabled")
        val debugEnabled: Boolean? = null,
        @kotlinx.serialization.SerialName("inApp.enable.rate")
        val enableRate: Double? = null,
        @kotlinx.serialization.SerialName("inApp.exclusion.environment.exclude")
        val excludeEnvironment: Exclusion.EnvironmentMatching? = null,
        @kotlinx.serialization.SerialName("inApp.exclusion.environment.include")
        val includeEnvironment: Exclusion.EnvironmentMatching? = null,
        @kotlinx.serialization.SerialName("inApp.exclusion.environment.policy")
        val exclusionPolicy: Exclusion.Policy? = null,
        @kotlinx.serialization.SerialName("inApp.integration.enabled")
        val integrationEnabled: Boolean? = null,
        @kotlinx.serialization.SerialName("inApp.sampling.environment.rate")
        val samplingRate: Double? = null,
        @kotlinx.serialization.SerialName("inApp.scanning.enabled")
        val scanningEnabled: Boolean? = null,
        @kotlinx.serialization.SerialName("inApp.scanning.memorythreshold.device.rate")
        val deviceMemoryRate: Double? = null,
        @kotlinx.serialization.SerialName("inApp.scanning.memorythreshold.virtual.rate")
        val virtualMemoryRate: Double? = null,
        @kotlinx.serialization.SerialName("inApp.servers.scanning.script")
        @kotlinx.serialization.Serializable(with = CodecHolder.UrlSerializer::class)
        val scriptUrl: URL? = null,
        /// In-WebView
        @kotlinx.serialization.SerialName("inWebView.adProviders")
        val webViewAdProviders: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.adReporter.enabled")
        val webViewAdReporterEnabled: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.debug.enabled")
        val webViewDebugEnabled: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.enabled")
        val webViewEnabled: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.errors.reportGeneric")
        val webViewReportGeneric: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.errors.reportSpecific")
        val webViewReportSpecific: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.exclusion.scanning.rules")
        val webViewExclusionScanningRules: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.malware.passback.variables")
        val webViewMalwarePassbackVariables: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.malware.scanning.rules")
        val webViewMalwareScanningRules: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.mraid.autoCloseInterstitials")
        val webViewAutoCloseInterstitials: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.sampling.creative.rate")
        val webViewCreativeRate: JsonElement? = null,
        @kotlinx.serialization.SerialName("inWebView.scanning.enabled")
        val webViewScanningEnabled: JsonElement? = null
    ) {
        // Field by field, other wins wherever it is non-null. JsonElement values are replaced
        // whole rather than deep-merged, so an overlay's object fully replaces the base object.
        // For example, a base metricsUrl with a null overlay value keeps the base URL.
        fun merge(other: Settings): Settings =
            Settings(
                metricsUrl = other.metricsUrl ?: this.metricsUrl,
                mergePolicy = other.mergePolicy ?: this.mergePolicy,
                timeToLive = other.timeToLive ?: this.timeToLive,
                debugEnabled = other.debugEnabled ?: this.debugEnabled,
                enableRate = other.enableRate ?: this.enableRate,
                excludeEnvironment = other.excludeEnvironment ?: this.excludeEnvironment,
                includeEnvironment = other.includeEnvironment ?: this.includeEnvironment,
                exclusionPolicy = other.exclusionPolicy ?: this.exclusionPolicy,
                integrationEnabled = other.integrationEnabled ?: this.integrationEnabled,
                samplingRate = other.samplingRate ?: this.samplingRate,
                scanningEnabled = other.scanningEnabled ?: this.scanningEnabled,
                deviceMemoryRate = other.deviceMemoryRate ?: this.deviceMemoryRate,
                virtualMemoryRate = other.virtualMemoryRate ?: this.virtualMemoryRate,
                scriptUrl = other.scriptUrl ?: this.scriptUrl,
                webViewAdProviders = other.webViewAdProviders ?: this.webViewAdProviders,
                webViewAdReporterEnabled = other.webViewAdReporterEnabled ?: this.webViewAdReporterEnabled,
                webViewDebugEnabled = other.webViewDebugEnabled ?: this.webViewDebugEnabled,
                webViewEnabled = other.webViewEnabled ?: this.webViewEnabled,
                webViewReportGeneric = other.webViewReportGeneric ?: this.webViewReportGeneric,
                webViewReportSpecific = other.webViewReportSpecific ?: this.webViewReportSpecific,
                webViewExclusionScanningRules = other.webViewExclusionScanningRules ?: this.webViewExclusionScanningRules,
                webViewMalwarePassbackVariables = other.webViewMalwarePassbackVariables ?: this.webViewMalwarePassbackVariables,
                webViewMalwareScanningRules = other.webViewMalwareScanningRules ?: this.webViewMalwareScanningRules,
                webViewAutoCloseInterstitials = other.webViewAutoCloseInterstitials ?: this.webViewAutoCloseInterstitials,
                webViewCreativeRate = other.webViewCreativeRate ?: this.webViewCreativeRate,
                webViewScanningEnabled = other.webViewScanningEnabled ?: this.webViewScanningEnabled
            )
    }
}
