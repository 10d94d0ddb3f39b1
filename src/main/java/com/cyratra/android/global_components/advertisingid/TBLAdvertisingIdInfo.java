package com.cyratra.android.global_components.advertisingid;

/**
 * The advertising-id service a page hands on to its units.
 */
public class TBLAdvertisingIdInfo {
}
