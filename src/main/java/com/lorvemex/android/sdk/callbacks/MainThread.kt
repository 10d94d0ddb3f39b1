/*
 * Queues each runnable onto the main looper, so it runs on the main thread.
 */
package com.lorvemex.android.sdk.callbacks

import android.os.Handler
import android.os.Looper

object MainThread {
    private val mainHandler = Handler(Looper.getMainLooper())
    fun runOnMain(action: Runnable) {
        mainHandler.post(action)
    }
}
