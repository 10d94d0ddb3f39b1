/*
 * Maps extra-property key strings to constants by a linear scan over values().
 */
package com.cyratra.android.utils;

/**
 * The extra-property keys a page handles itself; any other key is {@link #UNRECOGNIZED}.
 */
public enum TBLExtraProperty {
    KEEP_VIEW_ID("keepViewId"),
    SET_FETCH_POLICY("setFetchPolicy"),
    UNRECOGNIZED(null);

    private final String mKey;

    TBLExtraProperty(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public static TBLExtraProperty getExtraProperty(String key) {
        for (TBLExtraProperty property : values()) {
            // The null-key check keeps UNRECOGNIZED from ever matching, so a null or unknown key
            // falls through to it.
            if (property.mKey != null && property.mKey.equals(key)) {
                return property;
            }
        }
        return UNRECOGNIZED;
    }
}
