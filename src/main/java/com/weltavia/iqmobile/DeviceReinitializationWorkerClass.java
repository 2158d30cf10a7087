/*
 * Runs a device reinitialization as a WorkManager job. doWork takes the application object from a
 * static field and starts the device event service. It then wipes the current zone: it clears the
 * role preferences, moves the zone root folder to the backup folder, deletes the zone database,
 * the app state file, the data source content and the dependent field database, and hands off to
 * ZoneCentral. When an exception reaches doWork, it cancels all work tagged with this class name
 * and reports failure; otherwise it writes two install log entries and reports success.
 */
package com.weltavia.iqmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.weltavia.BackgroundTask.BackgroundDeviceEventService;
import com.weltavia.DeviceEventTracking.AnyConnectDeviceManagerConstants;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.service.Configuration;
import com.weltavia.service.SyncQueueBuilder;

import java.io.File;

import org.json.JSONObject;

public class DeviceReinitializationWorkerClass extends Worker {
    public static final String TAG = DeviceReinitializationWorkerClass.class.getSimpleName();
    /**
     * This is set in doWork from the static IQMobile.appMobile rather than from the constructor's
     * context, so it is null until doWork runs.
     */
    private IQMobile context;

    public DeviceReinitializationWorkerClass(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull @Override public Result doWork() {
        try {
            // This must be assigned before the reinitialization steps, because they all read
            // resources, preferences and databases through this field.
            context = IQMobile.appMobile;
            initReinitializationProcess();
            return Result.success();
        } catch (Exception e) {
            Log.d(TAG, "Reinitialization failed", e);
            // Any job enqueued with this class's simple name as its tag is cancelled, so no
            // further work tagged this way runs after a failure.
            cancelWork();
            return Result.failure();
        }
    }

    private void cancelWork() {
        WorkManager.getInstance().cancelAllWorkByTag(TAG);
    }


    private void initReinitializationProcess() {
        // The start event is raised before any destructive step, so it is raised even when the
        // wipe later fails.
        BackgroundDeviceEventService.startDeviceEventService("Manual Re-initialize Start");
        try {
            // If this throws, pending work is cancelled and the exception is passed on, so the
            // install log lines below are not written and doWork returns failure.
            redirectToZoneCentral();
        } catch (Exception e) {
            Log.e(TAG, "Reinitialization failed", e);
            cancelWork();
            throw e;
        }
        // This line is reached whenever redirectToZoneCentral returns normally. That includes the
        // case where it caught NameNotFoundException itself and already cancelled work, so both
        // log entries are still written then.
        Configuration.writeAppInstallLog(context.getResources().getString(R.string.Reinitilization_from_setting));
        Configuration.writeAppInstallLog(context.getResources().getString(R.string.Upload_current_operation));
    }


    /**
     * Upload current operation
     */
    private void UploadCurrentOperation() throws Exception {

        // The queue is built with a null first argument and this class's TAG, and the callback
        // redirects to ZoneCentral only after the queue completes.
        SyncQueueBuilder.buildQueue(null, new SyncQueueExecutionCallback() {
            @Override public void onCompleted() {
                try {
                    DeviceReinitializationWorkerClass.this.redirectToZoneCentral();
                } catch (Exception e) {
                    // A failed redirect after a completed sync clears the progress display before
                    // cancelling the tagged work.
                    IQUtils.cancelProgress(DeviceReinitializationWorkerClass.this.context);
                    Log.e(TAG, "FileNotFoundException", e);
                    DeviceReinitializationWorkerClass.this.cancelWork();
                }
            }

            @Override public void onFailed(Throwable throwable) {
                // On sync failure, both flags are reset so the app is not left marked as
                // refreshing or reinitializing.
                Configuration.setDatabaseRefreshExecuting(false);
                Configuration.setAppZoneReInitializationFlag(false);
                Configuration.writeAppInstallLog(DeviceReinitializationWorkerClass.this.context.getResources()
                        .getString(R.string.Upload_current_operation_failed));
                DeviceReinitializationWorkerClass.this.cancelWork();
            }

            // Results for individual items are ignored.
            @Override public void onItemSynced(JSONObject r) {

            }
        },TAG);
    }


    /**
     * Redirect to ZoneCentral
     * <p>
     * Moves the zone folder to the backup folder, deletes the zone database, the app state file, the data source
     * content and the dependent field database, then loads ZoneCentral
     * </p>
     */
    private void redirectToZoneCentral() {
        try {
            // clear role list
            SharedPreferences appSharedPrefs = context.getSharedPreferences("RoleChange", Context.MODE_PRIVATE);
            // Clearing the preferences and applying the change empties the whole RoleChange store,
            // not just one key.
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            prefsEditor.clear();
            prefsEditor.apply();
            // The zone root is moved into the backup folder rather than deleted, before any of the
            // deletions below.
            IQUtils.renameDir(Configuration.getCurrentZoneRootDir(), Configuration.getCurrentAppBackUpFolder());
            AnyConnectDeviceManagerConstants.mApplicationInstallState = 4;

            Configuration.setAppReinitializeState(
                    Constants.AppReinitializeState.STATE_REINITIALIZATION.getReinitializeDeviceState());

            context.deleteDatabase(Configuration.getCurrentZoneDatabaseFile());
            Configuration.writeAppInstallLog(context.getResources().getString(R.string.Delete_Data_base));
            // The refresh flag stays set through the ZoneCentral load and is reset here only in
            // the catch block below.
            Configuration.setDatabaseRefreshExecuting(true);
            context.loadZoneCentralUrlAfterRefreshData();

            IQUtils.deleteFile(Configuration.getCurrentAppStateFilePath());
            // Delete data source
            IQUtils.deleteFolderContent(new File(Configuration.getCurrentZoneDataSourceFolder()));

            Configuration.writeAppInstallLog(context.getResources().getString(R.string.Delete_Data_source));

            // delete dependent field Db if present
            if (new File(Configuration.getCurrentZoneDependentFldDbFile()).exists()) {
                context.deleteDatabase(Configuration.getCurrentZoneDependentFldDbFile());
            }

            // This static call does not depend on the context field.
            IQMobile.redirectToZoneCentralAndLoadZone();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "URL is not loaded");
            Configuration.setDatabaseRefreshExecuting(false);
            Configuration.setAppZoneReInitializationFlag(false);
            // Unlike other exceptions, this one is not rethrown, so doWork still returns success
            // after the work is cancelled.
            cancelWork();
        }
    }
}
