/*
 * Drives WelvaTroModule's bridge methods under Robolectric and checks what the stub video SDK
 * classes record and the events sent toward JavaScript. setUp builds a fresh activity and a React
 * host whose view tag 7 resolves to container. It also creates the module and a WelvaTro player on
 * that host's context. Private player fields such as anvSDK and orientationListener are read by
 * reflection. Assertions follow idle, because the module's effects are expected only after the
 * main looper's queued work has run.
 */
package com.welvatro

import android.app.Activity
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.OrientationEventListener
import android.view.View
import android.widget.FrameLayout
import com.almera.ShadowArguments
import com.almera.reactHost
import com.anvato.androidsdk.integration.AnvatoConfig
import com.anvato.androidsdk.integration.AnvatoConfig.DFPClientParam.adTagUrl
import com.anvato.androidsdk.integration.AnvatoGlobals.VideoType.VIDEO_TYPE_MCP
import com.anvato.androidsdk.integration.AnvatoPlaybackOptions
import com.anvato.androidsdk.integration.AnvatoSDK
import com.anvato.androidsdk.integration.AnvatoSDK.State
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class WelvaTroModuleTest {
    private lateinit var activity: Activity
    private lateinit var container: FrameLayout
    private lateinit var events: MutableList<Pair<String, Any?>>
    private lateinit var module: WelvaTroModule
    private lateinit var player: WelvaTro

    @Before
    fun setUp() {
        field("instance").set(null, null) // WelvaTro keeps the first context for the whole process
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity)
        val (context, emitted) = reactHost(activity, mapOf(7 to container))
        // events collects each emitted pair of event name and payload map, in order.
        events = emitted
        module = WelvaTroModule(context)
        player = WelvaTro.getInstance(context)
    }

    private fun field(name: String) = WelvaTro::class.java.getDeclaredField(name).apply { isAccessible = true }
    /**
     * Read fresh on each call because every load replaces the SDK object.
     */
    private fun sdk() = field("anvSDK").get(player) as AnvatoSDK
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Builds the expected form of an emitted event: the name, plus a map whose bundle entry holds
     * the JSON text.
     */
    private fun event(name: String, event: String, bundle: String) = name to JavaOnlyMap.of("event", event, "bundle", bundle)
    /**
     * getJSONObject throws JSONException when customData has no comscore object.
     */
    private fun comscore(key: String) = AnvatoPlaybackOptions.getInstance().customData.getJSONObject("comscore").getString(key)

    private fun load(id: String = "v1", live: Boolean = false, tag: String = "https://ads.test/t", disableAds: Boolean = false) {
        // The article text "post 1" and the category "News & Sports" feed the tag placeholders.
        // The ppid, description URL, rdid and "k=v" values become ad parameters. disableAds comes
        // last.
        module.loadVideo(id, live, true, true, "post 1", tag, "News & Sports", "asset", "pid", "site.test",
            "ucfr", "WXYZ", "ppid1", "https://site.test/a", "rdid1", "0", "k=v", disableAds)
        idle()
    }

    @Test
    fun loadRendersTagAndSetsParams() {
        load(tag = "https://ads.test/t?a=[ARTICLEID]&c=[CATEGORY]&r=[RANDOMNUMER]")
        val config = AnvatoConfig.getInstance()
        // The placeholders are form-encoded, so a space becomes + and & becomes %26; [RANDOMNUMER]
        // becomes an integer that may be negative.
        assertTrue(config.dfp.getDFPClientParam(adTagUrl).matches(Regex("""https://ads\.test/t\?a=post\+1&c=News\+%26\+Sports&r=-?\d+""")))
        assertEquals(listOf("ppid1", "https://site.test/a", "rdid1", "k=v"),
            listOf("ppid", "description_url", "rdid", "params").map { config.dfp.getParam(it) })
        assertEquals("YOUR_COMSCORE_C2_ID", config.comscore.getParam("c2"))
        assertEquals("vod", comscore("c4"))
        // The stub takes isMuted from the playback options, so load must have set them to muted.
        assertEquals(Triple("v1", VIDEO_TYPE_MCP, true), Triple(sdk().video.videoId, sdk().video.videoType, sdk().video.isMuted))

        // For live streams the tag is passed through with its placeholders intact, playback starts
        // from "now", and the PAL plug-in gets the ppid.
        load("live1", live = true, tag = "https://ads.test/t?a=[ARTICLEID]")
        val live = AnvatoConfig.getInstance()
        assertEquals("now", AnvatoPlaybackOptions.getInstance().videoInfo.startFromEventId)
        assertEquals("ppid1", live.pal.ppid)
        assertTrue(live.pal.isPluginEnabled)
        assertEquals("https://ads.test/t?a=[ARTICLEID]", live.dfp.getDFPClientParam(adTagUrl))
        assertEquals("livestream", comscore("c4"))
    }

    @Test
    fun playbackControlsReachPlayer() {
        load()
        val sdk = sdk()
        module.pauseVideo(); idle()
        assertEquals(State.PAUSED, sdk.video.state)
        module.resumeVideo(); module.seekVideo(42); module.setVolume(0.5f); module.muteVideo(); idle()
        assertEquals(listOf(State.PLAYING, 42, 0.5f, true), listOf(sdk.video.state, sdk.video.position, sdk.video.volume, sdk.video.isMuted))
        module.unmuteVideo(); idle()
        assertFalse(sdk.video.isMuted)
        module.stopVideo(); idle()
        assertEquals(State.STOPPED, sdk.video.state)
        // stopVideo also closes the SDK, not only stops the video.
        assertTrue(sdk.isClosed)
    }

    @Test
    fun captions() {
        load()
        module.turnOnCaptions(); idle()
        assertEquals(View.VISIBLE, sdk().ui.cc.visibility)
        module.turnOffCaptions(); idle()
        assertEquals(View.INVISIBLE, sdk().ui.cc.visibility)
    }

    @Test
    fun playheadDroppedWhileSliding() {
        load()
        // Clearing drops the VIDEO_LOAD_SUCCESS event that load emits.
        events.clear()
        module.scrubberSlidingStart(); module.seekVideo(10); idle()
        assertTrue(events.isEmpty())
        module.scrubberSlidingComplete(); module.seekVideo(20); idle()
        // The stub reports seek(20) as ts 20000 ms; once sliding ends, the module passes it on
        // with a duration of 0.
        assertEquals(listOf(event("VIDEO_EVENT", "VIDEO_PLAYHEAD", """{"duration":0,"ts":20000}""")), events)
    }

    @Test
    fun fullscreenAndRotation() {
        load()
        // The first child of the player is the player UI, which moves between the player and the
        // fullscreen container.
        val ui = player.getChildAt(0)
        module.enterFullScreen(7); idle()
        assertSame(container, ui.parent)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
            activity.window.decorView.systemUiVisibility)
        (field("orientationListener").get(player) as OrientationEventListener).onOrientationChanged(90)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.requestedOrientation)
        assertEquals(event("VIDEO_EVENT", "ON_ROTATE", """{"orientation":"landscape-left"}"""), events.last())
        module.exitFullscreen(); idle()
        assertSame(player, ui.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun closeInFullscreenReleasesListenerAndPlayerView() {
        val sensors = shadowOf(activity.application.getSystemService(SensorManager::class.java))
        // OrientationEventListener registers with SensorManager only when an accelerometer exists,
        // so without this sensor the listener count would stay 0.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        load()
        // Entering fullscreen twice must still leave a single sensor listener.
        module.enterFullScreen(7); module.enterFullScreen(7); idle()
        assertEquals(1, sensors.listeners.size)
        module.stopVideo(); idle()
        assertTrue(sensors.listeners.isEmpty())
        module.exitFullscreen(); load()
        // After close and a new load, the player UI is back under the player exactly once and the
        // container is empty.
        assertEquals(Pair(0, 1), Pair(container.childCount, player.childCount))
    }

    @Test
    fun loadSuccessReachesJavaScript() {
        load()
        // The bundle is the videoJson string that the stub's load reports.
        assertEquals(listOf(event("DATA_EVENT", "VIDEO_LOAD_SUCCESS", """{"id":"v1"}""")), events)
    }

    @Test
    fun disableAdsTurnsAdsOffAndSecondLoadClosesFirstSdk() {
        load()
        val first = sdk()
        load(disableAds = true)
        val config = AnvatoConfig.getInstance()
        // A fresh config has IMA and the DFP plug-in on, so both being off is the effect of
        // disableAds.
        assertFalse(config.video.isImaSdkEnabled || config.dfp.isPluginEnabled)
        // The second load closes the SDK from the first load and creates a new one.
        assertTrue(first.isClosed)
        assertFalse(sdk().isClosed)
    }
}
