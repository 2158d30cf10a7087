package com.weltavia.livelink.ui.followedviewplayer.draggableview.transformer;

import android.view.View;

/**
 * Moves the dragged view between its full size and a small copy in the bottom right corner of
 * the target view. An offset of 0 is the full view, 1 the minimised one, values between follow a
 * drag.
 */
public abstract class Transformer {

    /** Size of the minimised view against the full one. */
    public static final float MINIMIZED_SCALE = 0.4f;

    private static final float MARGIN_DP = 8f;

    protected final View mView;
    protected final View mTargetView;
    protected final int mMargin;

    protected Transformer(View view, View targetView) {
        mView = view;
        mTargetView = targetView;
        mMargin = (int) (MARGIN_DP * view.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Puts the view where it belongs for the given offset, 0 to 1.
     */
    public abstract void transform(float offset);

    /**
     * Scale at the given offset: 1 at 0, MINIMIZED_SCALE at 1.
     */
    protected float scaleAt(float offset) {
        return 1f - offset * (1f - MINIMIZED_SCALE);
    }

    /**
     * How far, in pixels, the view's bottom edge travels from full size to minimised; a drag over
     * that distance covers the whole offset range.
     */
    public int getDragRange() {
        return Math.max(1, (int) (mTargetView.getHeight() * (1f - MINIMIZED_SCALE)) + mMargin);
    }
}
