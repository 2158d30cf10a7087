/*
 * Fetches the status of queued sync transactions from the server and applies it locally. The
 * static starter only hands off to PullServiceTransactionStatus. SyncTransactionStatus posts the
 * given JSON array to the status endpoint with the current zone's session id. On success it
 * updates operations, resets sync progress, reports success, and then syncs pending changes from
 * the same response. Every failure path ends in callBack.onFailed with a null first argument.
 */
package com.weltavia.iqmobile.core;

import android.content.Context;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.BBPendingChangesRepo;
import com.weltavia.dal.OperationsRepo;
import com.weltavia.dal.SyncQueueRepo;
import com.weltavia.iqmobile.ExecutionCallback;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTransactionStatusFromServer {

    public static void startIntentService(Context context)
    {
        PullServiceTransactionStatus.startActionDownloadTransactionStatus(context);

    }

    private static final String TAG = "SyncTransactionStatusFromServer";
    private static final String TRANSACTION_STATUS = "TransactionStatus";

    /**
     * params is sent as the request body in string form. context is used only by the
     * pending-changes step.
     */
    public void SyncTransactionStatus(JSONArray params, final Context context, final ExecutionCallback callBack)
    {
        try {
            // The session id comes from Configuration.getCurrentZoneData(), so a zone must be
            // current before this is called.
            String url = "iqmobile/syncqueue/gettransactionstatus?sessionid="
                    + Configuration.getCurrentZoneData().getSession();

            Log.d("pull_service_txtstatus", " url=" + url);
            Log.d("pull_service_txtstatus", "params = " + params.toString());

            AnyConnectRestClient.postJson(url, params.toString(), null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject rawJsonResponse) {
                    super.onSuccess(statusCode, headers, rawJsonResponse);
                    // These three steps share one try block: if updateOperations throws, the
                    // callback gets onFailed and never onSuccess.
                    try {
                        OperationsRepo operationsRepo = new OperationsRepo();
                        operationsRepo.updateOperations(rawJsonResponse);

                        // Listeners are notified with a null item and progress 0.0 once operations
                        // are updated.
                        SyncQueueRepo.notifySyncProgress(null, 0.0F);

                        callBack.onSuccess(null);

                    } catch (Throwable ex) {
                        Log.e(TAG, "Throwable", ex);
                        callBack.onFailed(null, ex);
                    }

                    // This step runs in its own try after the callback, so pending changes are
                    // synced even when the operations step failed. Its errors are only logged and
                    // never reach callBack.
                    try {
                        BBPendingChangesRepo pendingChangesRepo = new BBPendingChangesRepo();
                        pendingChangesRepo.syncFromTransactions(rawJsonResponse, context);
                    } catch (Throwable ex) {
                        Log.e(TAG, "Throwable", ex);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, error, errorResponse);
                    // A null error body is logged as an empty string.
                    final String strResponse = (errorResponse != null) ? errorResponse.toString() : "";
                    Log.e("pull service +++", "failed to download transaction status failure " + strResponse, error);
                    callBack.onFailed(null, error);
                }

                // This overload and the one below cover JSON-object and plain-string error bodies;
                // like the array case, each ends in onFailed.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, error, errorResponse);
                    final String strResponse = (errorResponse != null) ? errorResponse.toString() : "";
                    Log.e("pull service +++", "failed to download transaction status failure " + strResponse, error);
                    callBack.onFailed(null, error);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable error) {
                    super.onFailure(statusCode, headers, errorResponse, error);
                    Log.e("pull service +++", "failed to download transaction status failure " + errorResponse, error);
                    callBack.onFailed(null, error);
                }
            });
        } catch (Exception ex) {
            // Errors thrown while building or sending the request are reported the same way as
            // HTTP failures.
            Log.e("pull service +++", "failed to download transaction status failure exception " + ex.getMessage(), ex);
            Log.e(TAG, "Exception", ex);
            callBack.onFailed(null, ex);
        }
    }
}
