package com.cyratra.android;

import android.content.Context;
import android.text.TextUtils;

import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.configuration.TBLPropertyResolver;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.listeners.TBLClassicListener;
import com.cyratra.android.listeners.TBLStoriesListener;
import com.cyratra.android.stories.TBLStoriesUnit;
import com.cyratra.android.utils.TBLExtraProperty;
import com.cyratra.android.utils.TBLLogger;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * The TBLClassicPage class extends the TBLPage class and is responsible for configuring, loading,
 * and preparing Taboola units (widgets) on the page.
 *
 * @see TBLClassicUnit
 * @see TBLPage
 */
public class TBLClassicPage extends TBLPage {
    private TBLClassicFetchManager mTBLClassicFetchManager;

    private static final int TIME_TO_USE_AS_FACTOR_IN_VIEW_ID_CREATION = 10000;

    private String mPageUrl;
    private String mPageType;

    // Main widget properties
    private Boolean mProgressBarEnabled = null;
    private Integer mProgressColor = null;
    private Float mProgressBarDuration = null;
    private Boolean mAutoResizeHeight = null;
    private String mMediatedVia;
    private String mUserId;
    /**
     * These defaults are non-empty, so configureUnit always passes them on unless they are set to
     * null or empty.
     */
    private String mTargetType = "mix";
    private String mPageId = "auto";
    private boolean mShouldKeepViewId = true;
    private String mOptionalWidgetStyle;

    // Tracking properties
    private boolean mRequireDistinctViewIdsOnUnits = false;

    private TBLPublisherInfo mTBLPublisherInfo;

    /**
     * Holds the keys the page does not handle itself. The same map is given to every unit in
     * configureUnit.
     */
    private HashMap<String, String> mUnrecognizedExtraProperties;

    private static final String TAG = TBLClassicPage.class.getSimpleName();
    private String mPublisher;
    private String mTag;

    TBLClassicPage(TBLNetworkManager tblNetworkManager, TBLConfigManager tblConfigManager, TBLPublisherInfo tblPublisherInfo, TBLAdvertisingIdInfo tblAdvertisingIdInfo, TBLMonitorHelper tblMonitorHelper) {
        super(tblNetworkManager, tblConfigManager, tblAdvertisingIdInfo, tblMonitorHelper);

        mTBLPublisherInfo = tblPublisherInfo;
        mUnrecognizedExtraProperties = new HashMap<>();

        // The configured value wins; the current value is the default.
        mShouldKeepViewId = mTBLConfigManager.getConfigValue(TBLPropertyResolver.resolve(TBLExtraProperty.KEEP_VIEW_ID), mShouldKeepViewId);
        // One fetch manager serves every unit built by this page. Timeout and fetch-policy changes
        // reach all of them.
        mTBLClassicFetchManager = new TBLClassicFetchManager(tblConfigManager, mTBLNetworkManager);
    }

    /**
     * Creates a page for the publisher, with its own network, configuration, advertising-id and
     * monitor services.
     *
     * @param tblPublisherInfo the publisher the page's units fetch for
     * @return a new {@link TBLClassicPage}
     */
    public static TBLClassicPage create(TBLPublisherInfo tblPublisherInfo) {
        return new TBLClassicPage(new TBLNetworkManager(), new TBLConfigManager(), tblPublisherInfo, new TBLAdvertisingIdInfo(), new TBLMonitorHelper());
    }

    // region TBLClassicPage public methods
    /**
     * Refreshes Taboola units (widgets) on the page.
     * If {@link TBLClassicPage#mShouldKeepViewId} is false, a new viewId is generated.
     *
     * @deprecated For similar functionality check {@link #fetchAllUnitsContent()}
     */
    @Deprecated
    public void refreshPage() {
        TBLLogger.d("TaboolaSDK", "API:" + TBLClassicPage.class.getSimpleName() + "refreshPage()");

        // With keep-view-id off, every refresh starts a new page view id. With it on, the old id
        // is reused.
        if (!mShouldKeepViewId) {
            assignNewViewId();
        }

        // Entries can be null or cleared by garbage collection, so both checks skip them. The cast
        // holds because this class only adds TBLClassicUnit instances.
        for (SoftReference<TBLUnit> mTaboolaWidgetReference : mCreatedWidgets) {
            if (mTaboolaWidgetReference != null) {
                TBLClassicUnit taboolaWidget = (TBLClassicUnit) mTaboolaWidgetReference.get();

                if (taboolaWidget != null) {
                    // The id is set again before refresh, so each request carries the current page
                    // id, or a new distinct id.
                    setViewIdToUnit(taboolaWidget);
                    taboolaWidget.refresh(true);
                }
            }
        }

    }

    /**
     * This reassigns the page id, but unlike refreshPage it does not push the id to existing
     * units.
     */
    public void fetchAllUnitsContent() {
        if (!mShouldKeepViewId) {
            assignNewViewId();
        }

        for (SoftReference<TBLUnit> mTaboolaWidgetReference : mCreatedWidgets) {
            if (mTaboolaWidgetReference != null) {
                TBLClassicUnit taboolaWidget = (TBLClassicUnit) mTaboolaWidgetReference.get();

                if (taboolaWidget != null) {
                    taboolaWidget.fetchContent();
                }
            }
        }
    }

    public void resetPage() {
        for (SoftReference<TBLUnit> reference : mCreatedWidgets) {
            if (reference != null) {
                TBLClassicUnit taboolaWidget = (TBLClassicUnit) reference.get();
                if (taboolaWidget != null) {
                    taboolaWidget.reset();
                }
            }
        }
    }

    private void setViewIdToUnit(TBLClassicUnit taboolaWidget) {
        // In distinct mode each call makes a fresh id, so every refresh gives each unit a new one.
        // Otherwise all units share the page id.
        String viewIdToSet = mRequireDistinctViewIdsOnUnits ? generateViewId() : mPageViewId;
        taboolaWidget.setViewId(viewIdToSet);
    }

    private String generateViewId() {
        // Math.random() is below 1, so the cast adds 0 to 9999 ms of jitter. For example, 1000000
        // ms with random 0.4321 gives "1004321". Units configured in the same millisecond are then
        // less likely to share an id.
        long jitteredCurrentTimeMs = System.currentTimeMillis() + (long) (Math.random() * TIME_TO_USE_AS_FACTOR_IN_VIEW_ID_CREATION);

        return Long.toString(jitteredCurrentTimeMs);
    }

    /**
     * Instructs main page to set mutually distinct {@link TBLClassicPage#mPageViewId} to {@link TBLClassicUnit} inside {@link SoftReference<TBLUnit> mCreatedWidgets}
     *
     * @param requireDistinctViewIdsOnUnits set to true to give each {@link TBLUnit} a distinct {@link TBLClassicPage#mPageViewId}, to false to give them all page's {@link TBLClassicPage#mPageViewId}
     */
    public void requireDistinctViewIdsOnUnits(boolean requireDistinctViewIdsOnUnits) {
        // Only setViewIdToUnit reads this flag. It takes effect for units added later or at the
        // next refreshPage; units already configured keep their ids until then.
        mRequireDistinctViewIdsOnUnits = requireDistinctViewIdsOnUnits;
    }

    /**
     * Returns viewID associated with this page
     *
     * @return page viewId
     */
    public String getPageViewId() {
        return mPageViewId;
    }

    /**
     * @return {@link #mTBLClassicFetchManager} - a utility class used to limit serial fetching on {@link TBLClassicUnit}
     */
    public TBLClassicFetchManager getFetchQueue() {
        return mTBLClassicFetchManager;
    }

    /**
     * Sets timeout to dedup serial fetching on the Units on this page
     *
     * @param milliSeconds, sets the amount of timeout in milliseconds
     */
    public void setSerialFetchTimeout(long milliSeconds) {
        mTBLClassicFetchManager.setDedupTimeoutMillis(milliSeconds);
    }

    /**
     * Sets Page Url
     *
     * @param url long url string
     * @return {@link TBLClassicPage}
     */
    public TBLClassicPage setPageUrl(String url){
        // Page setters only affect units added afterwards, because configureUnit reads these
        // fields once per unit.
        mPageUrl = url;
        return this;
    }

    /**
     * Sets page type.
     *
     * @param pageType page type to send
     * @return {@link TBLClassicPage}
     */
    public TBLClassicPage setPageType(String pageType) {
        mPageType = pageType;

        return this;
    }

    /**
     * Sets the Progress bar visibility during the loading phase
     */
    public TBLClassicPage setProgressBarEnabled(boolean isShown) {
        mProgressBarEnabled = isShown;

        return this;
    }

    /**
     * Colors the Progress Bar ProgressDrawable
     *
     * @param progressBarColor Integer representing a Color
     */
    public TBLClassicPage setProgressBarColor(int progressBarColor) {
        mProgressColor = progressBarColor;

        return this;
    }

    /**
     * Sets the expected duration of progressbar
     *
     * @param progressBarDuration expected duration
     */
    public TBLClassicPage setProgressBarDuration(float progressBarDuration) {
        mProgressBarDuration = progressBarDuration;

        return this;
    }

    /**
     * Sets the optional widget style needed to be added to widget wrapper
     *
     * @param widgetStyle
     * @return {@link TBLClassicPage}
     */
    public TBLClassicPage setOptionalWidgetStyle(String widgetStyle) {
        mOptionalWidgetStyle = widgetStyle;

        return this;
    }

    /**
     * Determines auto resize of ad height
     *
     * @param shouldAutoResizeItemHeight a boolean that indicates wether the item size should be auto resized
     * @return {@link TBLClassicPage}
     */
    public TBLClassicPage setAutoResizeHeight(boolean shouldAutoResizeItemHeight) {
        mAutoResizeHeight = shouldAutoResizeItemHeight;
        return this;
    }

    /**
     * Sets the mediator value passed to the units.
     *
     * @param mediatedVia mediator name
     * @return {@link TBLClassicPage}
     */
    public TBLClassicPage setMediatedVia(String mediatedVia) {
        this.mMediatedVia = mediatedVia;
        return this;
    }

    /**
     * Set UserId.
     *
     * @param userId - user unique ID in the client's systems.
     * @return {@link TBLClassicPage}
     */
    public TBLClassicPage setUserId(String userId) {
        mUserId = userId;

        return this;
    }

    /**
     * Set target type e.g. "video", "mix" etc.
     *
     * @param targetType target type
     * @return {@link TBLClassicPage}
     */
    public TBLClassicPage setTargetType(String targetType) {
        mTargetType = targetType;

        return this;
    }

    /**
     * Sets page ID.
     *
     * @param pageId - page ID to use
     * @return {@link TBLClassicPage}
     */
    public TBLClassicPage setPageId(String pageId) {
        mPageId = pageId;

        return this;
    }

    /**
     * Inserts sets of string value for key-value pairs into the page.
     * KEEP_VIEW_ID and SET_FETCH_POLICY are applied to the page and its {@link TBLClassicFetchManager};
     * for SET_FETCH_POLICY the values "0" and "1" are converted with {@link FetchPolicy#covertFetchPolicy(int)}.
     * Any other key is kept and passed on to the units.
     *
     * @param extraProperties - Additional extra properties
     * @return {@link TBLClassicPage}
     */
    public TBLClassicPage setPageExtraProperties(HashMap<String, String> extraProperties) {
        TBLLogger.d("TaboolaSDK", "API:" + TBLClassicPage.class.getSimpleName() + "setPageExtraProperties() - extraProperties = " + extraProperties);
        // A null or empty map changes nothing.
        if (extraProperties != null && !extraProperties.isEmpty()) {
            for (String key : extraProperties.keySet()) {
                String value = extraProperties.get(key);

                switch (TBLExtraProperty.getExtraProperty(key)) {
                    case KEEP_VIEW_ID:

                        // The configured value wins; the supplied value is the default.
                        mShouldKeepViewId = mTBLConfigManager.getConfigValue(key, Boolean.parseBoolean(value));
                        // The resolved value is written back, so the config manager and this page
                        // hold the same setting.
                        mTBLConfigManager.set(key, mShouldKeepViewId);
                        break;
                    case SET_FETCH_POLICY:

                        String migrateFetchPolicy = null;

                        // Only the numeric values "0" and "1" are converted. Any other value goes
                        // through the config manager with the supplied value as its default.
                        if (value.equals("0") || value.equals("1")) {

                            migrateFetchPolicy = FetchPolicy.covertFetchPolicy(Integer.parseInt(value));
                        }

                        // A converted value overrides the config value.
                        value = migrateFetchPolicy != null ? migrateFetchPolicy : mTBLConfigManager.getConfigValue(key, value);

                        mTBLConfigManager.set(key, value);
                        // The fetch manager is shared by every unit of this page, so the policy
                        // applies to all of them.
                        mTBLClassicFetchManager.setFetchQueuePolicy(value);
                        break;
                    default:
                        // The map persists across calls and is never cleared here. A repeated key
                        // overwrites its earlier value.
                        mUnrecognizedExtraProperties.put(key, value);
                        break;
                }
            }
        }

        return this;
    }
    // endregion

    HashMap<String, String> getUnrecognizedExtraProperties() {
        // Returns the live map, not a copy.
        return mUnrecognizedExtraProperties;
    }

    public TBLClassicPage setPublisher(String publisherName) {
        this.mPublisher = publisherName;
        return this;
    }

    public TBLClassicPage setTag(String tag) {
        this.mTag = tag;
        return this;
    }

    // region TBLStoriesUnit management
    /**
     * A custom view will be returned wrapping the TBLClassicUnit configured within as a requirement for this feature.
     *
     * @param context    ({@link Context}) Device context
     * @param placement  ({@link String}) Name of the Taboola Placement defined in Dashboard
     * @param mode       ({@link String}) Name of the Taboola Mode defined in Dashboard
     * @param listener  ({@link TBLStoriesListener})) Listener for events
     * @return TBLStoriesUnit
     */
    public TBLStoriesUnit buildStoriesUnit(Context context, String placement, String mode, final TBLStoriesListener listener) {
        TBLStoriesUnit storiesUnit = new TBLStoriesUnit(context, listener);
        addStoriesUnitToPage(context, storiesUnit, placement, mode, listener);

        return storiesUnit;
    }

    /**
     * A user provided stories unit is set up with a Classic Unit configured within this page.
     *
     * @param context    ({@link Context}) Device context
     * @param storiesUnit  ({@link TBLStoriesUnit}) The stories unit to be added
     * @param placement  ({@link String}) Name of the Taboola Placement defined in Dashboard
     * @param mode       ({@link String}) Name of the Taboola Mode defined in Dashboard
     * @param listener  ({@link TBLStoriesListener})) Listener for events
     */
    public void addStoriesUnitToPage(Context context, TBLStoriesUnit storiesUnit, String placement, String mode, final TBLStoriesListener listener) {
        if (storiesUnit == null) {
            TBLLogger.e(TAG, "Error adding Stories Unit to Page, internal ClassicUnit is null.");
            return;
        }

        // A null listener is logged but the stories unit is still set up.
        if (listener == null) {
            TBLLogger.e(TAG, "Notice, tblStoriesListener is null..");
        } else {
            storiesUnit.setTBLStoriesListener(listener);
        }

        // The inner unit shares the page's fetch manager and services.
        TBLClassicUnit classicUnit = new TBLClassicUnit(context, mTBLClassicFetchManager, listener, mTBLNetworkManager,
                mTBLConfigManager, mTBLPublisherInfo, mTBLAdvertisingIdInfo, mTBLMonitorHelper);

        //Stories widget extra properties adjustments
        HashMap <String,String> unitProperties = new HashMap<>();
        // This is set before addUnitToPage, which later applies the page's extra properties
        // through the same setter.
        unitProperties.put("keepDependencies", "true");
        classicUnit.setUnitExtraProperties(unitProperties);

        addUnitToPage(classicUnit, placement, mode, 3, listener);

        // The classic unit is fully configured and registered with the page before the stories
        // unit receives it.
        storiesUnit.setupClassicUnit(classicUnit);
    }

    // endregion
    // region TBLClassicUnit management

    /**
     * A custom view will be returned wrapping the TBLClassicUnit configured within.
     *
     * @param context    ({@link Context}) Device context
     * @param placement  ({@link String}) Name of the Taboola Placement defined in Dashboard
     * @param mode       ({@link String}) Name of the Taboola Mode defined in Dashboard
     * @param placementType Type of widget unit
     * @param listener  ({@link TBLClassicListener})) Listener for events
     * @return TBLClassicUnit
     */
    public TBLClassicUnit build(Context context, String placement, String mode, int placementType, final TBLClassicListener listener) {
        TBLLogger.d("TaboolaSDK", "API:" + TBLClassicPage.class.getSimpleName() + "build() - placement: " + placement + " mode: " + mode + " placementType: " + placementType);
        TBLClassicUnit tblClassicUnit = new TBLClassicUnit(context, mTBLClassicFetchManager, listener, mTBLNetworkManager,
                mTBLConfigManager, mTBLPublisherInfo, mTBLAdvertisingIdInfo, mTBLMonitorHelper);

        addUnitToPage(tblClassicUnit, placement, mode, placementType, listener);

        return tblClassicUnit;
    }

    /**
     * Adds a user provided TBLClassicUnit to the page and configures it with the page's values, such as page url and page type.
     *
     * @param tblClassicUnit   ({@link TBLClassicUnit}) The unit to be added
     * @param placement  ({@link String}) Name of the Taboola Placement defined in Dashboard
     * @param mode       ({@link String}) Name of the Taboola Mode defined in Dashboard
     * @param placementType Type of widget unit
     * @param listener  ({@link TBLClassicListener})) Listener for events
     */
    public void addUnitToPage(TBLClassicUnit tblClassicUnit, String placement, String mode, int placementType, final TBLClassicListener listener) {
        TBLLogger.d("TaboolaSDK", "API:" + TBLClassicPage.class.getSimpleName() + "addUnitToPage() - placement: " + placement + " mode: " + mode + " placementType: " + placementType);
        // A null listener is only logged; the unit is still configured and registered.
        if (listener == null) {
            TBLLogger.e(TAG, "Notice, tblClassicListener is null..");
        } else {
            tblClassicUnit.setTBLClassicListener(listener);
        }

        configureUnit(tblClassicUnit, placementType, mPageUrl, mPageType, placement, mode);

        // A soft reference lets units be collected while the page still lists them; the loops skip
        // cleared entries.
        mCreatedWidgets.add(new SoftReference<>(tblClassicUnit));
    }

    // endregion

    private void configureUnit(final TBLClassicUnit classicUnit, int placementType, String pageUrl, String pageType, String placement, String mode) {

        // A fetch manager the unit already holds is kept; the page's manager is only filled in
        // when none is set.
        if(classicUnit.getTBLClassicFetchManager() == null) {
            classicUnit.setClassicFetchManager(mTBLClassicFetchManager);
        }

        classicUnit.setPlacementType(placementType);
        classicUnit.setPageUrl(pageUrl);
        classicUnit.setPageType(pageType);
        classicUnit.setPlacement(placement);
        classicUnit.setMode(mode);
        classicUnit.setAddedToPage();

        if(mProgressBarEnabled != null){
            classicUnit.setProgressBarEnabled(mProgressBarEnabled);
        }

        if(mProgressColor != null){
            classicUnit.setProgressBarColor(mProgressColor);
        }

        if(mProgressBarDuration != null){
            classicUnit.setProgressBarDuration(mProgressBarDuration);
        }

        // Null or empty strings are not pushed, so the unit keeps its own value for these.
        if (!TextUtils.isEmpty(mOptionalWidgetStyle)) {
            classicUnit.setOptionalWidgetStyle(mOptionalWidgetStyle);
        }

        if (!TextUtils.isEmpty(mMediatedVia)) {
            classicUnit.setMediatedVia(mMediatedVia);
        }
        if (!TextUtils.isEmpty(mUserId)) {
            classicUnit.setUserId(mUserId);
        }

        if (!TextUtils.isEmpty(mTargetType)) {
            classicUnit.setTargetType(mTargetType);
        }

        if (!TextUtils.isEmpty(mPageId)) {
            classicUnit.setPageId(mPageId);
        }

        if (mUnrecognizedExtraProperties != null) {
            classicUnit.setUnitExtraProperties(mUnrecognizedExtraProperties);
        }

        if(!TextUtils.isEmpty(mPublisher)){
            classicUnit.setPublisherName(mPublisher);
        }

        if(!TextUtils.isEmpty(mTag)){
            classicUnit.setTag(mTag);
        }

        // This is passed even when it is null, meaning the page never set it.
        classicUnit.setAutoResizeHeight(mAutoResizeHeight);

        classicUnit.setShouldKeepViewId(mShouldKeepViewId);

        // A view id is assigned to every added unit, after keep-view-id is set.
        setViewIdToUnit(classicUnit);

        // Type adjustment runs last, after all properties are on the unit.
        classicUnit.adjustUnitToType(placementType, false);
    }

    /**
     * Only the page's reference is replaced. Units already built keep the manager they were given.
     */
    void setTaboolaClassicFetchManagerMock(TBLClassicFetchManager mocked) {
        this.mTBLClassicFetchManager = mocked;
    }
}
