package com.lorvemex.android.sdk

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * serializer() below returns this same CodecHolder serializer, so explicit and annotation-based
 * encoding agree.
 */
@Serializable(with = CodecHolder.TimeIntervalSerializer::class)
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
