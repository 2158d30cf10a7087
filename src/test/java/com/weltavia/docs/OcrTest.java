/*
 * Seeds the zone with one OCR template, its two tokens and its image file, then signs in. It
 * checks that the app reads the template image into a cache, serves the template by id or by name,
 * and reads a downloaded photo's text into an image-data file. The cache wait comes before any
 * plugin call, since it depends only on the zone's data arriving.
 */
package com.weltavia.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** OCR templates from the zone, and reading an image's text (ML Kit's recogniser through its stand-in). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class OcrTest {

    private SignedIn s;

    private JSONObject call(String action, String args) throws Exception {
        return s.answer("AnyConnect", action, args);
    }

    @Test
    public void templatesByIdOrNameAndTheImagesRecognition() throws Exception {
        Documents.addToZone();
        // The dimension field is a JSON string; getOCRTemplateData returns it parsed under
        // dimensions, which is why its width of 800 can be read as an int.
        ZoneData.rows("ocrtemplates", "{id:'41', name:'Delivery ticket', description:'Concrete delivery', type:'1', createdby:26,"
                + " createdon:1704067200000, dimension:'{\"width\":800,\"height\":600}', imageid:'9001'}");
        // Both tokens reference template 41; the first has coordinates and the second has none.
        ZoneData.rows("ocrtemplatetokens", "{id:'4101', templateid:41, name:'Ticket no', tokentype:'1', zoneidentifier:'1', searchbypattern:'0',"
                + " beforetext:'No.', aftertext:'', coordinates:'[10,10,100,30]'}",
                "{id:'4102', templateid:41, name:'Volume', tokentype:'2', zoneidentifier:'1', searchbypattern:'0', beforetext:'m3', aftertext:''}");
        ZoneData.section("files", "9001", "{path:'ocr/ticket.png', base64:'" + Documents.PNG + "'}");
        s = new SignedIn();

        // after the zone's database came, the template's image is read and its result cached
        File cache = new File(Configuration.getCurrentZoneOCRTemplateFile(9001));
        // Pumps in 200 ms steps for up to 20 seconds until the cache file appears.
        for (long end = System.currentTimeMillis() + 20_000; !cache.isFile() && System.currentTimeMillis() < end; ) {
            s.host.pump(java.time.Duration.ofMillis(200));
        }
        // 24 is the width the cached result reports for the seeded PNG; the photo below reports
        // the same width.
        assertEquals(24, new JSONObject(new String(java.nio.file.Files.readAllBytes(cache.toPath()))).getInt("width"));

        JSONObject template = call("getOCRTemplateData", "[{templateId:41}]").getJSONObject("data");
        assertEquals("Delivery ticket", template.getString("name"));
        assertEquals(800, template.getJSONObject("dimensions").getInt("width"));
        assertEquals(2, template.getJSONArray("tokens").length());
        // Tokens come back in row order, with beforetext renamed to beforeText.
        assertEquals("No.", template.getJSONArray("tokens").getJSONObject(0).getString("beforeText"));
        assertEquals(2, call("getOCRTemplateData", "[{templateName:'Delivery ticket'}]").getJSONObject("data").getJSONArray("tokens").length());
        // With neither templateId nor templateName, the call fails.
        assertEquals("FAIL", call("getOCRTemplateData", "[{}]").getString("status"));

        // the photo's stream, read by the on-device recogniser (its stand-in finds no text)
        Documents.download(s, Documents.PHOTO);
        JSONObject read = call("getOCRImageData", "[{imageId:'" + Documents.PHOTO + "', type:'MLKit'}]");
        // The whole answer is the assertion message, so a failure shows the error that came back.
        assertEquals(read.toString(), "SUCCESS", read.getString("status"));
        assertEquals(24, read.getJSONObject("data").getInt("width"));
        assertEquals(16, read.getJSONObject("data").getInt("height"));
        assertTrue(new File(Configuration.getCurrentZoneOCRImageDataFile(Documents.PHOTO)).isFile());
        // A different recogniser type for the same image ends with code IO_EXCEPTION.
        assertEquals("IO_EXCEPTION", call("getOCRImageData", "[{imageId:'" + Documents.PHOTO + "', type:'Tesseract'}]").getString("code"));
    }
}
