/*
 * Queues a job carrying an isUpdate flag, and when it runs it posts the data source ids chosen by
 * that flag to the "datasource" endpoint and saves the response as a temporary zip. On success the
 * zip is extracted into the current zone's data source folder, the map returned by extraction is
 * handed to the repository to update the data sources, and the zip is deleted. Failures at any
 * step are only logged, and no event or retry follows.
 */
package com.weltavia.iqmobile.core;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.DataSourceRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Map;

import org.apache.cordova.LOG;

public class PullServiceDownloadDataSource extends JobIntentService {
    public static final String TAG = "PullServiceDownloadDataSource";
    private static final String ACTION_DOWNLOAD_DATASOURCE = "com.weltavia.iqmobile.core.PullServiceDownloadDataSource";
    private static final String EXTRA_PARAM_ISUPDATE = "com.weltavia.iqmobile.core.extra.isupdate";

    public static void startActionDownloadDataSource(Context context, boolean isUpdate) {
        Intent intent = new Intent(context, PullServiceDownloadDataSource.class);
        intent.setAction(ACTION_DOWNLOAD_DATASOURCE);
        intent.putExtra(EXTRA_PARAM_ISUPDATE, isUpdate);
        PullServiceDownloadDataSource.enqueueWork(context, PullServiceDownloadDataSource.class, Constants.JOB_ID_PULL_DATASOURCE, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Log.d("pull service ++++ ", action);
            if (ACTION_DOWNLOAD_DATASOURCE.equals(action)) {
                // A missing extra is read as false.
                boolean isUpdate = intent.getBooleanExtra(EXTRA_PARAM_ISUPDATE, false);
                downloadDataSources(isUpdate);
            }
        }
    }

    private void downloadDataSources(boolean isUpdate) {
        try {
            final String url = Configuration.ApiEndPoints.buildUrl("datasource");
            final File file = new File(Configuration.getCurrentZoneTempDataSourceZipFile());
            final String destDataSourceFolder = Configuration.getCurrentZoneDataSourceFolder();
            DataSourceRepo dataSourceRepo = new DataSourceRepo();
            // One repository instance builds the request body from isUpdate, and a separate
            // instance in the success callback applies the result.
            AnyConnectRestClient.postJson(url, dataSourceRepo.getDataSourceIds(isUpdate), null, new FileAsyncHttpResponseHandler(file) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // The downloaded file is left in place on failure.
                    LOG.e(TAG, "Failed to download data source zip file");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    try {
                        // unzip the data source file and update the data sources
                        Map<String, String> fileUtDateMap = IQUtils.extractZipFile(file.getAbsolutePath(), destDataSourceFolder);
                        DataSourceRepo dataSourceRepo = new DataSourceRepo();
                        dataSourceRepo.updateDataSource(fileUtDateMap);
                        // delete data source zip file
                        if (file.exists()) {
                            file.delete();
                            LOG.d(TAG, "data source zip file deleted");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception", ex);
                    }
                }
            });
        } catch (Exception ex) {
            // This catches errors raised while building the URL or reading the data source ids,
            // before any request is sent.
            Log.e(TAG, "Exception", ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
