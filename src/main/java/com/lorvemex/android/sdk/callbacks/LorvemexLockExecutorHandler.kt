/*
 * Stores a successful Result's value as lorvemex's scheduled executor while holding stateLock. A
 * Failure leaves the executor unchanged.
 */
package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result

import java.util.concurrent.ScheduledExecutorService

internal class LorvemexLockExecutorHandler(private val lorvemex: Lorvemex) :
    ValueCallback<Any?> {
    override fun accept(value: Any?) {
        // A value that is not a Result throws here, before the lock is taken.
        val result: Result<*, *> = value as Result<*, *>
        lorvemex.stateLock.lock()
        when {
            result is Result.Success<*, *> -> lorvemex.setScheduledExecutor(result.value as ScheduledExecutorService?)
            result is Result.Failure<*, *> -> Unit
        }
        lorvemex.stateLock.unlock()
    }
}
