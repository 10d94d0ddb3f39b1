package com.lorvemex.android.sdk.callbacks

/**
 * Functional interface, so a lambda can act as a one-value callback.
 */
internal fun interface ValueCallback<Type> {
    fun accept(value: Type)
}
