/*
 * Covers two flows on a zone signed in at its home screen. First, two edits are saved offline and
 * both given status 11, then the network returns and only one is set back to 0. Re-initialising
 * must send the page to the refresh URL, upload only the resumed edit and leave a backup folder. A
 * new sign-in then reinstalls the zone, and the load-state report removes the backup and restores
 * the queue, which a forced sync uploads. Second, uploadDeviceData is called for the database and
 * then the content, and the server's stored gzip and zip files are checked.
 */
package com.weltavia.sync;

import static com.weltavia.sync.SyncQueueTest.ITEM;
import static com.weltavia.sync.SyncQueueTest.OTHER;
import static com.weltavia.sync.SyncQueueTest.answer;
import static com.weltavia.sync.SyncQueueTest.received;
import static com.weltavia.sync.SyncQueueTest.save;
import static com.weltavia.sync.SyncQueueTest.update;
import static com.weltavia.sync.SyncQueueTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltavia.R;
import com.weltavia.host.AppHost;
import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Re-initialise the device from the page, and back up its database and content. */
@RunWith(RobolectricTestRunner.class)
public class ReinitializeTest {

    @Test
    public void reinitialiseUploadsWaitingEditsAndKeepsTheQueueAcrossTheNewSignIn() throws Exception {
        SignedIn s = SyncQueueTest.home();
        AppHost.setOnline(false);
        String waiting = UUID.randomUUID().toString();
        String paused = UUID.randomUUID().toString();
        save(s, update(ITEM, waiting, "Closed"));
        save(s, update(OTHER, paused, "Open"));
        // Both edits get status 11 while still offline, before the network returns.
        setStatus(s, waiting, 11);
        setStatus(s, paused, 11);
        AppHost.setOnline(true);
        // Two seconds online with both at 11. The assertions below show the edit left at 11 was
        // never sent.
        s.host.pump(Duration.ofSeconds(2));
        // the user resumes one edit, then re-initialises the device
        setStatus(s, waiting, 0);
        assertEquals(true, answer(s.call("AnyConnect", "refreshZoneDatabase", new JSONArray("[{}]"))).getBoolean("data"));
        waitFor(s, () -> String.valueOf(s.host.loadedUrl()).contains("/zonecentral/refreshdatabase/"));
        // The zone name alpha.zone and zone id 7 travel in the URL with single quotes, and ':' and
        // ',' are percent-encoded as %3a and %2c.
        assertTrue(s.host.loadedUrl(), s.host.loadedUrl().contains("'zn'%3a'alpha.zone'%2c'zid'%3a'7'"));
        assertTrue(received("operations").contains(waiting));
        assertFalse(received("operations").contains(paused));
        // The backup folder exists between the re-initialise and the next sign-in.
        File backup = new File(Configuration.getCurrentAppBackUpFolder());
        assertTrue(backup.isDirectory());

        // the zone's page signs in again: the zone is installed anew and the queue comes back
        s.host.call("SiteHandler", "addSite", SignedIn.signInArguments(), Duration.ofSeconds(30));
        waitFor(s, () -> String.valueOf(s.host.loadedUrl()).contains("/www/index.html"));
        s.call("AnyConnect", "onAppLoadState", new JSONArray("[{\"State\":1}]"));
        // The backup is expected gone once the load state is reported, with the queue restored
        // from it.
        assertFalse(backup.exists());
        // The edit left at 11 keeps that status through the backup and restore.
        assertEquals(11, status(s, paused));
        // the page syncs the restored queue: loading the home screen starts its upload, if any,
        // before the restore
        s.call("AnyConnect", "forceSyncOperations", new JSONArray("[{}]"));
        waitFor(s, () -> status(s, waiting) == 6);
    }

    @Test
    public void theDatabaseAndTheContentAreBackedUpToTheServer() throws Exception {
        SignedIn s = SyncQueueTest.home();
        File uploads = new File(ZoneServerProcess.store(), "uploads");
        // Set a second back so files written from now on still pass the lastModified filter in
        // uploaded(), with some slack.
        long since = System.currentTimeMillis() - 1000;
        assertEquals("success", answer(s.call("AnyConnect", "uploadDeviceData", new JSONArray("[{\"filter\":[\"dataBase\"]}]"))).getString("message"));
        waitFor(s, () -> uploaded(uploads, "db", since) != null);
        try (InputStream db = new GZIPInputStream(new FileInputStream(uploaded(uploads, "db", since)))) {
            byte[] head = new byte[15];
            // Reads the first 15 bytes of the gunzipped file; a shorter read fails the count check
            // before the header compare.
            assertEquals(15, db.read(head));
            // A SQLite database file begins with the text "SQLite format 3", so this shows the
            // upload is the database.
            assertArrayEquals("SQLite format 3".getBytes(StandardCharsets.US_ASCII), head);
        }
        waitFor(s, () -> s.screen.toString().contains("[" + s.app.getString(R.string.Backup_success_msg) + "] [Ok]"));

        answer(s.call("AnyConnect", "uploadDeviceData", new JSONArray("[{\"filter\":[\"content\"]}]")));
        waitFor(s, () -> uploaded(uploads, "content", since) != null);
        boolean hasPage = false;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(uploaded(uploads, "content", since)))) {
            // Scans every entry; one path ending in index.html is enough.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                hasPage |= e.getName().endsWith("index.html");
            }
        }
        assertTrue(hasPage);
        // Both the device-data and the database completion events must reach the server.
        waitFor(s, () -> received("deviceevent").contains("Device Data Backup Complete"));
        assertTrue(received("deviceevent").contains("Database Backup Complete"));
    }

    /** A file this device uploaded as the given type since then, as the server keeps it; null when none. */
    static File uploaded(File uploads, String type, long since) {
        // Looks under uploads/<type>/<device folder>. listFiles gives null when that folder does
        // not exist, which counts as none.
        File[] files = new File(uploads, type + "/5e1d0c0ffee0a001").listFiles(f -> f.lastModified() >= since);
        // Returns the first match in listFiles order, which the platform does not sort.
        return files == null || files.length == 0 ? null : files[0];
    }

    static void setStatus(SignedIn s, String tx, int status) throws Exception {
        // Takes a list of transaction ids and one status for all of them; here the list holds one
        // id.
        s.call("AnyConnect", "updateStatusForSyncQueueItems", new JSONArray().put(new JSONObject()
                .put("transactionIds", new JSONArray().put(tx)).put("status", status)));
    }

    /** A transaction's status in the whole sync queue, -1 when it is not there. */
    static int status(SignedIn s, String tx) throws Exception {
        // Reads from row 0 with at most 100 rows, and ids are matched ignoring case.
        JSONArray queue = answer(s.call("AnyConnect", "getSyncQueue", new JSONArray("[{\"start\":0,\"maxrows\":100}]"))).getJSONArray("data");
        for (int i = 0; i < queue.length(); i++) {
            if (tx.equalsIgnoreCase(queue.getJSONObject(i).getString("id"))) {
                return queue.getJSONObject(i).getInt("status");
            }
        }
        return -1;
    }
}
