package com.lorvemex.android.sdk.callbacks

import android.util.Log

import com.lorvemex.android.sdk.Completion
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.LorvemexError
import com.lorvemex.android.sdk.Result

internal class ConfigResultCompletion(
        private val handler: LorvemexLifecycleTracker,
        private val withSignal: Boolean,
        private val adConfig: ResolvedConfig
    ) : Completion<Any?> {
    /**
     * The result is always submitted; the signal only when withSignal is set, mirroring the
     * result's success or failure.
     */
    override fun done(result: Any?) {
        try {
            when {
                result is Result.Success<*, *> -> {
                    val template: ScriptTemplate = (result as Result.Success<ScriptTemplate, *>).value
                    handler.reportDownloadTemplate(Result.Success(template))
                    if (withSignal) {
                        // The signal carries the scanning script rendered from the template with
                        // this ad's config.
                        handler.reportCompile(Result.Success(Lorvemex.renderScanningScript(template, adConfig)))
                    }
                }
                result is Result.Failure<*, *> -> {
                    handler.reportDownloadTemplate(Result.Failure(result.error as LorvemexError))
                    if (withSignal) {
                        handler.reportCompile(Result.Failure(result.error as LorvemexError))
                    }
                }
            }
        } catch (error: Throwable) {
            // If rendering or submitting throws, both channels get UnexpectedError, so a result
            // already submitted is submitted again.
            Log.e("Lorvemex", "Unexpected error $error")
            handler.reportDownloadTemplate(Result.Failure(LorvemexError.UnexpectedError(error)))
            if (withSignal) {
                handler.reportCompile(Result.Failure(LorvemexError.UnexpectedError(error)))
            }
        }
        // The handler is finished even when delivering the result failed.
        try {
            handler.finishOne()
        } catch (error: Throwable) {
            Log.e("Lorvemex", "Unexpected error $error")
        }
    }
}
