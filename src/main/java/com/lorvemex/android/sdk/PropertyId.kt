/*
 * Wraps a string in a PropertyId only when the whole string fits the pattern, so "a-1" is accepted
 * while "" or "a/b" gives a Failure carrying the rejected value; the private constructor leaves
 * parse as the only way to build one.
 */
package com.lorvemex.android.sdk

/**
 * A validated property id. It becomes one path segment of the CDN URLs, so only letters, digits,
 * '-' and '_' are accepted.
 */
public class PropertyId private constructor(public val value: String) {
    public companion object {
        private val format = Regex("[A-Za-z0-9_-]+")

        @JvmStatic
        public fun parse(value: String): Result<PropertyId, LorvemexError> {
            return if (format.matches(value)) Result.Success(PropertyId(value))
            else Result.Failure(LorvemexError.PropertyIdInvalidFormat(value))
        }
    }
}
