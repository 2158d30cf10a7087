/*
 * Hosts the app's preferences screen: the activity shows SettingsFragment, and the fragment
 * inflates root_preferences, registers itself as change listener on six preferences and adjusts a
 * few others. Project-specific actions get their confirmation text and are enabled only when a
 * logged-in zone exists and the network is connected. A change to the crash-reporting switch goes
 * to Crashlytics at once; every other listened change schedules AppSettings.onSettingsUpdated on
 * the main thread 500 ms later. Because the back press is swallowed, the up arrow is the way off
 * this screen.
 */
package com.weltavia.iqmobile.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.weltavia.R;
import com.weltavia.iqmobile.IQDialog;
import com.weltavia.iqmobile.core.NetworkUtils;

import java.util.List;

public class SettingsActivity extends AppCompatActivity  {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // SettingsFragment, and replacing it again would rebuild the screen and drop its restored
        // state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.flavorcolor)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is acted on, yet true is returned for every item, so any other menu id
        // is also reported as consumed without doing anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onBackPressed() {
        // Back press is ignored; super.onBackPressed() is not called
    }


    /**
     * Serves as the single change listener for the preferences wired in onCreatePreferences and
     * shows the custom dialog for AlertDialogPreference entries.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // Each key must exist in root_preferences with the cast type, because the results are
            // used without null checks and a missing key throws when its listener is set.
            ListPreference gpsSettingPreference = (ListPreference)findPreference(getResources().getString(R.string.key_external_device_gps));
            Preference external360 = findPreference(getResources().getString(R.string.key_external_device_360));
            ListPreference landingPagePreference = (ListPreference)findPreference(getResources().getString(R.string.key_mode_landing_page));
            ListPreference deviceModePreference = (ListPreference)findPreference(getResources().getString(R.string.key_mode_device_mode));
            SwitchPreference show360PreviewSwitch = (SwitchPreference)findPreference(getResources().getString(R.string.key_mode_show_360_preview));
            SwitchPreference crashReportingSwitch = (SwitchPreference)findPreference(getResources().getString(R.string.key_report_crash));

            gpsSettingPreference.setOnPreferenceChangeListener(this);
            external360.setOnPreferenceChangeListener(this);
            landingPagePreference.setOnPreferenceChangeListener(this);
            deviceModePreference.setOnPreferenceChangeListener(this);
            show360PreviewSwitch.setOnPreferenceChangeListener(this);
            crashReportingSwitch.setOnPreferenceChangeListener(this);

            Preference appVersion = findPreference(getResources().getString(R.string.key_app_version));
            appVersion.setSummary(AppSettings.getInstance().getAppVersionName(getContext()));

            // Element 3 of the zone list goes into every confirmation message, so a non-null list
            // needs at least four entries.
            List projectDetails = AppSettings.getLoggedInZone(getActivity());
            // Without a zone or a connection, these five preferences keep the enabled state
            // root_preferences gives them.
            if (projectDetails != null && NetworkUtils.isConnected()) {
                AlertDialogPreference reInitAlertDialog=(AlertDialogPreference)findPreference(getResources().getString(R.string.key_advanced_reinitialization));
                // For example, if element 3 is Site A, the dialog reads: Do you want to
                // re-initialize 'Site A' project ?
                reInitAlertDialog.setDialogMessage( String.format("Do you want to re-initialize '%s' project ?",projectDetails.get(3)));
                reInitAlertDialog.setEnabled(true);

                Preference syncNow=findPreference(getResources().getString(R.string.key_advanced_sync_now));
                syncNow.setEnabled(true);

                AlertDialogPreference backupDatabase=(AlertDialogPreference)findPreference(getResources().getString(R.string.key_advanced_backup_database));
                backupDatabase.setDialogMessage( String.format("Do you want to backup database of '%s' project ?",projectDetails.get(3)));
                backupDatabase.setEnabled(true);

                AlertDialogPreference backupDevice=(AlertDialogPreference)findPreference(getResources().getString(R.string.key_advanced_backup_device));
                backupDevice.setDialogMessage( String.format("Do you want to backup '%s' project data ?",projectDetails.get(3)));
                backupDevice.setEnabled(true);

                AlertDialogPreference uploadLog=(AlertDialogPreference)findPreference(getResources().getString(R.string.key_logging_upload_log));
                uploadLog.setDialogMessage( String.format("Do you want to upload logs of '%s' project ?",projectDetails.get(3)));
                uploadLog.setEnabled(true);
            }

            // This is the same preference as external360; returning false leaves the click
            // unconsumed, so the framework's default click handling still runs after the chooser
            // is shown.
            findPreference(getResources().getString(R.string.key_external_device_360)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    showIQ360SettingPreference();
                    return false;
                }
            });

            // Remove debug preference from the settings screen
            Preference debugMode = findPreference(getResources().getString(R.string.key_debug));
            PreferenceScreen root = getPreferenceScreen();
            root.removePreference(debugMode);
        }

        @Override
        public void onDisplayPreferenceDialog(final Preference preference) {
            // The base class cannot display AlertDialogPreference, so it gets
            // CustomPreferenceDialogFragmentCompat, linked back to this fragment as its target;
            // every other type takes the base path.
            if (preference instanceof AlertDialogPreference) {
                DialogFragment dialogFragment = CustomPreferenceDialogFragmentCompat.newInstance(preference);
                dialogFragment.setTargetFragment(SettingsFragment.this, 0);
                dialogFragment.show(getActivity().getSupportFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Lists iq_360_settings_entries with a Cancel button and matches the tapped entry by its
         * text, not its position, to open an IQDialog with the register or manage camera layout.
         * An entry matching neither string closes the list and does nothing more.
         */
        private void showIQ360SettingPreference() {

            final String[] str = getResources().getStringArray(R.array.iq_360_settings_entries);
            final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(getResources().getString(R.string.external_device_360));
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    di.dismiss();
                }
            });

            dialog.setItems(str, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    // arg1 is the tapped index into str. Because the comparison ignores case, an
                    // array entry must equal register_camera or manage_camera apart from case to
                    // have any effect.
                    if(str[arg1].equalsIgnoreCase(getString(R.string.register_camera))) {

                        IQDialog sampleDialog = new IQDialog(getString(R.string.register_camera), R.layout.register_theta_camera, null, null);
                        sampleDialog.show(getActivity().getSupportFragmentManager(), "");

                    } else if(str[arg1].equalsIgnoreCase(getString(R.string.manage_camera))) {

                        IQDialog sampleDialog = new IQDialog(getString(R.string.manage_camera), R.layout.manage_theta_camera, null, null);
                        sampleDialog.show(getActivity().getSupportFragmentManager(), "");

                    }
                }
            }).create().show();

        }


        /**
         * Returning true lets the framework store newValue after this method returns, so the
         * delayed onSettingsUpdated call runs once the value is stored. Each change posts its own
         * callback, so three quick changes give three calls.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // For a SwitchPreference, newValue is a Boolean, so the cast passes the switch state
            // straight to Crashlytics collection.
            if(preference.getKey().equalsIgnoreCase(getResources().getString(R.string.key_report_crash))) {
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled((Boolean) newValue);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppSettings.getInstance().onSettingsUpdated();
                    }
                }, 500L);
            }
            // Allow updating the preference with the selected value
            return true;

        }
    }

}
