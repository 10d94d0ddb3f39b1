/*
 * Clears lorvemex's session state to null under stateLock when given a successful Result, ignoring
 * its value. A Failure leaves the session state as it is.
 */
package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result

internal class LorvemexLockNullSessionHandler(private val lorvemex: Lorvemex) :
    ValueCallback<Any?> {
    override fun accept(value: Any?) {
        val result: Result<Nothing, *> = value as Result<Nothing, *>
        lorvemex.stateLock.lock()
        when {
            result is Result.Success<*, *> -> lorvemex.setSessionState(null)
            result is Result.Failure<*, *> -> Unit
        }
        lorvemex.stateLock.unlock()
    }
}
