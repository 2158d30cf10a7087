/*
 * Runs a delete request chosen by a case-insensitive operation name. "deleteattachments" and
 * "deletesmartitems" both delete the repository items whose ids are listed in data.args[0].ids.
 * Any other non-null operation deletes nothing yet still reports success with an empty
 * BBDeleteResultInfo. A null operation goes to the error callback with "invalid arguments".
 * Exceptions are logged and sent to the error callback instead of the result callback.
 */
package com.weltavia.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.BBItemsRepo;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBDeleteCall {
    public void execute(String operation, JSONObject data, BBDeleteResult result, BBErrorResult errResult) {
        String opLower;
        try {
            if (operation != null) {
                opLower = operation.toLowerCase();
                switch (opLower) {
                    case "deleteattachments":
                    case "deletesmartitems":
                        deleteSmartItems(data);
                        break;
                }
                // This point is reached for every non-null operation, including unrecognized ones,
                // so success does not mean anything was deleted.
                BBDeleteResultInfo info = new BBDeleteResultInfo();
                result.execute(info);
            } else {
                errResult.execute("err", "invalid arguments");
            }
        } catch (JSONException e) {
            Log.e("BBDeleteCall", e.getMessage());
            errResult.execute("BBDeleteCall", e.getMessage());
        } catch (Exception ex) {
            Log.e("BBDeleteCall","execute",ex);
            errResult.execute("BBDeleteCall", ex.toString());
        }
    }

    private void deleteSmartItems(JSONObject data) throws JSONException {
        Collection<String> ids = getIds(data);
        // An empty id list or a null one skips the repository call entirely.
        if (ids != null && !ids.isEmpty())
            new BBItemsRepo().delete(ids);
    }

    /**
     * For {"args":[{"ids":["a","b"]}]}, this returns ["a","b"]; an empty "args" array returns
     * null, and a missing key makes org.json throw JSONException, which execute reports.
     */
    private Collection<String> getIds(JSONObject obj) throws JSONException {
        JSONArray args = obj.getJSONArray("args");

        if (args != null && args.length() > 0) {
            JSONObject objArg = args.getJSONObject(0);

            if (objArg != null) {
                JSONArray ids = objArg.getJSONArray("ids");

                if (ids != null) {
                    Collection<String> list = new ArrayList<String>();
                    for (int i = 0; i < ids.length(); i++) {
                        list.add(ids.getString(i));
                    }
                    return list;
                }
            }
        }

        return null;
    }
}
