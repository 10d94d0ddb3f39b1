// Stand-in for the video SDK's logger (no registry serves that SDK): error lines go to Android's log.
package com.anvato.androidsdk.util;

import android.util.Log;

public final class AnvtLog {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
