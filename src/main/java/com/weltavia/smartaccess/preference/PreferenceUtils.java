package com.weltavia.smartaccess.preference;

import android.content.Context;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.preference.PreferenceManager;

import com.weltavia.InquestLogcatHandler.Log;

/**
 * Camera settings of the smart-access screen, kept in the default shared preferences.
 */
public class PreferenceUtils {
    private static final String TAG = PreferenceUtils.class.getSimpleName();

    // Values are "WIDTHxHEIGHT", for example "1280x720".
    private static final String KEY_CAMERAX_TARGET_RESOLUTION_BACK = "pref_key_camerax_target_resolution_back";
    private static final String KEY_CAMERAX_TARGET_RESOLUTION_FRONT = "pref_key_camerax_target_resolution_front";

    private PreferenceUtils() {
    }

    /**
     * Analysis resolution chosen for the given lens, or null when none is set (CameraX then picks
     * one).
     */
    public static Size getCameraXTargetResolution(Context context, int lensFacing) {
        String key = lensFacing == CameraSelector.LENS_FACING_FRONT
                ? KEY_CAMERAX_TARGET_RESOLUTION_FRONT
                : KEY_CAMERAX_TARGET_RESOLUTION_BACK;
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            return Size.parseSize(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid target resolution " + value);
            return null;
        }
    }
}
