package com.weltavia.media;

/**
 * Kind of a gallery item: a photo, video or audio recording, or a 360 photo or video.
 */
public enum ACMediaType {
    PHOTO,
    VIDEO,
    AUDIO,
    IQ360_PHOTO,
    IQ360_VIDEO
}
