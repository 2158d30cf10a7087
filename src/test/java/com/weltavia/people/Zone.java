package com.weltavia.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;

/**
 * The start of the people jobs' tests: the rows a user adds to the zone's data file, the sign-in,
 * the page's "cache stopped" load state (which starts the smart-item sync) and the wait for the
 * zone's smart items; then plugin calls as the page makes them.
 */
final class Zone {

    /** The example zone's "Deck inspection" item (smart app Inspections, project 301). */
    static final String DECK = "9C0D1E2F-0004-4A1B-8C2D-000000005001";
    /** The example zone's "Bearing check" item. */
    static final String BEARING = "9C0D1E2F-0004-4A1B-8C2D-000000005002";

    private static JSONObject original;

    private Zone() {
    }

    /** Edits the data file as a user does; the first edit keeps the file as it was for restore(). */
    static void edit(java.util.function.Consumer<JSONObject> change) throws Exception {
        ZoneServerProcess.change(d -> {
            try {
                if (original == null) {
                    original = new JSONObject(d.toString());
                }
                change.accept(d);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Puts the data file back as it was before this test's edits, for the tests that follow. */
    static void restore() throws Exception {
        if (original != null) {
            JSONObject before = original;
            original = null;
            ZoneServerProcess.change(d -> {
                try {
                    JSONArray names = d.names();
                    for (int i = 0; names != null && i < names.length(); i++) {
                        d.remove(names.getString(i));
                    }
                    for (java.util.Iterator<String> k = before.keys(); k.hasNext(); ) {
                        String key = k.next();
                        d.put(key, before.get(key));
                    }
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** Adds rows (JSON array text, unquoted keys allowed) to a table of the data file. */
    static void rows(JSONObject data, String table, String json) {
        try {
            JSONObject tables = data.getJSONObject("tables");
            JSONArray rows = tables.optJSONArray(table);
            if (rows == null) {
                rows = new JSONArray();
                tables.put(table, rows);
            }
            JSONArray add = new JSONArray(json);
            for (int i = 0; i < add.length(); i++) {
                rows.put(add.get(i));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sign-in, the page's load state, and the smart items of the zone on the device. */
    static SignedIn signIn() throws Exception {
        ZoneServerProcess.start();
        SignedIn s = new SignedIn();
        s.call("AnyConnect", "onAppLoadState", new JSONArray("[{State:0}]"));
        long end = System.currentTimeMillis() + 60_000;
        while (count("smartitems") == 0 && System.currentTimeMillis() < end) {
            s.host.pump(Duration.ofMillis(500));
        }
        s.host.settle(Duration.ofSeconds(3));
        return s;
    }

    /** The rows of a table of the zone database on the device. */
    static int count(String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Configuration.getCurrentZoneDatabaseFile(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            db.close();
        }
    }

    /** A plugin call that must succeed; its answer {status, message, data, total}. */
    static JSONObject ok(SignedIn s, String action, String args) throws Exception {
        PageBridge.Result r = s.call("AnyConnect", action, new JSONArray(args));
        assertNotNull(action + " gave no answer", r);
        assertEquals(action + ": " + r, true, r.success);
        return (JSONObject) r.message;
    }

    /** A plugin call that must fail; its answer. */
    static Object failed(SignedIn s, String action, String args) throws Exception {
        PageBridge.Result r = s.call("AnyConnect", action, new JSONArray(args));
        assertNotNull(action + " gave no answer", r);
        assertEquals(action + ": " + r, false, r.success);
        return r.message;
    }
}
