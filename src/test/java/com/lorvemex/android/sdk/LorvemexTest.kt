/*
 * Drives the SDK end to end under Robolectric against a local StandInServer, which serves a
 * temporary copy of stubs/sdk-server and records every metrics post in server.posts. Each test
 * starts from pointAtServer and reaches the shared instance through sdk(). Tests that rewrite the
 * served config go through serve, and tests that must initialize again go through uninitialized.
 * Asynchronous results are read with await, which keeps idling the main looper until a getter
 * returns non-null. server.posts is shared by all tests in the process, so each test searches it
 * for text that only it sends.
 */
package com.lorvemex.android.sdk

import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.startup.AppInitializer
import com.lorvemex.android.sdk.callbacks.AppContextHolder
import com.lorvemex.android.sdk.callbacks.LorvemexRunnable
import com.lorvemex.android.sdk.callbacks.LorvemexWebViewClient
import com.lorvemex.server.StandInServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the SDK against the stand-in server. Initialization happens once per process: sdk() reuses
 * the initialized instance; tests that change the served config restore it before they end.
 */
@RunWith(RobolectricTestRunner::class)
class LorvemexTest {
    companion object {
        const val ID = "sample-property"
        /**
         * Copying into a temporary directory lets tests rewrite configFile without changing the
         * files under stubs/sdk-server; the source path is resolved against the working directory.
         */
        val root: File = Files.createTempDirectory("sdk-server").toFile().also { File("stubs/sdk-server").copyRecursively(it) }
        val server = StandInServer(root)
        /**
         * The path follows the layout the SDK requests: property ID, then
         * sdk/5.2.0/appconfig.json, the same shape buildConfigUrl produces in SdkRulesTest.
         */
        val configFile = File(root, "$ID/sdk/5.2.0/appconfig.json")
        /**
         * Kept so that tests which rewrite the config can write this exact text back.
         */
        val original: String = configFile.readText()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtServer() {
        // This is reset before every test because SdkRulesTest.configBuilderMergesAndDefaults
        // clears both properties and initializeFailsWhenCdnDownOrDisabled points the CDN at a
        // closed port.
        System.setProperty("lorvemex.cdn.url", server.url)
        System.setProperty("lorvemex.metrics.url", server.url)
    }

    /**
     * Each of up to 1000 rounds runs the queued main-looper work, returns the first non-null value
     * and otherwise sleeps 10 ms, so a timeout takes at least ten seconds.
     */
    private fun <T : Any> await(value: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        // fail always throws; the throw after it only gives the function a way to end that
        // satisfies the non-null return type.
        fail("timed out")
        throw AssertionError()
    }

    /**
     * Turns the callback form of initialize into a blocking call: the completion stores its result
     * in outcome, and await waits for it.
     */
    private fun init(settings: Settings): Result<Lorvemex, LorvemexError> {
        var outcome: Result<Lorvemex, LorvemexError>? = null
        Lorvemex.initialize(settings, object : Completion<Result<Lorvemex, LorvemexError>> {
            override fun done(result: Result<Lorvemex, LorvemexError>) {
                outcome = result
            }
        })
        return await { outcome }
    }

    /**
     * The cast throws ClassCastException if ID is ever rejected; null arguments leave those
     * settings unset.
     */
    private fun settings(enableRate: Double? = null) = (Settings.with(ID, enableRate, null, null) as Result.Success).value

    /**
     * A failed initialization is rethrown, so every test that needs the instance fails with the
     * SDK's own error.
     */
    private fun sdk(): Lorvemex = Lorvemex.getInitializedInstance()?.lorvemex ?: when (val result = init(settings())) {
        is Result.Success -> result.value
        is Result.Failure -> throw result.error
    }

    /** The compiled script, or null while prepareWebView fails or none is compiled. */
    private fun script(sdk: Lorvemex): String? =
        ((sdk.prepareWebView(null, false) as? Result.Success)?.value?.htmlInjectionResult as? Result.Success)?.value?.injectInto("")

    /** Serves config, refreshes and waits until check passes. */
    private fun <T : Any> serve(sdk: Lorvemex, config: String, check: () -> T?): T {
        // The server reads from root, so the next config fetch sees this text.
        configFile.writeText(config)
        LorvemexRunnable(sdk).run()
        // Polling is needed because a changed config is not necessarily compiled into the script
        // by the time run returns.
        return await(check)
    }

    /** Runs block while no instance counts as initialized. */
    private fun <T> uninitialized(block: () -> T): T {
        // The field is static, since it is read and written with a null receiver; clearing it
        // stops initialize from refusing with code 1, as the first test shows, and the finally
        // block restores the shared instance for later tests.
        val field = Lorvemex::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        val kept = field.get(null)
        field.set(null, null)
        try {
            return block()
        } finally {
            field.set(null, kept)
        }
    }

    @Test
    fun initializeCompilesScriptAndRefusesSecondCall() {
        val script = script(sdk())!!
        // Both substrings come from the served appconfig.json, so a change to the stub config's
        // providers or flags breaks this test.
        assertTrue(script, script.contains("\"adProviders\":[\"sample-provider\"]"))
        assertTrue(script, script.contains("\"errors_reportGeneric\":true"))
        assertTrue(script, script.contains("${WebView_Hooks.sessionTag}.postWerrorMessage(payload)"))
        // A second initialize in the same process is refused with code 1 rather than replacing the
        // instance.
        assertEquals(1, (init(settings()) as Result.Failure).error.code)
    }

    @Test
    fun adHtmlGetsScriptAndBridgeThenOriginalLoad() {
        val sdk = sdk()
        val webView = WebView(app)
        val info = (sdk.prepareWebView("https://ad.example/", false) as Result.Success).value
        val injector = (info.htmlInjectionResult as Result.Success).value
        val html = (Lorvemex.injectScanner(webView, injector, "<html><head></head><body>ad</body></html>") as Result.Success).value
        val hookId = sdk.getHookId()!!
        Runtime.pauseHook(hookId)
        // The arguments follow WebView.loadDataWithBaseURL (base URL, data, MIME type, encoding,
        // history URL); the shadow records the data for the assertion below.
        Runtime.nativeInvokeCallOriginalVoidMethod(hookId, webView, arrayOf("https://ad.example/", html, "text/html", "utf-8", null))
        Runtime.unpauseHook(hookId)
        // The script goes right after the opening head tag, wrapped as injectInto wraps it in
        // SdkRulesTest, and the compiled script begins with a line comment.
        assertTrue(html.startsWith("<html><head>\n<script>\n//") && html.endsWith("</script>\n</head><body>ad</body></html>"))
        assertEquals(html, shadowOf(webView).lastLoadDataWithBaseURL.data)
        assertTrue(shadowOf(webView).getJavascriptInterface(WebView_Hooks.sessionTag) is WebView_Interface)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun pageMessagesReachMetricsServer() {
        val sdk = sdk()
        // Applying the ad environment first is what puts this base URL into each post checked
        // below.
        sdk.applyEnvironment((sdk.prepareWebView("https://ad.example/l4", false) as Result.Success).value.adEnvironment!!)
        val bridge = WebView_Interface(WebView(app))
        // The l4 suffixes make these posts distinguishable from posts that other tests leave in
        // server.posts.
        bridge.postWerrorMessage("werror-l4")
        bridge.postOneOffScanResultMessage("scan-l4")
        for (payload in listOf("werror-l4", "scan-l4")) {
            val body = await { server.posts.firstOrNull { it.contains("\"payload\":\"$payload\"") } }
            assertTrue(body, body.contains("\"baseURL\":\"https://ad.example/l4\"") && body.contains("\"sdkVersionString\":\"5.2.0\""))
        }
    }

    @Test
    fun refreshPicksUpChangedConfig() {
        val sdk = sdk()
        try {
            // Restoring in finally and waiting until sample-provider appears again keeps the
            // shared instance in its original state even when the first check fails.
            serve(sdk, original.replace("sample-provider", "changed-provider")) { script(sdk)?.takeIf { it.contains("changed-provider") } }
        } finally {
            serve(sdk, original) { script(sdk)?.takeIf { it.contains("sample-provider") } }
        }
    }

    @Test
    fun renderProcessGoneIsReportedAndViewRemoved() {
        val sdk = sdk()
        val webView = WebView(app)
        FrameLayout(app).addView(webView)
        val detail = mock(RenderProcessGoneDetail::class.java)
        // With didCrash true and priority 2, the expected report text reads "did crash <true>,
        // priority at exit <2>".
        `when`(detail.didCrash()).thenReturn(true)
        `when`(detail.rendererPriorityAtExit()).thenReturn(2)
        // Returning true tells WebView that the app handled the renderer loss; the view is also
        // detached from the FrameLayout.
        assertTrue(LorvemexWebViewClient(sdk).onRenderProcessGone(webView, detail))
        assertNull(webView.parent)
        await { server.posts.firstOrNull { it.contains("did crash <true>, priority at exit <2>") } }
    }

    @Test
    fun appStartupKeepsApplicationContext() {
        AppInitializer.getInstance(app).initializeComponent(LorvemexInitializer::class.java)
        assertSame(app, AppContextHolder.getContext())
    }

    @Test
    fun initializeFailsWhenCdnDownOrDisabled() {
        // Closing the socket right away frees an unused local port, so connecting to it is refused
        // and initialize fails with code 48.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("lorvemex.cdn.url", "http://127.0.0.1:$closedPort/")
        assertEquals(48, uninitialized { (init(settings()) as Result.Failure).error.code })
        pointAtServer()
        // An enableRate of 0.0 fails with code 4 and also posts a report; both calls run inside
        // uninitialized so that neither replaces the shared instance.
        assertEquals(4, uninitialized { (init(settings(enableRate = 0.0)) as Result.Failure).error.code })
        await { server.posts.firstOrNull { it.contains("SDK is disabled") } }
    }

    @Test
    fun notSampledOrOverMemoryThresholdFailsQuietly() {
        val sdk = sdk()
        try {
            val rate = "\"inApp.sampling.environment.rate\": 1"
            // A code is accepted only when it differs from before, so the second wait ignores the
            // 9 that the old config keeps returning until the refresh lands.
            val code = { before: Int? -> (sdk.prepareWebView(null, false) as? Result.Failure)?.error?.code?.takeIf { it != before } }
            // Replacing the rate's 1 with 0 gives "\"inApp.sampling.environment.rate\": 0", the
            // case answered with code 9.
            assertEquals(9, serve(sdk, original.replace(rate, rate.replace("1", "0"))) { code(null) })
            // The sampling rate stays 1 and a memory threshold rate of 0 is added after it, which
            // gives code 7.
            assertEquals(7, serve(sdk, original.replace(rate, "$rate, \"inApp.scanning.memorythreshold.virtual.rate\": 0")) { code(9) })
        } finally {
            serve(sdk, original) { script(sdk)?.takeIf { it.contains("sample-provider") } }
        }
    }
}
