/*
 * Robolectric tests of workflow, safety-task categories and the work planner, run against a zone
 * built by AppsZone. addPlannerRows adds a daily-report item, 5005, with work activity 8005 for
 * team 7. It links the item to a hot-work category through skill, trade and instruction rows, and
 * adds scheduler rollups and an enterprise task. journalEntries edits the server's project
 * settings. Both run before signIn so the sync carries their data. The second test adds a project
 * role and more work after sign-in, then removes the role in a finally block so it does not remain
 * in the zone.
 */
package com.weltavia.apps;

import static com.weltavia.apps.AppsZone.item;
import static com.weltavia.apps.AppsZone.ok;
import static com.weltavia.apps.AppsZone.smartItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Workflow, safety-task categories and the work planner of a zone synced from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WorkPlannerTest {

    // a daily-report item with work activity 8005 for the deck crew, scheduled with the hot-work category
    private static void addPlannerRows() throws Exception {
        // Item 5005 belongs to app 102 under instance 202.
        AppsZone.addRows("smartitems", smartItem(5005, "Pour deck slab").put("smartapp", 102).put("parent", "202")
                .put("path", "/Main Street Bridge/Daily Reports"));
        // The workflow row and the myactivities row share id 5005 and activity 8005.
        AppsZone.addRows("workflow", activity(5005, 8005));
        AppsZone.addRows("myactivities", new JSONObject().put("id", "5005").put("activityid", 8005).put("name", "Pour slab")
                .put("stage", "Open").put("duedate", 1706000000000L));
        // Team 7 matches the teamid of the activity. Member 26 is the lead.
        AppsZone.addRows("workplannerteammembers",
                new JSONObject().put("teamid", 7).put("member", 26).put("membername", "Ann Archer").put("iscontact", 0).put("isteamlead", 1),
                new JSONObject().put("teamid", 7).put("member", 27).put("membername", "Bob Baker").put("iscontact", 0).put("isteamlead", 0));
        // This chain feeds getWorkFlowDataForType: item 5005 has category 11, category 11 has
        // skill 21 of trade 31 plus one instruction, and category 11 is also tied to trade 31.
        AppsZone.addRows("projecttrades", new JSONObject().put("id", "31").put("name", "Steel").put("color", "#888888")
                .put("uniqueid", "7E000000-0000-4000-8000-000000000031").put("isdrawingdiscipline", 0));
        AppsZone.addRows("projectskills", new JSONObject().put("id", "21").put("uniqueid", "5C000000-0000-4000-8000-000000000021")
                .put("name", "Welder").put("tradeid", 31));
        AppsZone.addRows("stacategories",
                new JSONObject().put("id", "11").put("name", "Hot work").put("description", "Welding and cutting").put("projectid", 301).put("skillid", 21),
                new JSONObject().put("id", "12").put("name", "Confined space").put("description", "Tanks").put("projectid", 301));
        AppsZone.addRows("stacategoryinstructions", new JSONObject().put("id", "111").put("instruction", "Fire watch").put("stacategoryid", 11));
        AppsZone.addRows("stacategorytrades", new JSONObject().put("stacategoryid", 11).put("tradeid", 31));
        AppsZone.addRows("schedulemdstacategories", new JSONObject().put("itemid", "5005").put("stacategoryid", 11));
        // Two rollup names hold "deck", so a search for deck has two matches.
        AppsZone.addRows("projectschedulerollup",
                new JSONObject().put("id", "61").put("uniqueid", "R0000061").put("name", "Phase 1 deck"),
                new JSONObject().put("id", "62").put("uniqueid", "R0000062").put("name", "Phase 2 deck"),
                new JSONObject().put("id", "63").put("uniqueid", "R0000063").put("name", "Closeout"));
        // Only CreateProject is listed as an enterprise task.
        AppsZone.addRows("userenterprisetasks", new JSONObject().put("taskid", 1).put("task", "CreateProject"));
    }

    /**
     * Builds a work-activity row for an object and activity id. The dates are in epoch
     * milliseconds, and the end is 777600000 ms (nine days) after the start. The shift runs from
     * 25200000 ms (7 h) to 54000000 ms (15 h).
     */
    private static JSONObject activity(int objectId, long activityId) throws Exception {
        return new JSONObject().put("id", String.valueOf(objectId)).put("activityid", activityId).put("itemid", item(objectId))
                .put("type", "WorkActivity").put("data", "[]").put("activitycreatedon", 1704153600000L).put("startdate", 1704153600000L)
                .put("enddate", 1704931200000L).put("showstart", 1).put("showfinish", 1).put("requirestarttocomplete", 0).put("teamid", 7)
                .put("shiftname", "Day").put("shiftstarttime", 25200000).put("shiftendtime", 54000000);
    }

    // the project's settings for journal entries
    private static void journalEntries(JSONObject settings) throws Exception {
        // The callback edits the server's JSON data in place, at the daily settings of the first
        // project.
        ZoneServerProcess.change(data -> {
            try {
                data.getJSONObject("tables").getJSONArray("projects").getJSONObject(0).getJSONObject("settings").getJSONObject("daily")
                        .put("journalEntries", settings);
            } catch (JSONException e) {
                // A missing key in that path is rethrown unchecked, so the test fails instead of
                // running on unchanged settings.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void workflowAndWorkPlanner() throws Exception {
        addPlannerRows();
        // settings that do not name the permission: without roles in the project, the user may create journal entries
        journalEntries(new JSONObject());
        SignedIn s = AppsZone.signIn(item(5005));

        JSONObject workflow = ok(s, "getWorkflowActivities", "[{\"smartItemId\":\"" + item(5001) + "\"}]").getJSONObject("data");
        // Workflow data comes back as a JSON string.
        assertEquals("{\"assignee\":26}", workflow.getString("data"));
        assertFalse(workflow.getBoolean("isWorkflowDisabled"));
        // Type 0 with activity 8005 answers with an array of arrays. Its first entry is category
        // 11, with its skill, trades and instructions.
        JSONObject hotWork = ok(s, "getWorkFlowDataForType", "[{\"itemId\":\"" + item(5005) + "\",\"type\":0,\"activityId\":8005}]")
                .getJSONArray("data").getJSONArray(0).getJSONObject(0);
        assertEquals("Hot work", hotWork.getString("Name"));
        assertEquals("Welder", hotWork.getJSONObject("Skill").getString("Name"));
        assertEquals("Steel", hotWork.getJSONArray("Trades").getJSONObject(0).getString("Name"));
        assertEquals("Fire watch", hotWork.getJSONArray("SafetyInstructions").getJSONObject(0).getString("Text"));
        // Both categories of project 301 are listed.
        assertEquals(2, ok(s, "getSTACategoryList", "[{}]").getJSONArray("data").length());

        // the planner: the work activity and the approval waiting for the user (an item without a
        // place on the map among them)
        JSONObject planner = ok(s, "getWorkPlannerItems", "[{\"projectId\":301,\"start\":0,\"limit\":10}]");
        String items = planner.getJSONArray("data").toString();
        // Both the work activity's item and the approval item for the user appear on the planner.
        assertTrue(items, items.contains("\"itemName\":\"Pour deck slab\"") && items.contains("\"itemName\":\"Deck inspection\""));
        JSONObject team = ok(s, "getWorkPlannerTeamMembers", "[{\"teamId\":7}]").getJSONObject("data");
        // The shift name comes from the activity row of team 7.
        assertEquals("Day", team.getJSONObject("shift").getString("name"));
        assertEquals(2, team.getJSONArray("members").length());
        // Members keep the team-lead flag, and the lead comes first.
        assertTrue(team.getJSONArray("members").getJSONObject(0).getBoolean("isTeamLead"));
        JSONObject fab = ok(s, "getWorkPlannerFabActions", "[{\"projectId\":301}]").getJSONObject("data");
        assertTrue(fab.getBoolean("allowManpower"));
        assertTrue(fab.getBoolean("allowJournalEntry"));

        // Start 1 with limit 1 over the two deck matches gives the second, Phase 2 deck. Closeout
        // does not match.
        assertEquals("Phase 2 deck", ok(s, "getSchedulerRollupsList", "[{\"start\":1,\"limit\":1,\"searchTxt\":\"deck\"}]")
                .getJSONArray("data").getJSONObject(0).getString("name"));
        JSONArray tasks = ok(s, "getUserEnterpriseTaskDetails", "[{\"tasks\":[\"CreateProject\",\"DeleteZone\"]}]").getJSONArray("data");
        // Answers follow the requested order. DeleteZone is not in the table, so it is
        // unsupported.
        assertTrue(tasks.getJSONObject(0).getBoolean("taskSupported"));
        assertFalse(tasks.getJSONObject(1).getBoolean("taskSupported"));
    }

    @Test
    public void plannerRefreshMergesNewWorkAndRolesDecideTheActions() throws Exception {
        addPlannerRows();
        // The settings allow journal entries, but the role row below still makes both actions
        // false.
        journalEntries(new JSONObject().put("allowJournalEntry", true));
        // The row gives the user custom role R9 in project 301.
        JSONObject otherRole = new JSONObject().put("smartappinstanceid", 301).put("customroleid", "R9");
        AppsZone.addRows("usersmartappinstanceroles", otherRole);
        try {
            SignedIn s = AppsZone.signIn(item(5005));

            // rollups searched and paged; the total counts every match
            JSONObject rollups = ok(s, "getSchedulerRollupsList", "[{\"start\":0,\"limit\":1,\"searchTxt\":\"deck\"}]");
            assertEquals(1, rollups.getJSONArray("data").length());
            // The total of 2 counts both deck matches, while the page holds one.
            assertEquals(2, rollups.getInt("total"));
            // This call pages with offset rather than start, and its entries use the capitalised
            // key Name.
            assertEquals("Confined space", ok(s, "getSTACategoryList", "[{\"offset\":1,\"limit\":1}]").getJSONArray("data").getJSONObject(0).getString("Name"));

            // the user's only role in the project is not one that may create manpower or journal entries
            JSONObject fab = ok(s, "getWorkPlannerFabActions", "[{\"projectId\":301}]").getJSONObject("data");
            assertFalse(fab.getBoolean("allowManpower"));
            assertFalse(fab.getBoolean("allowJournalEntry"));

            // work planned on the server after the sync comes with the planner's own refresh
            AppsZone.addRows("smartitems", smartItem(5007, "Seal joints").put("smartapp", 102).put("parent", "202"));
            AppsZone.addRows("workflow", activity(5007, 8007));
            AppsZone.addRows("myactivities", new JSONObject().put("id", "5007").put("activityid", 8007).put("name", "Seal").put("stage", "Open")
                    .put("duedate", 1706100000000L));
            // The default call answers from the cached data.
            String cached = ok(s, "getWorkPlannerItems", "[{\"projectId\":301,\"start\":0,\"limit\":10}]").getJSONArray("data").toString();
            assertFalse(cached, cached.contains("Seal joints"));
            // offlineCache false refreshes from the server and merges the new work.
            JSONObject refreshed = ok(s, "getWorkPlannerItems", "[{\"projectId\":301,\"start\":0,\"limit\":10,\"offlineCache\":false}]");
            assertTrue(refreshed.toString(), refreshed.getJSONArray("data").toString().contains("Seal joints"));
            // After the refresh, "seal" matches only Seal joints, and the total is 1.
            JSONObject found = ok(s, "getWorkPlannerItems", "[{\"projectId\":301,\"start\":0,\"limit\":10,\"searchText\":\"seal\"}]");
            assertEquals(1, found.getJSONArray("data").length());
            assertEquals(1, found.getInt("total"));
        } finally {
            AppsZone.removeRows("usersmartappinstanceroles", otherRole);
        }
    }
}
