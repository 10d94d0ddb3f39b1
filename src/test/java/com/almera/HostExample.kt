/*
 * Drives both native modules and the player view through one scripted session. Each js step calls
 * a module method, pumps the main looper so posted work runs, and then prints and clears the
 * events sent to JavaScript. The session initializes with a valid and an empty property id, runs a
 * two-video load sequence, transport controls, captions and fullscreen, and then stops the server.
 */
package com.almera

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evriria.LorvemexModule
import com.facebook.react.uimanager.ThemedReactContext
import com.welvatro.WelvaTroModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start. React Native's JavaScript runtime and native bridge can't run here, so this
 * plays the host: reactHost gives the React context and records what reaches JavaScript, and the
 * SDK's CDN and metrics servers are the loopback stand-in of stubs/. It takes the modules and the
 * player view from SecurityPackage and calls them as JavaScript would, printing what came back.
 * Run: mvn -B -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class HostExample {
    @Test
    fun run() {
        // Started first, so its URL properties are set before any module is created.
        val server = sdkServer()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val screen = FrameLayout(activity)
        val playerHolder = FrameLayout(activity)
        activity.setContentView(screen)
        screen.addView(playerHolder)
        // React tag that reactHost resolves to screen; passing it to enterFullScreen names the
        // view the player should move into.
        val fullscreenTag = 11
        // events is the live list that reactHost appends to; js() prints it and then clears it
        // after each step.
        val (context, events) = reactHost(activity, mapOf(fullscreenTag to screen))
        val app = SecurityPackage()
        val modules = app.createNativeModules(context).associateBy { it.name }
        // The view manager's first view. Its child 0 is kept so the fullscreen checks can see
        // where that child moved.
        val player = app.createViewManagers(context)[0].createView(10, ThemedReactContext(context, activity), null, null, null) as ViewGroup
        val playerView = player.getChildAt(0)
        playerHolder.addView(player)
        val lorvemex = modules["Lorvemex"] as LorvemexModule
        val video = modules["WelvaTroModule"] as WelvaTroModule

        fun js(call: String, action: () -> Unit) {
            println("JS> $call")
            action()
            // Fifty rounds of idling the main looper with 20 ms sleeps, about a second in all,
            // give work from other threads time to post to the main thread before events are
            // printed.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            events.forEach { (name, params) -> println("  $name $params") }
            events.clear()
        }

        js("Lorvemex.initialize('sample-property')") { lorvemex.initialize("sample-property") }
        js("Lorvemex.initialize('')") { lorvemex.initialize("") }
        // Ad tag with bracketed macros; both loads get the same tag with different post and
        // category values.
        val tag = "https://ads.example/tag?article=[ARTICLEID]&cat=[CATEGORY]&app=[APP_BUNDLE]"
        // The two loads differ in their first argument, the second and fourth flags, and the post,
        // category, asset, URL and section values.
        js("WelvaTroModule.loadVideo(live)") {
            video.loadVideo("live-channel", true, true, false, "post-1", tag, "News", "asset-1", "pid-1", "example.com",
                "1", "WXYZ", "ppid-1", "https://example.com/live", "rdid-1", "0", "section=live", false)
        }
        js("WelvaTroModule.loadVideo(on demand)") {
            video.loadVideo("clip-42", false, true, true, "post-42", tag, "Local News", "asset-42", "pid-1", "example.com",
                "1", "WXYZ", "ppid-1", "https://example.com/clip-42", "rdid-1", "0", "section=local", false)
        }
        js("pauseVideo()") { video.pauseVideo() }
        js("resumeVideo()") { video.resumeVideo() }
        js("seekVideo(30)") { video.seekVideo(30) }
        js("muteVideo()") { video.muteVideo() }
        js("unmuteVideo()") { video.unmuteVideo() }
        js("turnOnCaptions()") { video.turnOnCaptions() }
        js("turnOffCaptions()") { video.turnOffCaptions() }
        js("enterFullScreen($fullscreenTag)") { video.enterFullScreen(fullscreenTag) }
        // An identity check: it is true only if enterFullScreen re-parented the player's child
        // into screen.
        println("  player is in the fullscreen view: ${playerView.parent === screen}")
        js("exitFullscreen()") { video.exitFullscreen() }
        // After exitFullscreen the child should be back under player, the view the manager
        // created.
        println("  player is back in its own view: ${playerView.parent === player}")
        js("stopVideo()") { video.stopVideo() }
        server.stop()
    }
}
