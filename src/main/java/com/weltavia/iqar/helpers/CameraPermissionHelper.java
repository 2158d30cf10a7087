/*
 * Static checks and requests for the camera permission; the private constructor keeps the class
 * from being instantiated.
 */
package com.weltavia.iqar.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Camera permission checks for the AR view.
 */
public final class CameraPermissionHelper {
    /**
     * The activity's onRequestPermissionsResult receives this code for the camera request.
     */
    private static final int CAMERA_PERMISSION_CODE = 0;
    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;

    private CameraPermissionHelper() {
    }

    public static boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, CAMERA_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity) {
        // Returns at once; the user's answer arrives later through the activity's permission
        // result callback.
        ActivityCompat.requestPermissions(activity, new String[]{CAMERA_PERMISSION}, CAMERA_PERMISSION_CODE);
    }
}
