package com.weltavia.livelink.ui.followedviewplayer.draggableview.transformer;

import android.view.View;
import android.view.ViewGroup;

/**
 * Shrinks the view by giving it a smaller layout in the bottom right corner. Unlike scaling, this
 * also shrinks surface views (video renderers), whose content does not follow view scaling.
 * <p>
 * The view's layout params must be margin params (those of a RelativeLayout or FrameLayout); the
 * ones it had at offset 0 are put back when it returns there.
 */
public class ResizeTransformer extends Transformer {

    private boolean mOriginalSaved;
    private int mOriginalWidthParam, mOriginalHeightParam;
    private int mOriginalLeftMargin, mOriginalTopMargin, mOriginalRightMargin, mOriginalBottomMargin;
    private int mFullWidth, mFullHeight;

    public ResizeTransformer(View view, View targetView) {
        super(view, targetView);
    }

    @Override
    public void transform(float offset) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
        if (!mOriginalSaved) {
            mOriginalWidthParam = params.width;
            mOriginalHeightParam = params.height;
            mOriginalLeftMargin = params.leftMargin;
            mOriginalTopMargin = params.topMargin;
            mOriginalRightMargin = params.rightMargin;
            mOriginalBottomMargin = params.bottomMargin;
            mFullWidth = mView.getWidth();
            mFullHeight = mView.getHeight();
            mOriginalSaved = true;
        }

        if (offset <= 0f) {
            params.width = mOriginalWidthParam;
            params.height = mOriginalHeightParam;
            params.setMargins(mOriginalLeftMargin, mOriginalTopMargin, mOriginalRightMargin, mOriginalBottomMargin);
            mOriginalSaved = false;
        } else {
            float scale = scaleAt(offset);
            int width = Math.round(mFullWidth * scale);
            int height = Math.round(mFullHeight * scale);
            // The top left corner moves from its full-size place to the corner spot, in step with
            // the offset.
            int minimizedLeft = mTargetView.getWidth() - width - mMargin;
            int minimizedTop = mTargetView.getHeight() - height - mMargin;
            params.width = width;
            params.height = height;
            params.setMargins((int) (mOriginalLeftMargin + (minimizedLeft - mOriginalLeftMargin) * offset),
                    (int) (mOriginalTopMargin + (minimizedTop - mOriginalTopMargin) * offset), 0, 0);
        }
        mView.setLayoutParams(params);
    }
}
