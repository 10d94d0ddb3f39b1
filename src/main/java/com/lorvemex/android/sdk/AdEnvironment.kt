/*
 * Serializable ad settings that are read-only once built; only baseURL and
 * additionalConfigsSelected may be null, and every field must be present when decoded.
 */
package com.lorvemex.android.sdk

import kotlinx.serialization.Serializable

@Serializable
internal class AdEnvironment(
    val baseURL: String?,
    val isNative: Boolean,
    val versionConfigCDNFormat: String,
    val versionScanningScriptAPI: String,
    val additionalConfigRandom: Double,
    val additionalConfigsSelected: List<String>?,
    val environment: Runtime.Environment
)
