/*
 * Routes the loss of a WebView's render process to lorvemex, passing the crash flag and renderer
 * priority when the platform provides them.
 */
package com.lorvemex.android.sdk.callbacks

import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lorvemex.android.sdk.Lorvemex

internal class LorvemexWebViewClient(private val lorvemex: Lorvemex) :
    WebViewClient() {
    override fun onRenderProcessGone(
        webView: WebView,
        renderProcessGoneDetail: RenderProcessGoneDetail
    ): Boolean {
        // Both stay null below API 26, where these detail methods do not exist.
        var didCrash: Boolean? = null
        var rendererPriority: Int? = null
        // Crash details are only available from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            didCrash = renderProcessGoneDetail.didCrash()
            rendererPriority = renderProcessGoneDetail.rendererPriorityAtExit()
        }
        lorvemex.handleRenderProcessGone(webView, didCrash, rendererPriority)
        // Returning true tells WebView the loss was handled, so the app process is not killed;
        // that WebView must not be used afterwards.
        return true
    }
}
