/*
 * JavaScript bridge through which a page reports scan results and errors to the SDK. Each message
 * is wrapped in a runnable and posted to the main thread. The WebView is held weakly so the bridge
 * does not keep the view alive, and messages that arrive before the SDK is initialized are
 * dropped.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.lorvemex.android.sdk.callbacks.MainThread

import java.lang.ref.WeakReference

public class WebView_Interface constructor(webView: WebView) {
    private val webViewRef = WeakReference (webView);

    @JavascriptInterface
    public fun postDebugMessage (message : String) {
        // no-op
    }
    @JavascriptInterface
    public fun postOneOffScanResultMessage (payload : String) : Unit {
        try {
            val webView = this.webViewRef.get();
            val sdk = Lorvemex.getInitializedInstance();
            if (sdk != null) {
                // The view is read on the bridge thread and may already be null; the runnable
                // checks for that on the main thread.
                MainThread.runOnMain(OneOffScanRunnable(webView, sdk, payload));
            }
        }
        catch (error: Throwable) {
            Log.e("Lorvemex", "Unexpected error $error");
        }
    }
    @JavascriptInterface
    public fun postWerrorMessage (payload : String) : Unit {
        try {
            val webView = this.webViewRef.get();
            val sdk = Lorvemex.getInitializedInstance();
            if (sdk != null) {
                MainThread.runOnMain(WerrorScanRunnable(webView, sdk, payload));
            }
        }
        catch (error: Throwable) {
            Log.e("Lorvemex", "Unexpected error $error");
        }
    }
}
