/*
 * Holds two serializable enums whose single constants decode only from the exact wire strings
 * given, so any other string fails decoding.
 */
package com.lorvemex.android.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal object Exclusion {
    /**
     * The SerialName strings are the wire values.
     */
    @Serializable
    enum class Policy {
        @SerialName("disallowIncludeExclude")
        DisallowIncludeExclude
    }

    @Serializable
    enum class EnvironmentMatching {
        @SerialName("exactly")
        Exactly
    }
}
