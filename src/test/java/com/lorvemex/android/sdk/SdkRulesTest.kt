/*
 * Checks the SDK's pure rules under Robolectric without a server: property ID validation in
 * Settings.with, weighted and filtered choice of additional configs, the seven merge policies,
 * ConfigBuilder defaults and merging, the overrides JSON, placeholder filling and where
 * ScriptInjector puts the script. The value and code helpers cast a Result to the expected
 * variant, so a result of the wrong variant fails the test with ClassCastException. Configs are
 * decoded with the shared CodecHolder.json, the same decoder the SDK uses. Filters are matched
 * against the live Runtime environment.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.ConfigMergePolicy.Companion.mergeValues
import com.lorvemex.android.sdk.callbacks.ConfigCdnFormat
import com.lorvemex.android.sdk.callbacks.ResolvedConfig.ConfigBuilder
import com.lorvemex.android.sdk.callbacks.ScriptApiVersion
import com.lorvemex.android.sdk.callbacks.ScriptInjector
import com.lorvemex.android.sdk.callbacks.ScriptTemplate
import java.net.URL
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    private fun <T> Result<T, *>.value() = (this as Result.Success).value
    private fun Result<*, LorvemexError>.code() = (this as Result.Failure).error.code
    /**
     * The "unread" key in resolvePicksByWeightAndFilters shows that this decoder skips unknown
     * keys.
     */
    private fun cdn(json: String) = CodecHolder.json.decodeFromString(ConfigCDN.serializer(), json)
    /**
     * The filter cases below expect this environment to report versionSDKInt 35 and
     * sdkVersionString 5.2.0.
     */
    private val env = Runtime.Environment.current()
    /**
     * Fixes the property ID to "p" and the metrics URL; the last argument appears as
     * "scanning_enabled":true in the encoded JSON, and the null arguments are left out of the
     * output.
     */
    private fun overrides(adProviders: JsonElement?) = ConfigToWebView.Overrides.OverridesCodec.encodeOverrides(
        PropertyId.parse("p").value(), URL("https://m.example/"), adProviders,
        null, null, null, null, null, null, null, null, null, null, null, JsonPrimitive(true))

    @Test
    fun settingsWithValidatesPropertyId() {
        // The booleans come back wrapped as JsonPrimitive, and forceBlockOnLoad and
        // forceBlockOnLoadAlt both take the fourth argument.
        val settings = Settings.with("sample-property", 0.5, true, false).value()
        assertEquals("sample-property", settings.propertyId.value)
        assertEquals(0.5, settings.enableRate)
        assertEquals(JsonPrimitive(true), settings.enableAdReporter)
        assertEquals(JsonPrimitive(false), settings.forceBlockOnLoad)
        assertEquals(JsonPrimitive(false), settings.forceBlockOnLoadAlt)
        assertNull(Settings.with("A_1").value().enableAdReporter)
        // Uppercase letters, digits and underscores are accepted (see "A_1"), while an empty ID,
        // slash, space, non-ASCII letter or question mark gives code 43.
        for (bad in listOf("", "a/b", "a b", "ä", "a?b")) assertEquals(43, Settings.with(bad).code())
    }

    @Test
    fun resolvePicksByWeightAndFilters() {
        val config = cdn("""{"common": {"inApp.enable.rate": 0.5}, "unread": 1,
            "additionalConfigsDistributions": [
              [{"name": "a", "weight": 1}, {"name": "b", "weight": 3}],
              [{"name": "c", "weight": 1, "filter": {"include": {"Android": {"versionSDKInt": 35}}, "exclude": {"sdkVersionString": "5.2.0"}}}],
              [{"name": "d", "weight": 1, "filter": {"include": {"sdkVersionString": "5.2.0", "Android": {"versionSDKInt": 35}}}}],
              [{"name": "c", "weight": 1, "filter": {"include": {"Android": {"model": "no-such-model"}}}}]],
            "additionalConfigs": {"a": {"settings": {"inApp.enable.rate": 0.1}}, "b": {"propertyId.alternative": "alt", "settings": {}},
              "c": {"settings": {}}, "d": {"settings": {"inApp.scanning.enabled": false}}}}""")
        val second = config.resolve(0.5, env).value()
        assertEquals(listOf("b", "d"), second.additionalConfigsSelected)
        assertEquals("alt", second.propertyId?.value)
        // b's settings are empty, so enableRate stays at the common 0.5; with a, the 0.1 from a's
        // settings wins.
        assertEquals(0.5, second.config.enableRate)
        assertEquals(false, second.config.scanningEnabled)
        val first = config.resolve(0.2, env).value()
        assertEquals(listOf("a", "d"), first.additionalConfigsSelected)
        assertNull(first.propertyId)
        assertEquals(0.1, first.config.enableRate)
        // A picked name missing from additionalConfigs gives code 49, while a name present with a
        // null value gives code 50.
        assertEquals(49, cdn("""{"common": {}, "additionalConfigsDistributions": [[{"name": "x", "weight": 1}]]}""").resolve(0.0, env).code())
        // The unchecked cast is the only way to put a null value into a map that Kotlin types as
        // non-null.
        @Suppress("UNCHECKED_CAST")
        val nullEntry = mapOf("x" to null) as Map<String, ConfigCDN.AdditionalConfig>
        val entries = listOf(listOf(ConfigCDN.AdditionalConfigsDistributionEntry("x", 1.0)))
        assertEquals(50, ConfigCDN(ConfigCDN.Settings(), entries, nullEntry).resolve(0.0, env).code())
    }

    @Test
    fun mergeValuesFollowsPolicy() {
        // Each policy's result for (inApp 5, cdn 7), (5, unset), (unset, 7).
        val expected = mapOf(
            ConfigMergePolicy.CDNOverwrittenByInApp to listOf(5, 5, 7),
            ConfigMergePolicy.CDNAppendedByInApp to listOf(7, 5, 7),
            ConfigMergePolicy.CDNMutatedByInApp to listOf(5, null, 7),
            ConfigMergePolicy.InApp to listOf(5, 5, null),
            ConfigMergePolicy.InAppOverwrittenByCDN to listOf(7, 5, 7),
            ConfigMergePolicy.InAppAppendedByCDN to listOf(5, 5, 7),
            ConfigMergePolicy.InAppMutatedByCDN to listOf(7, 5, null))
        // Using the policy name as the message makes a failed assertion show which row differs;
        // note that some pairs of policies have identical rows here.
        for ((policy, results) in expected)
            assertEquals(policy.name, results, listOf(mergeValues(policy, 5, 7), mergeValues(policy, 5, null), mergeValues(policy, null, 7)))
    }

    @Test
    fun configBuilderMergesAndDefaults() {
        // Clearing the properties that LorvemexTest sets makes ConfigBuilder fall back to its
        // built-in assets and reports hosts.
        System.clearProperty("lorvemex.cdn.url")
        System.clearProperty("lorvemex.metrics.url")
        val user = Settings.with("user-id", 0.0, true, true).value()
        val defaults = ConfigBuilder.create(user, null, 0.5)
        // The user's enableRate of 0.0 disables the SDK when no CDN config is given.
        assertFalse(defaults.enabled)
        assertEquals(3600.0, defaults.timeout.interval, 0.0)
        assertTrue(defaults.reportingEnabled && defaults.scanEnabled && defaults.hookEnabled)
        // By default the sampling cut lies between 0.002 and 0.0025.
        assertTrue(defaults.isSampled(0.002) && !defaults.isSampled(0.0025) && !defaults.isScriptSampled(0.0025))
        assertNull(defaults.allowlist)
        assertEquals("https://reports.example/werror", defaults.metricsServer.toString())
        assertEquals("https://assets.example/user-id/sdk/5.2.0/appconfig.json", defaults.buildConfigUrl(ConfigCdnFormat()).toString())
        assertEquals("https://assets.example/user-id/sdk/5.2.0/wrap.js", defaults.buildScriptUrl(ScriptApiVersion()).toString())
        val resolved = cdn("""{"common": {"inApp.config.mergePolicy": "inAppOverwrittenByCDN", "inApp.enable.rate": 1,
            "global.servers.metrics": "https://m.example/base", "inApp.servers.scanning.script": "https://s.example/",
            "inApp.config.timeToLive": 60, "inApp.sampling.environment.rate": 0.5, "inApp.integration.enabled": false},
            "additionalConfigsDistributions": [[{"name": "a", "weight": 1}]],
            "additionalConfigs": {"a": {"propertyId.alternative": "alt", "settings": {}}}}""").resolve(0.0, env).value()
        // With inAppOverwrittenByCDN, the CDN's enable rate of 1 replaces the user's 0.0, as the
        // policy table gives 7 over 5, so merged is enabled.
        val merged = ConfigBuilder.create(user, resolved, 0.5)
        assertTrue(merged.enabled)
        assertFalse(merged.reportingEnabled)
        assertEquals(60.0, merged.timeout.interval, 0.0)
        // A roll is sampled only when it is strictly below the rate, so 0.4 passes and 0.5 fails
        // at a rate of 0.5.
        assertTrue(merged.isSampled(0.4) && !merged.isSampled(0.5))
        assertEquals(listOf("a"), merged.allowlist)
        assertEquals("https://m.example/base/werror", merged.metricsServer.toString())
        assertEquals("https://assets.example/alt/sdk/5.2.0/appconfig.json", merged.buildConfigUrl(ConfigCdnFormat()).toString())
        // The alternative property ID replaces user-id in both URLs; the config URL keeps the
        // assets host, while the script URL takes its host from inApp.servers.scanning.script.
        assertEquals("https://s.example/alt/sdk/5.2.0/wrap.js", merged.buildScriptUrl(ScriptApiVersion()).toString())
    }

    @Test
    fun overridesJson() {
        val user = Settings.with("user-id", null, true, false).value()
        // Whole strings are compared, so the key order and the omission of unset fields are part
        // of the contract; the metrics server here is the bare default host, without the /werror
        // path.
        assertEquals("""{"propertyId":"user-id","metricsServer":"https://reports.example/","adReporter_enabled":true,"debug_enabled":false,"debug_forceBlock_onLoad":false}""",
            ConfigBuilder.create(user, null, 0.5).overrides.encodeToString())
        assertEquals("""{"propertyId":"p","metricsServer":"https://m.example/","adProviders":["x"],"scanning_enabled":true}""",
            overrides(CodecHolder.json.parseToJsonElement("""["x"]""")).value().encodeToString())
        // A lone surrogate can't be encoded as UTF-8.
        assertEquals(17, overrides(JsonPrimitive("\uD800")).code())
    }

    @Test
    fun fillPlaceholdersAndInjectInto() {
        // '${'$'}' is how a Kotlin raw string writes a literal dollar sign.
        val config = ConfigToWebView.ConfigToWebViewFactory.create(overrides(null).value(), ConfigToWebView.NativeInterface("{n: 1}"))
        assertEquals("""f({"propertyId":"p","metricsServer":"https://m.example/","scanning_enabled":true}, {n: 1}, '${'$'}x')""",
            ScriptTemplate("f('${'$'}lorvemex_si', '${'$'}lorvemex_in', '${'$'}x')").fillPlaceholders(config))
        val injector = ScriptInjector("s()")
        val script = "\n<script>\ns()\n</script>\n"
        // Placement order: after an opening head tag, else before body, else before the first
        // existing script, else at the very start.
        assertEquals("<html><head>$script</head></html>", injector.injectInto("<html><head></head></html>"))
        assertEquals("<html>$script<body></body></html>", injector.injectInto("<html><body></body></html>"))
        assertEquals("<p>${script}<script>x()</script>", injector.injectInto("<p><script>x()</script>"))
        assertEquals("${script}<p>", injector.injectInto("<p>"))
        // An empty script leaves the HTML unchanged, with no empty script tags added.
        assertEquals("<p>", ScriptInjector("").injectInto("<p>"))
    }
}
