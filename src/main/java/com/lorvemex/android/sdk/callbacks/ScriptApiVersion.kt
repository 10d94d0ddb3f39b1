/*
 * Exposes a single constant version string on each instance.
 */
package com.lorvemex.android.sdk.callbacks

internal class ScriptApiVersion {
    val version = "5.2.0"
}
