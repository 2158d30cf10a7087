/*
 * Keeps at most one error snackbar on screen: each call moves to the UI thread, dismisses the
 * previous snackbar and shows a new one with the message and a Dismiss action.
 */
package com.weltavia.iqar.helpers;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows AR error messages in a snackbar that stays until dismissed. Safe to call from any thread.
 */
public final class SnackbarHelper {
    /**
     * Read and written only inside runOnUiThread, so every access happens on the UI thread.
     */
    private Snackbar messageSnackbar;

    public void showError(final Activity activity, final String errorMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageSnackbar != null) {
                    messageSnackbar.dismiss();
                }
                // Attached to the activity's content root.
                messageSnackbar = Snackbar.make(
                        activity.findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_INDEFINITE);
                messageSnackbar.setAction("Dismiss", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field at click time, so it dismisses whichever snackbar is
                        // current then.
                        messageSnackbar.dismiss();
                    }
                });
                messageSnackbar.show();
            }
        });
    }
}
