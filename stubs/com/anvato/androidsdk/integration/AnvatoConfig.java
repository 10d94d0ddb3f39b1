// Stand-in for the video SDK's configuration (no registry serves that SDK): only what WelvaTro
// calls, keeping each value set so it can be read back.
package com.anvato.androidsdk.integration;

import android.content.Context;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * createNew replaces the current configuration. A new one has ads on (IMA and the DFP plug-in
 * enabled) and the PAL and Comscore plug-ins off.
 */
public class AnvatoConfig {

    public enum DFPClientParam { adTagUrl }

    public enum ComscoreParam { c2 }

    public static class Plugin {
        private boolean enabled;

        public void setPluginEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isPluginEnabled() {
            return enabled;
        }
    }

    public static class ParamPlugin extends Plugin {
        private final Map<String, String> params = new HashMap<>();

        public void setParam(String key, String value) {
            params.put(key, value);
        }

        public String getParam(String key) {
            return params.get(key);
        }
    }

    public static class Pal extends Plugin {
        public String ppid;
        public String description_url;
    }

    public static class Dfp extends ParamPlugin {
        private final Map<DFPClientParam, String> clientParams = new EnumMap<>(DFPClientParam.class);

        public void setDFPClientParam(DFPClientParam key, String value) {
            clientParams.put(key, value);
        }

        public String getDFPClientParam(DFPClientParam key) {
            return clientParams.get(key);
        }
    }

    public static class Video {
        private boolean imaSdkEnabled = true;

        public boolean isImaSdkEnabled() {
            return imaSdkEnabled;
        }

        public void setImaSdkEnabled(boolean enabled) {
            imaSdkEnabled = enabled;
        }
    }

    private static AnvatoConfig instance;

    public final String appKey;
    public final String secKey;
    public final String serverUrl;
    public final Pal pal = new Pal();
    public final ParamPlugin comscore = new ParamPlugin();
    public final Video video = new Video();
    public final Dfp dfp = new Dfp();

    private AnvatoConfig(String appKey, String secKey, String serverUrl) {
        this.appKey = appKey;
        this.secKey = secKey;
        this.serverUrl = serverUrl;
        dfp.setPluginEnabled(true);
    }

    public static synchronized AnvatoConfig createNew(Context context, String appKey, String secKey, JSONObject config, String serverUrl) {
        instance = new AnvatoConfig(appKey, secKey, serverUrl);
        return instance;
    }

    /** Null until createNew has been called. */
    public static synchronized AnvatoConfig getInstance() {
        return instance;
    }
}
