/*
 * Uploads pending item operations to the server and deletes them locally once the server accepts
 * them. executeCommand queries operations whose serverstatus is dirty or requires resolution,
 * builds one JSON request per run of rows sharing an itemid, and passes each to postOperations.
 * The HTTP callbacks run later, so SUCCESS is returned once all requests are sent, whatever their
 * outcome.
 */
package com.weltavia.service.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.OperationsRepo;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessItemOperations extends BaseTask {

    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        param.getData();
        ExecutionResult<String> result = new ExecutionResult<>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        // SQLite allows GROUP BY without aggregates and returns one row per itemid, so each item
        // yields a single row and each request below carries one operation.
        String sql =
                "SELECT itemid, operation, json " +
                " FROM operations " +
                " WHERE serverstatus = " + Constants.SyncOperationStatus.IsDirty.getValue() +
                        " OR serverstatus = " + Constants.SyncOperationStatus.RequiresResolution.getValue() +
                " GROUP BY itemid";


        OperationsRepo repo = new OperationsRepo();
        SQLiteDatabase db = repo.getReadableDb();
        Cursor cursor = db.rawQuery(sql, null);

        // Having no pending operations still counts as SUCCESS.
        if(!cursor.moveToFirst()){
            result.setStatus(ExecutionStatus.SUCCESS);
            return result;
        }

        boolean resultSetResult = false;
        do{
            int itemId = cursor.getInt(0);

            JSONObject operationsData = new JSONObject();

            operationsData.put("UserId", AppUser.getCurrentUser().getUserId());
            // Every request carries the current user's id and a fixed DeviceId of 1.
            operationsData.put("DeviceId", 1);
            JSONArray jsonArray = new JSONArray();

            // Collect all consecutive rows of the same item into one request
            do {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ObjectId", itemId);
                jsonObject.put("Operation", cursor.getString(1));
                jsonObject.put("Data", cursor.getString(2));

                jsonArray.put(jsonObject);
                operationsData.put("Operations", jsonArray);
                // moveToNext is evaluated before the item comparison, and the && keeps the cursor
                // from being read once it has run past the last row; the same flag ends the outer
                // loop.
                resultSetResult = cursor.moveToNext();
            }while(resultSetResult && itemId == cursor.getInt(0));

            // The inner loop has already moved the cursor to the next item's first row, so the
            // outer loop starts the next request there.
            postOperations(this, operationsData);

        }while(resultSetResult);

        result.setStatus(ExecutionStatus.SUCCESS);

        return result;
    }

    void postOperations(BaseTask task, final JSONObject operationsData){
        try {
            // Requests are posted one per item, without waiting on earlier ones.
            AnyConnectRestClient.postJson(Configuration.ApiEndPoints.apiToSyncOperations(), operationsData, null, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // If the operations were uploaded successfully...
                            try {
                                // ...delete them from the local DB
                                JSONArray operationsArray = operationsData.getJSONArray("Operations");
                                for (int i = 0; i < operationsArray.length(); i++) {
                                    // On success deleteOperation is called with each ObjectId in
                                    // the request, as a string.
                                    new OperationsRepo().deleteOperation(operationsArray.getJSONObject(i).getString("ObjectId"));
                                }
                            }
                            catch (Exception e) {
                                Log.e("ProcessItemOperations", "Exception",e);
                            }
                        }

                        // The failure handlers only defer to the base handler, so rejected
                        // operations stay in the table and are selected again on the next run
                        // while their status is unchanged.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                        }
                    });
        }catch(Exception ex){
            // Exceptions from building or starting the request are logged, not rethrown, so the
            // remaining items are still posted.
            Log.e("ProcessItemOperations", "Exception",ex);
        }
    }
}
