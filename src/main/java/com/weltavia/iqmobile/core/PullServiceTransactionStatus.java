/*
 * Polls the server for the status of pending operations' transactions through a loop of delayed
 * background jobs. startActionDownloadTransactionStatus checks connectivity and enqueues a job
 * three seconds later. The job reads pending transaction ids from the repository and passes them
 * to SyncTransactionStatusFromServer. Success resets the static try counter and schedules the next
 * poll. Failure schedules one only while fewer than five consecutive attempts have failed, and an
 * empty id list ends the loop.
 */
package com.weltavia.iqmobile.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;

import androidx.core.app.JobIntentService;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.OperationsRepo;
import com.weltavia.iqmobile.ExecutionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PullServiceTransactionStatus extends JobIntentService {

    private static final String ACTION_DOWNLOAD_TRANSACTION_STATUS = "com.weltavia.iqmobile.core.PullServiceTransactionStatus";

    /**
     * Counts attempts since the last success. It is raised before each sync and reset to zero by a
     * successful one.
     */
    private static volatile int numberOfTries = 0;

    public PullServiceTransactionStatus() {
        super();
    }

    /**
     * Starts this service to perform action Download Transaction Status with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     */
    public static void startActionDownloadTransactionStatus(final Context context) {
        // When offline nothing is scheduled, so polling stops until this is called again.
        if (!NetworkUtils.isConnected()) {
            return;
        }
        // The main-looper Handler delays the enqueue by three seconds, spacing out successive
        // polls.
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PullServiceTransactionStatus.class);
                intent.setAction(PullServiceTransactionStatus.ACTION_DOWNLOAD_TRANSACTION_STATUS);
                enqueueWork(context, PullServiceTransactionStatus.class, Constants.JOB_ID_PULL_TRANSACTIONSTATUS, intent);
            }
        }, 3000); // 3 sec delay
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        if (intent != null) {
            final String action = intent.getAction();
            Log.d("txn service ++++ ", action);
            if (ACTION_DOWNLOAD_TRANSACTION_STATUS.equals(action)) {
                handleActionDownloadTransactionStatus();
                return;
            }
        }
    }

    /**
     * Handle action Download Transaction Status in the  provided background thread with the provided
     * parameters.
     */
    private void handleActionDownloadTransactionStatus() {
        Log.d("IQSYNC_STATUS", "txn handleActionDownloadTransactionStatus");
        downloadTransactionStatus();
    }

    private void downloadTransactionStatus() {
        Log.d("IQSYNC_STATUS", "downloadTransactionStatus");
        OperationsRepo operationsRepo = new OperationsRepo();

        final JSONArray transactionIds = operationsRepo.getTransactionIdsOfPendingItems();

        // No pending ids means no request and no reschedule.
        if(transactionIds != null && transactionIds.length() > 0) {
            SyncTransactionStatusFromServer executor = new SyncTransactionStatusFromServer();
            // Incremented before the call. After five failures in a row the count is 5, and
            // onFailed stops rescheduling.
            numberOfTries ++;
            final Context context = getApplicationContext();
            Log.d("IQSYNC_STATUS", "downloadTransactionStatus > 0");
            executor.SyncTransactionStatus(transactionIds, context, new ExecutionCallback() {
                @Override
                public void onSuccess(JSONObject responseObj) {
                    numberOfTries = 0;
                    // Each success queues the next poll, so polling continues while pending ids
                    // remain.
                    startActionDownloadTransactionStatus(context);
                }

                @Override
                public void onFailed(JSONObject responseObj, Throwable ex) {
                    if (numberOfTries < 5) {
                        startActionDownloadTransactionStatus(context);
                    }
                }
            });
        }
    }
}
