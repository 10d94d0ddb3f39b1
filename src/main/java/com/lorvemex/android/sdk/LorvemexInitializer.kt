/*
 * Runs at app startup through androidx.startup, stores the given Context in the AppContextHolder
 * object and returns that same object; it waits on no other initializer.
 */
package com.lorvemex.android.sdk

import android.content.Context
import androidx.startup.Initializer
import com.lorvemex.android.sdk.callbacks.AppContextHolder

internal class LorvemexInitializer : Initializer<AppContextHolder> {
    override fun create(context: Context): AppContextHolder {
        return AppContextHolder.apply {
            setContext(context)
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
