package com.weltavia.iqar.helpers;

import android.app.Activity;
import android.view.View;

/**
 * Puts an activity into sticky immersive full screen.
 */
public final class FullScreenHelper {

    private FullScreenHelper() {
    }

    /**
     * Call from onWindowFocusChanged (or when the window is set up); the bars are hidden only
     * while the window has focus.
     */
    public static void setFullScreenOnWindowFocusChanged(Activity activity, boolean hasFocus) {
        if (hasFocus) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
