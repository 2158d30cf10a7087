/*
 * Downloads SQL update commands for a build range from the server and runs them against the
 * current zone database. runScript starts a background thread that calls getSQLScripts. That
 * method's HTTP callback parses the JSON array into DDLScriptList with PareseScriptResponse, then
 * runs every command through executeCommands. The database is opened once in the constructor and
 * closed by whichever callback finishes the request, so each instance serves a single run.
 */
package com.weltavia.UpdateScripts;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.UpdateScripts.ViewModel.RegisteredScript;
import com.weltavia.UpdateScripts.ViewModel.SQLScripts;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DDLScriptBase extends ScriptRunnerBase {

    public static final String TAG = "DDLScriptBase";

    /**
     * Read-write connection opened by the constructor and closed in every response callback;
     * nothing reopens it, so an instance cannot be reused after its request completes.
     */
    private SQLiteDatabase mSQLiteDatabase;
    /**
     * Null until a status-200 response is parsed; afterwards holds one entry per response element,
     * in response order.
     */
    private ArrayList<SQLScripts> DDLScriptList;

    public DDLScriptBase() {
        // Opening at construction means the zone database file must already be openable before any
        // script object is built; SQLiteDatabase.openDatabase throws when it cannot open the file.
        this.mSQLiteDatabase = SQLiteDatabase.openDatabase(Configuration.getCurrentZoneDatabaseFile(), null, SQLiteDatabase.OPEN_READWRITE);
    }
    @Override
    public void runScript(final RegisteredScript script, final int fromBuildVersion) {

        // The request starts on a new thread so the caller returns at once; exceptions raised
        // while building the request are logged here and not passed back to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getSQLScripts(String.valueOf(fromBuildVersion), script.getToBuild());

                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
            }
        }).start();
    }


    public void getSQLScripts(String strFromBuild, String strToBuild) throws Exception {

        // Example: with the base URL from buildUrl("UpdateScripts"), from build 165 and target
        // build 170 give "<base>/165/170".
        String extendedUrl = String.format("%s/%s/%s",
                Configuration.ApiEndPoints.buildUrl("UpdateScripts"),
                strFromBuild,
                strToBuild);

        AnyConnectRestClient.get(extendedUrl, null, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                // Only status 200 leads to parsing and execution; any other success code goes
                // straight to closing the database.
                if (statusCode == 200) {
                    try {
                        if (response.length() > 0) {
                            // An empty array skips parsing and execution but still reaches the
                            // close below.
                            PareseScriptResponse(response);

                            if(DDLScriptList!=null && DDLScriptList.size()>0)
                            {
                                executeCommands();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }
                }
                // Closed after execution whatever the status or contents, matching the close in
                // each onFailure overload.
                mSQLiteDatabase.close();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Log.e(TAG, "Failed to load update scripts, status " + statusCode, throwable);
                mSQLiteDatabase.close();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "Failed to load update scripts, status " + statusCode, throwable);
                mSQLiteDatabase.close();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "Failed to load update scripts, status " + statusCode, throwable);
                mSQLiteDatabase.close();
            }
        });

    }

    /**
     * Builds a fresh DDLScriptList from the response, replacing any earlier list. Each element is
     * expected to be an object with a "build" string and a "commands" array. An element that fails
     * to parse is logged and still added, keeping whatever fields were set before the error.
     */
    private void PareseScriptResponse(JSONArray response) {
        DDLScriptList = new ArrayList<>();
        int responseSize = response.length();
        for (int index = 0; index < responseSize; index++) {
            SQLScripts objSqlScripts = new SQLScripts();

            try {

                JSONObject jsonObj = response.getJSONObject(index);
                objSqlScripts.setBuild(jsonObj.getString("build"));
                objSqlScripts.setmScriptsesList(jsonObj.getJSONArray("commands"));

            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }

            DDLScriptList.add(objSqlScripts);
        }

    }

    public void executeCommands() {
        // Runs commands in response order, element by element and then command by command, with no
        // enclosing transaction, so commands that succeed stay applied when later ones fail.
        for (int index = 0; index < DDLScriptList.size(); index++) {

            JSONArray jArrsqlCommands = DDLScriptList.get(index).getmScriptsesList();

            for (int j = 0; j < jArrsqlCommands.length(); j++) {
                String strSQLCommands;
                // The outer catch handles failure to read the command text and the inner one
                // failure to execute it; either kind of error skips only that command and the loop
                // moves on to the next.
                try {
                    strSQLCommands = jArrsqlCommands.getString(j);


                    try {
                        // A failing statement is logged at debug level and execution continues
                        // with the next command.
                        mSQLiteDatabase.execSQL(strSQLCommands);
                    } catch (SQLException e) {
                        Log.d(TAG, e.getMessage());
                    }

                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
    }
}
