// Stand-in for the video SDK's constants and listener interfaces (no registry serves that SDK):
// only the values and interfaces WelvaTro uses.
package com.anvato.androidsdk.integration;

import android.os.Bundle;

public class AnvatoGlobals {

    public enum DataEvent { VIDEO_LOAD_SUCCESS }

    public enum VideoEvent { STREAMINFO_AD_STARTED, VIDEO_PLAYHEAD }

    public enum VideoType { VIDEO_TYPE_MCP }

    public interface AnvatoDataEventListener {
        boolean onDataEvent(DataEvent event, String message, Bundle extra);
    }

    public interface AnvatoVideoEventListener {
        boolean onVideoEvent(VideoEvent event, Bundle extra);
    }
}
