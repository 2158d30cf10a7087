/*
 * Queues a background job that carries a hash value, and when the job runs it sends a
 * "DownloadStarted" device event, then takes one of two download paths chosen by the configured
 * delta DB support status. The supported path fetches a gzip-compressed dependent-field database,
 * extracts and opens it, then records the hash or refreshes DB info depending on the hash and the
 * server version. The other path fetches JSON and imports it after clearing the tables, guarded by
 * a static flag. The special hash "InitialDependentDB" is reported in events under a per-instance
 * UUID.
 */
package com.weltavia.iqmobile.core;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.weltavia.BackgroundTask.BackgroundDeviceEventService;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.DependantFieldRepo;
import com.weltavia.dal.DependentDBUpdateManagerRepo;
import com.weltavia.dal.MdHashRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.weltavia.service.DependantFieldService;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PullServiceDependantData extends JobIntentService {
    public static final String TAG = "PullServiceDependantData";
    private static final String ACTION_DOWNLOAD_DEPENDANTDATA = "com.weltavia.iqmobile.core.PullServiceDependantData";
    private static final String EXTRA_PARAM_IDS = "com.weltavia.iqmobile.core.extra.ids";
    /**
     * Generated once per service instance, so every event this instance sends for the
     * "InitialDependentDB" hash carries the same id.
     */
    private String mInitialDependentDB_UUID = UUID.randomUUID().toString();

    /**
     * The context argument only builds the Intent; enqueueWork uses the application context from
     * IQMobile.appMobile, and every request shares the one fixed job id from Constants.
     */
    public static void startActionFileDependantData(Context context, String hashValue) {
        Intent intent = new Intent(context, PullServiceDependantData.class);
        intent.setAction(ACTION_DOWNLOAD_DEPENDANTDATA);
        intent.putExtra(EXTRA_PARAM_IDS, hashValue);
        enqueueWork(IQMobile.appMobile.getApplicationContext(), PullServiceDependantData.class, Constants.JOB_ID_PULL_DEPENDANTDATA, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Log.d("pull service ++++ ", action);
            // Intents with any other action are ignored and send no event.
            if (ACTION_DOWNLOAD_DEPENDANTDATA.equals(action)) {
                final String hashValue = intent.getStringExtra(EXTRA_PARAM_IDS);

                fireDeviceEventService(hashValue, "DownloadStarted", 0);
                // The stored status is compared against the enum's ordinal, so any value other
                // than SUPPORTED's ordinal takes the JSON path.
                if (Configuration.getDeltaDBSupportedStatus() == Constants.DeltaDBSupportedStatus.SUPPORTED.ordinal()) {
                    handleActionGetDependantFldDb(hashValue);
                } else {
                    handleActionDependantData(hashValue);
                }
            }
        }
    }

    /*We have made two type of requests to get the full dependedfield database (First time) and
    For download the delta data if Delta DB supported*/
    private void handleActionGetDependantFldDb(final String hashValue) {
        try {
            // Unlike the JSON path, the hash is not part of this URL; it is used only for the
            // events and the stored mdhash row.
            final String url = Configuration.ApiEndPoints.buildUrl("dependentfielddata");
            Log.d("pull service ++++ ", String.format("download  file md data  %s", hashValue));
            File fileDBcompressed = new File(Configuration.getCurrentZoneCompressedDbFile());
            // The target file is created empty first so the response handler always has an
            // existing file to write into.
            if (!fileDBcompressed.exists()) {
                fileDBcompressed.createNewFile();
            }
            AnyConnectRestClient.get(url, null, null, new FileAsyncHttpResponseHandler(fileDBcompressed) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Log.d("DependentFiled service ++++ ", String.format("failed to download db file for hash %s", hashValue));
                    fireDeviceEventService(hashValue, "DownloadFailed", 0);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    try {
                        long dataRecieved = file.length();
                        IQUtils.extractGZipFile(new FileInputStream(file.getAbsoluteFile()), Configuration.getCurrentZoneDependentFldDbFile());
                        File dependentFieldDBfile = new File(Configuration.getCurrentZoneDependentFldDbFile());
                        // The database is opened only if extraction actually produced the file.
                        if (dependentFieldDBfile.exists()) {
                            BaseRepo.initiateDependentFldDb(IQMobile.appMobile, Configuration.getCurrentZoneDependentFldDbFile());
                        }
                        // The compressed download is removed after extraction whether or not the
                        // extracted database exists.
                        file.delete();
                        // A null hash also takes this branch and is stored as the mdhash value for
                        // "dependantfielddata".
                        if (hashValue == null || !hashValue.equals("InitialDependentDB")) {
                            // Handle Updating Dependent DB when we need to update the dependent DB via Delta updates
                            MdHashRepo mdHashRepo = new MdHashRepo();
                            mdHashRepo.insertOrUpdateMdhash("dependantfielddata", hashValue, -1);
                            mdHashRepo.flushRows();
                            mdHashRepo.close();
                            // Delta values are applied only when the server version is at least
                            // 16.9; for example, a server at 16.8 still gets its hash stored but
                            // no delta update.
                            if (IQUtils.GetServerVersionAsDouble() >= 16.9f) {
                                DependentDBUpdateManagerRepo dependentDBUpdateManagerRepo = new DependentDBUpdateManagerRepo();
                                dependentDBUpdateManagerRepo.updateDeltaValuesToDependentDB();
                            }
                        } else {
                            // For the initial database no mdhash row is written; only the DB info
                            // is updated, under the same version threshold.
                            if (IQUtils.GetServerVersionAsDouble() >= 16.9f) {
                                DependentDBUpdateManagerRepo dependentDBUpdateManagerRepo = new DependentDBUpdateManagerRepo();
                                dependentDBUpdateManagerRepo.updatedependentDBInfo();
                            }
                        }
                        // The completed event is sent only if every step above succeeded. After an
                        // IOException, a failed event is sent instead.
                        fireDeviceEventService(hashValue, "DownloadCompleted", dataRecieved);
                    } catch (IOException ioEx) {
                        // Only IOException is caught here, and it sends a failed event with zero
                        // bytes.
                        Log.d(TAG + " error :", ioEx.getMessage());
                        fireDeviceEventService(hashValue, "DownloadFailed", 0);
                    }
                }
            });
        } catch (Exception ex) {
            // Errors from building the URL or creating the file are only logged; no failure event
            // is sent from here.
            Log.e(TAG, "Exception", ex);
        }
    }

    private void fireDeviceEventService(String hashValue, String eventName, long recievedBytes) {
        // Example: "InitialDependentDB" becomes mInitialDependentDB_UUID, while any other hash,
        // null included, is passed through unchanged.
        if (hashValue != null && hashValue.equals("InitialDependentDB")) {
            hashValue = mInitialDependentDB_UUID;
        }
        // Every event uses the same fixed type code, and the byte count is zero except on
        // completion, where it is the compressed file length.
        BackgroundDeviceEventService.sendTimeSyncEvent(9, eventName, hashValue, recievedBytes);
    }

    /**
     * Static, so it is shared across service instances; it is set before the request and cleared
     * in every callback and in the catch block.
     */
    static boolean isDownloadingMdData;

    private void handleActionDependantData(final String hashValue) {
        try {
            // While a request is pending, a second call returns at once without sending a request
            // or any event.
            if (isDownloadingMdData)
                return;
            final String url = Configuration.ApiEndPoints.apiToSyncDependantFieldsData(hashValue);
            Log.d("pull service ++++ ", String.format("download  file md data  %s", hashValue));
            final DependantFieldRepo depRepo = new DependantFieldRepo();
            // The flag is set only after the URL and repository were created; if anything before
            // or after throws, the catch block clears it.
            isDownloadingMdData = true;
            AnyConnectRestClient.get(url, null, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    super.onSuccess(statusCode, headers, result);
                    try {
                        // Tables are cleared and data imported only for status 200 with a
                        // non-empty object; an empty object leaves the existing data in place.
                        if (statusCode == 200) {
                            if (result.length() > 0) {
                                Log.d("pull service ++++ ", String.format("download success for  file md data  %s", hashValue));
                                depRepo.cleanupTables();
                                DependantFieldService.importUpdateData(result);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception", ex);
                    } finally {
                        // Cleared in finally so that a failed import still lets later requests
                        // run.
                        isDownloadingMdData = false;
                    }
                }

                // Each of the three failure overloads only clears the flag, whatever the error
                // body type, so the next request is not blocked.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject error) {
                    isDownloadingMdData = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String s, Throwable t) {
                    isDownloadingMdData = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray error) {
                    isDownloadingMdData = false;
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            isDownloadingMdData = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
