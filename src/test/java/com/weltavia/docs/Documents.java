package com.weltavia.docs;

import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;

import org.json.JSONArray;

import java.time.Duration;

/**
 * Two documents a user gives the stand-in zone: a photo (PNG) and a drawing (PDF), each with its
 * stream file, its drive item (bbitems) and its pages (contentpages; the photo has a custom page).
 */
final class Documents {

    static final String PHOTO = "d0c00000-0000-4000-8000-000000000001";
    static final String DRAWING = "d0c00000-0000-4000-8000-000000000002";
    static final String PHOTO_PAGE = "c0000000-0000-4000-8000-0000000000a1";
    static final String PHOTO_CUSTOM_PAGE = "c0000000-0000-4000-8000-0000000000a2";
    /** A 24 x 16 pixel PNG. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAQCAIAAACDRijCAAAAGklEQVR4nGOQqzhBFcQwatCoQaMGjRpEGQIA86QNH4gN4ZAAAAAASUVORK5CYII=";

    private Documents() {
    }

    static void addToZone() throws Exception {
        ZoneData.rows("bbitems", item(PHOTO, 7101, "Deck photo", "deck.png", ".png", "Photos"),
                item(DRAWING, 7102, "Deck drawing", "deck.pdf", ".pdf", "Drawings"));
        ZoneData.rows("contentpages",
                "{uniqueid:'" + PHOTO_PAGE + "', contentuniqueid:'" + PHOTO + "', actualpagenumber:1, contentpagenumber:1, isdeleted:0, iscontent:1, thumbnailpath:'p1.png'}",
                "{uniqueid:'" + PHOTO_CUSTOM_PAGE + "', contentuniqueid:'" + PHOTO + "', actualpagenumber:0, contentpagenumber:2, isdeleted:0, iscontent:0, thumbnailpath:'p2.png'}",
                "{uniqueid:'c0000000-0000-4000-8000-0000000000b1', contentuniqueid:'" + DRAWING + "', actualpagenumber:1, contentpagenumber:1, isdeleted:0, iscontent:1}");
        ZoneData.section("files", PHOTO, "{path:'streams/" + PHOTO + "', base64:'" + PNG + "'}");
        ZoneData.section("files", DRAWING, "{path:'streams/" + DRAWING + "', text:'%PDF-1.4\\n%%EOF\\n'}");
    }

    private static String item(String id, int objectId, String name, String fileName, String fileType, String filesMode) {
        String data = "{\"filesModeType\":\"" + filesMode + "\",\"data\":{\"systemData\":{\"fileType\":\"" + fileType
                + "\",\"fileName\":\"" + fileName + "\",\"itemType\":2,\"version\":1,\"modifiedBy\":{\"value\":\"Ann Archer\"},"
                + "\"createdBy\":{\"value\":\"Ann Archer\"}}}}";
        return "{id:'" + id + "', objectid:" + objectId + ", parent:'202', name:'" + name
                + "', type:'attachment', filename:'" + fileName + "', data:" + org.json.JSONObject.quote(data) + "}";
    }

    /**
     * What the page does before it opens the documents: lists the folder's items (BlackBoxSink
     * read, which keeps them in the item cache) and downloads each document's stream.
     */
    static void listAndDownload(SignedIn s) throws Exception {
        s.call("BlackBoxSink", "getItems", new JSONArray("[{type:'smartitem', sc:{mode:'read', args:{parent:'202'}, cache:true}}]"));
        download(s, PHOTO, DRAWING);
    }

    /** The page downloads the documents' streams (downloadStream) and the app runs until they are in. */
    static void download(SignedIn s, String... ids) throws Exception {
        for (String id : ids) {
            s.call("AnyConnect", "downloadStream", new JSONArray().put(new org.json.JSONObject().put("streamId", id).put("objectId", id)));
        }
        long end = System.currentTimeMillis() + 30_000;
        for (String id : ids) {
            while (Configuration.getFileStream(id) == null && System.currentTimeMillis() < end) {
                s.host.pump(Duration.ofMillis(200));
            }
        }
    }
}
