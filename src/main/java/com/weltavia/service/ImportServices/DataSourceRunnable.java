/*
 * Imports data sources from a JSON array and then, if the array is non-empty, starts the data
 * source download. The repository is flushed and closed in finally. If the import throws, run logs
 * the error and the download is not started.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.DataSourceRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.core.PullServiceDownloadDataSource;
import com.weltavia.servermodel.DataSource;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceRunnable extends BaseRunnable {

    public static final String TAG = "DataSourceRunnable";
    JSONArray itemNode = null;

    public DataSourceRunnable(JSONArray node) {
        this.itemNode = node;
    }

    @Override
    public void run() {
        try {
            importUpdatedDataSource();
            downloadDataSourceFiles();
        } catch (JSONException | IOException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    private void importUpdatedDataSource() throws JSONException, IOException {
        DataSourceRepo dataSourceRepo = new DataSourceRepo();
        try {
            for (int i = 0; i < itemNode.length(); i++) {
                JSONObject mJsonObject = itemNode.getJSONObject(i);
                // Entries with a missing or null "id" are skipped. The id is read as a string, and
                // "name" is required.
                if (!mJsonObject.isNull("id")) {
                    DataSource dataSource = new DataSource();
                    dataSource.setId(mJsonObject.getString("id"));
                    dataSource.setName(mJsonObject.getString("name"));
                    dataSourceRepo.addDataSource(dataSource);
                }
            }
        } finally {
            dataSourceRepo.flushRows();
            dataSourceRepo.close();
        }
    }


    private void downloadDataSourceFiles() {
        // The download is triggered by the array's length alone, so it starts even when no entry
        // had an id, and an empty array starts none.
        if (itemNode.length() > 0) {
            PullServiceDownloadDataSource.startActionDownloadDataSource(IQMobile.appMobile, false);
        }
    }
}
