package com.weltavia.AppState;

/**
 * Told by {@link AppLifecycleHandler} when the whole app moves between foreground and background.
 */
public interface LifecycleDelegate {
    void onAppBackgrounded();

    void onAppForegrounded();
}
