package com.lorvemex.android.sdk.callbacks

import android.util.Log

import com.lorvemex.android.sdk.Completion
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.LorvemexError
import com.lorvemex.android.sdk.Result

internal class ConfigResultCompletion(
        private val handler: ScriptLoadHandler,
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
                result is Result.Success<*> -> {
                    val template: ScriptTemplate = (result as Result.Success<ScriptTemplate>).value
                    handler.submitResult(Result.Success(template))
                    if (withSignal) {
                        // The signal carries the scanning script rendered from the template with
                        // this ad's config.
                        handler.submitSignal(Result.Success(Lorvemex.renderScanningScript(template, adConfig)))
                    }
                }
                result is Result.Failure<*> -> {
                    handler.submitResult(Result.Failure(result.error))
                    if (withSignal) {
                        handler.submitSignal(Result.Failure(result.error))
                    }
                }
            }
        } catch (error: Throwable) {
            // If rendering or submitting throws, both channels get UnexpectedError, so a result
            // already submitted is submitted again.
            Log.e("Lorvemex", "Unexpected error $error")
            handler.submitResult(Result.Failure(LorvemexError.UnexpectedError(error)))
            if (withSignal) {
                handler.submitSignal(Result.Failure(LorvemexError.UnexpectedError(error)))
            }
        }
        // The handler is finished even when delivering the result failed.
        try {
            handler.finish()
        } catch (error: Throwable) {
            Log.e("Lorvemex", "Unexpected error $error")
        }
    }
}
