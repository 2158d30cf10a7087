/*
 * Tests the checklist template and file template calls against rows that each test appends to the
 * zone's data file before signing in; restore undoes the edit after each test. The checklist test
 * follows the page's order: list an app instance's templates, ask for the listed template's active
 * version, then load that version's body. The file template test checks filtering by project and
 * status, sorting by name both ways, and paging by start and limit.
 */
package com.weltavia.people;

import static org.junit.Assert.assertEquals;

import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A smart app's checklist templates, their active versions and bodies, and a project's file templates. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    /**
     * Sent lowercased below; the seeded rows carry the numeric ids smartappid 101 and instance 201
     * rather than this id.
     */
    private static final String APP = "5B1E2C3D-0001-4A5B-9C8D-000000000101";
    /**
     * The deck checklist template; its expected active version, ending 801, is not among the rows
     * added here.
     */
    private static final String DECK_TEMPLATE = "6F7A8B9C-0008-4E9F-8A0B-000000000800";

    @After
    public void restore() throws Exception {
        Zone.restore();
    }

    @Test
    public void checklistTemplatesOfAnAppInstanceWithTheirActiveVersionsAndBodies() throws Exception {
        Zone.edit(d -> {
            Zone.rows(d, "checklisttemplateversions", "["
                    // an older version of the example's deck checklist
                    + "{uniqueid:'6F7A8B9C-0008-4E9F-8A0B-000000000802',templateid:801,templatename:'Deck checklist',templateuniqueid:'" + DECK_TEMPLATE
                    + "',isactive:1,isactiveversion:0,smartappid:101,smartappinstanceid:201},"
                    // shared by every instance of the app
                    + "{uniqueid:'6F7A8B9C-0008-4E9F-8A0B-000000000811',templateid:811,templatename:'Safety walk',templateuniqueid:'6F7A8B9C-0008-4E9F-8A0B-000000000810',"
                    + "iconurl:'icons/walk.png',isactive:1,isactiveversion:1,smartappid:101,smartappinstanceid:0},"
                    // removed from this instance
                    + "{uniqueid:'6F7A8B9C-0008-4E9F-8A0B-000000000821',templateid:821,templatename:'Old form',templateuniqueid:'6F7A8B9C-0008-4E9F-8A0B-000000000820',"
                    + "isactive:1,isactiveversion:1,smartappid:101,smartappinstanceid:0}]");
            // Template 821 is deleted for instance 201, so Old form drops out of the list even
            // though instance 0 shares it with every instance.
            Zone.rows(d, "deletedchecklisttemplates", "[{templateid:821,smartappinstanceid:201}]");
        });
        SignedIn s = Zone.signIn();

        JSONArray templates = Zone.ok(s, "getChecklistTemplates", "[{smartAppId:'" + APP.toLowerCase() + "',smartAppInstanceId:201}]").getJSONArray("data");
        // Deck checklist and Safety walk; the answer text is the failure message.
        assertEquals(templates.toString(), 2, templates.length());
        // The list order is not fixed, so the deck entry is picked by name.
        JSONObject deck = templates.getJSONObject(0).getString("name").equals("Deck checklist") ? templates.getJSONObject(0) : templates.getJSONObject(1);
        // templateId holds the template's unique id in upper case as seeded, even though the app
        // id was sent in lower case.
        assertEquals(DECK_TEMPLATE, deck.getString("templateId"));

        // the page opens the listed template at its active version
        String version = Zone.ok(s, "getChecklistTemplateActiveVer", "[{templateId:'" + deck.getString("templateId") + "'}]")
                .getJSONObject("data").getString("ActiveVersionUniqueID");
        // The active version comes back lowercase, and it is not the seeded 802, whose
        // isactiveversion is 0.
        assertEquals("6f7a8b9c-0008-4e9f-8a0b-000000000801", version);
        JSONObject body = Zone.ok(s, "getCheckListTemplateData", "[{templateId:'" + deck.getString("templateId") + "',versionId:'" + version + "'}]")
                .getJSONObject("data");
        assertEquals(DECK_TEMPLATE, body.getString("templateId"));
        // templateJson is a JSON string, parsed again to read the first question.
        assertEquals("Surface cracks?", new JSONObject(body.getString("templateJson")).getJSONArray("questions").getJSONObject(0).getString("text"));
    }

    @Test
    public void fileTemplatesOfAProjectSortedAndPaged() throws Exception {
        // 11 and 12 have status 1 in project 301, 13 has status 2 in 301, and 14 belongs to
        // project 302.
        Zone.edit(d -> Zone.rows(d, "filetemplates", "["
                + "{id:'11',name:'Site plan',projectid:301,status:'1',type:'Sketch',createdby:26,modifiedby:26,createdon:1704153600000,modifiedon:1704153600000},"
                + "{id:'12',name:'Floor plan',projectid:301,status:'1',type:'Sketch',createdby:26,modifiedby:27,createdon:1704153600000,modifiedon:1704240000000},"
                + "{id:'13',name:'Archive plan',projectid:301,status:'2',type:'Sketch',createdby:26,modifiedby:26,createdon:1704153600000,modifiedon:1704153600000},"
                + "{id:'14',name:'Road plan',projectid:302,status:'1',type:'Sketch',createdby:26,modifiedby:26,createdon:1704153600000,modifiedon:1704153600000}]"));
        SignedIn s = Zone.signIn();

        JSONArray byName = Zone.ok(s, "getFileTemplates", "[{projectId:301,sortBy:'name',sortDirection:'asc',start:0,limit:10}]").getJSONArray("data");
        // With no status given, only 11 and 12 are returned: project 302 and status 2 are left
        // out.
        assertEquals(2, byName.length());
        assertEquals("Floor plan", byName.getJSONObject(0).getString("name"));
        // modifiedBy is an object; modifiedby 27 resolves to the last name Baker.
        assertEquals("Baker", byName.getJSONObject(0).getJSONObject("modifiedBy").getString("lastName"));
        assertEquals("Site plan", byName.getJSONObject(1).getString("name"));
        JSONArray descending = Zone.ok(s, "getFileTemplates", "[{projectId:301,sortBy:'name',sortDirection:'desc',start:0,limit:10}]").getJSONArray("data");
        assertEquals("Site plan", descending.getJSONObject(0).getString("name"));
        // start is a 0-based offset here, unlike getUserWorkspaces: start 1 with limit 1 gives the
        // second name.
        JSONArray second = Zone.ok(s, "getFileTemplates", "[{projectId:301,sortBy:'name',sortDirection:'asc',start:1,limit:1}]").getJSONArray("data");
        assertEquals(1, second.length());
        assertEquals("Site plan", second.getJSONObject(0).getString("name"));
        // status 2 selects only Archive plan.
        JSONArray archived = Zone.ok(s, "getFileTemplates", "[{projectId:301,sortBy:'name',sortDirection:'asc',start:0,limit:10,status:2}]").getJSONArray("data");
        assertEquals(1, archived.length());
        assertEquals("Archive plan", archived.getJSONObject(0).getString("name"));
    }
}
