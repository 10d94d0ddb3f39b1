/*
 * Collects the outcomes of a group of asynchronous SDK operations and fires one completion when
 * all of them have finished. Callers call increment before starting each operation and finishOne
 * when it ends. The report methods record any failures under a shared lock and forward each result
 * to its matching handler. When the pending count returns to zero, the first recorded error, or
 * success if there is none, is posted once to the main thread.
 */
package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.Completion
import com.lorvemex.android.sdk.LorvemexError
import com.lorvemex.android.sdk.Nothing
import com.lorvemex.android.sdk.Result
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class LorvemexLifecycleTracker(
    onUninstallHooksResult: LorvemexLockNullSessionHandler,
    onInstallHooksResult: LorvemexLockSessionHandler,
    onRemoveScanningScriptTemplateResult: LorvemexLockNullTemplateHandler,
    onDownloadScanningScriptTemplateResult: LorvemexLockTemplateHandler,
    onRemoveCompiledScanningScriptResult: LorvemexLockNullStringHandler,
    onCompileScanningScriptResult: LorvemexLockStringHandler,
    onStopUpdateTimerResult: LorvemexLockNullExecutorHandler,
    onStartUpdateTimerResult: LorvemexLockExecutorHandler,
    private val completion: Completion<Result<Nothing, LorvemexError>>?
) {

    private val uninstallHooksResult = onUninstallHooksResult
    private val installHooksResult = onInstallHooksResult
    private val removeScanningScriptTemplateResult = onRemoveScanningScriptTemplateResult
    private val downloadScanningScriptTemplateResult = onDownloadScanningScriptTemplateResult
    private val removeCompiledScanningScriptResult = onRemoveCompiledScanningScriptResult
    private val compileScanningScriptResult = onCompileScanningScriptResult
    private val stopUpdateTimerResult = onStopUpdateTimerResult
    private val startUpdateTimerResult = onStartUpdateTimerResult

    /**
     * Guards pending, finished and the report methods' writes to errors; the completion itself is
     * invoked outside it.
     */
    private val lock = ReentrantLock()
    private var pending = 0
    /**
     * The report methods append to this under the lock, and its first entry becomes the
     * completion's failure.
     */
    val errors = arrayListOf<LorvemexError>()

    /**
     * Set once a delivery has been chosen, so later calls to checkFinished or finishOne deliver
     * nothing more.
     */
    private var finished = false

    /** Delivers the completion once, when no operations are pending. */
    fun checkFinished() {
        var finish = false
        val result: Result<Nothing, LorvemexError> = lock.withLock {
            // Lets a group that started no operations still finish: with pending at 0, the first
            // call delivers and every later call sees finished already set.
            finish = (pending == 0) && !finished
            finished = finished || finish
            // Built inside the lock so errors is read consistently; for example, with errors [A,
            // B] the completion receives Failure(A).
            if (errors.isNotEmpty()) Result.Failure(errors.first()) else Result.Success(Nothing)
        }
        // Dispatch happens after the lock is released, so the callback never runs while the lock
        // is held.
        if (finish) {
            if (completion != null) {
                MainThread.runOnMain { completion.done(result) }
            }
        }
    }

    fun increment() {
        lock.withLock {
            pending += 1
        }
    }

    /** Marks one pending operation as done and delivers the completion if it was the last one. */
    fun finishOne() {
        var finish = false
        val result: Result<Nothing, LorvemexError> = lock.withLock {
            // Each call must pair with an earlier increment; for example, two increments followed
            // by two finishOne calls take pending 2→1→0, and only the second call delivers.
            pending -= 1
            finish = (pending == 0) && !finished
            finished = finished || finish
            if (errors.isNotEmpty()) Result.Failure(errors.first()) else Result.Success(Nothing)
        }
        if (finish) {
            if (completion != null) {
                MainThread.runOnMain { completion.done(result) }
            }
        }
    }

    fun reportUninstallHooks(result: Result<Nothing, LorvemexError>) {
        lock.withLock {
            if (result is Result.Failure) {
                errors.add(result.error)
            }
        }
        // The handler runs after the lock is released and after any error is recorded, so a
        // finishOne it triggers already sees that error.
        uninstallHooksResult.accept(result)
    }

    fun reportInstallHooks(result: Result<WebViewHolder, LorvemexError>) {
        lock.withLock {
            if (result is Result.Failure) {
                errors.add(result.error)
            }
        }
        installHooksResult.accept(result)
    }


    /**
     * Only a Success can be passed here, so nothing is recorded; the empty lock block changes no
     * state.
     */
    fun reportRemoveTemplateSuccess(result: Result.Success<Nothing, LorvemexError>) {
        lock.withLock {
        }
        removeScanningScriptTemplateResult.accept(result)
    }

    fun reportDownloadTemplate(result: Result<ScriptTemplate, LorvemexError>) {
        lock.withLock {
            when (result) {
                is Result.Success -> {
                }
                is Result.Failure -> {
                    errors.add(result.error)
                }
            }
        }
        downloadScanningScriptTemplateResult.accept(result)
    }

    fun reportRemoveCompiledSuccess(result: Result.Success<Nothing, LorvemexError>) {
        lock.withLock {
        }
        removeCompiledScanningScriptResult.accept(result)
    }

    fun reportCompile(result: Result<String, LorvemexError>) {
        lock.withLock {
            when (result) {
                is Result.Success -> {
                }
                is Result.Failure -> {
                    errors.add(result.error)
                }
            }
        }
        compileScanningScriptResult.accept(result)
    }

    fun reportStopUpdateTimerSuccess(result: Result.Success<Nothing, LorvemexError>) {
        lock.withLock {
        }
        stopUpdateTimerResult.accept(result)
    }

    /**
     * Like the other success-only reports, this records nothing and only forwards the executor
     * result to its handler.
     */
    fun reportStartUpdateTimerSuccess(result: Result.Success<ScheduledExecutorService, LorvemexError>) {
        lock.withLock {
        }
        startUpdateTimerResult.accept(result)
    }
}
