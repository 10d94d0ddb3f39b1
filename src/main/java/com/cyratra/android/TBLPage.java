/*
 * Sets up what every page shares: the four services passed to it, the list of units it created,
 * and a view id that assignNewViewId gives at construction and changes each time it is called
 * again.
 */
package com.cyratra.android;

import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Base of a page: holds the services its units share, the page view id and the units it created.
 */
public abstract class TBLPage {
    protected TBLNetworkManager mTBLNetworkManager;
    protected TBLConfigManager mTBLConfigManager;
    protected TBLAdvertisingIdInfo mTBLAdvertisingIdInfo;
    protected TBLMonitorHelper mTBLMonitorHelper;

    protected String mPageViewId;
    /**
     * Soft references let the garbage collector reclaim units under memory pressure, so a reader
     * must expect a cleared reference.
     */
    protected ArrayList<SoftReference<TBLUnit>> mCreatedWidgets = new ArrayList<>();

    protected TBLPage(TBLNetworkManager tblNetworkManager, TBLConfigManager tblConfigManager, TBLAdvertisingIdInfo tblAdvertisingIdInfo, TBLMonitorHelper tblMonitorHelper) {
        mTBLNetworkManager = tblNetworkManager;
        mTBLConfigManager = tblConfigManager;
        mTBLAdvertisingIdInfo = tblAdvertisingIdInfo;
        mTBLMonitorHelper = tblMonitorHelper;

        assignNewViewId();
    }

    /**
     * Gives the page a new view id: the current time in milliseconds, without jitter. Within the
     * same millisecond the id still changes, by counting on from the previous one.
     */
    protected void assignNewViewId() {
        long viewId = System.currentTimeMillis();
        // Example: the last id is 5000 and the clock still reads 5000, or has gone back to 4990;
        // both give 5001, so ids only grow. The field must hold digits, or parseLong throws
        // NumberFormatException.
        if (mPageViewId != null && viewId <= Long.parseLong(mPageViewId)) {
            viewId = Long.parseLong(mPageViewId) + 1;
        }
        mPageViewId = Long.toString(viewId);
    }
}
