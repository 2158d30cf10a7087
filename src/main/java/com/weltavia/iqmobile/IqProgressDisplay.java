/*
 * Shows and updates one progress dialog, plus plain alert dialogs, on an activity, posting every
 * change to the UI thread with runOnUiThread. The dialog reference is static, so all instances
 * share it: initializeProgressBar creates it, the update methods change its message, and finish
 * dismisses it and clears the reference. The update methods need initializeProgressBar to have run
 * first.
 */
package com.weltavia.iqmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

public class IqProgressDisplay {

	Activity _activity;
    /**
     * Shared by all instances; null until initializeProgressBar runs, and null again after finish.
     */
    static ProgressDialog progressBar;

	public IqProgressDisplay(Activity activity) {
		_activity = activity;
	}

	public void updateProgress(final int total, final int downloaded) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				// A total of 0 selects the message without a total; for example, (500, 120) shows
				// "Downloaded 120 KB of 500 KB...".
				if (total != 0) {
					progressBar.setMessage(String.format("Downloaded %d KB of %d KB...", downloaded, total));
				} else {
					progressBar.setMessage(String.format("Downloaded %d KB...", downloaded));
				}
			}
		});
	}

	public void initializeProgressBar(final String progressMsg) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
                // A second call while a dialog exists keeps the old dialog and ignores the new
                // message.
                if (progressBar == null)
                    progressBar = ProgressDialog.show(_activity, "", progressMsg);
			}
		});
	}

	public void updateProgressMessage(final String newMessage) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
                progressBar.setMessage(newMessage);
			}
		});

	}

	public void finish() {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                // The dialog is dismissed only if it is still showing; the reference is always cleared.
                if (progressBar != null) {
                    if (progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                    progressBar = null;
                }
            }
        });
	}

	public void showDialog(final String dialogString) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setMessage(dialogString);
				builder.show();
			}
		});
	}

}
