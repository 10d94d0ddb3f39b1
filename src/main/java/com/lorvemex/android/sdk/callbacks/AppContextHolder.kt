/*
 * Keeps a weak reference to the application context, so getContext returns null before setContext
 * is called or after the context is collected.
 */
package com.lorvemex.android.sdk.callbacks

import android.content.Context

import java.lang.ref.WeakReference

internal object AppContextHolder {

    private var contextRef: WeakReference<Context>? = null

    fun setContext(context: Context) {
        contextRef = WeakReference(context.applicationContext)
    }

    fun getContext(): Context? {
        return contextRef?.get()
    }
}
