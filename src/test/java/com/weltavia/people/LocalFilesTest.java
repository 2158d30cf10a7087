/*
 * Exercises the page's file and image actions through a signed-in session and checks the files
 * they leave in the zone's folders, whose paths come from Configuration. The first test follows
 * one photo through saving, the gallery, rotation, renaming, copying and deletion, with each step
 * using files that earlier steps made. The second covers app icons, markup images, merging and new
 * files. The third sends ids and names with '..' segments to six actions, expects each call to
 * fail, and checks that no file appears outside and that an existing stream stays in place.
 */
package com.weltavia.people;

import static com.weltavia.people.Zone.DECK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

/** The page's local file and image operations on the zone's folders. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LocalFilesTest {

    /**
     * Runs after every test, passed or failed, so the zone's restore does not depend on the
     * asserts getting through.
     */
    @After
    public void restore() throws Exception {
        Zone.restore();
    }

    /** A PNG of the given size, base64 as the page sends it. */
    private static String png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The left half takes one colour and the right half another, so the image isn't
                // uniform; with width 40, columns 0 to 19 get the first colour.
                image.setRGB(x, y, x < width / 2 ? 0xCC2222 : 0x2244CC);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        // Returned as plain base64 with no data-URL prefix.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Returns null when the file can't be decoded; the class's NATIVE graphics mode makes the
     * decoded width and height those of the real image.
     */
    private static Bitmap bitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void saveRotateRenameCopyAndDeleteAnItemsImages() throws Exception {
        // Registers the gallery provider for the media store authority, which the gallery save
        // further down needs; only this test calls it.
        Gallery.install();
        SignedIn s = Zone.signIn();
        String photo = png(40, 20);

        // a photo taken for a new item: kept as queued upload, thumbnail and stream, with a content page
        JSONObject saved = Zone.ok(s, "setSmartItemThumbnail", "[{itemId:'photo-1',stream:'" + photo + "',saveStreamAndThumbnail:true}]");
        assertEquals("photo-1", saved.getString("data"));
        // One save with saveStreamAndThumbnail writes three files for the id: the queued upload,
        // the thumbnail cache and the item stream.
        assertTrue(new File(Configuration.getQueuedFilePath("photo-1")).isFile());
        assertTrue(new File(Configuration.getCurrentZoneThumbnailCache("photo-1")).isFile());
        assertTrue(new File(Configuration.getCurrentZoneSmartItemStreamPath("photo-1")).isFile());

        // only a thumbnail for an item, a report as PDF, and a copy in the gallery
        String thumbnail = Zone.ok(s, "saveBase64ImageData", "[{itemId:'" + DECK + "',stream:'" + photo + "'}]").getString("data");
        assertEquals(Configuration.getCurrentZoneThumbnailCache(DECK), thumbnail);
        // The thumbnail keeps the 40-pixel width of the source PNG.
        assertEquals(40, bitmap(thumbnail).getWidth());
        byte[] pdf = "%PDF-1.4 inspection report".getBytes(StandardCharsets.US_ASCII);
        // The mimeType is given with a leading dot; the answer is the written file's path, and its
        // bytes match the decoded input exactly.
        String report = Zone.ok(s, "saveBase64PdfFile", "[{mimeType:'.pdf',fileId:'report-7',stream:'"
                + Base64.getEncoder().encodeToString(pdf) + "'}]").getString("data");
        assertArrayEquals(pdf, Files.readAllBytes(new File(report).toPath()));
        Zone.ok(s, "saveBase64DataToPhotoGallery", "[{photoAlbum:1,itemId:'photo-1',stream:'" + photo + "'}]");
        // The gallery keeps the image under the item id plus .jpg, though the bytes written are
        // the decoded PNG unchanged.
        assertArrayEquals(Base64.getDecoder().decode(photo), Files.readAllBytes(Gallery.images.get("photo-1.jpg").toPath()));

        // turned a quarter, the queued photo is 20 wide and 40 high
        Zone.ok(s, "rotateImageBitmap", "[{imageId:'photo-1',angle:90}]");
        Bitmap rotated = bitmap(Configuration.getQueuedFilePath("photo-1"));
        // A 90-degree turn of the 40 by 20 image swaps its sides, giving an image 20 wide and 40
        // high.
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());

        // the stream and thumbnail under the item's real id, then a copy for another item
        Zone.ok(s, "renameFile", "[{from:'photo-1',to:'photo-2'}]");
        // The rename moves the files rather than copying them, so nothing is left under photo-1.
        assertFalse(new File(Configuration.getCurrentZoneSmartItemStreamPath("photo-1")).exists());
        assertTrue(new File(Configuration.getCurrentZoneSmartItemStreamPath("photo-2")).isFile());
        assertTrue(new File(Configuration.getCurrentZoneThumbnailCache("photo-2")).isFile());
        // The single argument is an array of copy orders, and each order's flag picks what is
        // copied: the stream of photo-2 goes to photo-3's queued file, and DECK's thumbnail, saved
        // a few steps earlier, goes to photo-4.
        Zone.ok(s, "copyAndRenameStreams", "[[{from:'photo-2',to:'photo-3',copyStream:true},{from:'" + DECK + "',to:'photo-4',copyThumbnail:true}]]");
        assertTrue(new File(Configuration.getQueuedFilePath("photo-3")).isFile());
        assertTrue(new File(Configuration.getCurrentZoneThumbnailCache("photo-4")).isFile());

        // a file of the zone's web app copied in as a new queued image
        JSONObject copied = Zone.ok(s, "copyFileFromPath", "[{path:'iqthumbnail/smartapp/thumbnail/" + DECK + "/icon.png'}]")
                .getJSONArray("data").getJSONObject(0);
        // The path is relative to the zone's web app folder; the first entry of the answer carries
        // the new image's generated id.
        assertTrue(new File(Configuration.getQueuedFilePath(copied.getString("id"))).isFile());

        // the cached stream of a content item is removed
        Zone.ok(s, "deleteContentFiles", "[{contentIds:['photo-2']}]");
        assertFalse(new File(Configuration.getCurrentZoneSmartItemStreamPath("photo-2")).exists());
    }

    @Test
    public void iconsMarkupsMergesAndNewFiles() throws Exception {
        SignedIn s = Zone.signIn();
        String photo = png(40, 20);
        // site-1 is the base image for the merge below.
        Zone.ok(s, "setSmartItemThumbnail", "[{itemId:'site-1',stream:'" + photo + "',saveStreamAndThumbnail:true}]");

        // a smart app's icon, and a markup drawn over the photo
        Zone.ok(s, "setCachedImage", "[{Data:{imageType:'smartappicon',guid:'5B1E2C3D-0001-4A5B-9C8D-000000000101',base64Data:'data:image/png;base64," + photo + "'}}]");
        assertTrue(new File(Configuration.getCurrentZoneSmartAppIconsFolder(), "5B1E2C3D-0001-4A5B-9C8D-000000000101.png").isFile());
        // The answer's imageguid is a generated id that names the markup file.
        String markup = Zone.ok(s, "setCachedImage", "[{Data:{imageType:'tempmarkupimage',base64Data:'x',base64DataCropped:'" + png(40, 20) + "'}}]")
                .getJSONObject("data").getString("imageguid");
        assertTrue(new File(Configuration.getMarkUpFilePath(markup)).isFile());

        // photo and markup merged into a new cropped image
        JSONObject merged = Zone.ok(s, "mergeImageFiles", "[{Data:{imageOne:'site-1',imageTwo:'" + markup + "',pageId:'1',"
                + "mergeData:{cropMode:0,mergeMode:'CROP',cropSize:{left:0,top:0,width:20,height:10}}}}]").getJSONObject("data");
        String crop = merged.getString("id");
        // The crop box is 20 by 10 from the top-left corner, so the merged image is 20 wide; the
        // markup file is gone once the merge is done.
        assertEquals(20, bitmap(Configuration.getQueuedFilePath(crop)).getWidth());
        assertFalse(new File(Configuration.getMarkUpFilePath(markup)).exists());

        // a new file from the page's image
        String spawned = Zone.ok(s, "spawnNewFile", "[{stream:'" + photo + "',parentId:''}]").getJSONObject("data").getString("id");
        // An empty parentId still yields a new id with both a queued file and a stream.
        assertTrue(new File(Configuration.getQueuedFilePath(spawned)).isFile());
        assertTrue(new File(Configuration.getCurrentZoneSmartItemStreamPath(spawned)).isFile());
    }

    /** Ids and names become file names in the zone's folders; one that leaves its folder is refused. */
    @Test
    public void namesThatLeaveTheirFolderAreRefused() throws Exception {
        SignedIn s = Zone.signIn();
        String photo = png(4, 4);
        // The file each refused name aims at; it must still be absent after all six calls.
        File outside = new File(Configuration.getCurrentZoneRootDir(), "outside");
        Zone.ok(s, "setSmartItemThumbnail", "[{itemId:'kept',stream:'" + photo + "',saveStreamAndThumbnail:true}]");

        // Each of these calls must fail without writing anything; the '..' segments climb out of
        // the folder the id or name would go in.
        Zone.failed(s, "saveBase64ImageData", "[{itemId:'../../outside',stream:'" + photo + "'}]");
        Zone.failed(s, "saveBase64PdfFile", "[{mimeType:'.pdf',fileId:'../../../outside',stream:'" + photo + "'}]");
        Zone.failed(s, "rotateImageBitmap", "[{imageId:'../../outside',angle:90}]");
        Zone.failed(s, "renameFile", "[{from:'kept',to:'../../../../outside'}]");
        Zone.failed(s, "setCachedImage", "[{Data:{imageType:'smartappicon',guid:'../../outside',base64Data:'" + photo + "'}}]");
        // A bare '..' as the second image's id is refused too.
        Zone.failed(s, "mergeImageFiles", "[{Data:{imageOne:'kept',imageTwo:'..',pageId:'1',"
                + "mergeData:{cropMode:0,mergeMode:'CROP',cropSize:{left:0,top:0,width:2,height:2}}}}]");
        assertFalse(outside.exists());
        // The refused rename leaves the stream of kept in place.
        assertTrue(new File(Configuration.getCurrentZoneSmartItemStreamPath("kept")).isFile());
    }
}
