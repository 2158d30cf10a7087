package com.weltavia.livelink.ui.base;

/**
 *
 * Base interface for the presenter
 *
 */
public interface BasePresenter {

    /**
     * Starts loading data for the view. It is paired with unSubscribeData().
     */
    void subscribeData();

    void unSubscribeData();
}
