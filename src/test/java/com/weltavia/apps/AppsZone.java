package com.weltavia.apps;

import static org.junit.Assert.assertEquals;

import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.SyncHistoryRepo;
import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;

/**
 * The zone data and the page's side for the tests of the zone's data through the AnyConnect plugin:
 * rows a user adds to the stand-in server's data file, the sign-in with the page's load report that
 * starts the smart-item sync, and plugin calls as the page makes them.
 */
final class AppsZone {

    private AppsZone() {
    }

    /** The unique id of an example smart item with the given object id. */
    static String item(int objectId) {
        return String.format("9C0D1E2F-0004-4A1B-8C2D-%012d", objectId);
    }

    /** A smart item of the Inspections app in the Bridge inspections instance (folder 201). */
    static JSONObject smartItem(int objectId, String name) throws JSONException {
        return new JSONObject().put("id", item(objectId)).put("objectid", objectId).put("name", name)
                .put("description", name + " notes").put("stage", "Open").put("createdby", 26)
                .put("createddate", 1704153600000L + objectId).put("modifiedby", 26).put("modifieddate", 1704153600000L + objectId)
                .put("parent", "201").put("smartapp", 101).put("path", "/Main Street Bridge/Inspections")
                .put("issubitem", 0).put("itemtype", 0).put("version", 1).put("mainitemid", item(objectId))
                .put("data", new JSONObject().put("systemData", new JSONObject().put("name", name).put("smartAppId", 101)
                        .put("smartAppInstanceId", "201")).put("metaData", new JSONObject()));
    }

    /** Adds rows to a table of the data file, each row once, as a user edits the file. */
    static void addRows(String table, JSONObject... rows) throws Exception {
        ZoneServerProcess.change(data -> {
            try {
                JSONObject tables = data.getJSONObject("tables");
                JSONArray have = tables.optJSONArray(table);
                if (have == null) {
                    have = new JSONArray();
                    tables.put(table, have);
                }
                for (JSONObject row : rows) {
                    boolean present = false;
                    for (int i = 0; i < have.length() && !present; i++) {
                        present = have.getJSONObject(i).toString().equals(row.toString());
                    }
                    if (!present) {
                        have.put(row);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Takes rows out of a table of the data file again. */
    static void removeRows(String table, JSONObject... rows) throws Exception {
        ZoneServerProcess.change(data -> {
            try {
                JSONArray have = data.getJSONObject("tables").getJSONArray(table);
                for (JSONObject row : rows) {
                    for (int i = have.length() - 1; i >= 0; i--) {
                        if (have.getJSONObject(i).toString().equals(row.toString())) {
                            have.remove(i);
                        }
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Signs in, then reports the zone's web app as loaded as its page does (onAppLoadState cache
     * started, then stopped), which starts the smart-item sync; waits until the given item is
     * on the device and the sync's merge has ended.
     */
    static SignedIn signIn(String syncedItem) throws Exception {
        SignedIn s = new SignedIn();
        for (int i = 0; i < 240; i++) {
            if (i % 40 == 0) {
                // each load of the home screen reports it again; a busy sync drops a trigger
                call(s, "onAppLoadState", "[{\"State\":1}]");
                call(s, "onAppLoadState", "[{\"State\":0}]");
            }
            JSONObject status = call(s, "getSmartItemCurrentStatus", "[{\"SmartItemId\":\"" + syncedItem + "\"}]");
            // and the merge has ended (it clears the pending smart-item request last), so no sync
            // of this test is left running into the next test of its class
            if (status.getJSONObject("data").getBoolean("itemExists")
                    && SyncHistoryRepo.getLastDeviceSyncTime(Constants.DeviceSyncRequest.SMARTITEMDB.getRequestId()) == null) {
                return s;
            }
            s.host.pump(Duration.ofMillis(500));
        }
        throw new IllegalStateException("the smart items were not synced:\n" + s.screen);
    }

    /** One AnyConnect call as the page makes it; the answer the page receives. */
    static JSONObject call(SignedIn s, String action, String args) throws Exception {
        return s.answer("AnyConnect", action, args);
    }

    /** One AnyConnect call that must succeed; its answer. */
    static JSONObject ok(SignedIn s, String action, String args) throws Exception {
        JSONObject answer = call(s, action, args);
        assertEquals(action + ": " + answer, "SUCCESS", answer.optString("status"));
        return answer;
    }
}
