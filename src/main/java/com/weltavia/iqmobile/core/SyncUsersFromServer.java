/*
 * Downloads users from the server in pages of up to 500 and stores each one through UserRepo.
 * SyncUsers requests a page for the given running count of users already fetched. When a page
 * comes back full, it starts another run through PullServiceUsers with the count advanced by the
 * page size. Requests stop once the count reaches 2000. Failures are only logged and nothing is
 * reported to the caller.
 */
package com.weltavia.iqmobile.core;

import android.content.Context;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.UserRepo;
import com.weltavia.servermodel.User;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUsersFromServer {

    /**
     * The count is passed on as its decimal string.
     */
    public static void startIntentService(Context context, int numOfUsers)
    {

        PullServiceUsers.startActionDownloadUsers(context, String.format("%d", numOfUsers));

    }

    /**
     * Page size sent to apiToSyncUsers; a page of this length or more is taken to mean more users
     * may remain.
     */
    private final int MAXRECORDSTOPULL = 500;

    public SyncUsersFromServer() {
    }

    public void SyncUsers(int numofUsers, final Context context)
    {
        // This caps paging. Starting at 0 with full pages, runs fetch at counts 0, 500, 1000 and
        // 1500, and the run started at 2000 returns at once.
        if (numofUsers >= 2000) {
            return;
        }
        try {
            String url = Configuration.ApiEndPoints.apiToSyncUsers(numofUsers, MAXRECORDSTOPULL);

            Log.d("pull service +++", "download users url=" + url);

            AnyConnectRestClient.get(url, null, null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    // The length is read before parsing, so the paging check still runs if a
                    // record fails to parse.
                    int iLengthOfUsers = response.length();
                    try {
                        int length = response.length();
                        // A JSONException on any record ends the loop. Earlier records have
                        // already gone to addUser, and later ones in the page are skipped.
                        for (int i = 0; i < length; i++) {
                            JSONObject userJsonObject = response.getJSONObject(i);

                            User user = new User();
                            // The keys id, globalId, lastName and firstName are all required; a
                            // missing key throws JSONException.
                            user.setId(userJsonObject.getInt("id"));
                            user.setGlobalId(userJsonObject.getString("globalId"));
                            user.setLastName(userJsonObject.getString("lastName"));
                            user.setFirstName(userJsonObject.getString("firstName"));

                            UserRepo userRepo = new UserRepo();
                            userRepo.addUser(user);
                        }
                    } catch (JSONException ex) {
                        Log.e("pull service +++", "failed to download users" + ex.getMessage(), ex);
                    }

                    // a full page means more users may remain on the server
                    if (iLengthOfUsers > 0) {
                        // Example: a count of 500 with a 500-record page starts the next run at
                        // 1000, while a 320-record page ends paging.
                        if (iLengthOfUsers >= MAXRECORDSTOPULL) {
                            SyncUsersFromServer.startIntentService(context, numofUsers + iLengthOfUsers);
                        }
                    }
                }

                // A string response stores no users and starts no further page.
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("pull service +++", "failed to download users failure " + throwable.getMessage(), throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("pull service +++", "failed to download users failure " + throwable.getMessage(), throwable);
                }


            });

        } catch (Exception ex) {
            Log.e("pull service +++", "failed to download users failure exception " + ex.getMessage(), ex);
        }
    }
}
