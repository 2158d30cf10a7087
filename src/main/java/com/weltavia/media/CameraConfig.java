package com.weltavia.media;

/**
 * The camera and flash settings that together decide whether the camera must restart.
 */
public class CameraConfig {
    public FlashOptions flashOptions;
    public CameraType cameraType;

    public CameraConfig(CameraType cameraType, FlashOptions flashOptions) {
        this.cameraType = cameraType;
        this.flashOptions = flashOptions;
    }

    /**
     * Should your camera be restarted to accommodate this new config?
     * @param newCameraConfig
     * @return Should your camera be restarted?
     */
    public boolean isChanged(CameraConfig newCameraConfig) {
        // The enums are compared by identity. newCameraConfig must not be null.
        return this.cameraType != newCameraConfig.cameraType ||
                this.flashOptions != newCameraConfig.flashOptions;
    }
}
