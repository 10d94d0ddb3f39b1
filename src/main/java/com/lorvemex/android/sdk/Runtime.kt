/*
 * Matches this device's build and uname values against additional-config filters, and keeps a
 * table of hook records keyed by increasing ids. hook() picks the replacement method by exact
 * parameter types, then finds the target's method of the same name, and stores it as installed.
 * stateOf, pauseHook, unpauseHook and unhook read or move that state by id.
 * nativeInvokeCallOriginalVoidMethod calls the stored target method by reflection on the given
 * object. Ids come from a counter and entries are never removed, so a removed hook's record stays
 * in the map.
 */
package com.lorvemex.android.sdk

import android.os.Build
import android.system.Os
import android.system.StructUtsname
import com.lorvemex.android.sdk.callbacks.ConfigCdnFormat
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stand-in for the SDK's native method-swapping runtime, which can't be had on the JVM. Hooks are
 * only recorded here: hook() checks the methods by reflection and keeps each hook's state, and the
 * original call invokes the target's own method by reflection. No method body is swapped.
 */
internal object Runtime {
    /**
     * This device's values for the fields an additional-config filter can set.
     */
    @Serializable
    class Environment(
        val sdkVersionString: String,
        @SerialName("Android")
        val android: Android
    ) {
        @Serializable
        class Android(
            val manufacturer: String?,
            val model: String?,
            val versionCodename: String?,
            val versionIncremental: String?,
            val versionSDKInt: Int,
            val versionRelease: String?,
            val utsSysname: String?,
            val utsMachine: String?,
            val utsRelease: String?,
            val utsVersion: String?
        )

        /**
         * The include filter, if set, must match and the exclude filter, if set, must not.
         */
        fun matches(filters: ConfigCDN.AdditionalConfigsDistributionEntryFilters): Boolean {
            /**
             * Example: the include filter sets only model "X" and exclude is null. On a device
             * with model "X" include matches and exclude defaults to false, giving true. With
             * neither filter set the result is also true.
             */
            return (filters.include?.let { matches(it) } ?: true) && !(filters.exclude?.let { matches(it) } ?: false)
        }

        /**
         * Every field the filter sets must equal this device's; unset fields match anything.
         */
        private fun matches(filter: ConfigCDN.AdditionalConfigsDistributionEntryFilter): Boolean {
            // f is null when the filter has no android block; every android pair then wants null,
            // so only sdkVersionString can reject.
            val f = filter.android
            // Pairs of (wanted, actual) compared with equals, so a boxed versionSDKInt of 33
            // matches a device SDK_INT of 33.
            return listOf(
                filter.sdkVersionString to sdkVersionString,
                f?.manufacturer to android.manufacturer,
                f?.model to android.model,
                f?.versionCodename to android.versionCodename,
                f?.versionIncremental to android.versionIncremental,
                f?.versionSDKInt to android.versionSDKInt,
                f?.versionRelease to android.versionRelease,
                f?.utsSysname to android.utsSysname,
                f?.utsMachine to android.utsMachine,
                f?.utsRelease to android.utsRelease,
                f?.utsVersion to android.utsVersion
            ).all { (wanted, actual) -> wanted == null || wanted == actual }
        }

        companion object {
            /**
             * The uts fields are null where uname gives nothing (as under Robolectric).
             */
            fun current(): Environment {
                val uname: StructUtsname? = Os.uname()
                // sdkVersionString comes from ConfigCdnFormat().version, so a filter's
                // sdkVersionString is compared against that value.
                return Environment(
                    ConfigCdnFormat().version,
                    Android(
                        Build.MANUFACTURER, Build.MODEL, Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL,
                        Build.VERSION.SDK_INT, Build.VERSION.RELEASE,
                        uname?.sysname, uname?.machine, uname?.release, uname?.version
                    )
                )
            }
        }
    }

    /**
     * The record hook() returns.
     */
    sealed class HookRecord {
        /**
         * id is the key under which hook() stored the Hook; stateOf and the pause, unpause and
         * unhook calls look it up.
         */
        class HookSucceeded(val id: Long) : HookRecord()
        /** The target has no method to hook. */
        class HookFailed0(val error: LorvemexError) : HookRecord()
        /** The implementation has no method with the signature. */
        class HookFailed1(val error: LorvemexError) : HookRecord()
        /** The target method is already hooked. */
        class HookFailed2 : HookRecord()
    }

    /**
     * Used for parameter types: as source it gives the target method's parameters, and as
     * signature the replacement's.
     */
    class ClassSet(val classes: Array<out Class<*>>)

    enum class OriginalCallPolicy {
        Swizzle,
        DirectFromJNI
    }

    /**
     * 1-based state codes, as stateOf returns them.
     */
    private const val STATE_NONE = 1
    private const val STATE_INSTALLED = 2
    private const val STATE_PAUSED = 3
    private const val STATE_REMOVED = 4

    /**
     * target is the method the original call invokes; state holds one of the STATE_ codes and is
     * changed in place.
     */
    private class Hook(val target: Method, var state: Int)

    /**
     * Filled only by hook(); unhook marks an entry STATE_REMOVED rather than deleting it.
     */
    private val hooks = ConcurrentHashMap<Long, Hook>()
    private val nextId = AtomicLong(1)

    /**
     * Synchronized, so the duplicate check and the insert happen as one step, and two calls for
     * one target can't both pass the check.
     */
    @Synchronized
    fun hook(source: ClassSet, target: Class<*>, signature: ClassSet, implementation: Class<*>): HookRecord {
        /**
         * The first declared method whose parameter types equal the signature, in order, becomes
         * the replacement, and its name selects the target method. declaredMethods has no set
         * order, so with several matches any of them may be chosen.
         */
        val replacement = implementation.declaredMethods.firstOrNull { it.parameterTypes.contentEquals(signature.classes) }
            ?: return HookRecord.HookFailed1(LorvemexError.IntegrationLoadFailed(
                "${implementation.name} declares no method with parameters ${signature.classes.map { it.name }}"))
        val original = try {
            // Only methods declared on target itself are found, not inherited ones.
            target.getDeclaredMethod(replacement.name, *source.classes)
        } catch (e: NoSuchMethodException) {
            return HookRecord.HookFailed0(LorvemexError.IntegrationLoadFailed("${target.name} has no method ${replacement.name}"))
        }
        /**
         * A removed hook doesn't block a new one on the same method: hooking, unhooking and
         * hooking again gives ids 1 and then 2.
         */
        if (hooks.values.any { it.target == original && (it.state == STATE_INSTALLED || it.state == STATE_PAUSED) })
            return HookRecord.HookFailed2()
        val id = nextId.getAndIncrement()
        hooks[id] = Hook(original, STATE_INSTALLED)
        return HookRecord.HookSucceeded(id)
    }

    /**
     * Code 2 means installed; failed records give 1.
     */
    fun stateOf(record: HookRecord): Int {
        // A success whose id is unknown also gives STATE_NONE. Example: after hook() returns id 1
        // and pauseHook(1), this gives 3.
        return if (record is HookRecord.HookSucceeded) hooks[record.id]?.state ?: STATE_NONE else STATE_NONE
    }

    fun unhook(id: Long) {
        // Works from any state, including paused; an unknown id is ignored.
        hooks[id]?.state = STATE_REMOVED
    }

    fun pauseHook(id: Long) {
        // Only an installed hook pauses; a removed or already paused one is left as it is.
        hooks[id]?.let { if (it.state == STATE_INSTALLED) it.state = STATE_PAUSED }
    }

    fun unpauseHook(id: Long) {
        hooks[id]?.let { if (it.state == STATE_PAUSED) it.state = STATE_INSTALLED }
    }

    /**
     * The same policy for every id, known or not.
     */
    fun getOriginalCallPolicy(id: Long): OriginalCallPolicy = OriginalCallPolicy.DirectFromJNI

    fun nativeInvokeCallOriginalVoidMethod(id: Long, obj: Any, args: Array<Any?>) {
        // The hook's state isn't checked; only an id that hook() never returned throws.
        val hook = hooks[id] ?: throw IllegalStateException("no hook $id")
        // The target's own body runs on obj with args spread as its parameters; an exception it
        // throws arrives wrapped in InvocationTargetException.
        hook.target.invoke(obj, *args)
    }
}
