/*
 * Installs hooks on WebView through Runtime.hook and later checks whether they are still in
 * effect. installHooks maps each HookRecord outcome to a Result and keeps the record, wrapped in a
 * BaseUrlLoaderHolder, even on failure, so checkHooks can later query its state through
 * Runtime.stateOf. Install errors carry phase 1 and check errors carry phase 2.
 */
package com.lorvemex.android.sdk.callbacks

import android.webkit.WebView
import com.lorvemex.android.sdk.LorvemexError
import com.lorvemex.android.sdk.Nothing
import com.lorvemex.android.sdk.Result
import com.lorvemex.android.sdk.Runtime
import com.lorvemex.android.sdk.WebView_Hooks

internal object WebViewHooker {
    /**
     * Pairs the outcome with the hook record, which is returned whether or not the hook succeeded.
     */
    class HookInstallResult(
        val result: Result<Nothing, LorvemexError>,
        val swizzleInfo: BaseUrlLoaderHolder
    )
    /**
     * Calls Runtime.hook on every invocation; nothing is cached here.
     */
    fun installHooks(): HookInstallResult {
        /**
         * The source and signature sets both list five String parameters.
         */
        val swizzleInfo = Runtime.hook(
            source = Runtime.ClassSet(
                arrayOf(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java
                )
            ),
            target = WebView::class.java,
            signature = Runtime.ClassSet(
                arrayOf(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java
                )
            ),
            implementation = WebView_Hooks::class.java
        )
        /**
         * A null error description becomes an empty message; HookFailed2 carries no message at
         * all.
         */
        return when (swizzleInfo) {
            is Runtime.HookRecord.HookFailed0 -> HookInstallResult(
                result = Result.Failure(LorvemexError.HookError0(HookPhase.of(1), swizzleInfo.error.description ?: "")),
                swizzleInfo = BaseUrlLoaderHolder(swizzleInfo)
            )
            is Runtime.HookRecord.HookFailed1 -> HookInstallResult(
                result = Result.Failure(LorvemexError.HookError1(HookPhase.of(1), swizzleInfo.error.description ?: "")),
                swizzleInfo = BaseUrlLoaderHolder(swizzleInfo)
            )
            is Runtime.HookRecord.HookSucceeded -> HookInstallResult(
                result = Result.Success(Nothing),
                swizzleInfo = BaseUrlLoaderHolder(swizzleInfo)
            )
            is Runtime.HookRecord.HookFailed2 -> HookInstallResult(
                result = Result.Failure(LorvemexError.HookError4(HookPhase.of(1))),
                swizzleInfo = BaseUrlLoaderHolder(swizzleInfo)
            )
        }
    }

    fun checkHooks(installed: BaseUrlLoaderHolder): Result<Nothing, LorvemexError> {
        // HookStatus.ordinalOf maps the state to 0 through 3; only 1 counts as success, and any
        // other value throws NoWhenBranchMatchedException.
        return when (HookStatus.ordinalOf(Runtime.stateOf(installed.baseUrlLoader))) {
            0 -> Result.Failure(LorvemexError.HookError6(HookPhase.of(2)))
            1 -> Result.Success(Nothing)
            2 -> Result.Failure(LorvemexError.HookError7(HookPhase.of(2)))
            3 -> Result.Failure(LorvemexError.HookError8(HookPhase.of(2)))
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
