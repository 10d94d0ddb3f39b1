/*
 * Builds what the examples and module tests need to run React Native modules under Robolectric. It
 * provides a shadow for Arguments.createMap, a bridge context whose catalyst instance is a Mockito
 * mock, and a loopback server whose URL is published through system properties. Event emission and
 * UI blocks are sent to plain Kotlin code, so a test can read what the modules sent and see their
 * view changes at once.
 */
package com.almera

import android.app.Activity
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.UIBlock
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.soloader.SoLoader
import com.lorvemex.server.StandInServer
import java.io.File
import org.mockito.Mockito.RETURNS_MOCKS
import org.mockito.Mockito.any
import org.mockito.Mockito.anyInt
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Arguments.createMap needs React Native's native runtime; under Robolectric it gives a JavaOnlyMap. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/**
 * The host's part of React Native under Robolectric (its JS runtime and native bridge can't run):
 * a bridge context resumed with [activity], and the list that records each (eventName, params)
 * emitted to JavaScript. UI blocks run at once, resolving React tags through [views].
 */
fun reactHost(activity: Activity, views: Map<Int, View> = emptyMap()): Pair<BridgeReactContext, MutableList<Pair<String, Any?>>> {
    // A no-op loader, so SoLoader's library loads made while React classes start up load nothing.
    SoLoader.setSystemLoadLibraryWrapper { }
    val events = mutableListOf<Pair<String, Any?>>()
    val hierarchy = mock(NativeViewHierarchyManager::class.java)
    // A tag missing from views resolves to null, because Map.get returns null for an absent key.
    `when`(hierarchy.resolveView(anyInt())).thenAnswer { views[it.getArgument(0)] }
    val uiManager = mock(UIManagerModule::class.java)
    // Runs each UI block at once on the caller's thread instead of queuing it.
    doAnswer { it.getArgument<UIBlock>(0).execute(hierarchy) }.`when`(uiManager).addUIBlock(any())
    val catalyst = mock(CatalystInstance::class.java)
    // RETURNS_MOCKS makes each queue getter return a mock as well, so callers get objects rather
    // than null.
    `when`(catalyst.reactQueueConfiguration).thenReturn(mock(ReactQueueConfiguration::class.java, RETURNS_MOCKS))
    `when`(catalyst.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) { events += eventName to data }
    })
    `when`(catalyst.getNativeModule(UIManagerModule::class.java)).thenReturn(uiManager)
    val context = BridgeReactContext(activity.application)
    context.initializeWithInstance(catalyst)
    // Resuming with the activity makes it the context's current activity for the modules.
    context.onHostResume(activity)
    return context to events
}

/** Starts the stand-in of the ad-security SDK's CDN and metrics servers and points the SDK at it. */
fun sdkServer(): StandInServer = StandInServer(File("stubs/sdk-server")).also {
    // Both URLs point at the one server.
    System.setProperty("lorvemex.cdn.url", it.url)
    System.setProperty("lorvemex.metrics.url", it.url)
}
