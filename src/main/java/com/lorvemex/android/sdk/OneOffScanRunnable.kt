/*
 * Delivers a one-off scan payload to the SDK instance's handler when run, logging any throwable
 * instead of letting it escape.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView

internal class OneOffScanRunnable constructor(private val view: WebView?, private val instance: Lorvemex.SdkInstance, private val payload: String) : Runnable {

    override fun run() {
        try {
            // A null view drops the payload without any log.
            if (this.view != null) {
                this.instance.lorvemex.handleOneOffScanResult(this.view, this.payload);
            }
        }
        catch (error: Throwable) {
            Log.e("Lorvemex", "Unexpected error $error");
        }
    }
}
