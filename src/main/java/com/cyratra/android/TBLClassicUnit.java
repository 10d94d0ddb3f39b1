/*
 * Renders one widget: setters gather request values, fetchContent passes the unit to its
 * TBLClassicFetchManager or loads at once, and load writes a small HTML page holding the request
 * as JSON into the WebView. When the WebView reports the page finished, the unit hides its
 * ProgressBar and calls onFetchDone so a serial queue can move on; reset undoes a load and leaves
 * the queue. A unit fetches only after setAddedToPage, and the request is rebuilt from the current
 * fields on every load, so setter changes show at the next fetch.
 */
package com.cyratra.android;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.listeners.TBLClassicListener;
import com.cyratra.android.utils.TBLLogger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The widget view: a WebView that renders the widget page for this unit's request, and a
 * horizontal ProgressBar shown while that page loads.
 */
public class TBLClassicUnit extends TBLUnit {
    private static final String TAG = TBLClassicUnit.class.getSimpleName();

    private final WebView mWebView;
    private final ProgressBar mProgressBar;
    /**
     * Animates the bar's progress from 0 to its max; it is started only by load with a duration,
     * and cancelled when the page finishes or on reset.
     */
    private final ObjectAnimator mProgressAnimator;

    /**
     * May be null; then fetchContent loads at once and no done report goes anywhere.
     */
    private TBLClassicFetchManager mTBLClassicFetchManager;
    private TBLClassicListener mTBLClassicListener;
    private final TBLPublisherInfo mTBLPublisherInfo;
    /**
     * Set only by setAddedToPage and never cleared.
     */
    private boolean mAddedToPage = false;

    // Widget request values
    private String mPublisherName;
    private String mPlacement;
    private String mMode;
    private int mPlacementType;
    private String mPageUrl;
    private String mPageType;
    private String mPageId;
    private String mViewId;
    private String mTargetType;
    private String mUserId;
    private String mMediatedVia;
    private String mTag;
    private boolean mShouldKeepViewId;
    private Boolean mAutoResizeHeight;
    /**
     * Extra properties accumulate across setUnitExtraProperties calls; nothing here removes a key,
     * not even reset, and they go out as one nested JSON object.
     */
    private final HashMap<String, String> mUnitExtraProperties = new HashMap<>();

    private String mOptionalWidgetStyle;
    private Float mProgressBarDuration = null;
    private boolean mProgressBarEnabled = true;

    public TBLClassicUnit(Context context, TBLClassicFetchManager tblClassicFetchManager, TBLClassicListener tblClassicListener, TBLNetworkManager tblNetworkManager,
                          TBLConfigManager tblConfigManager, TBLPublisherInfo tblPublisherInfo, TBLAdvertisingIdInfo tblAdvertisingIdInfo, TBLMonitorHelper tblMonitorHelper) {
        super(context);
        mTBLClassicFetchManager = tblClassicFetchManager;
        mTBLClassicListener = tblClassicListener;
        mTBLPublisherInfo = tblPublisherInfo;

        mWebView = new WebView(context);
        // onPageFinished arrives on the UI thread and is the unit's only path to onFetchDone,
        // which the serial queue waits for.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onWidgetPageFinished();
            }
        });
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setVisibility(GONE);
        // Added after the WebView, so FrameLayout draws the bar above the page, pinned to the top
        // edge at its own height.
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        mProgressAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", 0, mProgressBar.getMax());
    }

    public TBLClassicFetchManager getTBLClassicFetchManager() {
        return mTBLClassicFetchManager;
    }

    public void setClassicFetchManager(TBLClassicFetchManager tblClassicFetchManager) {
        mTBLClassicFetchManager = tblClassicFetchManager;
    }

    public void setTBLClassicListener(TBLClassicListener tblClassicListener) {
        mTBLClassicListener = tblClassicListener;
    }

    /**
     * Marks this unit as one a page manages; only such a unit fetches.
     */
    public void setAddedToPage() {
        mAddedToPage = true;
    }

    public void setPublisherName(String publisherName) {
        mPublisherName = publisherName;
    }

    public void setPlacement(String placement) {
        mPlacement = placement;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public void setPlacementType(int placementType) {
        mPlacementType = placementType;
    }

    public void setPageUrl(String pageUrl) {
        mPageUrl = pageUrl;
    }

    public void setPageType(String pageType) {
        mPageType = pageType;
    }

    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    public void setViewId(String viewId) {
        mViewId = viewId;
    }

    public void setTargetType(String targetType) {
        mTargetType = targetType;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setMediatedVia(String mediatedVia) {
        mMediatedVia = mediatedVia;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public void setShouldKeepViewId(boolean shouldKeepViewId) {
        mShouldKeepViewId = shouldKeepViewId;
    }

    /**
     * @param autoResizeHeight null when never set; it is sent as such.
     */
    public void setAutoResizeHeight(Boolean autoResizeHeight) {
        mAutoResizeHeight = autoResizeHeight;
    }

    /**
     * Adds the properties to the ones this unit already holds; a repeated key takes the new value.
     */
    public void setUnitExtraProperties(HashMap<String, String> extraProperties) {
        mUnitExtraProperties.putAll(extraProperties);
    }

    /**
     * @param widgetStyle CSS style of the element wrapping the widget
     */
    public void setOptionalWidgetStyle(String widgetStyle) {
        mOptionalWidgetStyle = widgetStyle;
    }

    /**
     * @param progressBarEnabled false to load without showing the ProgressBar
     */
    public void setProgressBarEnabled(boolean progressBarEnabled) {
        mProgressBarEnabled = progressBarEnabled;
    }

    public void setProgressBarColor(int progressBarColor) {
        mProgressBar.setProgressTintList(ColorStateList.valueOf(progressBarColor));
        // Both tints are set because load switches the bar between determinate and indeterminate
        // depending on the duration.
        mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(progressBarColor));
    }

    /**
     * @param progressBarDuration seconds the ProgressBar takes to run full; without it the bar is
     *                            indeterminate
     */
    public void setProgressBarDuration(float progressBarDuration) {
        mProgressBarDuration = progressBarDuration;
    }

    /**
     * Keeps the placement type for the request and fetches when asked to.
     */
    public void adjustUnitToType(int placementType, boolean fetchAfterAdjusting) {
        // Without a fetch, the new type only reaches the request at the next load.
        mPlacementType = placementType;
        if (fetchAfterAdjusting) {
            fetchContent();
        }
    }

    /**
     * Asks the fetch manager to fetch this unit, or fetches at once when the unit has none.
     */
    public void fetchContent() {
        // A unit no page manages only logs; nothing is queued or loaded.
        if (!mAddedToPage) {
            TBLLogger.e(TAG, "fetchContent() ignored, unit was not added to a page.");
            return;
        }

        if (mTBLClassicFetchManager == null) {
            load();
        } else {
            mTBLClassicFetchManager.fetch(this);
        }
    }

    /**
     * Fetches again with the current view id.
     *
     * @param clearContent true to clear the rendered page first
     */
    public void refresh(boolean clearContent) {
        if (clearContent) {
            // With a serial manager, reset takes the unit out of the queue and fetchContent adds
            // it at the end. Example: queue [A, B], refresh(true) on A gives [B] and then [B, A];
            // without clearContent A keeps its place.
            reset();
        }
        fetchContent();
    }

    /**
     * Clears the rendered page and drops a fetch still waiting in the fetch manager.
     */
    public void reset() {
        if (mTBLClassicFetchManager != null) {
            // Only a waiting unit is removed; if this unit is the one loading, it holds the slot
            // until its page finishes or the timeout passes.
            mTBLClassicFetchManager.removeWaiting(this);
        }
        mProgressAnimator.cancel();
        mProgressBar.setVisibility(GONE);
        mWebView.loadUrl("about:blank");
    }

    /**
     * Loads the widget page, with the page url as base URL. The service's widget script renders
     * the wrapper element from the request.
     */
    void load() {
        mProgressBar.setVisibility(mProgressBarEnabled ? VISIBLE : GONE);
        mProgressBar.setIndeterminate(mProgressBarDuration == null);
        // A determinate run needs both the flag and a duration; start restarts from 0. For
        // example, 2.5 seconds gives a 2500 ms run, and the cast drops fractions of a millisecond.
        if (mProgressBarEnabled && mProgressBarDuration != null) {
            mProgressAnimator.setDuration((long) (mProgressBarDuration * 1000));
            mProgressAnimator.start();
        }

        // The style attribute is left out for null or empty input; htmlEncode turns quotes into
        // &quot;, so color:"red" becomes color:&quot;red&quot; and stays inside the attribute.
        String style = TextUtils.isEmpty(mOptionalWidgetStyle) ? "" : " style=\"" + TextUtils.htmlEncode(mOptionalWidgetStyle) + "\"";
        // A script of type application/json is data, not code, so the browser keeps the request in
        // the page without running it.
        String html = "<html><body><div id=\"widget\"" + style + "></div>"
                + "<script type=\"application/json\" id=\"widget-request\">" + buildWidgetRequest() + "</script></body></html>";
        // Using the page url as base URL resolves relative URLs against the publisher page; a null
        // page url leaves the WebView's about:blank default.
        mWebView.loadDataWithBaseURL(mPageUrl, html, "text/html", "UTF-8", null);
    }

    private String buildWidgetRequest() {
        // LinkedHashMap keeps the keys in put order.
        LinkedHashMap<String, Object> request = new LinkedHashMap<>();
        // The unit's own publisher name wins; otherwise the page's TBLPublisherInfo supplies it.
        request.put("publisher", mPublisherName != null ? mPublisherName : mTBLPublisherInfo.getPublisherName());
        request.put("placement", mPlacement);
        request.put("mode", mMode);
        // Numbers and booleans stay typed in the JSON, and a field never set goes out as null
        // rather than being left out.
        request.put("placementType", mPlacementType);
        request.put("pageUrl", mPageUrl);
        request.put("pageType", mPageType);
        request.put("pageId", mPageId);
        request.put("viewId", mViewId);
        request.put("targetType", mTargetType);
        request.put("userId", mUserId);
        request.put("mediatedVia", mMediatedVia);
        request.put("tag", mTag);
        request.put("keepViewId", mShouldKeepViewId);
        request.put("autoResizeHeight", mAutoResizeHeight);
        request.put("extraProperties", mUnitExtraProperties);
        // Android's JSONStringer escapes "/", so no value can close the script element.
        return new JSONObject(request).toString();
    }

    private void onWidgetPageFinished() {
        // The bar is hidden whether or not the determinate run reached its end.
        mProgressAnimator.cancel();
        mProgressBar.setVisibility(GONE);
        if (mTBLClassicFetchManager != null) {
            mTBLClassicFetchManager.onFetchDone(this);
        }
    }
}
