package com.weltavia.livelink.ui.base;

/**
 * Base interface for the BaseView.
 */
public interface BaseView<T> {

    /**
     * Links the view to the presenter that drives it.
     */
    void setPresenter(T presenter);
}
