/*
 * Keeps the waiting queue that TBLClassicUnit.fetchContent feeds, the unit now loading and a
 * main-looper timeout. In serial mode fetch queues the unit, fetchNext polls the head and loads
 * it, and the unit's onWidgetPageFinished calls onFetchDone to move on; reset calls removeWaiting.
 */
package com.cyratra.android;

import android.os.Handler;
import android.os.Looper;

import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.configuration.TBLPropertyResolver;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.utils.TBLExtraProperty;

import java.util.ArrayDeque;

/**
 * Decides when the units of a page fetch. With {@link FetchPolicy#PARALLEL} a unit fetches at
 * once; with {@link FetchPolicy#SERIAL} one unit fetches at a time, in the order asked, and the
 * next starts when the previous reports done or when the dedup timeout passes.
 */
public class TBLClassicFetchManager {
    private static final long DEFAULT_DEDUP_TIMEOUT_MILLIS = 10000;

    private String mFetchQueuePolicy;
    private long mDedupTimeoutMillis = DEFAULT_DEDUP_TIMEOUT_MILLIS;

    private final ArrayDeque<TBLClassicUnit> mWaitingUnits = new ArrayDeque<>();
    private TBLClassicUnit mFetchingUnit;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in one field because removeCallbacks matches by instance; a new this::fetchNext each
     * time would leave old timeouts pending.
     */
    private final Runnable mFetchNext = this::fetchNext;

    public TBLClassicFetchManager(TBLConfigManager tblConfigManager, TBLNetworkManager tblNetworkManager) {
        // The configured policy is the starting one; parallel when none is configured.
        mFetchQueuePolicy = tblConfigManager.getConfigValue(TBLPropertyResolver.resolve(TBLExtraProperty.SET_FETCH_POLICY), FetchPolicy.PARALLEL);
    }

    public void setFetchQueuePolicy(String fetchQueuePolicy) {
        mFetchQueuePolicy = fetchQueuePolicy;
    }

    public void setDedupTimeoutMillis(long dedupTimeoutMillis) {
        mDedupTimeoutMillis = dedupTimeoutMillis;
    }

    void fetch(TBLClassicUnit unit) {
        // Any policy but exactly "serial", including null, loads at once without queue or timer.
        if (!FetchPolicy.SERIAL.equals(mFetchQueuePolicy)) {
            unit.load();
            return;
        }

        // A unit already waiting keeps its place and is not queued twice.
        if (!mWaitingUnits.contains(unit)) {
            mWaitingUnits.add(unit);
        }
        // Only an idle manager starts at once; for example, while A loads, B waits until A reports
        // done or times out.
        if (mFetchingUnit == null) {
            fetchNext();
        }
    }

    /**
     * Called by a unit whose page finished loading; the next waiting unit starts.
     */
    void onFetchDone(TBLClassicUnit unit) {
        // A unit that already lost its slot to the timeout may report done later; ignoring it
        // keeps the queue from skipping the unit now loading.
        if (unit == mFetchingUnit) {
            fetchNext();
        }
    }

    void removeWaiting(TBLClassicUnit unit) {
        mWaitingUnits.remove(unit);
    }

    private void fetchNext() {
        // Cancels the previous unit's timeout so a done report and the timer can't both advance.
        mHandler.removeCallbacks(mFetchNext);
        mFetchingUnit = mWaitingUnits.poll();
        if (mFetchingUnit != null) {
            // A unit that never reports done holds the queue only until the timeout.
            mHandler.postDelayed(mFetchNext, mDedupTimeoutMillis);
            mFetchingUnit.load();
        }
    }
}
