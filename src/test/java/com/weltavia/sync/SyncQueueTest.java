package com.weltavia.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.AppHost;
import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;
import com.weltavia.service.tasks.DeviceSyncSmartItemsDataBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Offline edits and the sync queue and upload, from the page's calls to the zone server and back. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SyncQueueTest {

    static final String ITEM = "9C0D1E2F-0004-4A1B-8C2D-000000005001";
    static final String OTHER = "9C0D1E2F-0004-4A1B-8C2D-000000005002";
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @Test
    public void queuedEditAndFileReachTheServerAndTheirStatusComesBack() throws Exception {
        SignedIn s = home();
        s.call("AnyConnect", "syncQueueStatusListener", new JSONArray("[{\"listenSyncStatus\":true}]"));
        String tx = UUID.randomUUID().toString();
        String photo = UUID.randomUUID().toString();
        assertEquals(photo, answer(s.call("AnyConnect", "saveBase64ImageData", new JSONArray().put(new JSONObject()
                .put("itemId", photo).put("stream", PNG).put("saveStreamAndThumbnail", true)))).getString("data"));

        JSONObject edit = update(ITEM, tx, "Closed");
        edit.getJSONObject("Data").getJSONObject("systemData").put("name", "Pont Bénézet – Ω");
        JSONObject saved = answer(s.call("AnyConnect", "saveSmartAppItemDetails", new JSONArray().put(new JSONArray()
                .put(edit)
                .put(operation(photo, "Attachment_Create", UUID.randomUUID().toString(), 2, new JSONObject().put("ParentId", ITEM)
                        .put("Files", new JSONArray().put(new JSONObject().put("id", photo).put("name", "photo.png"))))))));
        assertEquals("SUCCESS", saved.getString("status"));
        assertEquals(1, saved.getJSONObject("data").getJSONArray("result").getJSONObject(0).getInt("syncStatus"));

        // the app uploads on its own; the server's status comes back: SyncCompleted
        waitFor(s, () -> queueStatus(s, tx) == 6);
        String received = received("operations");
        assertTrue(received, received.contains(tx) && received.contains("\"FileID\":\"" + photo + "\""));
        // text the user typed arrives as typed, whatever its alphabet
        assertTrue(received, received.contains("Pont Bénézet – Ω"));
        File stored = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/alpha-zone-files/uploads/" + photo);
        assertArrayEquals(Base64.getDecoder().decode(PNG), Files.readAllBytes(stored.toPath()));
        // the item's stage as the server's status gave it back, and the page heard how the queue went
        JSONObject item = answer(s.call("AnyConnect", "getSmartAppItemDetails", new JSONArray("[{\"smartItemId\":\"" + ITEM + "\"}]")));
        assertEquals("Closed", item.getJSONObject("data").getString("stage"));
        assertTrue(s.screen.toString(), s.screen.toString().contains("SyncQueueProgress"));
    }

    @Test
    public void editsWaitOfflineOrPausedOrInExpressModeAndGoWhenAllowed() throws Exception {
        SignedIn s = home();
        AppHost.setOnline(false);
        String paused = UUID.randomUUID().toString();
        String waiting = UUID.randomUUID().toString();
        save(s, update(OTHER, paused, "Open"));
        save(s, update(ITEM, waiting, "Open"));
        s.host.pump(Duration.ofSeconds(2));
        assertEquals(0, queueStatus(s, waiting));
        answer(s.call("AnyConnect", "updateStatusForSyncQueueItems", new JSONArray().put(new JSONObject()
                .put("transactionIds", new JSONArray().put(paused)).put("status", 11))));
        assertEquals(11, queueStatus(s, paused));

        // the network returns: the app uploads what waits, but not what the user paused
        AppHost.setOnline(true);
        waitFor(s, () -> queueStatus(s, waiting) == 6);
        assertEquals(11, queueStatus(s, paused));
        assertFalse(received("operations").contains(paused));

        // express mode keeps edits on the device until the user forces the upload
        s.call("AnyConnect", "setDataSyncSettings", new JSONArray("[{\"expressMode\":true}]"));
        try {
            String held = UUID.randomUUID().toString();
            save(s, update(ITEM, held, "Closed"));
            s.host.pump(Duration.ofSeconds(3));
            assertFalse(received("operations").contains(held));
            s.call("AnyConnect", "forceSyncOperations", new JSONArray().put(new JSONObject().put("itemIds", new JSONArray().put(ITEM))));
            waitFor(s, () -> queueStatus(s, held) == 6);
        } finally {
            s.call("AnyConnect", "setDataSyncSettings", new JSONArray("[{\"expressMode\":false}]"));
        }
    }

    @Test
    public void thePageManagesTheQueueAndBadEditsAreRefused() throws Exception {
        SignedIn s = home();
        AppHost.setOnline(false);
        String removed = UUID.randomUUID().toString();
        String discarded = UUID.randomUUID().toString();
        String kept = UUID.randomUUID().toString();
        save(s, update(ITEM, removed, "Open"));
        save(s, update(OTHER, discarded, "Open"));
        save(s, update(ITEM, kept, "Closed"));
        s.call("AnyConnect", "removeSyncQueueItem", new JSONArray().put(new JSONObject().put("transactionIds", new JSONArray().put(removed))));
        assertEquals(-1, queueStatus(s, removed));
        // discarding an item's changes drops every queued operation on it
        s.call("AnyConnect", "discardTransaction", new JSONArray().put(new JSONObject().put("mainItemId", OTHER)));
        assertEquals(-1, queueStatus(s, discarded));
        assertEquals(0, queueStatus(s, kept));
        assertEquals("SUCCESS", answer(s.call("AnyConnect", "removeAllSyncQueueItems", new JSONArray())).getString("status"));
        assertEquals(0, answer(s.call("AnyConnect", "getSyncQueue", new JSONArray("[{\"start\":0,\"maxrows\":100}]"))).getInt("total"));

        // a new item must say where it goes
        JSONObject create = operation(UUID.randomUUID().toString(), "SmartItem_Create", UUID.randomUUID().toString(), 0, new JSONObject());
        create.getJSONObject("Data").remove("SmartAppInstanceInternalId");
        JSONObject refused = save(s, create);
        assertEquals("FAIL", refused.getString("status"));
        assertEquals("Invalid smart app location!", refused.getString("message"));
        // a waypoint needs its parent item and attachment
        JSONObject waypoint = new JSONObject().put("ParentId", ITEM).put("Name", "North pier").put("Description", "").put("Status", 1);
        assertEquals("FAIL", answer(s.call("AnyConnect", "saveWaypointData ", new JSONArray().put(waypoint))).getString("status"));
        waypoint.put("AttachmentId", UUID.randomUUID().toString());
        assertEquals("SUCCESS", answer(s.call("AnyConnect", "saveWaypointData ", new JSONArray().put(waypoint))).getString("status"));

        // an edit saved in one batch with a comment on a new item that the user paused does not
        // wait with that item
        String created = UUID.randomUUID().toString();
        String fresh = UUID.randomUUID().toString();
        save(s, operation(fresh, "SmartItem_Create", created, 0, new JSONObject()));
        answer(s.call("AnyConnect", "updateStatusForSyncQueueItems", new JSONArray().put(new JSONObject()
                .put("transactionIds", new JSONArray().put(created)).put("status", 11))));
        String comment = "7001";
        String edited = UUID.randomUUID().toString();
        assertEquals("SUCCESS", answer(s.call("AnyConnect", "saveSmartAppItemDetails", new JSONArray().put(new JSONArray()
                .put(operation(comment, "Comment_Create", UUID.randomUUID().toString(), 0, new JSONObject().put("Id", comment).put("ParentId", fresh)
                        .put("ThreadId", "7000").put("Subject", "Access").put("Message", "Gate locked")))
                .put(update(ITEM, edited, "Closed"))))).getString("status"));
        assertEquals(0, queueStatus(s, edited));
        AppHost.setOnline(true);
    }

    static JSONObject save(SignedIn s, JSONObject operation) throws Exception {
        return answer(s.call("AnyConnect", "saveSmartAppItemDetails", new JSONArray().put(new JSONArray().put(operation))));
    }

    /**
     * Signed in, with the zone's home screen loaded as the page reports it, its event channel open
     * and the smart items the home screen fetches then in the device's database.
     */
    static SignedIn home() throws Exception {
        SignedIn s = new SignedIn();
        s.host.page().exec("AnyConnect", "callJavaScript", new JSONArray());
        s.call("AnyConnect", "onAppLoadState", new JSONArray("[{\"State\":0}]"));
        waitFor(s, () -> !DeviceSyncSmartItemsDataBase.isSmartItemDBProcessGoingOn());
        return s;
    }

    static JSONObject update(String item, String tx, String stage) throws Exception {
        return operation(item, "SmartItem_Update", tx, 0, new JSONObject().put("systemData", new JSONObject().put("stage", stage)))
                .put("pendingData", new JSONObject().put("id", item));
    }

    /** One entry of a saveSmartAppItemDetails batch, as the page builds it for an item of the Inspections app. */
    static JSONObject operation(String id, String name, String tx, int itemType, JSONObject data) throws Exception {
        data.put("ObjectId", id).put("SmartAppId", "101").put("SmartAppInstanceInternalId", "201");
        return new JSONObject().put("ObjectId", id).put("Operation", name).put("TransactionId", tx).put("ItemType", itemType)
                .put("Name", name).put("Data", data);
    }

    static JSONObject answer(com.weltavia.host.PageBridge.Result r) {
        return (JSONObject) r.message;
    }

    /** The status of a transaction in the Inspections app's sync queue as the page shows it, -1 when it is not there. */
    static int queueStatus(SignedIn s, String tx) throws Exception {
        JSONArray queue = answer(s.call("AnyConnect", "getSyncQueue", new JSONArray("[{\"start\":0,\"maxrows\":100,"
                + "\"data\":{\"smartAppUniqueId\":\"5B1E2C3D-0001-4A5B-9C8D-000000000101\"}}]"))).optJSONArray("data");
        for (int i = 0; queue != null && i < queue.length(); i++) {
            if (tx.equalsIgnoreCase(queue.getJSONObject(i).getString("id"))) {
                return queue.getJSONObject(i).getInt("status");
            }
        }
        return -1;
    }

    /** What the zone server received of one kind (received/<kind>.jsonl), "" when nothing. */
    static String received(String kind) throws Exception {
        File f = new File(ZoneServerProcess.store(), "received/" + kind + ".jsonl");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    static void waitFor(SignedIn s, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the screen:\n" + s.screen);
            }
            s.host.pump(Duration.ofSeconds(1));
        }
    }
}
