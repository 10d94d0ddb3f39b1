/*
 * Stores every value as a string, so a flag set with set(key, true) reads back as "true" through
 * the String getter.
 */
package com.cyratra.android.global_components.configuration;

import java.util.HashMap;

/**
 * Configuration values by key. A key that was never set gives the caller's default.
 */
public class TBLConfigManager {
    private final HashMap<String, String> mConfig = new HashMap<>();

    public boolean getConfigValue(String key, boolean defaultValue) {
        String value = mConfig.get(key);
        // Any stored text but "true", ignoring case, reads as false rather than the default; for
        // example "yes" gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public String getConfigValue(String key, String defaultValue) {
        String value = mConfig.get(key);
        return value == null ? defaultValue : value;
    }

    public void set(String key, boolean value) {
        mConfig.put(key, Boolean.toString(value));
    }

    public void set(String key, String value) {
        mConfig.put(key, value);
    }
}
