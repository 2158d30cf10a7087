/*
 * Computes pixel offsets for each RecyclerView item so that items are separated by equal gaps,
 * either in one horizontal row or in a grid. getItemOffsets looks up the item's adapter position
 * and the adapter's item count. setSpacingForDirection then fills the Rect according to the
 * display mode. A mode of -1 is resolved from the layout manager on first use and then cached in
 * mDisplayMode.
 */
package com.weltavia.livelink.ui;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = EqualSpacingItemDecoration.class.getSimpleName();

    public static final int HORIZONTAL = 0;
    public static final int GRID = 1;

    /**
     * Gap in pixels applied to item edges, shared by both modes.
     */
    private final int mSpacing;
    /**
     * A value of -1 means the mode is resolved from the layout manager on the next offset request;
     * once resolved to HORIZONTAL or GRID it stays fixed.
     */
    private int mDisplayMode;
    /**
     * Read only in GRID mode, where it is a divisor and must be positive; HORIZONTAL callers may
     * pass 0.
     */
    private int mSpanCount;


    public EqualSpacingItemDecoration(int spanCount, int spacing, int displayMode){
        mSpacing = spacing;
        mDisplayMode = displayMode;
        mSpanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        // getAdapterPosition returns -1 (NO_POSITION) for a view whose item is being removed or is
        // not yet bound, and GRID mode handles that case below.
        int position = parent.getChildViewHolder(view).getAdapterPosition();
        setSpacingForDirection(outRect, parent.getLayoutManager(),
                position, itemCount, mSpanCount);
    }


    private void setSpacingForDirection(Rect outRect,
                                        RecyclerView.LayoutManager layoutManager,
                                        int position,
                                        int itemCount,
                                        int spanCount) {

        // Resolve display mode automatically
        if (mDisplayMode == -1) {
            mDisplayMode = resolveDisplayMode(layoutManager);
        }

        switch (mDisplayMode) {
            case HORIZONTAL:
                outRect.left = mSpacing;
                // Every item gets a left gap, so only the last item needs a right gap to close the
                // row, and inner gaps stay one mSpacing wide.
                outRect.right = position == itemCount - 1 ? mSpacing : 0;
                outRect.top = mSpacing;
                outRect.bottom = mSpacing;
                break;
            case GRID:
                if(position>=0) {
                    int column = position % spanCount;
                    // Splits each gap across neighbouring columns so every edge and inner gap
                    // totals mSpacing: with spanCount 3 and mSpacing 15, columns 0, 1 and 2 get
                    // left/right 15/5, 10/10 and 5/15, giving inner gaps of 5+10 = 15.
                    outRect.left = mSpacing - column * mSpacing / spanCount;
                    outRect.right = (column + 1) * mSpacing / spanCount;

                    // Only the first row gets a top gap; later rows are separated by the bottom
                    // gap of the row above.
                    if (position < spanCount) {
                        outRect.top = mSpacing;
                    }

                    outRect.bottom = mSpacing;
                }
                else{
                    outRect.left = 0;
                    outRect.right = 0;
                    outRect.top = 0;
                    outRect.bottom = 0;
                }
                break;
            default:
                // Reached when the mode resolved to -1, which leaves outRect unchanged; resolution
                // is tried again on the next call.
                Log.d(TAG, "layout param not defined");
        }
    }

    private int resolveDisplayMode(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof GridLayoutManager) {
            return GRID;
        }

        // A vertical LinearLayoutManager falls through to -1, which no case in the switch handles.
        if (layoutManager.canScrollHorizontally()) {
            return HORIZONTAL;
        }
        return -1;
    }
}
