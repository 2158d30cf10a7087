package com.weltavia.livelink.ui.followedviewplayer.draggableview.transformer;

import android.view.View;

/**
 * Shrinks the view by scaling it towards the bottom right corner. Its layout stays as it is, so
 * the content keeps its size and is drawn smaller.
 */
public class ScaleTransformer extends Transformer {

    public ScaleTransformer(View view, View targetView) {
        super(view, targetView);
    }

    @Override
    public void transform(float offset) {
        float scale = scaleAt(offset);
        mView.setPivotX(mView.getWidth());
        mView.setPivotY(mView.getHeight());
        mView.setScaleX(scale);
        mView.setScaleY(scale);
        // Moves the scaled view in from the corner by the margin, and its bottom right corner
        // onto the target's.
        mView.setTranslationX((mTargetView.getWidth() - mView.getRight() - mMargin) * offset);
        mView.setTranslationY((mTargetView.getHeight() - mView.getBottom() - mMargin) * offset);
    }
}
