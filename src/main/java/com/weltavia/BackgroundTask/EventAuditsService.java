package com.weltavia.BackgroundTask;

import com.weltavia.DeviceEventTracking.AnyConnectDeviceManagerConstants;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.EventAuditsRepo;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.Configuration;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Uploads the event audits stored in the eventaudits table to the zone server, oldest first, in
 * batches. A batch is deleted locally only after the server accepted it; after a failure the rest
 * stays for the next start. Starts run one after another on a single worker thread, so the same
 * rows are never sent twice at once.
 */
public class EventAuditsService {
    private static final String TAG = "EventAuditsService";
    private static final int BATCH_SIZE = 50;
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    public static void startEventAuditsService() {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                uploadEventAudits();
            }
        });
    }

    private static void uploadEventAudits() {
        final EventAuditsRepo repo = new EventAuditsRepo();
        boolean sent = true;
        while (sent) {
            AppUser user = AppUser.getCurrentUser();
            if (user == null || !NetworkUtils.isConnected() || repo.getReadableDb() == null) {
                return;
            }
            final JSONArray audits = repo.getItemOperationData(BATCH_SIZE);
            if (audits.length() == 0) {
                return;
            }
            final boolean[] accepted = {false};
            try {
                // SyncService blocks until the handler has run.
                Configuration.SyncService.postJson(AnyConnectDeviceManagerConstants.EVENT_AUDITS_PATH + user.getSessionId(),
                        audits, new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                accepted[0] = true;
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Log.e(TAG, "Event audit upload failed (" + statusCode + ")", throwable);
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            sent = accepted[0];
            if (sent) {
                repo.deleteItemOperationData(audits.length());
            }
        }
    }
}
