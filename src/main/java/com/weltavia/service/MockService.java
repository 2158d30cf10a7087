/*
 * Supplies initial data by parsing the bundled asset data/sample.json into one JSONObject.
 */
package com.weltavia.service;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class MockService implements ClientService {
    @Override
    public JSONObject getInitialData(Activity activity) throws Exception {
        return getJsonObjectFromFile(activity);
    }

    private static JSONObject getJsonObjectFromFile(Activity act) throws Exception{
        AssetManager am = act.getAssets();
        InputStream is = am.open("data/sample.json");

        String jsonString;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without newlines, which leaves parsing unaffected, since JSON
            // treats line breaks as whitespace and string literals cannot contain raw ones.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            jsonString = sb.toString();
        }
        finally {
            // The asset stream is closed even if reading fails; a missing asset makes open throw
            // before this block runs.
            is.close();
        }

        JSONObject jsonRootObject = new JSONObject(jsonString);

        return jsonRootObject;
    }
}
