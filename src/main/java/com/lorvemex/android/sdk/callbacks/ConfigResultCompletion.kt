package com.lorvemex.android.sdk.callbacks

import android.util.Log

import com.lorvemex.android.sdk.Completion
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.LorvemexError
import com.lorvemex.android.sdk.Result

internal class ConfigResultCompletion(
        private val tracker: LorvemexLifecycleTracker,
        private val shouldCompile: Boolean,
        private val adConfig: ResolvedConfig
    ) : Completion<Any?> {
    /**
     * The downloaded template is always reported; the compiled script only when shouldCompile is
     * set, mirroring the result's success or failure.
     */
    override fun done(result: Any?) {
        try {
            when {
                result is Result.Success<*, *> -> {
                    val template: ScriptTemplate = (result as Result.Success<ScriptTemplate, *>).value
                    tracker.reportDownloadTemplate(Result.Success(template))
                    if (shouldCompile) {
                        // The compiled script is the scanning script rendered from the template
                        // with this ad's config.
                        tracker.reportCompile(Result.Success(Lorvemex.renderScanningScript(template, adConfig)))
                    }
                }
                result is Result.Failure<*, *> -> {
                    tracker.reportDownloadTemplate(Result.Failure(result.error as LorvemexError))
                    if (shouldCompile) {
                        tracker.reportCompile(Result.Failure(result.error as LorvemexError))
                    }
                }
            }
        } catch (error: Throwable) {
            // If rendering or reporting throws, both reports get UnexpectedError, so a result
            // already reported is reported again.
            Log.e("Lorvemex", "Unexpected error $error")
            tracker.reportDownloadTemplate(Result.Failure(LorvemexError.UnexpectedError(error)))
            if (shouldCompile) {
                tracker.reportCompile(Result.Failure(LorvemexError.UnexpectedError(error)))
            }
        }
        // The tracker is finished even when delivering the result failed.
        try {
            tracker.finishOne()
        } catch (error: Throwable) {
            Log.e("Lorvemex", "Unexpected error $error")
        }
    }
}
