package com.lorvemex.android.sdk.a;

public final class u {

    /**
     * Zero throws NullPointerException; any other value shifts down by one, e.g. 3 gives 2.
     */
    public static int a(int index) {
        if (index == 0) {
            throw null;
        }

        return index - 1;
    }
}
