/*
 * Embeds the Anvato player view in a React Native layout, configures the SDK and its ad and
 * measurement plugins for each load, and forwards the SDK's data and video callbacks to JavaScript
 * as device events. The caller sets the keys first and then calls load, which fills the shared
 * playback options, rebuilds the SDK through setupSDK, writes ad and measurement parameters into
 * the new config and starts the video. Fullscreen moves the player view into another React view,
 * follows the orientation sensor and lays out the player's internal children by hand;
 * exitFullscreen moves it back and restores the requested orientation. closePlayer, also run on
 * detach, drops the SDK and removes the player view, and the next load creates both again.
 */
package com.welvatro

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.anvato.androidsdk.integration.AnvatoConfig
import com.anvato.androidsdk.integration.AnvatoGlobals
import com.anvato.androidsdk.integration.AnvatoGlobals.AnvatoDataEventListener
import com.anvato.androidsdk.integration.AnvatoGlobals.AnvatoVideoEventListener
import com.anvato.androidsdk.integration.AnvatoPlaybackOptions
import com.anvato.androidsdk.integration.AnvatoSDK
import com.anvato.androidsdk.integration.AnvatoSDKException
import com.anvato.androidsdk.player.AnvatoPlayerUI
import com.anvato.androidsdk.util.AnvtLog
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerModule
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.HashMap
import kotlin.math.roundToInt

/**
 * Acts as its own data and video listener, so every SDK callback lands in onDataEvent or
 * onVideoEvent below.
 */
class WelvaTro(context: ReactContext) : RelativeLayout(context), AnvatoDataEventListener, AnvatoVideoEventListener {
    /**
     * Null before the first load and after closePlayer; every playback control checks it first and
     * does nothing while it is null.
     */
    private var anvSDK: AnvatoSDK? = null
    private var anvack: String? = null
    private var anvSeckey: String? = null
    private var reactContext: ReactContext
    /**
     * Created in init, set to null by closePlayer, and created again by setupSDK when it is
     * missing.
     */
    private var anvPlayerUI: AnvatoPlayerUI? = null
    private val ERROR_INIT = "ERROR: Unable to init ANVPlayerSDK. Config not properly initialized?"
    private val ERROR_JSON = "ERROR: Failed to parse data for data/video event"
    private val DATA_EVENT = "DATA_EVENT"
    private val VIDEO_EVENT = "VIDEO_EVENT"
    private val EVENT_KEY = "event"
    private val BUNDLE_KEY = "bundle"
    private val DURATION_KEY = "duration"
    private val TS_KEY = "ts"
    private val RECOMMENDATION_KEY = "recommendations"
    /**
     * While true, onVideoEvent drops VIDEO_PLAYHEAD events so the JS progress bar is not moved
     * during a drag.
     */
    private var scrubberSliding = false
    private var activity: Activity? = null
    private var orientationListener: OrientationEventListener? = null
    /**
     * The parent the player view had before fullscreen; setupOnExitFullscreen adds the view back
     * to it.
     */
    private var playerWrapper: ViewGroup? = null
    /**
     * Container size measured on entering fullscreen, reused by onOrientationChange when the
     * device returns to portrait.
     */
    private var initialVideoSize: Pair<Int, Int>? = null
    /**
     * Null outside fullscreen; holds the activity's requested orientation from before the first
     * enterFullscreen call.
     */
    private var orientationBeforeFullscreen: Int? = null
    private val ON_ROTATE = "ON_ROTATE"
    private val TAG = "AnvatoPlayer"

    /**
     * Last snapped sensor angle (0, 90, 180 or 270); it starts at 0, so the first reading of 0
     * raises no change.
     */
    internal var lastOrientation = 0

    // Singleton
    companion object {
        @Volatile private var instance: WelvaTro? = null

        /**
         * Double-checked locking on the volatile field: once an instance exists, later calls
         * return it and ignore the context they pass in.
         */
        fun getInstance(context: ReactContext): WelvaTro =
            instance ?: synchronized(this) {
                instance ?: WelvaTro(context).also { instance = it }
            }
    }

    init {
        this.reactContext = context
        this.activity  = context.currentActivity
        // The player view is built from the activity current at construction; setupSDK reuses this
        // activity if it has to rebuild the view.
        this.anvPlayerUI = AnvatoPlayerUI(this.activity)
        this.anvPlayerUI?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setBackgroundColor(Color.BLACK)
        addView(this.anvPlayerUI)
        bringChildToFront(this.anvPlayerUI)
    }

    fun setAppKey(appKey: String) {
        anvack = appKey
    }

    fun setSecKey(secKey: String) {
        anvSeckey = secKey
    }

    /**
     * Each call closes any earlier SDK before building a new config, so settings from a previous
     * load do not carry over.
     */
    private fun setupSDK(vastTag: String? = null, disableAds: Boolean, isLive: Boolean) {
        try {
            if (anvSDK != null) {
                anvSDK?.close()
                anvSDK = null
            }

            // closePlayer nulls and removes the player view, so a load after close needs a fresh
            // view before initPlayer.
            if (this.anvPlayerUI == null) {
                this.anvPlayerUI = AnvatoPlayerUI(activity)
                anvPlayerUI?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(this.anvPlayerUI)
                bringChildToFront(this.anvPlayerUI)
            }

            AnvatoConfig.createNew(reactContext, anvack, anvSeckey, JSONObject(), "https://access.mp.lura.live")

            // The PAL plugin is only turned on for live streams; the comscore plugin is turned on
            // for every load.
            if (isLive) {
                AnvatoConfig.getInstance().pal.setPluginEnabled(true)
            }
            AnvatoConfig.getInstance().comscore.setPluginEnabled(true)

            // With a null tag neither branch touches the IMA and DFP switches, and the defaults of
            // the new config apply.
            if (disableAds) {
                if (vastTag != null) {
                    try {
                        with(AnvatoConfig.getInstance()) {
                            video.isImaSdkEnabled = false
                            dfp.setPluginEnabled(false)
                        }
                    } catch (e: AnvatoSDKException) {
                        e.printStackTrace()
                    }
                }
            } else {
                if (vastTag != null) {
                    try {
                        with(AnvatoConfig.getInstance()) {
                            video.isImaSdkEnabled = true
                            dfp.setPluginEnabled(true)
                            dfp.setDFPClientParam(AnvatoConfig.DFPClientParam.adTagUrl, vastTag)
                        }
                    } catch (e: AnvatoSDKException) {
                        e.printStackTrace()
                    }
                }
            }


            // The view itself is passed as both the data and the video listener.
            anvSDK = AnvatoSDK.getInstance(reactContext, this, this)
            if (anvSDK == null) {
                // Error is not an AnvatoSDKException, so it escapes the catch below and reaches
                // the caller of load.
                throw Error()
            }

            anvSDK?.video?.initPlayer(reactContext, this.anvPlayerUI)
            anvSDK?.video?.setVolume(1.0f)
            // The SDK's own control bar is hidden; playback controls come through the public
            // methods of this class.
            anvSDK?.ui?.controlBar?.setVisibility(View.INVISIBLE)
            anvSDK?.ui?.cc?.setClosedCaptionTextSize(11)

            anvSDK?.ui?.player?.setProgressBarIcon(null);

        } catch (err: AnvatoSDKException) {
            AnvtLog.e(TAG, ERROR_INIT)
        }
    }

    /**
     * Writes to the config that setupSDK creates, so load calls it only after setupSDK; idtype and
     * the server URL are fixed values.
     */
    fun setDFPParams(ppid: String, descriptionUrl: String, rdid: String, is_lat: String, dfpCustomParams: String) {
        AnvatoConfig.getInstance().dfp.setParam("rdid", rdid)
        AnvatoConfig.getInstance().dfp.setParam("is_lat", is_lat)
        AnvatoConfig.getInstance().dfp.setParam("idtype", "adid")
        AnvatoConfig.getInstance().dfp.setParam("ppid", ppid)
        AnvatoConfig.getInstance().dfp.setParam("description_url", descriptionUrl)
        AnvatoConfig.getInstance().dfp.setParam("params", dfpCustomParams)
        AnvatoConfig.getInstance().dfp.setParam("server_url", "https://pubads.g.doubleclick.net/gampad/live/ads?")
    }

    /**
     * The c3, c4 and ns_st_st values are packed under a "comscore" key and set as customData on
     * the shared playback options that load passes to the SDK.
     */
    fun setComscoreParams(isLive: Boolean, siteDomain: String, cs_ucfr: String, station: String) {
        val instance = AnvatoPlaybackOptions.getInstance()
        AnvatoConfig.getInstance().comscore.setParam(AnvatoConfig.ComscoreParam.c2.toString(),  "YOUR_COMSCORE_C2_ID")
        val json = JSONObject()
        val comscore = JSONObject()
        try {
            with (comscore) {
                put("c3", siteDomain)
                // Example: isLive true gives c4 "livestream", false gives "vod".
                put("c4", if(isLive)"livestream" else "vod")
                put("c6", "*null")
                put("cs_ucfr", cs_ucfr)
                put("ns_st_ge", "News")
                put("ns_st_pu", "Example Media")
                put("ns_st_st", station)
            }
            json.put("comscore", comscore)
            instance.customData = json
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Both branches follow the same order: playback options, setupSDK, then the parameters that
     * depend on the new config, then load. Only the VOD branch fills macros into the ad tag.
     */
    fun load(
        videoId: String,
        isLive: Boolean,
        autoplay: Boolean,
        startMuted: Boolean,
        postId: String,
        vastTag: String,
        category: String,
        videoAssetId: String,
        persistentId: String,
        siteDomain: String,
        cs_ucfr: String,
        station: String,
        ppid: String,
        descriptionUrl: String,
        rdid: String,
        is_lat: String,
        dfpCustomParams: String,
        disableAds: Boolean
    ) {
        // A drag left open by a previous video would otherwise keep suppressing playhead events.
        scrubberSliding = false
        // The same options object is also given customData by setComscoreParams before load uses
        // it.
        val instance = AnvatoPlaybackOptions.getInstance()
        instance.videoInfo.autoplay = autoplay
        instance.videoInfo.isMute = startMuted

        if (isLive) {
            // Live playback starts at the current edge of the stream, and the ad tag is passed as
            // given, with no macro filled in.
            instance.videoInfo.startFromEventId = "now"
            setupSDK(vastTag, disableAds, isLive)
            setDFPParams(ppid, descriptionUrl, rdid, is_lat, dfpCustomParams)
            // The PAL fields also live on the config that setupSDK just created.
            AnvatoConfig.getInstance().pal.ppid = ppid
            AnvatoConfig.getInstance().pal.description_url = descriptionUrl
            setComscoreParams(isLive, siteDomain, cs_ucfr, station);
            anvSDK?.video?.load(videoId, AnvatoGlobals.VideoType.VIDEO_TYPE_MCP, instance)
        } else {
            val macros = HashMap<String, String>()
            val customMacros = HashMap<String, String>()

            val timestamp: Int = System.currentTimeMillis().toInt()
            // With no activity the bundle and app name macros are filled with empty strings.
            val bundle: String = activity?.packageName ?: ""
            val name: String = activity?.let {
                val packageInfo = it.packageManager.getPackageInfo(bundle, 0)
                packageInfo.applicationInfo.loadLabel(it.packageManager).toString()
            } ?: ""

            // Request macros are put in as they are; the custom ones below are URL-encoded by
            // renderClientAdTagUrl.
            macros.put("[RANDOMNUMER]", timestamp.toString())

            with(customMacros) {
                put("[APP_BUNDLE]", bundle)
                put ("[APP_NAME]", name)
                put("[ARTICLEID]", postId)
                put("[CATEGORY]", category)
                put("[DEVICE_UA]", getUAString())
                // getIPAddress returns "" rather than null on failure, so the fallback only guards
                // the nullable type.
                put("[IP_ADDR]", getIPAddress() ?: "")
                put("[AD_IDFA]", rdid)
            }

            val renderedVastTag = renderClientAdTagUrl(vastTag, macros, customMacros)
            setupSDK(renderedVastTag, disableAds, isLive)
            setDFPParams(ppid, descriptionUrl, rdid, is_lat, dfpCustomParams)
            setComscoreParams(isLive, siteDomain, cs_ucfr, station)
            anvSDK?.video?.load(videoId, AnvatoGlobals.VideoType.VIDEO_TYPE_MCP, instance)
        }
    }

    fun pauseVideo() {
        if (anvSDK != null) anvSDK?.video?.pause()
    }

    fun resumeVideo() {
        if (anvSDK != null) {
            anvSDK?.video?.resume()
        }
    }

    fun muteVideo() {
        if (anvSDK != null) anvSDK?.video?.mute()
    }

    fun unmuteVideo() {
        if (anvSDK != null) anvSDK?.video?.unmute()
    }

    fun stopVideo() {
        if (anvSDK != null) anvSDK?.video?.stop()
    }

    fun seekVideo(seconds: Int) {
        if (anvSDK != null) {
            anvSDK?.video?.seek(seconds)
        }
    }

    fun setVolume(volume: Float) {
        if (anvSDK != null) {
            anvSDK?.video?.setVolume(volume)
        }
    }

    /**
     * Only acts when an SDK exists; a second call does nothing, and pauseVideo and the others then
     * do nothing until the next load.
     */
    fun closePlayer() {
        if (anvSDK != null) {
            anvSDK?.close()
            anvSDK = null
            // The rotation handler needs the SDK, and a later load adds a new player view.
            orientationListener?.disable()
            (anvPlayerUI?.parent as? ViewGroup)?.removeView(anvPlayerUI)
            anvPlayerUI = null
        }
    }

    fun turnOnCaptions() {
        if (anvSDK != null) {
            // The caption change is run on the UI thread of the activity captured in init.
            activity!!.runOnUiThread { anvSDK?.ui?.cc?.setClosedCaptionVisibitility(View.VISIBLE) }
        }
    }

    fun turnOffCaptions() {
        if (anvSDK != null) {
            activity!!.runOnUiThread { anvSDK?.ui?.cc?.setClosedCaptionVisibitility(View.INVISIBLE) }
        }
    }

    /**
     * Both scrubber flags are only changed while an SDK exists; see onVideoEvent for what the flag
     * blocks.
     */
    fun scrubberSlidingStart() {
        if (anvSDK != null) { scrubberSliding = true }
    }

    fun scrubberSlidingComplete() {
        if (anvSDK != null) { scrubberSliding = false }
    }

    fun enterFullscreen(reactTag: Int) {
        // The elvis keeps the first saved orientation, so calling it twice in fullscreen does not
        // store the landscape set by rotation.
        orientationBeforeFullscreen = orientationBeforeFullscreen ?: activity!!.requestedOrientation
        setupOnFullScreen(reactTag, true)

        toggleSystemUI(true)
    }

    /**
     * The UI block runs later on the UI thread, after React has created the view with reactTag;
     * the orientation listener is set up at once.
     */
    private fun setupOnFullScreen(reactTag: Int, isPortrait: Boolean) {
        val uiManager = reactContext.getNativeModule(UIManagerModule::class.java) ?: return
        uiManager.addUIBlock {
            // The view for reactTag must be a ViewGroup, or the cast throws.
            val container = it.resolveView(reactTag) as ViewGroup
            playerWrapper = (anvPlayerUI!!.parent) as ViewGroup
            playerWrapper!!.removeView(anvPlayerUI)
            container.addView(anvPlayerUI)
            val targetWidth = container.measuredWidth
            val targetHeight = container.measuredHeight
            // The size the container has when the block runs is stored for the later return to
            // portrait.
            initialVideoSize = Pair(targetWidth, targetHeight)
            // isPortrait true asks layoutPlayer for the portrait, letterboxed layout.
            val (width, height) = layoutPlayer(targetWidth, targetHeight, !isPortrait)
            anvSDK!!.ui.player.setVideoViewSize(width, height)
        }
        // Any listener from an earlier call is disabled before it is replaced, so only one
        // listener sends rotations.
        orientationListener?.disable()
        orientationListener = object : OrientationEventListener(reactContext) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                // Snap the sensor reading to the nearest multiple of 90 degrees
                val snapped = ((orientation + 45) / 90 % 4) * 90
                // Example: a reading of 100 snaps to 90 and 350 snaps to 0, since (395 / 90) % 4
                // is 0; readings that snap to the stored value do nothing.
                if (snapped != lastOrientation) {
                    onOrientationChange(lastOrientation, snapped)
                    lastOrientation = snapped
                }
            }
        }
        if (orientationListener!!.canDetectOrientation()) orientationListener!!.enable()
    }

    /**
     * Moves the view back first, then shows the system bars again.
     */
    fun exitFullscreen() {
        setupOnExitFullscreen()
        toggleSystemUI(false)
    }

    private fun setupOnExitFullscreen() {
        // A player closed in fullscreen was already removed, so there is no view to move back.
        if (anvPlayerUI != null) {
            (anvPlayerUI!!.parent as ViewGroup).removeView(anvPlayerUI)
            playerWrapper!!.addView(anvPlayerUI)
        }
        // Stops rotation handling, which needs the player view and the SDK.
        if (orientationListener != null) orientationListener!!.disable()
        // Rotation in fullscreen requests an orientation; the one held before fullscreen comes back.
        orientationBeforeFullscreen?.let { activity!!.requestedOrientation = it }
        orientationBeforeFullscreen = null
    }

    /**
     * Entering hides the status and navigation bars in sticky immersive mode; leaving clears all
     * the flags at once.
     */
    private fun toggleSystemUI(isFullscreen: Boolean) {
        val window = activity!!.window
        val decorView = window.decorView
        if (isFullscreen) {
            decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * 0 means portrait and 90 or 270 landscape; 180 falls through both branches and changes
     * nothing.
     */
    internal fun onOrientationChange(lastOrientation: Int, orientation: Int): Unit {
        if (orientation == 0) {
            // Portrait relayout uses the size stored on entering fullscreen, so this branch needs
            // enterFullscreen's UI block to have run.
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            val (width, height) = layoutPlayer(initialVideoSize!!.first, initialVideoSize!!.second, false)
            anvSDK!!.ui.player.setVideoViewSize(width, height)
            val message = JSONObject()

            with(message) {
                put("orientation", "portrait")
            }

            onEvent(VIDEO_EVENT, ON_ROTATE, message.toString())
        } else if (orientation == 90 || orientation == 270) {
            // A sensor angle of 90 maps to reverse landscape and 270 to landscape.
            activity!!.requestedOrientation = if (orientation == 90) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            // Going from one landscape side to the other only changes the requested orientation;
            // the layout and event are skipped.
            if (lastOrientation == 90 || lastOrientation == 270) return

            // The size is read from the current parent of the player view, which is the fullscreen
            // container.
            val targetWidth = (anvPlayerUI!!.parent as ViewGroup).measuredWidth
            val targetHeight = (anvPlayerUI!!.parent as ViewGroup).measuredHeight
            val (width, height) = layoutPlayer(targetWidth, targetHeight, true)
            anvSDK!!.ui.player.setVideoViewSize(width, height)
            val message = JSONObject()

            with(message) {
                put("orientation", if (orientation == 90) "landscape-left" else "landscape-right")
            }

            onEvent(VIDEO_EVENT, ON_ROTATE, message.toString())
        }
    }

    /**
     * Lays out the player's nested children by fixed child index, so it needs that view tree to
     * keep its order and depth. It returns the size to pass to setVideoViewSize.
     */
    private fun layoutPlayer(width: Int, height: Int, isLandscape: Boolean): Pair<Int, Int> {
        val margin = 30
        // 0.5625 is 9/16, a 16:9 video height for a given width.
        val aspectRatio = 0.5625
        val videoContainer = anvPlayerUI!!.getChildAt(0)
        val group: ViewGroup = videoContainer as ViewGroup
        val controlContainer = group.getChildAt(0)
        val controlBar = group.getChildAt(1)
        val captionGroup = group.getChildAt(2)
        val closeCaptionContainer: View? = (captionGroup as ViewGroup).getChildAt(0)
        val controlContainerLayout = (controlContainer as ViewGroup).getChildAt(0)
        val controlContainerRelativeLayout = (controlContainerLayout as ViewGroup).getChildAt(0)

        return if (isLandscape) {
            // Width and height are swapped here, since the given size is still portrait while the
            // screen turns; 30 pixels of side padding frame the video.
            anvPlayerUI!!.layout(0, 0, height, width)
            anvPlayerUI!!.setPadding(margin, 0, margin, 0)
            videoContainer.layout(0, 0, height, width)
            controlContainer.layout(0, 0, height, width)
            controlBar.layout(0, 0, height, width)
            captionGroup.layout(0, 0, height, width)
            closeCaptionContainer?.layout(margin, 0, height - margin, width)
            controlContainerLayout.layout(0, 0, height, width)
            controlContainerRelativeLayout.layout(0, 0, height, width)

            Pair(width, height)
        } else {
            // Example: width 1080 and height 1920 give a video height of 608 (607.5 rounded) and a
            // top offset of (1920 - 608) / 2 = 656.
            val videoHeight = (width * aspectRatio).roundToInt()
            val middleOfScreen = (height - videoHeight) / 2
            anvPlayerUI!!.layout(0, 0, width, height)

            anvPlayerUI!!.setPadding(0, 0, 0, 0)
            videoContainer.layout(0, middleOfScreen, width, middleOfScreen + videoHeight)
            controlContainer.layout(0, 0, width, videoHeight)
            controlBar.layout(0, 0, width, videoHeight )
            captionGroup.layout(0, 0, width, videoHeight)
            closeCaptionContainer?.layout(0, 0, width, videoHeight)
            controlContainerLayout.layout(0, 0, width, videoHeight)
            controlContainerRelativeLayout.layout(0, 0, width, videoHeight)

            Pair(width, videoHeight)
        }
    }

    /**
     * Builds "name/version model Android/release CFNetwork/http.agent Darwin/kernel"; it is empty
     * when there is no activity.
     */
    private fun getUAString(): String {
        var userAgent = ""

        this.activity?.let {
            val bundle = it.packageName

            val packageInfo = it.packageManager.getPackageInfo(bundle, 0)
            val appName = packageInfo.applicationInfo.loadLabel(it.packageManager).toString();
            val appVersion = packageInfo.versionName;

            val appDetails = "${appName}/${appVersion}"
            val deviceFingerprint = Build.MODEL
            val platform = "Android/${Build.VERSION.RELEASE}"
            val network = "CFNetwork/${System.getProperty("http.agent")}"
            val darwinVersion = "Darwin/${getDarwinVersion()}"


            userAgent = "$appDetails $deviceFingerprint $platform $network $darwinVersion"
        }

        return userAgent
    }

    /**
     * Runs "uname -r" and returns its trimmed output; any exception while starting or reading it
     * gives an empty string.
     */
    fun getDarwinVersion(): String {
        return try {
            val process = ProcessBuilder("/system/bin/uname", "-r").start()
            val version = process.inputStream.readBytes().toString(StandardCharsets.UTF_8).trim()
            process.destroy()
            version
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Returns the first non-loopback address in enumeration order, which can be IPv4 or IPv6;
     * returns "" when none is found or the lookup throws, never null.
     */
    private fun getIPAddress(): String? {
        try {
            val networkInterfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in networkInterfaces) {
                val addresses: List<InetAddress> = Collections.list(networkInterface.getInetAddresses())
                for (address in addresses) {
                    if (!address.isLoopbackAddress) {
                        return address.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            return ""
        }

        return ""
    }

    /**
     * Replaces every occurrence of each key. Request values go in unchanged and custom values are
     * URL-encoded first; for example "[APP_NAME]" with "My App" becomes "My+App".
     */
    private fun renderClientAdTagUrl(tag: String, reqParams: HashMap<String, String>, customParams: HashMap<String, String>): String {
        var renderedString = tag
        for (macro in reqParams) {
            renderedString = renderedString.replace(macro.key, macro.value)
        }
        for ((key, value) in customParams) {
            try{
                val encodedString = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
                renderedString = renderedString.replace(key, encodedString);
            }catch (e: UnsupportedEncodingException){
                e.printStackTrace();
            }
        }
        return renderedString
    }

    /**
     * Forwards every data event; only VIDEO_LOAD_SUCCESS carries the parsed "videoJson" text
     * instead of the Bundle's text form.
     */
    override fun onDataEvent(event: AnvatoGlobals.DataEvent, s: String?, extra: Bundle): Boolean {
        var eventData = extra.toString()

        when (event) {
            AnvatoGlobals.DataEvent.VIDEO_LOAD_SUCCESS -> {
                try {
                    val videoJson = extra.getString("videoJson")
                    // With no "videoJson" key, videoJsonBundle is null and toString gives the text
                    // "null".
                    val videoJsonBundle = if (videoJson != null) JSONObject(videoJson) else null
                    eventData = videoJsonBundle.toString()
                } catch (e: JSONException) {
                    AnvtLog.e(TAG, ERROR_JSON)
                }
            }
            else -> {}
        }

        onEvent(DATA_EVENT, event.toString(), eventData)

        // Every data event is handled the same way and always returns false.
        return false
    }

    /**
     * Ad-start events carry all Bundle entries as JSON, playhead events carry duration and ts, and
     * any other event is sent with an empty payload.
     */
    override fun onVideoEvent(event: AnvatoGlobals.VideoEvent, extra: Bundle): Boolean {
        var eventData = String()

        val message = JSONObject()
        when (event) {
            AnvatoGlobals.VideoEvent.STREAMINFO_AD_STARTED -> {
                try {
                    for (key in extra.keySet()) {
                        message.put(key, JSONObject.wrap(extra[key]))
                    }
                    eventData = message.toString()
                 } catch (e: JSONException) {
                    AnvtLog.e(TAG, ERROR_JSON)
                }

            }
            AnvatoGlobals.VideoEvent.VIDEO_PLAYHEAD -> {
                // Returns before onEvent, so no playhead is sent at all while the scrubber is
                // being dragged.
                if (scrubberSliding) {
                    return false
                }
                try {
                    message.put(DURATION_KEY, extra.getLong(DURATION_KEY))
                    message.put(TS_KEY, extra.getLong(TS_KEY))
                    eventData = message.toString()
                } catch (e: JSONException) {
                    AnvtLog.e(TAG, ERROR_JSON)
                }
            }
            else -> {}
        }
        onEvent(VIDEO_EVENT, event.toString(), eventData)
        return false
    }

    /**
     * JS gets a map with the event name under "event" and the JSON text under "bundle", sent under
     * the channel name given.
     */
    private fun onEvent(eventName: String, event: String, eventData: String) {
        val params = Arguments.createMap()
        params.putString(EVENT_KEY, event)
        params.putString(BUNDLE_KEY, eventData)
        sendEvent(this.reactContext, eventName, params)
    }

    private fun sendEvent(reactContext: ReactContext?, eventName: String, params: WritableMap) {
        reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit(eventName, params)
    }

    /**
     * Measures this view at its current size with EXACTLY specs, then lays it out at its current
     * bounds, so children changed natively get sized and placed.
     */
    private val measureAndLayout = Runnable {
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }

    override fun requestLayout() {
        super.requestLayout()
        // Each request posts another pass, which runs after the current frame's work on the UI
        // thread.
        post(measureAndLayout)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops playback before the SDK is closed and the player view is removed, so a view
        // removed by React frees the player.
        stopVideo()
        closePlayer()
    }
}
