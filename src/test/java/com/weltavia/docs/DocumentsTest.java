package com.weltavia.docs;

import static com.weltavia.docs.Documents.DRAWING;
import static com.weltavia.docs.Documents.PHOTO;
import static com.weltavia.docs.Documents.PHOTO_CUSTOM_PAGE;
import static com.weltavia.docs.Documents.PHOTO_PAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Documents and their pages, from the page's calls to the answers, behind PlugPDF's licence. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DocumentsTest {

    private SignedIn s;

    private JSONObject call(String action, String args) throws Exception {
        return s.answer("AnyConnect", action, args);
    }

    @Test
    public void pagesDetailsConversionAndTilesOfTheZonesDocuments() throws Exception {
        Documents.addToZone();
        s = new SignedIn();
        Documents.listAndDownload(s);

        // the photo: an image document with one page of its own and one custom page
        JSONObject details = call("getContentDetails", "[{contentId:'" + PHOTO + "', page:1}]").getJSONObject("data");
        assertEquals(PHOTO_PAGE, details.getString("pageId"));
        assertTrue(details.getBoolean("isImageType"));
        assertEquals(1, details.getInt("conversionStatus"));
        assertEquals(2, details.getInt("totalPages"));
        assertEquals("deck.png", details.getString("name"));
        // the drawing: a PDF whose page image PlugPDF has not made (its licence is refused)
        details = call("getContentDetails", "[{contentId:'" + DRAWING + "', page:1}]").getJSONObject("data");
        assertFalse(details.getBoolean("isImageType"));
        assertEquals(2, details.getInt("conversionStatus"));
        assertEquals("FAIL", call("getContentDetails", "[{contentId:'" + PHOTO + "', page:7}]").getString("status"));

        // pages: from the zone server when online, from the device otherwise; custom pages alone
        JSONObject pages = call("getAllSketchPages", "[{itemId:'" + PHOTO + "', startPage:1, endPage:5, itemMode:1}]");
        assertEquals(2, pages.getInt("total"));
        assertEquals(PHOTO_CUSTOM_PAGE, pages.getJSONArray("data").getJSONObject(1).getString("pageId"));
        pages = call("getAllContentPages", "[{itemId:'" + PHOTO + "', startPage:1, endPage:5, itemMode:0}]");
        assertEquals(2, pages.getJSONArray("data").length());
        pages = call("getAllCustomPages", "[{itemId:'" + PHOTO + "', startPage:1, endPage:5}]");
        assertEquals(1, pages.getJSONArray("data").length());
        assertEquals(PHOTO_CUSTOM_PAGE, pages.getJSONArray("data").getJSONObject(0).getString("pageId"));

        // conversion: an image needs none; the PDF's page is not converted, and converting it
        // opens the document in PlugPDF, which refuses without a licence
        assertEquals(1, call("CheckConversionStatus", "[{smartItemId:'" + PHOTO + "', page:1}]").getJSONObject("data").getInt("status"));
        assertEquals(-1, call("CheckConversionStatus", "[{smartItemId:'" + DRAWING + "', page:1, ftype:'.pdf'}]").getJSONObject("data").getInt("status"));
        JSONObject refused = call("GetConversionStatus", "[{smartItemId:'" + DRAWING + "', page:1, ftype:'.pdf'}]");
        assertTrue(refused.toString(), refused.getString("message").contains("licence"));
        assertTrue(call("getTotalConvertedPages", "[{itemId:'" + DRAWING + "', fileType:'.pdf'}]").getString("message").contains("licence"));
        assertEquals(2, call("getTotalConvertedPages", "[{itemId:'" + PHOTO + "'}]").getJSONObject("data").getInt("pageCount"));

        // deep-zoom tiles of the photo's page; its custom page has none; the PDF's need PlugPDF
        JSONObject tiles = call("createDeepZoomImageTilesForId", "[{documentId:'" + PHOTO + "', page:1}]").getJSONObject("data");
        assertEquals(24, tiles.getInt("width"));
        assertEquals(16, tiles.getInt("height"));
        assertTrue(new File(Configuration.getCurrentZoneImageTilesFolder(PHOTO), "_512_1_Z0_C0_R0_P1.png").exists());
        assertFalse(call("createDeepZoomImageTilesForId", "[{documentId:'" + PHOTO + "', page:2}]").getJSONObject("data").has("hasTiles"));
        assertTrue(call("createDeepZoomImageTilesForId", "[{documentId:'" + DRAWING + "', page:1, ftype:'.pdf'}]").getString("message").contains("licence"));
        assertEquals("file not found", call("createDeepZoomImageTilesForId", "[{documentId:'d0c00000-0000-4000-8000-0000000000ff'}]").getString("message"));

        assertEquals("SUCCESS", call("getContentLocations", "[{contentId:'" + PHOTO + "'}]").getString("status"));
    }
}
