/*
 * Exposes video playback, ad loading, caption, volume, scrubber and fullscreen controls to
 * JavaScript. Each call forwards its arguments unchanged to WelvaTro. The module keeps no playback
 * state, so any rule about call order, such as loading before pausing, is left to WelvaTro.
 */
package com.welvatro

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * Each bridge call looks up the shared WelvaTro for this context and posts the work to the main
 * thread, because bridge methods run off it.
 */
class WelvaTroModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Set once from the constructor and never reassigned here, so every call passes the same
     * context to WelvaTro.getInstance.
     */
    private var reactContext: ReactContext = context

    @ReactMethod
    fun loadVideo(
        videoId: String,
        isLive: Boolean,
        autoplay: Boolean,
        startMuted: Boolean,
        pid: String,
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
        // All eighteen arguments pass straight through by position, so a parameter added here must
        // go at the same position in the JavaScript call and in WelvaTro.load.
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).load(videoId, isLive, autoplay, startMuted, pid, vastTag, category, videoAssetId, persistentId, siteDomain, cs_ucfr, station, ppid, descriptionUrl, rdid, is_lat, dfpCustomParams, disableAds)
        }
    }

    @ReactMethod
    fun pauseVideo() {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).pauseVideo() }
    }

    @ReactMethod
    fun resumeVideo() {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).resumeVideo() }
    }

    @ReactMethod
    fun stopVideo() {
        // Stopping also closes the player, stop first, within one main-thread task, so JavaScript
        // has no separate close call.
        UiThreadUtil.runOnUiThread { 
            WelvaTro.getInstance(reactContext).stopVideo()
            WelvaTro.getInstance(reactContext).closePlayer()
        }
    }

    @ReactMethod
    fun muteVideo() {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).muteVideo() }
    }

    @ReactMethod
    fun unmuteVideo() {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).unmuteVideo() }
    }

    @ReactMethod
    fun turnOnCaptions() {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).turnOnCaptions() }
    }

    @ReactMethod
    fun turnOffCaptions() {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).turnOffCaptions() }
    }

    @ReactMethod
    fun seekVideo(seconds : Int) {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).seekVideo(seconds) }
    }

    @ReactMethod
    fun setVolume(volume: Float) {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).setVolume(volume) }
    }

    @ReactMethod
    fun scrubberSlidingStart() {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).scrubberSlidingStart() }
    }

    @ReactMethod
    fun scrubberSlidingComplete() {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).scrubberSlidingComplete() }
    }

    /**
     * reactTag identifies the React view to show fullscreen; JavaScript calls this method
     * enterFullScreen, while the exit method is exitFullscreen.
     */
    @ReactMethod
    fun enterFullScreen(reactTag: Int) {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).enterFullscreen(reactTag) }
    }

    @ReactMethod
    fun exitFullscreen() {
        UiThreadUtil.runOnUiThread { WelvaTro.getInstance(reactContext).exitFullscreen() }
    }

    /**
     * JavaScript looks up this module in NativeModules by this string, so renaming it breaks every
     * caller.
     */
    override fun getName(): String {
        return "WelvaTroModule"
    }

}
