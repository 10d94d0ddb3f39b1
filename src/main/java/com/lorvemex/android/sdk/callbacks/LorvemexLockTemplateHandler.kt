/*
 * Under stateLock, a successful Result's value, cast to a nullable ScriptTemplate, becomes
 * lorvemex's script template. A Failure keeps the current one. withLock unlocks even if the cast
 * or setter throws.
 */
package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result

import kotlin.concurrent.withLock

internal class LorvemexLockTemplateHandler(private val lorvemex: Lorvemex) :
    ValueCallback<Any?> {
    override fun accept(value: Any?) {
        val result: Result<*, *> = value as Result<*, *>
        lorvemex.stateLock.withLock {
            when {
                result is Result.Success<*, *> -> lorvemex.setScriptTemplate(result.value as ScriptTemplate?)
                result is Result.Failure<*, *> -> Unit
            }
        }
    }
}
