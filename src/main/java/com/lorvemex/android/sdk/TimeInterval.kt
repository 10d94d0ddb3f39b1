package com.lorvemex.android.sdk

import kotlinx.serialization.KSerializer

/**
 * serializer() below returns the CodecHolder serializer that the config's fields name, so explicit
 * and annotation-based encoding agree. The class itself carries no @Serializable: with it the
 * plugin would generate a second serializer() beside this one.
 */
public class TimeInterval (public val interval : Double) {
    public companion object {
        public fun of (value : Double) : TimeInterval {
            return TimeInterval(value)
        }

        public fun serializer () : KSerializer <TimeInterval> {
            return CodecHolder.TimeIntervalSerializer
        }
    }
}
