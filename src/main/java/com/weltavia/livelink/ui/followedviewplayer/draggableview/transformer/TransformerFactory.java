/*
 * Chooses how a dragged view follows a target view: resizing when requested, otherwise scaling,
 * both built from the same two views.
 */
package com.weltavia.livelink.ui.followedviewplayer.draggableview.transformer;

import android.view.View;

public class TransformerFactory  {

    public Transformer getTransformer(boolean useResize, View draggedView, View targetView) {
        if(useResize) {
            return new ResizeTransformer(draggedView, targetView);
        }
        return new ScaleTransformer(draggedView, targetView);
    }
}
