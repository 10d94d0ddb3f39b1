/*
 * Gives page units FrameLayout's stacking of children, which TBLClassicUnit uses for its WebView
 * and ProgressBar.
 */
package com.cyratra.android;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Base of the views a page creates and lists in {@link TBLPage#mCreatedWidgets}.
 */
public abstract class TBLUnit extends FrameLayout {
    protected TBLUnit(Context context) {
        super(context);
    }
}
