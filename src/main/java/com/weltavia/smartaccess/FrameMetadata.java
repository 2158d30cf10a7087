package com.weltavia.smartaccess;

/**
 * Size and rotation of a camera frame handed over as a raw buffer.
 */
public class FrameMetadata {
    private final int width;
    private final int height;
    // Clockwise rotation, in degrees (0, 90, 180 or 270), that makes the frame upright.
    private final int rotation;

    public FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }
}
