package com.weltavia.iqar;

/**
 * Compass callbacks; CustomGLSurfaceView registers one through
 * ARRotationEngine.addCompassListener.
 */
public interface ARRotationListener {

    // Callback used when the compass bearing changes.
    void onCompassChanged(float bearing);

    // Callback used when the precision/accuracy of the compass changes.
    void onCompassAccuracyChange(int magneticFieldAccuracy);
}
