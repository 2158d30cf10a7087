/*
 * newInstance stores the preference key in the arguments, and onDialogClosed compares it, ignoring
 * case, with five keys from string resources. On a positive answer, four of the keys restart
 * IQMobile with one boolean extra naming the task to run. The email-log key instead zips the logs
 * through IQZipFileWorker and then calls AppSettings.sendEmailLogs. A negative answer or an
 * unmatched key does nothing.
 */
package com.weltavia.iqmobile.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.weltavia.R;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQZipFileWorker;

/**
 * Custom Preference Dialog compat, which will open the required screen after show/hiding the dialog
 */

public class CustomPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    public static CustomPreferenceDialogFragmentCompat newInstance(Preference preference){
        CustomPreferenceDialogFragmentCompat CustomPreferenceDialogFragment = new CustomPreferenceDialogFragmentCompat();
        Bundle bundle = new Bundle(1);
        // The base dialog class looks up its preference under this same "key" argument, so the
        // name must stay as it is.
        bundle.putString("key", preference.getKey());
        CustomPreferenceDialogFragment.setArguments(bundle);
        return CustomPreferenceDialogFragment;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        Bundle bundle = getArguments();
        String key = bundle.getString("key");
        String backupDevice  = getResources().getString(R.string.key_advanced_backup_device);
        String backupDatabase  = getResources().getString(R.string.key_advanced_backup_database);
        String logUpload  = getResources().getString(R.string.key_logging_upload_log);
        String reinitialization  = getResources().getString(R.string.key_advanced_reinitialization);
        String emailLogs  = getResources().getString(R.string.key_debug_email_log);

        // Checks run in order and the first matching key wins; each branch acts only on a positive
        // answer.
        if(key.equalsIgnoreCase(backupDevice)){
            if(positiveResult) {
                Intent mainIntent =	new Intent(getContext(), IQMobile.class);
                mainIntent.putExtra("isAppSettingsDeviceBackup", true);
                startActivity(mainIntent);
            }
        }else if(key.equalsIgnoreCase(backupDatabase)){
            if(positiveResult) {
                Intent mainIntent =	new Intent(getContext(), IQMobile.class);
                mainIntent.putExtra("isAppSettingsDatabaseBackup", true);
                startActivity(mainIntent);
            }
        }
        else if(key.equalsIgnoreCase(logUpload)){
            if(positiveResult) {
                Intent mainIntent =	new Intent(getContext(), IQMobile.class);
                mainIntent.putExtra("isAppSettingsUploadLogs", true);
                startActivity(mainIntent);
            }
        }
        else if(key.equalsIgnoreCase(reinitialization)){
            if(positiveResult) {
                Intent mainIntent =	new Intent(getContext(), IQMobile.class);
                mainIntent.putExtra("isAppSettingsReinitialize", true);
                startActivity(mainIntent);
            }
        }
        else if(key.equalsIgnoreCase(emailLogs)){
            if(positiveResult) {
                // Assumes the hosting activity is SettingsActivity; any other host fails with a
                // ClassCastException.
                final SettingsActivity activity = (SettingsActivity) getActivity();
                IQZipFileWorker.initIQZipFileWorker(activity, new IQZipFileWorker.IQZipCallBackHandler() {
                    @Override
                    public void onSuccess(String fullFileName) {
                        try {
                            AppSettings.getInstance().sendEmailLogs(fullFileName);
                        } catch (Exception e) {
                            Log.d("Email Logs exception : ", String.valueOf(e.getMessage()), e);
                            // Errors while preparing the email are shown to the user as a short
                            // toast as well as logged.
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailed(String string) {
                        // The worker's failure message is shown as is in a short toast.
                        Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
