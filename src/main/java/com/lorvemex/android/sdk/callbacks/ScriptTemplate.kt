/*
 * Swaps the quoted placeholders in the script text for the encoded overrides and the native
 * interface script.
 */
package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.ConfigToWebView

internal class ScriptTemplate(private val text: String) {
    fun fillPlaceholders(config: ConfigToWebView): String {
        return text.replace("'\$lorvemex_si'", config.overrides.encodeToString()).replace("'\$lorvemex_in'", config.nativeInterface.script)
    }
}
