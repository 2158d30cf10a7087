package com.weltavia.iqmobile.core;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PullServiceUsers extends JobIntentService {

    // Actions to be done...
    private static final String ACTION_DOWNLOAD_USERS = "com.weltavia.iqmobile.core.PullServiceUsers";

    // Parameters to be passed into the service...
    private static final String EXTRA_PARAM_IDS = "com.weltavia.iqmobile.core.extra.ids";

    public PullServiceUsers() {
        super();
    }

    /**
     * Starts this service to perform action downloadNextPage users with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see JobIntentService
     */
    public static void startActionDownloadUsers(Context context, String param) {
        Intent intent = new Intent(context, PullServiceUsers.class);
        intent.setAction(PullServiceUsers.ACTION_DOWNLOAD_USERS);
        intent.putExtra(PullServiceUsers.EXTRA_PARAM_IDS, param);
        // Job id 1011 keeps this work separate from the ids used by the other pull services.
        enqueueWork(context, PullServiceUsers.class, Constants.JOB_ID_PULLSERVICEUSERS, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Log.d("pull service ++++ ", action);
            // Any other action is ignored.
            if (ACTION_DOWNLOAD_USERS.equals(action)) {
                final String param = intent.getStringExtra(EXTRA_PARAM_IDS);
                handleActionDownloadUsers(param);
            }
        }
    }

    /**
     * Handle action downloadNextPage users in the provided background thread with the provided
     * parameters.
     */
    private void handleActionDownloadUsers(String users) {
        // The extra must be a decimal int string. Null or any other text makes parseInt throw
        // NumberFormatException, which is not caught here.
        int modTime = Integer.parseInt(users);
        SyncUsersFromServer executor = new SyncUsersFromServer();
        executor.SyncUsers(modTime, getApplicationContext());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
