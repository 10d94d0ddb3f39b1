package com.cyratra.android.global_components.monitor;

/**
 * The monitor service a page hands on to its units.
 */
public class TBLMonitorHelper {
}
