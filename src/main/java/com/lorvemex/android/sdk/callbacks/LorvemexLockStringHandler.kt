/*
 * Under stateLock, a successful Result's value, cast to a nullable String, becomes lorvemex's
 * scanning script source. A Failure keeps the old source. withLock unlocks even when the cast or
 * setter throws.
 */
package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result

import kotlin.concurrent.withLock

internal class LorvemexLockStringHandler(private val lorvemex: Lorvemex) :
    ValueCallback<Any?> {
    override fun accept(value: Any?) {
        val result: Result<*, *> = value as Result<*, *>
        lorvemex.stateLock.withLock {
            when {
                result is Result.Success<*, *> -> lorvemex.setScanningScriptSource(result.value as String?)
                result is Result.Failure<*, *> -> Unit
            }
        }
    }
}
