/*
 * Runs lorvemex's scanning-script refresh, logging any Throwable so that an error from the refresh
 * does not escape run.
 */
package com.lorvemex.android.sdk.callbacks

import android.util.Log

import com.lorvemex.android.sdk.Lorvemex

internal class LorvemexRunnable(private val lorvemex: Lorvemex) : Runnable {
    override fun run() {
        try {
            lorvemex.refreshScanningScript()
        } catch (error: Throwable) {
            Log.e("Lorvemex", "Unexpected error $error")
        }
    }
}
