package com.weltavia.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.weltavia.host.AppHost;
import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The zone's folders as file-system roots for the page (the File service over cordova-plugin-file). */
@RunWith(RobolectricTestRunner.class)
public class FileRootsTest {

    private static Map<String, String> roots(List<PageBridge.Result> results) throws Exception {
        // Only the last result is read; an empty list throws IndexOutOfBoundsException.
        JSONArray all = (JSONArray) results.get(results.size() - 1).message;
        Map<String, String> roots = new HashMap<>();
        for (int i = 0; i < all.length(); i++) {
            // HashMap.put keeps the last entry when two roots share a filesystemName.
            roots.put(all.getJSONObject(i).getString("filesystemName"), all.getJSONObject(i).getString("nativeURL"));
        }
        return roots;
    }

    @Test
    public void theZonesFoldersAreRootsOnceTheZoneIsLoaded() throws Exception {
        SignedIn s = new SignedIn();
        Map<String, String> roots = roots(s.host.call("File", "requestAllFileSystems", new JSONArray(), Duration.ofSeconds(10)));
        // The expected URL is the folder's file URI with a trailing slash added.
        assertEquals(Uri.fromFile(new File(Configuration.getCurrentZoneCodeDir())) + "/", roots.get("app-code"));
        assertEquals(Uri.fromFile(new File(Configuration.getCurrentZoneDatabaseDir())) + "/", roots.get("app-database"));
        assertTrue(roots.containsKey("app-temp"));
        assertTrue(roots.containsKey("app-cache"));

        // The __cdvfile_app-code__ segment names the root, so index.html resolves as a file inside
        // app-code.
        JSONObject index = (JSONObject) s.call("File", "resolveLocalFileSystemURI",
                new JSONArray().put("https://localhost/__cdvfile_app-code__/index.html")).message;
        assertTrue(index.getBoolean("isFile"));
        assertEquals("app-code", index.getString("filesystemName"));

        // the page writes a file under app-temp: it lands in the zone's temp folder
        s.call("File", "getFile", new JSONArray().put("https://localhost/__cdvfile_app-temp__/").put("note.txt").put(new JSONObject().put("create", true)));
        // The arguments are the URL, the text, offset 0 and false, and the file already exists
        // because getFile ran first with create true.
        s.call("File", "write", new JSONArray().put("https://localhost/__cdvfile_app-temp__/note.txt").put("checked").put(0).put(false));
        // Reading the file back from the zone's temp folder proves that the app-temp root maps
        // onto it.
        assertEquals("checked", new String(Files.readAllBytes(new File(Configuration.getCurrentZoneTempFolder(), "note.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void beforeAnyZoneThereAreNoZoneRoots() throws Exception {
        // Set before the host is built, and the PrintStream writes into a byte buffer that is
        // never read, so no sign-in ever takes place.
        AppHost.setOnline(true);
        AppHost host = new AppHost(new PrintStream(new ByteArrayOutputStream(), true));
        host.start();
        Map<String, String> roots = roots(host.call("File", "requestAllFileSystems", new JSONArray(), Duration.ofSeconds(10)));
        assertTrue(roots.containsKey("files"));
        assertFalse(roots.containsKey("app-code"));
    }
}
