/*
 * Hosts the classic unit handed to setupClassicUnit, filling this view, and starts that unit's
 * fetch at once.
 */
package com.cyratra.android.stories;

import android.content.Context;
import android.widget.FrameLayout;

import com.cyratra.android.TBLClassicUnit;
import com.cyratra.android.listeners.TBLStoriesListener;

/**
 * A view wrapping the classic unit that renders the stories.
 */
public class TBLStoriesUnit extends FrameLayout {
    private TBLStoriesListener mTBLStoriesListener;

    public TBLStoriesUnit(Context context, TBLStoriesListener listener) {
        super(context);
        mTBLStoriesListener = listener;
    }

    public void setTBLStoriesListener(TBLStoriesListener listener) {
        mTBLStoriesListener = listener;
    }

    /**
     * Adds the configured classic unit as this view's child and fetches its content.
     */
    public void setupClassicUnit(TBLClassicUnit classicUnit) {
        addView(classicUnit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The unit must already be added to a page, or fetchContent only logs; addView also throws
        // IllegalStateException if the unit still has another parent.
        classicUnit.fetchContent();
    }
}
