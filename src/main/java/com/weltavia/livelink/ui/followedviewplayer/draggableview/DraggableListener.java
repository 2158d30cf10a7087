package com.weltavia.livelink.ui.followedviewplayer.draggableview;

/**
 * @brief Listening maximize, minimize and closing events on draggable view
 */
public interface DraggableListener {

    void onMaximized();

    void onMinimized();

    /**
     * Closing is reported per side, so listeners can tell the swipe direction.
     */
    void onClosedToLeft();

    void onClosedToRight();

    void onClickEvent();

    void onResume();

    void onPause();
}
