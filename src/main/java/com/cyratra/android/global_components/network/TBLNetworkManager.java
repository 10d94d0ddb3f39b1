package com.cyratra.android.global_components.network;

/**
 * The network service a page hands on to its units and fetch manager.
 */
public class TBLNetworkManager {
}
