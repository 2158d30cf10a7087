/*
 * Checks the project answers of the AnyConnect plugin after sync. These cover the project list,
 * details, the current project, files, settings, team members, location levels and tags, and saved
 * project details. addProjectRows writes a second project and the bridge's files, hashes, levels,
 * location items, tags and details into the zone server's data file before sign-in. The sign-in
 * then waits for item 5004, the crack.jpg file under item 5001, to reach the device. The second
 * test saves details for the second project before it reads them back, so that order is required.
 */
package com.weltavia.apps;

import static com.weltavia.apps.AppsZone.item;
import static com.weltavia.apps.AppsZone.ok;
import static com.weltavia.apps.AppsZone.smartItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The projects of a zone synced from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    /**
     * Project 301's unique id, used in its details row and as the projectUId when reading them.
     */
    private static final String BRIDGE = "7A1B2C3D-0003-4E5F-8A9B-000000000301";

    // a second project, Ann on the bridge's team, a file with its hash, location levels, items and tags
    private static void addProjectRows() throws Exception {
        // The second project. In the list ordered by last access it comes first, ahead of the
        // bridge.
        AppsZone.addRows("projects", new JSONObject().put("id", 302).put("name", "Harbor Pier").put("path", "/Harbor Pier").put("smartapp", 100)
                .put("uniqueid", "7A1B2C3D-0003-4E5F-8A9B-000000000302").put("createdon", 1704067200000L).put("createdby", 27)
                .put("lastaccesseddate", 1704500000000L));
        // The folder makes the second project readable to the user.
        AppsZone.addRows("folders", new JSONObject().put("id", 302).put("name", "Harbor Pier").put("path", "/Harbor Pier").put("project", 302)
                .put("smartapp", 100).put("canread", 1).put("cancreateitems", 1));
        AppsZone.addRows("projectteammembers", new JSONObject().put("id", "52").put("projectid", 301).put("contactid", 26).put("type", "User"));
        // crack.jpg is a file of bridge item 5001, and pier.jpg belongs to project 302, so only
        // crack.jpg counts among project 301's files.
        AppsZone.addRows("smartitems", smartItem(5004, "crack.jpg").put("itemtype", 2).put("mainitemid", item(5001)),
                smartItem(5008, "pier.jpg").put("itemtype", 2).put("parent", "302").put("path", "/Harbor Pier"));
        // Each hash row names the file's object id as its stream and the file's item as its
        // parent.
        AppsZone.addRows("mdhashes", new JSONObject().put("streamid", "5008").put("md5hash", "7c2a1d3e").put("hashtype", 0)
                .put("syncstatus", 0).put("downloadedmd5hash", "7c2a1d3e").put("parentid", item(5008)));
        AppsZone.addRows("mdhashes", new JSONObject().put("streamid", "5004").put("md5hash", "6b1f0c2d").put("hashtype", 0)
                .put("syncstatus", 0).put("downloadedmd5hash", "6b1f0c2d").put("parentid", item(5001)));
        // There are three levels of type 1, and Deck sits under Span through parentid 1.
        AppsZone.addRows("projectlocationlevels",
                new JSONObject().put("levelid", 1).put("name", "Span").put("leveltype", "1").put("projectid", 301),
                new JSONObject().put("levelid", 2).put("name", "Deck").put("leveltype", "1").put("projectid", 301).put("parentid", "1"),
                new JSONObject().put("levelid", 3).put("name", "Pier").put("leveltype", "1").put("projectid", 301));
        // Both location items are on level 1. Only North span has a barcode and a content id, and
        // the barcode search and content filter below depend on these.
        AppsZone.addRows("projectlocationitems",
                new JSONObject().put("id", "71").put("uniqueid", "10C00071").put("name", "North span").put("levelid", 1).put("projectid", 301)
                        .put("path", "North span").put("barcode", "NS1").put("contentguid", "C0A7E471"),
                new JSONObject().put("id", "72").put("uniqueid", "10C00072").put("name", "South span").put("levelid", 1).put("projectid", 301)
                        .put("path", "South span"));
        // The type 1 tags share their unique ids with the two location items. The type 2 tags,
        // Drawings and Photos, share one parent.
        AppsZone.addRows("tagdetails",
                new JSONObject().put("id", "81").put("uniqueid", "10C00071").put("projectid", 301).put("token", "North span").put("type", "1"),
                new JSONObject().put("id", "82").put("uniqueid", "10C00072").put("projectid", 301).put("token", "South span").put("type", "1"),
                new JSONObject().put("id", "83").put("uniqueid", "F7A60083").put("parentid", "F7A60080").put("projectid", 301).put("token", "Drawings").put("type", "2"),
                new JSONObject().put("id", "84").put("uniqueid", "F7A60084").put("parentid", "F7A60080").put("projectid", 301).put("token", "Photos").put("type", "2"));
        // Tags file 5004 with Drawings only, so Photos comes back untagged.
        AppsZone.addRows("tagobjectmapping", new JSONObject().put("id", "91").put("type", "2").put("projectid", 301).put("objectid", 5004)
                .put("parentid", "F7A60080").put("tagid", "F7A60083"));
        // The status "1" here is read back as "Active". The creator, user 26, supplies the e-mail
        // in the saved details.
        AppsZone.addRows("projectdetails", new JSONObject().put("projectid", 301).put("uniqueid", BRIDGE).put("name", "Main Street Bridge")
                .put("status", "1").put("startdate", 1704067200000L).put("enddate", 1735603200000L).put("creatorid", 26)
                .put("creatorglobalid", "3f2b8c1d9e4a4b6c8d7e6f5a4b3c2d1e").put("location", "Main Street, Springfield"));
    }

    /**
     * Reads one answer of each project call after the sync.
     */
    @Test
    public void projectsOfTheZone() throws Exception {
        addProjectRows();
        SignedIn s = AppsZone.signIn(item(5004));

        // The search "street" matches the bridge alone.
        JSONObject bridge = ok(s, "getProjectsList", "[{\"start\":0,\"limit\":10,\"SearchText\":\"street\"}]").getJSONArray("data").getJSONObject(0);
        assertEquals(301, bridge.getInt("Id"));
        // PMOUId is a different unique id from BRIDGE, the one in the details row.
        assertEquals("9C0D1E2F-0004-4A1B-8C2D-000000009001", bridge.getString("PMOUId"));
        JSONObject details = ok(s, "getProjectDetails", "[{\"projectId\":301}]").getJSONArray("data").getJSONObject(0);
        assertEquals("Main Street Bridge", details.getString("Name"));
        assertEquals("Active", details.getString("Stage"));

        // The page passes the project as an object, and Configuration then holds it as the current
        // project.
        ok(s, "setCurrentProject", "[{\"projectId\":{\"Id\":301,\"Name\":\"Main Street Bridge\"}}]");
        assertEquals(301, Configuration.getCurrentProjectInfo().getLong("Id"));

        // The file comes back typed as a FileAttachment.
        String files = ok(s, "getProjectFiles", "[{\"ProjectId\":\"301\"}]").getJSONArray("data").toString();
        assertTrue(files, files.contains("\"name\":\"crack.jpg\"") && files.contains("\"objectType\":\"FileAttachment\""));
        assertFalse(files, files.contains("pier.jpg")); // the pier's own file
        // No file name matches "pump", so the list is empty.
        assertEquals(0, ok(s, "getProjectFiles", "[{\"ProjectId\":\"301\",\"SearchText\":\"pump\"}]").getJSONArray("data").length());
        assertTrue(ok(s, "getProjectSettings", "[{\"projectId\":301}]").getJSONObject("data").getJSONObject("daily").has("manPower"));
        // The member is found by a search on Ann's first name and comes back with her company.
        JSONObject ann = ok(s, "getProjectTeamMembers", "[{\"projectId\":301,\"start\":0,\"limit\":10,\"SearchText\":\"ann\"}]")
                .getJSONArray("data").getJSONObject(0);
        assertEquals("Archer", ann.getString("lastName"));
        assertEquals("Alpha Builders", ann.getJSONObject("company").getString("name"));

        // All three type 1 levels of project 301 come back.
        assertEquals(3, ok(s, "getProjectLevelsForType", "[{\"projectId\":301,\"type\":1}]").getJSONArray("data").length());
        // Limited to level 1, the search "north" keeps one of the two location items.
        JSONArray north = ok(s, "getProjectTagsForType", "[{\"projectId\":301,\"type\":1,\"levelId\":1,\"searchText\":\"north\"}]").getJSONArray("data");
        assertEquals(1, north.length());
        assertEquals("North span", north.getJSONObject(0).getString("text"));
        // File tags come back in order, each flagged by whether object 5004 carries it.
        JSONArray fileTags = ok(s, "getProjectTagsForType", "[{\"projectId\":301,\"type\":2,\"objectId\":5004}]").getJSONArray("data");
        assertEquals("Drawings", fileTags.getJSONObject(0).getString("text"));
        assertTrue(fileTags.getJSONObject(0).getBoolean("isTagged"));
        assertFalse(fileTags.getJSONObject(1).getBoolean("isTagged"));

        // The details arrive as a JSON string, so they are parsed before reading.
        JSONObject mta = new JSONObject(ok(s, "getMTAProjectDetails", "[{\"projectId\":301,\"projectUId\":\"" + BRIDGE + "\"}]").getString("data"));
        assertEquals("Active", mta.getString("status"));
        assertEquals("ann@alpha.zone", mta.getJSONObject("createdBy").getString("email"));
        assertEquals("Main Street, Springfield", mta.getJSONObject("location").getString("address"));
    }

    /**
     * Covers paging, barcode and content filters, tagged-only file tags, and saving project
     * details.
     */
    @Test
    public void listsSearchAndPageTagsFollowTheirContentAndDetailsAreSaved() throws Exception {
        addProjectRows();
        SignedIn s = AppsZone.signIn(item(5004));

        // projects by last access, one a page; the total counts them all
        JSONObject first = ok(s, "getProjectsList", "[{\"start\":0,\"limit\":1,\"SearchText\":\"\"}]");
        assertEquals("Harbor Pier", first.getJSONArray("data").getJSONObject(0).getString("Name"));
        assertEquals(2, first.getInt("total"));
        assertEquals("Main Street Bridge", ok(s, "getProjectsList", "[{\"start\":1,\"limit\":1,\"SearchText\":\"\"}]")
                .getJSONArray("data").getJSONObject(0).getString("Name"));
        // Only Ann is on the team, so searching for Bob finds none.
        assertEquals(0, ok(s, "getProjectTeamMembers", "[{\"projectId\":301,\"SearchText\":\"bob\"}]").getJSONArray("data").length());

        // the levels and items a drawing's content uses, and items found by barcode
        JSONArray levels = ok(s, "getProjectLevelsForType", "[{\"projectId\":301,\"type\":1,\"contentUniqueId\":\"C0A7E471\",\"spatialType\":1}]").getJSONArray("data");
        assertEquals(2, levels.length());
        assertFalse(levels.toString().contains("Pier"));
        // NS1 matches North span's barcode, not its name.
        JSONObject byBarcode = ok(s, "getProjectTagsForType", "[{\"projectId\":301,\"type\":1,\"levelId\":1,\"searchText\":\"NS1\"}]");
        assertEquals("North span", byBarcode.getJSONArray("data").getJSONObject(0).getString("text"));
        assertEquals(1, byBarcode.getInt("total"));
        // the items of a drawing's content: the total counts those listed
        JSONObject content = ok(s, "getProjectTagsForType", "[{\"projectId\":301,\"type\":1,\"levelId\":1,\"contentUniqueId\":\"C0A7E471\",\"spatialType\":1}]");
        assertEquals(1, content.getJSONArray("data").length());
        assertEquals(1, content.getInt("total"));
        // Paged to one item, the total still counts both items on level 1.
        assertEquals(2, ok(s, "getProjectTagsForType", "[{\"projectId\":301,\"type\":1,\"levelId\":1,\"start\":0,\"limit\":1}]").getInt("total"));
        // With isTaggedOnly, Photos is dropped and only Drawings remains.
        JSONArray tagged = ok(s, "getProjectTagsForType", "[{\"projectId\":301,\"type\":2,\"objectId\":5004,\"isTaggedOnly\":true}]").getJSONArray("data");
        assertEquals(1, tagged.length());

        // project details the page saves are read back
        String pier = "7A1B2C3D-0003-4E5F-8A9B-000000000302";
        // The save carries dates as month/day/year text, nested objects and a numeric budget, each
        // of which is read back below.
        ok(s, "saveMTAProjectDetails", "[{\"details\":{\"projectId\":302,\"id\":\"" + pier + "\",\"name\":\"Harbor Pier\",\"status\":\"Draft\","
                + "\"thumbnail\":{\"id\":\"t1\"},\"createdBy\":{\"id\":27,\"firstName\":\"Bob\",\"lastName\":\"Baker\",\"thumbnailUrl\":\"img/u27\"},"
                + "\"duration\":{\"startDate\":\"03/01/2024\",\"endDate\":\"09/30/2024\"},\"location\":{\"address\":\"Pier 4\",\"latitude\":41.5,\"longitude\":-71.3},"
                + "\"area\":{\"value\":1200,\"unit\":1},\"industry\":{\"id\":2,\"value\":\"Marine\"},\"role\":{\"id\":1,\"value\":\"Owner\"},"
                + "\"type\":{\"id\":3,\"value\":\"Repair\"},\"category\":{\"id\":4,\"value\":\"Public\"},\"budget\":250000}}]");
        // Only the unique id is given when reading back.
        JSONObject saved = new JSONObject(ok(s, "getMTAProjectDetails", "[{\"projectUId\":\"" + pier + "\"}]").getString("data"));
        assertEquals("Draft", saved.getString("status"));
        assertEquals("03/01/2024", saved.getJSONObject("duration").getString("startDate"));
        assertEquals("Pier 4", saved.getJSONObject("location").getString("address"));
        // The budget is read back as the number that was saved.
        assertEquals(250000, saved.getLong("budget"));
    }
}
