/*
 * Front or back camera, compared by CameraConfig.isChanged.
 */
package com.weltavia.media;

public enum CameraType { CAMERA_FRONT, CAMERA_BACK }
