/*
 * Checks files-mode folders and drive files for a signed-in session. Folder rows and file rows
 * built by two string helpers go into the zone. The test then reads folder listings for a
 * project's root and for one folder's children in two sort orders, reads drive files by drive type
 * and page, and downloads one drive file and reads it from disk. The helpers fix every field
 * except the ones the assertions depend on, such as priority, parent, file type and revision.
 */
package com.weltavia.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A project's folders in files mode, the drive's files, and downloading drive files. */
@RunWith(RobolectricTestRunner.class)
public class FilesModeTest {

    /**
     * This item is not among the rows added here; the download check relies on the zone already
     * holding it with a notes.txt stream.
     */
    private static final String NOTES = "8E9F0A1B-0006-4C7D-8E9F-000000007001";

    @After
    public void restore() throws Exception {
        Zone.restore();
    }

    /**
     * Builds one folder row as lenient JSON text. A null parent becomes a JSON null, and a
     * priority below 100 sets issystem to 1, so priorities 1 and 2 give system folders and 100
     * gives an ordinary one. The modified value feeds the lastModified sort.
     */
    private static String folder(String id, String name, String parent, int priority, long modified) {
        return "{uniqueid:'" + id + "',id:'" + id + "',name:'" + name + "',parentid:" + (parent == null ? "null" : "'" + parent + "'")
                + ",projectid:301,priority:" + priority + ",foldertype:'0',canview:1,canedit:1,canmanage:1,issystem:" + (priority < 100 ? 1 : 0)
                + ",ishidden:0,createdby:26,modifiedby:27,createdon:1704153600000,modifiedon:" + modified + "}";
    }

    /**
     * Builds one drive file row: filesmodefiletype picks its drive group, the revision lands in
     * data.data.systemData.revisionText, and filename is the lower-cased name.
     */
    private static String file(String id, long objectId, String name, String type, String folder, String revision) {
        return "{id:'" + id + "',objectid:" + objectId + ",parent:'202',name:'" + name + "',filename:'" + name.toLowerCase() + "',type:'102',state:'1',"
                + "filesmodefiletype:'" + type + "',folderid:'" + folder + "',createddate:1704240000000,modifieddate:1704240000000,"
                + "data:{data:{systemData:{revisionText:'" + revision + "',version:2}}}}";
    }

    @Test
    public void foldersDriveFilesAndTheirDownload() throws Exception {
        Zone.edit(d -> {
            // F-1 and F-2 are root system folders; F-3 is an ordinary root folder holding F-4 and
            // F-5, and F-5 carries the later modification time.
            Zone.rows(d, "filesmodefolders", "[" + folder("F-1", "Drawings", null, 1, 1704153600000L) + "," + folder("F-2", "Documents", null, 2, 1704153600000L)
                    + "," + folder("F-3", "Site photos", null, 100, 1704153600000L) + "," + folder("F-4", "Archive", "F-3", 100, 1704153600000L)
                    + "," + folder("F-5", "Week 1", "F-3", 100, 1704240000000L) + "]");
            // Plan.pdf is a drawing, Method.docx a document, Model.ifc a BIM model and Photo.jpg a
            // photo, each in its own folder.
            Zone.rows(d, "bbitems", "[" + file("B-2", 6002, "Plan.pdf", "Drawings", "F-1", "A") + "," + file("B-3", 6003, "Method.docx", "Documents", "F-2", "1")
                    + "," + file("B-4", 6004, "Model.ifc", "BIM", "F-3", "1") + "," + file("B-5", 6005, "Photo.jpg", "Photos", "F-5", "2") + "]");
        });
        SignedIn s = Zone.signIn();

        // the project's system folders first, then a folder's own folders in the asked order
        JSONArray system = Zone.ok(s, "getFilesModeFolders", "[{projectId:301}]").getJSONArray("data");
        // With only a project id the answer holds the root system folders in priority order; F-3
        // is also at the root but isn't a system folder, so the count is 2.
        assertEquals(2, system.length());
        assertEquals("Drawings", system.getJSONObject(0).getString("name"));
        assertEquals(true, system.getJSONObject(0).getBoolean("isSystem"));
        assertEquals("Documents", system.getJSONObject(1).getString("name"));
        JSONArray byName = Zone.ok(s, "getFilesModeFolders", "[{projectId:301,parentUId:'F-3',sortBy:'name',sortDirection:'desc'}]").getJSONArray("data");
        assertEquals(2, byName.length());
        // Descending by name puts Week 1 ahead of Archive.
        assertEquals("Week 1", byName.getJSONObject(0).getString("name"));
        assertEquals("Archive", byName.getJSONObject(1).getString("name"));
        // The modifiedby user id 27 comes back expanded into a user object.
        assertEquals("Baker", byName.getJSONObject(0).getJSONObject("modifiedBy").getString("lastName"));
        JSONArray recent = Zone.ok(s, "getFilesModeFolders", "[{projectId:301,parentUId:'F-3',sortBy:'lastModified',sortDirection:'desc'}]").getJSONArray("data");
        // F-5 was modified later than F-4, so descending by lastModified also puts it first.
        assertEquals("Week 1", recent.getJSONObject(0).getString("name"));

        // the drive: drawings, or every other file but models and schedules, a page at a time
        JSONArray drawings = Zone.ok(s, "getDriveFiles", "[{driveType:0,start:0,limit:10}]").getJSONArray("data");
        assertEquals(2, drawings.length()); // with the example zone's deck plan
        JSONObject plan = "B-2".equals(drawings.getJSONObject(0).getString("itemId")) ? drawings.getJSONObject(0) : drawings.getJSONObject(1);
        assertEquals("B-2", plan.getString("itemId"));
        assertEquals("A", plan.getString("revisionText"));
        JSONArray others = Zone.ok(s, "getDriveFiles", "[{driveType:1,start:0,limit:10}]").getJSONArray("data");
        // Model.ifc is typed BIM and is a model, so it is left out; of the rows added here,
        // Method.docx and Photo.jpg remain.
        assertEquals(2, others.length());
        JSONArray secondPage = Zone.ok(s, "getDriveFiles", "[{driveType:1,start:1,limit:1}]").getJSONArray("data");
        assertEquals(1, secondPage.length());
        // A page of one item from offset 1 must equal the second entry of the full list, so both
        // calls must return the files in the same order.
        assertEquals(others.getJSONObject(1).getString("itemId"), secondPage.getJSONObject(0).getString("itemId"));

        // a drive file downloaded for use offline; the answer lists what came
        JSONArray downloaded = Zone.ok(s, "syncDriveFiles", "[{itemIds:['" + NOTES + "']}]").getJSONArray("data");
        // Each entry of the answer carries the item id under the key Id, with a capital I.
        assertEquals(NOTES, downloaded.getJSONObject(0).getString("Id"));
        // The stream is stored under the app images folder in streams/, in a directory named by
        // the lower-cased item id.
        File notes = new File(Configuration.getCurrentZoneSmartAppImagesFolder(), "streams/" + NOTES.toLowerCase() + "/notes.txt");
        assertTrue(notes.isFile());
        assertEquals("Deck inspection notes: no cracks found.", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
    }
}
