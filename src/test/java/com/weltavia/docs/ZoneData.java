package com.weltavia.docs;

import com.weltavia.host.ZoneServerProcess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A test's edits of the stand-in zone server's data file, as a user edits theirs. */
final class ZoneData {

    private ZoneData() {
    }

    /** Adds rows (JSON objects) to a table under "tables". */
    static void rows(String table, String... rows) throws Exception {
        ZoneServerProcess.change(data -> {
            try {
                JSONObject tables = data.getJSONObject("tables");
                JSONArray list = tables.optJSONArray(table);
                if (list == null) {
                    list = new JSONArray();
                    tables.put(table, list);
                }
                for (String row : rows) {
                    list.put(new JSONObject(row));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Sets one entry of a keyed section (files, dataSets, ...) or, with a null key, the section itself. */
    static void section(String section, String key, String json) throws Exception {
        ZoneServerProcess.change(data -> {
            try {
                Object value = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
                if (key == null) {
                    data.put(section, value);
                } else {
                    JSONObject s = data.optJSONObject(section);
                    if (s == null) {
                        s = new JSONObject();
                        data.put(section, s);
                    }
                    s.put(key, value);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }
}
