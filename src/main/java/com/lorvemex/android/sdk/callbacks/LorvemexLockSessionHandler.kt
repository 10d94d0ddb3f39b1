/*
 * Stores a successful Result's value, cast to a nullable WebViewHolder, as lorvemex's session
 * state under stateLock. A Failure keeps the current state.
 */
package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result

internal class LorvemexLockSessionHandler(private val lorvemex: Lorvemex) :
    ValueCallback<Any?> {
    override fun accept(value: Any?) {
        val result: Result<*, *> = value as Result<*, *>
        lorvemex.stateLock.lock()
        when {
            result is Result.Success<*, *> -> lorvemex.setSessionState(result.value as WebViewHolder?)
            result is Result.Failure<*, *> -> Unit
        }
        lorvemex.stateLock.unlock()
    }
}
