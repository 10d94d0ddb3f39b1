// Stand-in for the video SDK's player view (no registry serves that SDK): a view group holding
// the child tree WelvaTro.layoutPlayer reads.
package com.anvato.androidsdk.player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Child 0 is the video container, whose children are the controls (a group holding a group
 * holding a view), the control bar and the captions (a group holding a text view).
 */
public class AnvatoPlayerUI extends FrameLayout {
    public AnvatoPlayerUI(Context context) {
        super(context);
        FrameLayout controlsLayout = new FrameLayout(context);
        controlsLayout.addView(new View(context));
        FrameLayout controls = new FrameLayout(context);
        controls.addView(controlsLayout);
        FrameLayout captions = new FrameLayout(context);
        captions.addView(new TextView(context));
        FrameLayout videoContainer = new FrameLayout(context);
        videoContainer.addView(controls);
        videoContainer.addView(new View(context));
        videoContainer.addView(captions);
        addView(videoContainer);
    }
}
