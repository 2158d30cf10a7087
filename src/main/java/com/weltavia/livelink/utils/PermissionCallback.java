/*
 * Callback pair reporting whether a requested permission was granted or refused.
 */
package com.weltavia.livelink.utils;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
