package com.weltavia.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.weltavia.host.PageBridge;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The file viewer downloads a document or opens a zone file in a viewer the user picks. */
@RunWith(RobolectricTestRunner.class)
public class FileViewerTest {

    private SignedIn s;

    /** The viewer the app offers the user: the chooser's ACTION_VIEW intent. */
    private Intent viewer() {
        Intent chooser = shadowOf(s.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view;
    }

    /** The downloaded copy the viewer is given (the app's file cache, by the name in the provider's URI). */
    private static String cached(Uri uri) throws Exception {
        return new String(Files.readAllBytes(Paths.get(IQUtils.getCachedFileName(uri.getLastPathSegment()))), StandardCharsets.UTF_8);
    }

    @Test
    public void viewsADownloadedDocumentAndOpensZoneFilesOnly() throws Exception {
        ZoneData.section("files", "plan-7", "{path:'documents/plan-7.pdf', text:'%PDF-1.4\\n%%EOF\\n'}");
        s = new SignedIn();
        // the types the device knows for file names
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        while (shadowOf(s.app).getNextStartedActivity() != null) {
            // what the app started before (its permission requests)
        }

        // a document from the zone: downloaded, then shown through the app's file provider
        // (on success the plugin sends the page no answer)
        s.host.call("FileViewerPlugin", "viewFile", new JSONArray().put(
                "{\"Url\":\"http://localhost:8765/enterprisedesktop/anyconnect/download?id=plan-7\",\"mdhash\":\"9a\"}"), Duration.ofSeconds(2));
        Intent view = viewer();
        assertEquals("application/pdf", view.getType());
        assertEquals("com.weltavia.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith(".pdf"));
        assertEquals("%PDF-1.4\n%%EOF\n", cached(view.getData()));

        PageBridge.Result missing = s.call("FileViewerPlugin", "viewFile", new JSONArray().put(
                "{\"Url\":\"http://localhost:8765/enterprisedesktop/anyconnect/download?id=nothing\",\"mdhash\":\"9a\"}"));
        assertEquals("Could not download the file,sorry", missing.message);
        assertNull(shadowOf(s.app).getNextStartedActivity());

        // a file of the zone's web app, with the type the page gives
        s.host.call("FileViewerPlugin", "openFile", new JSONArray("[{path:'/index.html', type:'text/html'}]"), Duration.ofSeconds(2));
        view = viewer();
        assertEquals("text/html", view.getType());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/annalphazone_alpha.zone/www/index.html"));

        // a path that leads out of the zone's folder is not opened
        PageBridge.Result outside = s.call("FileViewerPlugin", "openFile", new JSONArray("[{path:'/../../lastloggedin.txt', type:'text/plain'}]"));
        assertEquals("File not found", ((JSONObject) outside.message).getString("message"));
        assertNull(shadowOf(s.app).getNextStartedActivity());
    }
}
