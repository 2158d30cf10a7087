/*
 * Callback contract for the host app's foreground visibility and home-screen load.
 */
package com.weltavia.livelink;

public interface HostAppStateListener {
    public void onAppForegrounded(boolean visible);
    public void onHomeScreenLoaded();
}
