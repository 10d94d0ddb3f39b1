/*
 * Names the ways an in-app value and a CDN value combine, with the serialized names used in config
 * data; mergeValues picks one side, or null, for the given policy.
 */
package com.lorvemex.android.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class ConfigMergePolicy {
    @SerialName("cdnAppendedInApp")
    CDNAppendedByInApp,
    @SerialName("cdnMutatedByInApp")
    CDNMutatedByInApp,
    @SerialName("cdnOverwrittenByInApp")
    CDNOverwrittenByInApp,

    @SerialName("inApp")
    InApp,
    @SerialName("inAppAppendedCDN")
    InAppAppendedByCDN,
    @SerialName("inAppMutatedByCDN")
    InAppMutatedByCDN,
    @SerialName("inAppOverwrittenByCDN")
    InAppOverwrittenByCDN;

    companion object {
        fun <T> mergeValues(
            policy: ConfigMergePolicy,
            inAppValue: T?,
            cdnValue: T?
        ): T? {
            return when (policy) {
                CDNOverwrittenByInApp -> inAppValue ?: cdnValue
                CDNAppendedByInApp -> cdnValue ?: inAppValue
                // Mutated policies need their base value: CDNMutatedByInApp gives null when cdn is
                // null even if in-app is 5; with cdn 3 and in-app 5 it gives 5.
                CDNMutatedByInApp -> cdnValue?.let { inAppValue ?: it }
                // InApp ignores the CDN value, so a null in-app value stays null.
                InApp -> inAppValue
                InAppOverwrittenByCDN -> cdnValue ?: inAppValue
                InAppAppendedByCDN -> inAppValue ?: cdnValue
                InAppMutatedByCDN -> inAppValue?.let { cdnValue ?: it }
            }
        }
    }
}
