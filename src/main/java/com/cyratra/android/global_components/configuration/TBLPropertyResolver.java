/*
 * Turns an extra property into its configuration key; UNRECOGNIZED has no key and resolves to
 * null.
 */
package com.cyratra.android.global_components.configuration;

import com.cyratra.android.utils.TBLExtraProperty;

/**
 * Gives the key string under which an extra property is set and configured.
 */
public class TBLPropertyResolver {
    public static String resolve(TBLExtraProperty property) {
        return property.getKey();
    }
}
