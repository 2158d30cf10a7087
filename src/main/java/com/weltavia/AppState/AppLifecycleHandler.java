package com.weltavia.AppState;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Registered on the Application for activity and memory callbacks. The app counts as foregrounded
 * when one of its activities resumes after the app was in the background (and so at start-up), and
 * as backgrounded when the system reports that its whole UI is hidden. Each transition is reported
 * once to the delegate.
 */
public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private final LifecycleDelegate mLifecycleDelegate;
    private boolean mAppInForeground = false;

    public AppLifecycleHandler(LifecycleDelegate lifecycleDelegate) {
        this.mLifecycleDelegate = lifecycleDelegate;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!mAppInForeground) {
            mAppInForeground = true;
            mLifecycleDelegate.onAppForegrounded();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && mAppInForeground) {
            mAppInForeground = false;
            mLifecycleDelegate.onAppBackgrounded();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
