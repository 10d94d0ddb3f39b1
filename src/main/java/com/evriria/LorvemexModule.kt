/*
 * Exposes a React Native method that builds Lorvemex settings from an app ID and starts SDK
 * initialization, printing the outcome to standard output. Settings creation is checked first, and
 * initialization runs only when it succeeds. The initialization result arrives later through a
 * completion callback and is never returned to JavaScript.
 */
package com.evriria

import com.lorvemex.android.sdk.Completion
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.LorvemexError
import com.lorvemex.android.sdk.Result
import com.lorvemex.android.sdk.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native bridge module that lets JavaScript start Lorvemex SDK initialization.
 */
class LorvemexModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun initialize(appId: String) {
    // Initialize Lorvemex SDK with App ID
    val settingsResult = Settings.with(appId)
    // Settings.with returns a Result rather than throwing, so a failure here skips
    // Lorvemex.initialize entirely.
    when (settingsResult) {
      is Result.Success -> {
        val settings = settingsResult.value
        Lorvemex.initialize(settings, object : Completion<Result<Lorvemex, LorvemexError>> {
          override fun done(result: Result<Lorvemex, LorvemexError>) {
            when (result) {
              is Result.Success -> println("Successfully initialized Lorvemex SDK")
              is Result.Failure -> {
                println("Failed to initialize Lorvemex SDK: ${result.error.description} ${result.error.code}")
              }
            }
          }
        })
      }
      is Result.Failure -> {
        println("Failed to create Lorvemex Settings: ${settingsResult.error.description} ${settingsResult.error.code}")
      }
    }
  }

  companion object {
    /**
     * Returned by getName; JavaScript looks up this module under that name.
     */
    const val NAME = "Lorvemex"
  }
}
