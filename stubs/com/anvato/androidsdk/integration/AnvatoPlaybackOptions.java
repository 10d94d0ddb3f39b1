// Stand-in for the video SDK's playback options (no registry serves that SDK): the shared object
// whose video info and custom data WelvaTro sets before each load.
package com.anvato.androidsdk.integration;

import org.json.JSONObject;

public class AnvatoPlaybackOptions {

    public static class VideoInfo {
        public boolean autoplay;
        public boolean isMute;
        public String startFromEventId;
    }

    private static AnvatoPlaybackOptions instance;

    public final VideoInfo videoInfo = new VideoInfo();
    public JSONObject customData;

    public static synchronized AnvatoPlaybackOptions getInstance() {
        if (instance == null) instance = new AnvatoPlaybackOptions();
        return instance;
    }
}
