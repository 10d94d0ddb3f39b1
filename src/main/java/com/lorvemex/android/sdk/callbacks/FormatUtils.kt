/*
 * Formats pattern with only the first size args, padded with nulls.
 */
package com.lorvemex.android.sdk.callbacks

internal object FormatUtils {
    fun format(args: Array<Any?>, size: Int, pattern: String): String {
        return String.format(pattern, *args.copyOf(size))
    }
}
