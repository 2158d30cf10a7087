package com.weltavia.sync;

import static com.weltavia.sync.SyncQueueTest.ITEM;
import static com.weltavia.sync.SyncQueueTest.OTHER;
import static com.weltavia.sync.SyncQueueTest.answer;
import static com.weltavia.sync.SyncQueueTest.queueStatus;
import static com.weltavia.sync.SyncQueueTest.received;
import static com.weltavia.sync.SyncQueueTest.save;
import static com.weltavia.sync.SyncQueueTest.update;
import static com.weltavia.sync.SyncQueueTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.location.Location;
import android.location.LocationManager;

import com.weltavia.host.AppHost;
import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.UUID;

/**
 * Event audits and the background jobs: the pull of the server's changes (delta database
 * merge), the network job that uploads while the app is in the background, and the upload of
 * device events and locations.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void eventAuditsReachTheServerOnceTheDeviceMaySend() throws Exception {
        SignedIn s = SyncQueueTest.home();
        AppHost.setOnline(false);
        String mode = "Offline-" + UUID.randomUUID();
        JSONObject audit = new JSONObject().put("Operation", "Item_View").put("ObjectId", OTHER).put("Mode", mode).put("saveToRecent", true);
        assertEquals("success", answer(s.call("AnyConnect", "eventAudits", new JSONArray().put(audit))).getString("message"));
        s.host.pump(Duration.ofSeconds(2));
        assertFalse(received("eventaudits").contains(mode));
        // the item viewed is now a recent item
        assertTrue(answer(s.call("AnyConnect", "getRecentItemsList", new JSONArray("[{\"start\":0,\"limit\":25}]"))).toString().contains(OTHER));
        // back online, the page's sync sends what was kept
        AppHost.setOnline(true);
        s.call("AnyConnect", "syncLocalData", new JSONArray());
        waitFor(s, () -> received("eventaudits").contains(mode));
        assertTrue(received("eventaudits").contains("\"ObjectId\":\"" + OTHER + "\",\"Name\":\"Item_View\""));
    }

    @Test
    public void thePullMergesTheServersChangesAndTheDeviceReportsItself() throws Exception {
        String added = UUID.randomUUID().toString().toUpperCase();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SignedIn s = SyncQueueTest.home();
        // the server gets a new item: the page's sync pulls it into the device's database
        JSONObject row = new JSONObject().put("id", added).put("objectid", 5900).put("name", "Joint survey")
                .put("stage", "Open").put("parent", "201").put("smartapp", 101).put("path", "/Main Street Bridge/Inspections")
                .put("issubitem", 0).put("itemtype", 0).put("version", 1).put("createdby", 26).put("createddate", 1704240000000L);
        ZoneServerProcess.change(d -> items(d).put(row));
        waitFor(s, () -> pulled(s, added).contains("Joint survey"));
        // the server removes it again: the next pull removes it from the device
        ZoneServerProcess.change(d -> {
            for (int i = items(d).length() - 1; i >= 0; i--) {
                if (added.equals(items(d).optJSONObject(i).optString("id"))) {
                    items(d).remove(i);
                }
            }
        });
        waitFor(s, () -> !pulled(s, added).contains("Joint survey"));

        // the device's location goes to the server with the device events
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7161);
        fix.setLongitude(-74.0043);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor(s, () -> received("devicelocation").contains("40.7161"));
        assertTrue(received("deviceevent").contains("\"eventName\":\"DownloadCompleted\""));

        // in the background the network job notices the network's return and uploads
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        AppHost.setOnline(false);
        String tx = UUID.randomUUID().toString();
        save(s, update(ITEM, tx, "Open"));
        AppHost.setOnline(true);
        waitFor(s, () -> queueStatus(s, tx) == 6);
    }

    /** The page's periodic sync, then what the device holds of an item. */
    static String pulled(SignedIn s, String id) throws Exception {
        s.call("AnyConnect", "syncLocalData", new JSONArray());
        s.host.pump(Duration.ofSeconds(2));
        return String.valueOf(s.call("AnyConnect", "getSmartAppItemDetails", new JSONArray().put(new JSONObject().put("smartItemId", id))));
    }

    static JSONArray items(JSONObject data) {
        return data.optJSONObject("tables").optJSONArray("smartitems");
    }
}
