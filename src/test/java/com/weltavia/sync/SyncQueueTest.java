package com.weltavia.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;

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

/** J9 offline edits and J24 sync queue and upload, from the page's calls to the zone server and back. */
@RunWith(RobolectricTestRunner.class)
public class SyncQueueTest {

    static final String ITEM = "9C0D1E2F-0004-4A1B-8C2D-000000005001";
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @Test
    public void queuedEditAndFileReachTheServerAndTheirStatusComesBack() throws Exception {
        SignedIn s = home();
        s.call("AnyConnect", "syncQueueStatusListener", new JSONArray("[{\"listenSyncStatus\":true}]"));
        String tx = UUID.randomUUID().toString();
        String photo = UUID.randomUUID().toString();
        assertEquals(photo, answer(s.call("AnyConnect", "saveBase64ImageData", new JSONArray().put(new JSONObject()
                .put("itemId", photo).put("stream", PNG).put("saveStreamAndThumbnail", true)))).getString("data"));

        JSONObject saved = answer(s.call("AnyConnect", "saveSmartAppItemDetails", new JSONArray().put(new JSONArray()
                .put(update(ITEM, tx, "Closed"))
                .put(operation(photo, "Attachment_Create", UUID.randomUUID().toString(), 2, new JSONObject().put("ParentId", ITEM)
                        .put("Files", new JSONArray().put(new JSONObject().put("id", photo).put("name", "photo.png"))))))));
        assertEquals("SUCCESS", saved.getString("status"));
        assertEquals(1, saved.getJSONObject("data").getJSONArray("result").getJSONObject(0).getInt("syncStatus"));

        // the app uploads on its own; the server's status comes back: SyncCompleted
        waitFor(s, () -> queueStatus(s, tx) == 6);
        String received = received("operations");
        assertTrue(received, received.contains(tx) && received.contains("\"FileID\":\"" + photo + "\""));
        File stored = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/alpha-zone-files/uploads/" + photo);
        assertArrayEquals(Base64.getDecoder().decode(PNG), Files.readAllBytes(stored.toPath()));
        // the item as the server now has it, and the page heard how the queue went
        JSONObject item = answer(s.call("AnyConnect", "getSmartAppItemDetails", new JSONArray("[{\"smartItemId\":\"" + ITEM + "\"}]")));
        assertTrue(item.toString(), item.toString().contains("Closed"));
        assertTrue(s.screen.toString(), s.screen.toString().contains("SyncQueueProgress"));
    }

    /** Signed in, with the zone's home screen loaded as the page reports it, and its event channel open. */
    static SignedIn home() throws Exception {
        SignedIn s = new SignedIn();
        s.host.page().exec("AnyConnect", "callJavaScript", new JSONArray());
        s.call("AnyConnect", "onAppLoadState", new JSONArray("[{\"State\":0}]"));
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

    /** The status of a transaction in the page's sync queue, -1 when it is not there. */
    static int queueStatus(SignedIn s, String tx) throws Exception {
        JSONArray queue = answer(s.call("AnyConnect", "getSyncQueue", new JSONArray("[{\"start\":0,\"maxrows\":100}]"))).optJSONArray("data");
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
