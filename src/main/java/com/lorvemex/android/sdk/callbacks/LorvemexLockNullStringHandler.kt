/*
 * Under stateLock, a successful Result clears lorvemex's scanning script source to null, whatever
 * its value. A Failure leaves the source unchanged. withLock releases the lock even if the setter
 * throws.
 */
package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result

import kotlin.concurrent.withLock

internal class LorvemexLockNullStringHandler(private val lorvemex: Lorvemex) :
    ValueCallback<Any?> {
    override fun accept(value: Any?) {
        val result: Result<Nothing, *> = value as Result<Nothing, *>
        lorvemex.stateLock.withLock {
            when {
                result is Result.Success<*, *> -> lorvemex.setScanningScriptSource(null)
                result is Result.Failure<*, *> -> Unit
            }
        }
    }
}
