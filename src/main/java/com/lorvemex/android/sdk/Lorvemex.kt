/*
 * Runs the SDK's life cycle. initialize reserves the single instance and calls loadConfig, which
 * downloads and resolves the CDN config on a background thread. Given a resolved config,
 * updatePropertyState installs or removes the WebView hook, downloads the scanning script and
 * restarts the refresh timer, and reports through its completion. prepareWebView and injectScanner
 * decide whether and how an ad WebView gets the script, and what page JavaScript reports goes
 * through submit to the metrics server. Instance fields are read and written under stateLock and
 * the static registry under instanceLock, and network work always runs on a thread of its own.
 */
package com.lorvemex.android.sdk

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import com.lorvemex.android.sdk.callbacks.AppContextHolder
import com.lorvemex.android.sdk.callbacks.ConfigCdnFormat
import com.lorvemex.android.sdk.callbacks.ConfigLoadCompletion
import com.lorvemex.android.sdk.callbacks.ConfigResultCompletion
import com.lorvemex.android.sdk.callbacks.HtmlInjectionInfo
import com.lorvemex.android.sdk.callbacks.LorvemexLifecycleTracker
import com.lorvemex.android.sdk.callbacks.LorvemexLockExecutorHandler
import com.lorvemex.android.sdk.callbacks.LorvemexLockNullExecutorHandler
import com.lorvemex.android.sdk.callbacks.LorvemexLockNullSessionHandler
import com.lorvemex.android.sdk.callbacks.LorvemexLockNullStringHandler
import com.lorvemex.android.sdk.callbacks.LorvemexLockNullTemplateHandler
import com.lorvemex.android.sdk.callbacks.LorvemexLockSessionHandler
import com.lorvemex.android.sdk.callbacks.LorvemexLockStringHandler
import com.lorvemex.android.sdk.callbacks.LorvemexLockTemplateHandler
import com.lorvemex.android.sdk.callbacks.LorvemexRunnable
import com.lorvemex.android.sdk.callbacks.MainThread
import com.lorvemex.android.sdk.callbacks.ResolvedConfig
import com.lorvemex.android.sdk.callbacks.ScriptApiVersion
import com.lorvemex.android.sdk.callbacks.ScriptInjector
import com.lorvemex.android.sdk.callbacks.ScriptTemplate
import com.lorvemex.android.sdk.callbacks.WebViewHolder
import com.lorvemex.android.sdk.callbacks.WebViewHooker
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * The SDK. One instance per process becomes the initialized one; it holds the resolved config,
 * the installed WebView hook, the compiled scanning script and the refresh timer.
 */
public class Lorvemex private constructor(public val settings: Settings) {
    /**
     * The wrapper the static getters hand out, giving the caller the Lorvemex instance.
     */
    public class SdkInstance(public val lorvemex: Lorvemex)

    /**
     * Guards the state below; the Lock handlers take it around each setter.
     */
    public val stateLock: ReentrantLock = ReentrantLock()
    private var config: ResolvedConfig? = null
    private var sessionState: WebViewHolder? = null
    private var scriptTemplate: ScriptTemplate? = null
    private var scanningScriptSource: String? = null
    private var scheduledExecutor: ScheduledExecutorService? = null
    /**
     * Set by applyEnvironment and sent with every submission; it is null until then and sent as
     * null.
     */
    private var adEnvironment: AdEnvironment? = null

    /**
     * The body of every werror and one-off scan result upload.
     */
    @Serializable
    private class Submission(val payload: String, val adEnvironment: AdEnvironment?)

    internal fun setSessionState(state: WebViewHolder?) {
        sessionState = state
    }

    internal fun setScriptTemplate(template: ScriptTemplate?) {
        scriptTemplate = template
    }

    internal fun setScanningScriptSource(source: String?) {
        scanningScriptSource = source
    }

    internal fun setScheduledExecutor(executor: ScheduledExecutorService?) {
        scheduledExecutor = executor
    }

    /**
     * Downloads the CDN config and resolves it for this device, off the main thread; the outcome
     * goes to ConfigLoadCompletion, which merges it with the settings and applies it.
     */
    private fun loadConfig(shouldReport: Boolean, shouldRetry: Boolean, completion: Completion<Result<Nothing, LorvemexError>>?) {
        // The process-wide configRandom goes into the URL builder, so every load in this process
        // uses the same draw.
        val url = ResolvedConfig.ConfigBuilder.create(settings, null, configRandom).buildConfigUrl(ConfigCdnFormat())
        val loaded = ConfigLoadCompletion(this, shouldReport, shouldRetry, completion)
        // A background thread, since Android throws NetworkOnMainThreadException for network calls
        // on the main thread.
        thread {
            loaded.done(when (val data = download(url)) {
                is Result.Success -> try {
                    // Decoding errors are caught as Throwable and become ConfigCDNRetrievalError;
                    // resolve reports its own errors as a Result.
                    CodecHolder.json.decodeFromString(ConfigCDN.serializer(), data.value)
                        .resolve(additionalConfigRandom, Runtime.Environment.current())
                } catch (e: Throwable) {
                    Result.Failure(LorvemexError.ConfigCDNRetrievalError(url, e.message ?: ""))
                }
                is Result.Failure -> Result.Failure(LorvemexError.ConfigCDNRetrievalError(url, data.error.description ?: ""))
            })
        }
    }

    /**
     * Keeps config, then brings hooks, scanning script and refresh timer in line with it. The
     * completion gets the first error of these operations, or success once all are done.
     */
    internal fun updatePropertyState(config: ResolvedConfig, shouldReport: Boolean, shouldRetry: Boolean, completion: Completion<Result<Nothing, LorvemexError>>?) {
        // Stored before the checks below, so a disabled config still replaces the previous one
        // while hooks, script and timer stay as they were.
        stateLock.withLock { this.config = config }
        // With shouldReport, each failure is also uploaded as a werror before the caller hears of
        // it; success passes through unchanged.
        val reporting = if (!shouldReport) completion else object : Completion<Result<Nothing, LorvemexError>> {
            override fun done(result: Result<Nothing, LorvemexError>) {
                if (result is Result.Failure) {
                    submit(result.error.description ?: "", LorvemexError::WerrorSubmissionFailed)
                }
                completion?.done(result)
            }
        }
        // A disabled SDK or integration is reported as a Failure, which shouldReport also uploads
        // as a werror.
        if (!config.enabled) {
            reporting?.done(Result.Failure(LorvemexError.LorvemexDisabled.instance))
            return
        }
        if (!config.reportingEnabled) {
            reporting?.done(Result.Failure(LorvemexError.IntegrationDisabled.instance))
            return
        }
        // The handlers are bound to this instance, and the tracker gets reporting as the
        // completion to call.
        val tracker = LorvemexLifecycleTracker(
            LorvemexLockNullSessionHandler(this),
            LorvemexLockSessionHandler(this),
            LorvemexLockNullTemplateHandler(this),
            LorvemexLockTemplateHandler(this),
            LorvemexLockNullStringHandler(this),
            LorvemexLockStringHandler(this),
            LorvemexLockNullExecutorHandler(this),
            LorvemexLockExecutorHandler(this),
            reporting
        )
        // One snapshot under the lock; all decisions below use it, not later reads.
        val (installed, running) = stateLock.withLock { Pair(sessionState, scheduledExecutor) }
        // Install only when the config wants a hook and none is held, and uninstall only in the
        // opposite case; a hook already in the wanted state is left alone.
        val install = config.hookEnabled && installed == null
        val uninstall = !config.hookEnabled && installed != null
        // Sampling uses the fixed process draw, so the same config gives the same scan decision on
        // every refresh.
        val scan = config.scanEnabled && config.isScriptSampled(configRandom)
        // Every operation is counted before any runs, so the completion can't fire in between.
        if (install || uninstall) tracker.increment()
        // The scan-or-remove branch always runs, so it is always counted. Example: a hook change,
        // retry and a running timer count 4; no hook change and no retry count 1.
        tracker.increment()
        if (shouldRetry && running != null) tracker.increment()
        if (shouldRetry) tracker.increment()

        if (install) {
            // A WebViewHolder is kept only when installing and checking both succeed; either
            // failure is reported instead.
            val hooks = WebViewHooker.installHooks()
            tracker.reportInstallHooks(when (val result = hooks.result) {
                is Result.Success -> when (val checked = WebViewHooker.checkHooks(hooks.swizzleInfo)) {
                    is Result.Success -> Result.Success(WebViewHolder(hooks.swizzleInfo))
                    is Result.Failure -> Result.Failure(checked.error)
                }
                is Result.Failure -> Result.Failure(result.error)
            })
            tracker.finishOne()
        } else if (uninstall) {
            (installed?.hook?.baseUrlLoader as? Runtime.HookRecord.HookSucceeded)?.let { Runtime.unhook(it.id) }
            tracker.reportUninstallHooks(Result.Success(Nothing))
            tracker.finishOne()
        }

        if (scan) {
            val url = config.buildScriptUrl(ScriptApiVersion())
            val compiled = ConfigResultCompletion(tracker, true, config)
            // The script download runs on its own thread, and ConfigResultCompletion receives the
            // template or a ScanningScriptError.
            thread {
                compiled.done(when (val data = download(url)) {
                    is Result.Success -> Result.Success<ScriptTemplate, LorvemexError>(ScriptTemplate(data.value))
                    is Result.Failure -> Result.Failure(LorvemexError.ScanningScriptError(url, data.error.description ?: ""))
                })
            }
        } else {
            // Without scanning, removal of both the template and the compiled script is reported
            // as success.
            tracker.reportRemoveTemplateSuccess(Result.Success(Nothing))
            tracker.reportRemoveCompiledSuccess(Result.Success(Nothing))
            tracker.finishOne()
        }

        if (shouldRetry) {
            if (running != null) {
                // The old timer is stopped before the new one starts, so this call doesn't leave
                // two timers running.
                running.shutdownNow()
                tracker.reportStopUpdateTimerSuccess(Result.Success(Nothing))
                tracker.finishOne()
            }
            // A daemon thread, so the timer never keeps the JVM from exiting.
            val executor = Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable).apply { isDaemon = true } }
            // Converts seconds to milliseconds; for example 300.0 gives 300000, and the first run
            // waits one full period. A timeout below 1 ms truncates to 0, which
            // scheduleWithFixedDelay rejects with IllegalArgumentException.
            val period = (config.timeout.interval * 1000).toLong()
            executor.scheduleWithFixedDelay(LorvemexRunnable(this), period, period, TimeUnit.MILLISECONDS)
            tracker.reportStartUpdateTimerSuccess(Result.Success(executor))
            tracker.finishOne()
        }
        // Called after every synchronous operation has reported, so only the scan download can
        // still be outstanding.
        tracker.checkFinished()
    }

    /**
     * Loads and applies the config again; no report, no new timer, no completion.
     */
    internal fun refreshScanningScript() {
        loadConfig(false, false, null)
    }

    /**
     * The id of the installed WebView hook, or null while none is installed.
     */
    internal fun getHookId(): Long? {
        // Null also when the hook exists but did not succeed.
        return stateLock.withLock { (sessionState?.hook?.baseUrlLoader as? Runtime.HookRecord.HookSucceeded)?.id }
    }

    /**
     * Decides whether an ad page gets the scanning script. A Failure means the page loads
     * unchanged.
     */
    internal fun prepareWebView(baseUrl: String?, isNative: Boolean): Result<HtmlInjectionInfo, LorvemexError> {
        // Config and script are read together under the lock, so both come from the same moment.
        val (config, script) = stateLock.withLock { Pair(config, scanningScriptSource) }
        if (config == null) return Result.Failure(LorvemexError.LorvemexNotInitialized.instance)
        if (!config.scanEnabled) return Result.Failure(LorvemexError.ScanningDisabled.instance)
        // Computed only when a threshold is configured, as used heap over max heap; for example 96
        // MB used of 256 MB gives 0.375.
        val virtualRate = config.virtualMemoryThreshold?.let {
            val jvm = java.lang.Runtime.getRuntime()
            (jvm.totalMemory() - jvm.freeMemory()).toDouble() / jvm.maxMemory()
        }
        // Used over total device memory; for example 3 GB used of 4 GB gives 0.75. It is null when
        // there is no context or ActivityManager, which skips this check.
        val deviceRate = config.deviceMemoryThreshold?.let {
            (AppContextHolder.getContext()?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let { manager ->
                val memory = ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }
                (memory.totalMem - memory.availMem).toDouble() / memory.totalMem
            }
        }
        // Strictly greater: a rate equal to its threshold still passes this check.
        if ((virtualRate != null && virtualRate > config.virtualMemoryThreshold) || (deviceRate != null && deviceRate > config.deviceMemoryThreshold))
            return Result.Failure(LorvemexError.ScanningDisabledDueToMemoryThreshold(virtualRate, deviceRate))
        // A fresh draw per page, unlike configRandom, so each page is sampled on its own.
        if (!config.isSampled(Random.nextDouble())) return Result.Failure(LorvemexError.ScanningTargetExcluded.instance)
        // Built here but stored only when a caller passes it to applyEnvironment.
        val environment = AdEnvironment(
            baseUrl, isNative, ConfigCdnFormat().version, ScriptApiVersion().version,
            additionalConfigRandom, config.allowlist, Runtime.Environment.current()
        )
        // Success even without a downloaded script: the environment is still returned and the
        // injector slot holds ScanningNotAvailable.
        return Result.Success(HtmlInjectionInfo(
            environment,
            if (script != null) Result.Success(ScriptInjector(script)) else Result.Failure(LorvemexError.ScanningNotAvailable.instance)
        ))
    }

    internal fun applyEnvironment(environment: AdEnvironment) {
        // The last environment applied goes with every later submission.
        stateLock.withLock { adEnvironment = environment }
    }

    /**
     * Called on the main thread with a werror posted by page JavaScript.
     */
    internal fun submitWerror(webView: WebView, payload: String) {
        submit(payload, LorvemexError::WerrorSubmissionFailed)
    }

    internal fun handleOneOffScanResult(webView: WebView, payload: String) {
        submit(payload, LorvemexError::OneOffScanResultSubmissionFailed)
    }

    /**
     * Reports the loss and takes the WebView out of its parent; it must not be used again.
     */
    internal fun handleRenderProcessGone(webView: WebView, didCrash: Boolean?, priority: Int?) {
        // The error's description becomes the werror payload.
        submitWerror(webView, LorvemexError.OneOffScanResultWebViewRenderProcessGone(didCrash, priority).description ?: "")
        (webView.parent as? ViewGroup)?.removeView(webView)
    }

    /**
     * POSTs the payload with the kept AdEnvironment to the metrics server, off the main thread; a
     * failure is only logged.
     */
    private fun submit(payload: String, failure: (String, String) -> LorvemexError) {
        val (config, environment) = stateLock.withLock { Pair(config, adEnvironment) }
        // Without a config or a metrics server, the payload is dropped silently.
        val url = config?.metricsServer ?: return
        val body = CodecHolder.json.encodeToString(Submission.serializer(), Submission(payload, environment))
        thread {
            val result = upload(url, body)
            if (result is Result.Failure) {
                // Failures are only logged; nothing is retried.
                Log.e("Lorvemex", failure(payload, result.error.description ?: "").description ?: "")
            }
        }
    }

    public companion object {
        /**
         * Guards initialized and initializing; at most one of them is set, since initializing is
         * set only when both are null and is cleared when it becomes initialized.
         */
        private val instanceLock = ReentrantLock()
        private var initialized: SdkInstance? = null
        private var initializing: SdkInstance? = null

        /**
         * One draw in [0, 1) per process, used for every rate check of the config.
         */
        internal val configRandom: Double = Random.nextDouble()
        /**
         * The draw that picks the additional configs; the AdEnvironment reports it.
         */
        private val additionalConfigRandom: Double = Random.nextDouble()

        /**
         * Starts the SDK. The completion runs on the main thread with the instance, or with the
         * first error; a second call fails with code 1 (initialized) or 2 (initializing).
         */
        @JvmStatic
        public fun initialize(settings: Settings, completion: Completion<Result<Lorvemex, LorvemexError>>) {
            // The check and the reservation happen under one lock, so two concurrent calls can't
            // both start; the return inside exits initialize itself.
            val lorvemex = instanceLock.withLock {
                val refused = when {
                    initialized != null -> LorvemexError.LorvemexAlreadyInitialized.instance
                    initializing != null -> LorvemexError.LorvemexIsAlreadyBeingInitialized.instance
                    else -> null
                }
                if (refused != null) {
                    // Refusals also go through MainThread.runOnMain, like every other outcome.
                    MainThread.runOnMain { completion.done(Result.Failure(refused)) }
                    return
                }
                Lorvemex(settings).also { initializing = SdkInstance(it) }
            }
            // The first load passes true for reporting and retry, where refreshScanningScript
            // passes false for both.
            lorvemex.loadConfig(true, true, object : Completion<Result<Nothing, LorvemexError>> {
                override fun done(result: Result<Nothing, LorvemexError>) {
                    val outcome: Result<Lorvemex, LorvemexError> = instanceLock.withLock {
                        when (result) {
                            is Result.Success -> {
                                initialized = initializing
                                initializing = null
                                Result.Success(lorvemex)
                            }
                            is Result.Failure -> {
                                // Clearing initializing after a failure lets initialize be called
                                // again.
                                initializing = null
                                Result.Failure(result.error)
                            }
                        }
                    }
                    MainThread.runOnMain { completion.done(outcome) }
                }
            })
        }

        @JvmStatic
        public fun getInitializedInstance(): SdkInstance? = instanceLock.withLock { initialized }

        @JvmStatic
        public fun getInitializingInstance(): SdkInstance? = instanceLock.withLock { initializing }

        /**
         * Opens the WebView to the scanning script: JavaScript on, the bridge registered under
         * the session tag; returns the page's HTML with the script in it.
         */
        internal fun injectScanner(webView: WebView, injector: ScriptInjector, html: String): Result<String, LorvemexError> {
            return try {
                // JavaScript and the interface are set before the HTML is returned, since an added
                // JavaScript interface appears only on the next page load.
                webView.settings.javaScriptEnabled = true
                webView.addJavascriptInterface(WebView_Interface(webView), WebView_Hooks.sessionTag)
                Result.Success(injector.injectInto(html))
            } catch (e: Throwable) {
                // Any Throwable, Errors included, becomes UnexpectedError.
                Result.Failure(LorvemexError.UnexpectedError(e))
            }
        }

        internal fun renderScanningScript(template: ScriptTemplate, config: ResolvedConfig): String {
            // The template's placeholders are filled from the config overrides with the default
            // native interface.
            return template.fillPlaceholders(
                ConfigToWebView.ConfigToWebViewFactory.create(config.overrides, ConfigToWebView.NativeInterface.DEFAULT)
            )
        }

        private fun download(url: URL): Result<String, LorvemexError> {
            return try {
                // A non-HTTP URL makes this cast throw ClassCastException, which the outer catch
                // turns into DownloadFailed.
                val connection = url.openConnection() as HttpURLConnection
                try {
                    val code = connection.responseCode
                    if (code !in 200..299) {
                        // HttpURLConnection lists the status line under a null key; filtering it
                        // out lets the keys be non-null.
                        val headers = connection.headerFields.filterKeys { it != null }.mapKeys { it.key!! }
                        return Result.Failure(LorvemexError.DownloadHTTPResponseNotOK(url, code, connection.responseMessage ?: "", headers))
                    }
                    val bytes = connection.inputStream.use { it.readBytes() }
                    // An empty 2xx body, such as a 204 response, is an error.
                    if (bytes.isEmpty()) return Result.Failure(LorvemexError.DownloadNoData(url))
                    when (val text = CodecHolder.bytesToString(bytes)) {
                        is Result.Success -> Result.Success(text.value)
                        is Result.Failure -> Result.Failure(LorvemexError.DownloadFailed(url, text.error.description))
                    }
                } finally {
                    // Disconnects on every path, early returns included.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Result.Failure(LorvemexError.DownloadFailed(url, e.toString()))
            }
        }

        private fun upload(url: URL, body: String): Result<Nothing, LorvemexError> {
            return try {
                val connection = url.openConnection() as? HttpURLConnection
                    ?: return Result.Failure(LorvemexError.UploadConnectionUnexpectedType(url, url.openConnection().javaClass))
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    val code = connection.responseCode
                    // Example message: "HTTP 500 Internal Server Error".
                    if (code !in 200..299) return Result.Failure(LorvemexError.UploadFailed(url, "HTTP $code ${connection.responseMessage}"))
                    // The response body is read and discarded; only the status decides the result.
                    connection.inputStream.use { it.readBytes() }
                    Result.Success(Nothing)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Result.Failure(LorvemexError.UploadFailed(url, e.toString()))
            }
        }
    }
}
