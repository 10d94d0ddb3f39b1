/*
 * Converts a 1-based code into a 0-based ordinal; negative codes shift as well, so -1 gives -2.
 */
package com.lorvemex.android.sdk.callbacks;

public final class HookStatus {

    /**
     * Zero throws NullPointerException; any other value shifts down by one, e.g. 3 gives 2.
     */
    public static int ordinalOf(int code) {
        if (code == 0) {
            throw null;
        }

        return code - 1;
    }
}
