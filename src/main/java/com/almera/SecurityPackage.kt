/*
 * Registers the app's native parts with React Native: each createNativeModules call builds a new
 * LorvemexModule and WelvaTroModule on the given context, and createViewManagers supplies a
 * WelvaTroViewManager. That manager answers every view request with WelvaTro.getInstance, so each
 * React element of this type gets whatever that call returns for its context.
 */
package com.almera

import com.evriria.LorvemexModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.welvatro.WelvaTro
import com.welvatro.WelvaTroModule

/**
 * The app's start: hands the two bridge modules and the player view to React Native.
 */
class SecurityPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(LorvemexModule(reactContext), WelvaTroModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(WelvaTroViewManager())
}

/**
 * Puts the shared player view into the React view hierarchy.
 */
class WelvaTroViewManager : SimpleViewManager<WelvaTro>() {
    /**
     * React Native looks the view manager up by this name, so the JavaScript side must use the
     * same string.
     */
    override fun getName(): String = "WelvaTro"

    override fun createViewInstance(context: ThemedReactContext): WelvaTro = WelvaTro.getInstance(context)
}
