/*
 * On a successful Result, clears lorvemex's scheduled executor to null under stateLock and ignores
 * the success value. A Failure changes nothing.
 */
package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result

internal class LorvemexLockNullExecutorHandler(private val lorvemex: Lorvemex) :
    ValueCallback<Any?> {
    override fun accept(value: Any?) {
        val result: Result<Nothing, *> = value as Result<Nothing, *>
        lorvemex.stateLock.lock()
        when {
            result is Result.Success<*, *> -> lorvemex.setScheduledExecutor(null)
            result is Result.Failure<*, *> -> Unit
        }
        lorvemex.stateLock.unlock()
    }
}
