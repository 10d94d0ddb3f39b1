/*
 * Overrides WebView.loadDataWithBaseURL so the SDK can prepare the view and inject its scanner
 * into the HTML before the page loads. It looks for an initialized SDK instance, or failing that
 * one still initializing, and needs a hook id from it. Only then does it call the original method
 * through Runtime, pausing the hook around that call and unpausing it afterwards. Without a hook
 * id, or if preparation throws, the page is not loaded.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.util.Log
import android.webkit.WebView

import java.util.UUID

public abstract class WebView_Hooks protected constructor() : WebView(null) {
    public companion object {
        /**
         * Computed once per process: "cfnt" plus a UUID with its four dashes removed, so 4 + 32 =
         * 36 characters.
         */
        public val sessionTag : String = "cfnt" + UUID.randomUUID().toString().replace("-", "").replace("'", "");
    }
    override public fun loadDataWithBaseURL (baseUrl : String?, originalHTMLString : String, mimeType : String?, encoding : String?, historyUrl : String?) {
        var html = originalHTMLString;
        var hookId = 0L;
        // Stays false unless a hook id was obtained. If it is false, the page is never
        // loaded at all.
        var safeToPerformOriginal = false;
        try {
            val initialized = Lorvemex.getInitializedInstance();
            if (initialized == null) {
                // While the SDK is still initializing, the page loads unmodified as long as a hook
                // id exists; no preparation or injection is done.
                val initializing = Lorvemex.getInitializingInstance();
                if (initializing == null) {
                    Log.e("confiantsdk", "missing instance on ildwbu");
                }
                else {
                    val id = initializing.lorvemex.getHookId();
                    if (id != null) {
                        hookId = id;
                        Log.w("confiantsdk", "passby ildwbu");
                        safeToPerformOriginal = true;
                    }
                    else {
                        Log.e("confiantsdk", "error ildwbu");
                    }
                }
            }
            else {
                val lorvemex = initialized.lorvemex;
                val id = lorvemex.getHookId();
                if (id != null) {
                    hookId = id;
                    // The SDK's own scanning web view gets no script injection
                    val canonicalName = javaClass.canonicalName;
                    // A null class name or a null scanning name both count as the scanning view,
                    // so injection is skipped whenever the names can't be compared.
                    val isScanningWebView = if (canonicalName != null) {
                        val scanningName = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d.canonicalClassName();
                        if (scanningName != null) canonicalName == scanningName else true
                    } else {
                        true
                    };
                    if (!isScanningWebView) {
                        // A failed preparation is ignored here; the page still loads unmodified
                        // because safeToPerformOriginal is set below.
                        when (val result = lorvemex.prepareWebView(baseUrl, false)) {
                            is Result.Success -> {
                                val setup = result.value;
                                val environment = setup.adEnvironment;
                                if (environment != null) {
                                    // The environment is applied before injection is attempted.
                                    lorvemex.applyEnvironment(environment);
                                }
                                when (val configResult = setup.htmlInjectionResult) {
                                    is Result.Success -> {
                                        // On success the returned HTML replaces the page; on
                                        // either failure html keeps the original string.
                                        when (val injected = Lorvemex.injectScanner(this, configResult.value, originalHTMLString)) {
                                            is Result.Success -> {
                                                html = injected.value;
                                            }
                                            is Result.Failure -> {
                                                Log.e("LorvemexSDK", "Integration error w2: <" + injected.error.description + ">");
                                            }
                                        }
                                    }
                                    is Result.Failure -> {
                                        Log.e("LorvemexSDK", "Integration error w1: <" + configResult.error.description + ">");
                                    }
                                }
                            }
                            is Result.Failure -> {
                            }
                        }
                    }
                    // Set even when injection was skipped or failed, so any obtained hook id leads
                    // to the page being loaded.
                    safeToPerformOriginal = true;
                }
                else {
                    Log.e("confiantsdk", "error ldwbu");
                }
            }
        }
        catch (ex: Exception) {
            Log.e("confiantsdk", "error in ldwbu");
            // Resetting both values makes sure a failure partway through never leads to a load.
            hookId = 0L;
            safeToPerformOriginal = false;
        }
        if (safeToPerformOriginal) {
            try {
                // The hook is paused only around the original call and unpaused after it, even when
                // that call throws.
                Runtime.pauseHook(hookId);
                // Swizzle calls loadDataWithBaseURL again from here while the hook is paused.
                // DirectFromJNI passes the five arguments, in declaration order, to the native
                // original call. Any other policy loads nothing.
                when(Runtime.getOriginalCallPolicy(hookId)) {
                    Runtime.OriginalCallPolicy.Swizzle -> {
                        loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl);
                    }
                    Runtime.OriginalCallPolicy.DirectFromJNI -> {
                        Runtime.nativeInvokeCallOriginalVoidMethod(hookId, this, arrayOf(baseUrl, html, mimeType, encoding, historyUrl));
                    }
                    else -> {
                    }
                }
            }
            catch (ex: Throwable) {
                // Errors from the original load are logged and not rethrown to the caller.
                Log.e("confiantsdk", "error call ldwbu");
            }
            finally {
                Runtime.unpauseHook(hookId);
            }
        }
    }
}

/**
 * The WebView the SDK scans in itself; WebView_Hooks injects no script into it.
 */
internal class ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context: Context) : WebView(context) {
    companion object {
        /**
         * Returns null for a class without a canonical name; the hook treats null as a match.
         */
        fun canonicalClassName(): String? = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d::class.java.canonicalName
    }
}
