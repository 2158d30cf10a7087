/*
 * Playback start and stop callbacks that FitVideoView calls from its overrides.
 */
package com.weltavia.media;

public interface CustomMediaControl {

    void onStart();
    void onStop();
}
