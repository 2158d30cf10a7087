/*
 * Drives the AnyConnect data-set actions through a signed-in host and checks their answers, the
 * notifyUIProgress events in the screen log and the files left on the device. All zone rows and
 * sections are set before SignedIn is built, and the test calls callJavaScript and
 * registerUIListner before any download. told polls the screen log, calling getDataSets between
 * pumps. dataSet picks one set out of that same answer by groupName.
 */
package com.weltavia.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The data sets a user downloads on demand (WorkManager's workers against the stand-in zone
 * server), their items and streams, and the sync history.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSetsTest {

    private SignedIn s;

    /**
     * Sends an AnyConnect action with its arguments given as JSON text and returns the answer's
     * object.
     */
    private JSONObject call(String action, String args) throws Exception {
        return s.answer("AnyConnect", action, args);
    }

    /**
     * Searches the getDataSets list in order and returns the first entry whose groupName matches
     * exactly; it throws instead of returning null when there is none.
     */
    private JSONObject dataSet(String group) throws Exception {
        JSONArray sets = call("getDataSets", "[]").getJSONArray("data");
        for (int i = 0; i < sets.length(); i++) {
            if (sets.getJSONObject(i).getString("groupName").equals(group)) {
                return sets.getJSONObject(i);
            }
        }
        throw new AssertionError("no data set " + group);
    }

    /** Runs the app until the page has been told of the data set's progress (a notifyUIProgress event). */
    private void told(String group, int progress) throws Exception {
        // The deadline is 60 s of wall-clock time, not host time, and each round pumps 500 ms.
        long end = System.currentTimeMillis() + 60_000;
        while (!toldNow(group, progress)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the page was not told of " + group + " at " + progress + ":\n" + s.screen);
            }
            dataSet(group); // a call lets the page take the events waiting for it
            s.host.pump(Duration.ofMillis(500));
        }
    }

    /**
     * Searches the whole screen history line by line, and all three markers must be on one line.
     * Because earlier lines still count, told("plans", 1) followed by told("plans", 0) does not
     * prove the order of the two events.
     */
    private boolean toldNow(String group, int progress) {
        for (String line : s.screen.toString().split("\n")) {
            // The trailing comma keeps the progress values apart: "\"progress\":1," does not match
            // a line holding "\"progress\":100,". A line where progress is the last key, followed
            // by a brace, never matches.
            if (line.contains("\"action\":\"notifyUIProgress\"") && line.contains("\"groupName\":\"" + group + "\"")
                    && line.contains("\"progress\":" + progress + ",")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dataSetsDownloadTheirDatabaseAndStreamsThroughTheWorkers() throws Exception {
        // DS3 has no section of its own, so the zone holds no data for the plans set and its
        // download is the error case.
        ZoneData.rows("datasyncmanager",
                "{id:'DS1', name:'Drive files', groupname:'drive', issubset:1, responsetype:'file', progress:0}",
                "{id:'DS2', name:'Palettes and symbols', groupname:'sketch', issubset:1, responsetype:'json', progress:0}",
                "{id:'DS3', name:'Plans', groupname:'plans', issubset:1, responsetype:'file', progress:0}");
        ZoneData.section("dataSets", "drive", "{tables:['bbitems', 'mdhashes']}");
        ZoneData.section("sketch", null, "{palettes:[{id:1, name:'Site'}], symbols:[{id:7, name:'Cone', paletteId:1}], userPalettes:[],"
                + " paletteSymbols:[], userSymbols:[], privateSketchSymbols:[], paletteSmartApps:[]}");
        String data = "{\"smartAppUniqueId\":\"5B1E2C3D-0001-4A5B-9C8D-000000000102\",\"data\":{\"systemData\":{"
                + "\"smartAppInstanceUniqueId\":\"7A1B2C3D-0003-4E5F-8A9B-000000000202\",\"version\":3,\"size\":\"24\",\"thumbnailUrl\":\"plan.png\"}}}";
        // The item's systemData carries version 3, which getDataSetItems later reports.
        // JSONObject.quote embeds the nested JSON as a string column.
        ZoneData.rows("bbitems", "{id:'1d2e3f40-0005-4b6c-9d0e-000000006101', objectid:6101, parent:'202', name:'Pier plan',"
                + " filename:'deck-plan.txt', filesmodefiletype:'Drawings', folderid:'f0000000-0000-4000-8000-000000000001', data:" + JSONObject.quote(data) + "}");
        // Stream 6101 gets a hash row and a file section. The section's text is what the test
        // later reads back from the downloaded stream file.
        ZoneData.rows("mdhashes", "{streamid:'6101', md5hash:'9a', hashtype:0, syncstatus:0}");
        ZoneData.section("files", "6101", "{path:'streams/6101', text:'Pier plan, north span.'}");
        s = new SignedIn();
        s.host.call("AnyConnect", "callJavaScript", new JSONArray(), Duration.ofSeconds(2));
        s.call("AnyConnect", "registerUIListner", new JSONArray());

        // the drive: its database is merged, then the drive's streams come down
        JSONObject answer = call("downloadData", "[{dataSetId:'DS1', groupname:'drive', responseType:'file'}]");
        // The whole answer is the failure message, so a failing status shows its code and message.
        assertEquals(answer.toString(), "SUCCESS", answer.getString("status"));
        assertTrue(answer.getBoolean("data"));
        told("drive", 100);
        JSONObject drive = dataSet("drive");
        assertEquals(100, drive.getInt("progress"));
        // A successful download sets lastSyncedOn; the failed plans set below keeps 0.
        assertTrue(drive.getLong("lastSyncedOn") > 0);
        JSONArray items = call("getDataSetItems", "[{type:0, id:'drive'}]").getJSONArray("data");
        JSONObject plan = null;
        for (int i = 0; i < items.length(); i++) {
            // Keeps the last item whose objectId is 6101; if there is none, plan stays null and
            // the next line throws a NullPointerException rather than an assertion error.
            plan = items.getJSONObject(i).getLong("objectId") == 6101 ? items.getJSONObject(i) : plan;
        }
        assertEquals("Pier plan", plan.getString("name"));
        assertEquals(3, plan.getInt("version"));
        assertEquals(100, plan.getInt("progress"));
        assertEquals("Pier plan, north span.", new String(Files.readAllBytes(new File(Configuration.getFileStream("6101")).toPath()), StandardCharsets.UTF_8));

        // palettes and symbols come as JSON and are kept in the sketch cache
        call("downloadData", "[{dataSetId:'DS2', groupname:'sketch', responseType:'json'}]");
        told("sketch", 100);
        assertTrue(new String(Files.readAllBytes(new File(Configuration.getCurrentAppZonePalettesDataCache()).toPath()), StandardCharsets.UTF_8).contains("Site"));

        // a data set the zone does not hold: the server's request ends in an error
        assertEquals("SUCCESS", call("downloadData", "[{dataSetId:'DS3', groupname:'plans', responseType:'file'}]").getString("status"));
        // The failed request first reports progress 1 and then goes back to 0.
        told("plans", 1);
        told("plans", 0);
        JSONObject plans = dataSet("plans");
        assertEquals(0, plans.getInt("progress"));
        assertEquals(0, plans.getLong("lastSyncedOn"));

        // one stream on its own, again
        new File(Configuration.getFileStream("6101")).delete();
        assertTrue(call("downloadStream", "[{streamId:'6101', objectId:'6101'}]").getBoolean("data"));
        long end = System.currentTimeMillis() + 30_000;
        // Waits up to 30 s of wall-clock time, in 200 ms pumps, for getFileStream to give a path
        // again after the file was deleted.
        while (Configuration.getFileStream("6101") == null && System.currentTimeMillis() < end) {
            s.host.pump(Duration.ofMillis(200));
        }
        assertTrue(Configuration.getFileStream("6101") != null);

        assertTrue(call("getSyncHistory", "[{}]").getJSONArray("data").length() > 0);
        // With an empty argument array, getSyncHistory answers with the code IO_EXCEPTION instead
        // of a list.
        assertEquals("IO_EXCEPTION", call("getSyncHistory", "[]").getString("code"));
        assertEquals("SUCCESS", call("startStreamDownload", "[{startDownload:true}]").getString("status"));
        // startDownload false gives the status FAIL.
        assertEquals("FAIL", call("startStreamDownload", "[{startDownload:false}]").getString("status"));
        // The full screen log is the failure message, so any FATAL line appears in it.
        assertFalse(s.screen.toString(), s.screen.toString().contains("FATAL"));
    }
}
