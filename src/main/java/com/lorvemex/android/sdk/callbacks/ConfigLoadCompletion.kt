/*
 * Handles the result of a config load. A successful ConfigCDN.ResolvedConfig is rebuilt with
 * lorvemex's settings and the shared Lorvemex.configRandom, then passed to updatePropertyState
 * along with the report and retry flags and the caller's completion. A failure is forwarded
 * straight to that completion.
 */
package com.lorvemex.android.sdk.callbacks

import android.util.Log

import com.lorvemex.android.sdk.Completion
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.LorvemexError
import com.lorvemex.android.sdk.ConfigCDN
import com.lorvemex.android.sdk.Nothing
import com.lorvemex.android.sdk.Result

internal class ConfigLoadCompletion(
        private val lorvemex: Lorvemex,
        private val shouldReport: Boolean,
        private val shouldRetry: Boolean,
        private val completion: Completion<Result<Nothing, LorvemexError>>?
    ) :
    Completion<Any?> {
    override fun done(result: Any?) {
        // A value that is neither Success nor Failure, including null, is ignored, so the
        // completion is not called.
        when {
            result is Result.Success<*, *> -> {
                val config: ConfigCDN.ResolvedConfig = result.value as ConfigCDN.ResolvedConfig
                try {
                    Log.d("Lorvemex", "Additional Configs Selected: <${config.additionalConfigsSelected}>")
                    val newConfig = ResolvedConfig.ConfigBuilder.create(lorvemex.settings, config, Lorvemex.configRandom)
                    lorvemex.updatePropertyState(newConfig, shouldReport, shouldRetry, completion)
                } catch (error: Throwable) {
                    Log.e("Lorvemex", "Unexpected error $error")
                    completion?.done(Result.Failure(LorvemexError.UnexpectedError(error)))
                }
            }
            // Forwards the original error, cast to LorvemexError.
            result is Result.Failure<*, *> -> completion?.done(Result.Failure(result.error as LorvemexError))
        }
    }
}
