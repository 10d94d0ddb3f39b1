/*
 * Initializes the module with an empty and then a valid property id while capturing standard
 * output. It waits until a line mentioning the SDK appears after the first "Settings" text. It
 * passes when the empty id printed a failure line ending in 43 and the valid one printed the
 * success line.
 */
package com.evriria

import android.app.Activity
import android.os.Looper
import com.almera.SecurityPackage
import com.almera.ShadowArguments
import com.almera.reactHost
import com.almera.sdkServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class LorvemexModuleTest {
    @Test
    fun initializePrintsTheOutcome() {
        val server = sdkServer()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val module = SecurityPackage().createNativeModules(reactHost(activity).first).first { it.name == "Lorvemex" } as LorvemexModule
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush makes each println from any thread show up in printed at once.
        System.setOut(PrintStream(printed, true))
        try {
            module.initialize("")
            module.initialize("sample-property")
            var waited = 0
            // Searching only after "Settings" keeps the failure line from ending the wait; the
            // wait gives up after 1000 rounds of about 10 ms.
            while ("Lorvemex SDK" !in printed.toString().substringAfter("Settings")) {
                check(waited++ < 1000) { "no outcome printed" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        } finally {
            // Restored in finally, so later tests print to the real stdout even if the wait fails.
            System.setOut(stdout)
            server.stop()
        }
        val lines = printed.toString().lines()
        assertTrue(lines.toString(), lines.any { it.startsWith("Failed to create Lorvemex Settings:") && it.endsWith(" 43") })
        assertTrue(lines.toString(), "Successfully initialized Lorvemex SDK" in lines)
    }
}
