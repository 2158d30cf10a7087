/*
 * Robolectric tests of smart-item calls, run against a zone built by AppsZone. addItemRows gives
 * item 5001 two sub-items (5003 and 5006), an attachment (5004) and a link to item 5002, and must
 * run before signIn so the sync includes these rows. The tests read item details and permissions,
 * instance and sub-item grids with search and paging, attachments, links, and the user's recent,
 * followed and assigned items. The last check turns syncing off and saves an item, then finds it
 * listed as not yet sent.
 */
package com.weltavia.apps;

import static com.weltavia.apps.AppsZone.item;
import static com.weltavia.apps.AppsZone.ok;
import static com.weltavia.apps.AppsZone.smartItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.weltavia.R;
import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Smart items of a zone synced from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SmartItemsTest {

    // the deck inspection's sub-items and attachment, and its link to the bearing check
    private static void addItemRows() throws Exception {
        // Sub-items carry issubitem 1 and itemtype 1. The attachment has itemtype 2 and no
        // sub-item flag, so the sub-item grid leaves it out: the unfiltered total is 2.
        AppsZone.addRows("smartitems",
                smartItem(5003, "Crack notes").put("issubitem", 1).put("itemtype", 1).put("mainitemid", item(5001)),
                smartItem(5006, "Joint notes").put("issubitem", 1).put("itemtype", 1).put("mainitemid", item(5001)),
                smartItem(5004, "crack.jpg").put("itemtype", 2).put("mainitemid", item(5001)));
        AppsZone.addRows("links", new JSONObject().put("itemid", item(5001)).put("toid", item(5002)).put("questiontext", "Bearing ok?"));
    }

    @Test
    public void itemsOfTheZone() throws Exception {
        addItemRows();
        SignedIn s = AppsZone.signIn(item(5006));

        // The security row counts match the rows added: one attachment and two sub-items.
        JSONObject deck = ok(s, "getSmartAppItemDetails", "[{\"smartItemId\":\"" + item(5001) + "\"}]").getJSONObject("data");
        assertEquals("Deck inspection", deck.getString("name"));
        assertEquals(9001, deck.getLong("pmoId"));
        assertEquals(1, deck.getJSONObject("security").getJSONObject("attachments").getInt("rows"));
        assertEquals(2, deck.getJSONObject("security").getJSONObject("subItems").getInt("rows"));
        // An item that came down in the sync reports itemExists true.
        assertTrue(ok(s, "getSmartItemCurrentStatus", "[{\"SmartItemId\":\"" + item(5001) + "\"}]").getJSONObject("data").getBoolean("itemExists"));

        // Instance 201 is asked for a page of two.
        JSONObject instance = ok(s, "getInstanceSpecificAllData", "[{\"destinationId\":201,\"start\":0,\"limit\":2,\"searchText\":\"\"}]");
        assertEquals(2, instance.getJSONArray("data").length());
        // The check is at-least rather than exact because the total counts every item of instance
        // 201 before paging, not just the page.
        assertTrue(instance.getInt("total") >= 5);
        JSONArray subItems = ok(s, "getSubItemGridData", "[{\"start\":0,\"limit\":10,\"searchText\":\"\",\"smartItemId\":\"" + item(5001) + "\"}]").getJSONArray("data");
        // Joint notes (5006) is listed before Crack notes (5003).
        assertEquals("Joint notes", subItems.getJSONObject(0).getString("name"));
        assertEquals("Crack notes", subItems.getJSONObject(1).getString("name"));
        JSONArray attachments = ok(s, "getAttachmentsData", "[{\"smartItemId\":\"" + item(5001) + "\"}]").getJSONArray("data");
        assertEquals("crack.jpg", attachments.getJSONObject(0).getString("name"));
        // The icon path is chosen from the attachment's jpg extension.
        assertEquals("img/extensions-32px/jpg.png", attachments.getJSONObject(0).getString("itemFileTypeImgSrc"));
        // The link row's toid and questiontext come back as id and checklistQuestion.
        JSONObject link = ok(s, "getLinksList", "[{\"smartItemId\":\"" + item(5001) + "\"}]").getJSONArray("data").getJSONObject(0);
        assertEquals(item(5002), link.getString("id"));
        assertEquals("Bearing ok?", link.getString("checklistQuestion"));

        // the user's recent, followed and assigned items
        JSONObject recent = ok(s, "getRecentItemsList", "[{\"start\":0,\"limit\":10}]");
        // Item 5001 heads the recent list, and 5002 heads the starred list.
        assertEquals(item(5001), recent.getJSONArray("data").getJSONObject(0).getString("id"));
        assertEquals(item(5002), ok(s, "getStarredItemsList", "[{\"start\":0,\"limit\":10}]").getJSONArray("data").getJSONObject(0).getString("id"));
        // The filters here are project 301 and app 101, sorted by due date ascending.
        JSONObject activity = ok(s, "getMyActivitiesList", "[{\"start\":0,\"limit\":10,\"SortBy\":\"duedate\",\"SortDirection\":\"asc\","
                + "\"GroupBy\":\"\",\"SearchText\":\"\",\"ProjectId\":301,\"smartAppId\":\"101\"}]").getJSONArray("data").getJSONObject(0);
        assertEquals("Review deck inspection", activity.getString("activityName"));
        assertEquals(8001, activity.getLong("activityId"));

        // a blank new item of the app in the instance, kept in memory until the page saves it
        JSONObject blank = ok(s, "createNewSmartItem", "[{\"smartAppId\":\"101\",\"smartAppInstanceId\":\"201\"}]").getJSONObject("data");
        assertEquals("201", blank.getString("parent"));
        assertEquals("{}", blank.getString("data"));
        // The blank item is not stored, so its id reports itemExists false.
        assertFalse(ok(s, "getSmartItemCurrentStatus", "[{\"SmartItemId\":\"" + blank.getString("id") + "\"}]").getJSONObject("data").getBoolean("itemExists"));
    }

    @Test
    public void subItemsSearchAndPagesAndTheAppListShowsItemsNotYetSent() throws Exception {
        addItemRows();
        SignedIn s = AppsZone.signIn(item(5006));

        String deck = "\"smartItemId\":\"" + item(5001) + "\"";
        // Lower-case "crack" matches only Crack notes, and the total of 1 counts after the search.
        JSONObject found = ok(s, "getSubItemGridData", "[{\"start\":0,\"limit\":10,\"searchText\":\"crack\"," + deck + "}]");
        assertEquals(1, found.getJSONArray("data").length());
        assertEquals(1, found.getInt("total"));
        // Start 1 with limit 1 gives the second sub-item. The total, 2, ignores paging.
        JSONObject page = ok(s, "getSubItemGridData", "[{\"start\":1,\"limit\":1,\"searchText\":\"\"," + deck + "}]");
        assertEquals("Crack notes", page.getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(2, page.getInt("total"));
        // Item 5002 has no sub-items, so its total is 0.
        assertEquals(0, ok(s, "getSubItemGridData", "[{\"start\":0,\"limit\":10,\"searchText\":\"\",\"smartItemId\":\"" + item(5002) + "\"}]").getInt("total"));

        // my activities searched by name, and grouped by app with a count
        assertEquals(0, ok(s, "getMyActivitiesList", "[{\"start\":0,\"limit\":10,\"SortBy\":\"\",\"SortDirection\":\"\",\"GroupBy\":\"\","
                + "\"SearchText\":\"bearing\"}]").getJSONArray("data").length());
        // Grouping by smartApp returns one row per app, with the app name and its activity count
        // as a string.
        JSONObject byApp = ok(s, "getMyActivitiesList", "[{\"start\":0,\"limit\":10,\"SortBy\":\"\",\"SortDirection\":\"\",\"GroupBy\":\"smartApp\","
                + "\"SearchText\":\"\"}]").getJSONArray("data").getJSONObject(0);
        assertEquals("Inspections", byApp.getString("smartAppName"));
        assertEquals("1", byApp.getString("itemsCount"));

        // the app's item list holds the items created on the device and not yet sent (syncing off)
        String appItems = "[{\"smartAppId\":101,\"projectId\":301}]";
        // Before anything is saved, no items are listed for app 101 in project 301.
        assertEquals(0, ok(s, "getSmartAppItemsList", appItems).getJSONArray("data").length());
        PreferenceManager.getDefaultSharedPreferences(s.app).edit()
                .putBoolean(s.app.getString(R.string.key_syncing_turn_off_syncing), true).commit();
        String created = "AB12CD34-0000-4000-8000-000000000801";
        ok(s, "saveSmartAppItemDetails", "[[{\"ObjectId\":\"" + created + "\",\"Operation\":\"SmartItem_Create\",\"ItemType\":0,"
                + "\"Name\":\"Rust\",\"Data\":{\"ObjectId\":\"" + created + "\",\"SmartAppId\":\"101\","
                + "\"SmartAppInstanceInternalId\":\"201\",\"SystemProperties\":{\"name\":\"Rust\"}}}]]");
        // With syncing off, the created item stays pending and is the only row getSmartAppDetails
        // returns.
        JSONArray pending = ok(s, "getSmartAppDetails", appItems).getJSONArray("data");
        assertEquals(1, pending.length());
        assertEquals("Rust", pending.getJSONObject(0).getString("name"));
    }
}
