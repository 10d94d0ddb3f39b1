/*
 * Bundles a nullable AdEnvironment with a Result holding either a ScriptInjector or a
 * LorvemexError.
 */
package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.AdEnvironment
import com.lorvemex.android.sdk.LorvemexError
import com.lorvemex.android.sdk.Result

internal class HtmlInjectionInfo(val adEnvironment: AdEnvironment?, val htmlInjectionResult: Result<ScriptInjector, LorvemexError>)
