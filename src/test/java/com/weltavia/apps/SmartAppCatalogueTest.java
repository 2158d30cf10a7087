/*
 * Robolectric tests of the smart-app catalogue calls, run against a zone whose rows AppsZone
 * holds. Each test adds its own rows and then signs in, so the sync at sign-in brings those rows
 * to the device. The tests then check the JSON answers for the app list and groups, layouts,
 * favourites, instances, home counts, grid views and badges. Setting changes persist, so later
 * calls see their effect: the favourites updates and, in the second test, a preference that turns
 * syncing off before an item is saved, which leaves that item waiting to be sent so the badge
 * counts it.
 */
package com.weltavia.apps;

import static com.weltavia.apps.AppsZone.item;
import static com.weltavia.apps.AppsZone.ok;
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

/** The smart-app catalogue and home screen of a zone synced from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SmartAppCatalogueTest {

    /**
     * Taken by some calls as the smartAppId of app 101. Grid views stored with parent 101 are
     * found under it, and the badge for app 101's pending item is keyed by it.
     */
    private static final String INSPECTIONS = "5B1E2C3D-0001-4A5B-9C8D-000000000101";

    @Test
    public void catalogueAndHomeOfTheZone() throws Exception {
        // The view data is stored as a JSON string, but getGridViewsForSmartApp hands it back
        // parsed: the check on the columns of app 101 for user 26 reads columns as an array.
        AppsZone.addRows("gridviews", new JSONObject().put("gridviewid", 701).put("userid", 26).put("parentid", 101)
                .put("viewdata", "{\"columns\":[\"name\",\"stage\"]}"));
        SignedIn s = AppsZone.signIn(item(5001));

        // the apps a user works in, by name; the projects app is not one of them
        String apps = ok(s, "getSmartAppsList", "[{}]").getJSONArray("data").toString();
        // The list is checked as one string. Daily Reports must appear, and must come before the
        // id that the list carries for app 101 (Inspections).
        assertTrue(apps, apps.indexOf("Daily Reports") >= 0 && apps.indexOf("Daily Reports") < apps.indexOf(INSPECTIONS));
        assertFalse(apps, apps.contains("Projects"));
        JSONArray groups = ok(s, "getAppGroups", "[{}]").getJSONArray("data");
        // The first group is All Apps and the zone's Field group follows it.
        assertEquals("All Apps", groups.getJSONObject(0).getString("name"));
        assertEquals("Field", groups.getJSONObject(1).getString("name"));

        // an app's layouts, also found from one of its instances or items
        assertEquals("{\"fields\":[\"name\",\"stage\"]}", ok(s, "getSmartAppMainDetails", "[{\"id\":\"101\"}]").getJSONObject("data").getString("layout"));
        // With type instance, id 201 resolves to the app that owns that instance, 101.
        assertEquals(101, ok(s, "getSmartAppMainDetails", "[{\"id\":\"201\",\"type\":\"instance\"}]").getJSONObject("data").getInt("id"));
        // With type item, item 5002 resolves to its app, 101.
        assertEquals(101, ok(s, "getSmartAppMainDetails", "[{\"id\":\"" + item(5002) + "\",\"type\":\"item\"}]").getJSONObject("data").getInt("id"));
        // The sub-item and attachment calls take the id as a number, and each returns its own
        // layout.
        assertEquals("{\"fields\":[\"name\"]}", ok(s, "getSmartAppSubDetails", "[{\"id\":101}]").getJSONObject("data").getString("layout"));
        assertEquals("{\"fields\":[\"name\",\"description\"]}", ok(s, "getSmartAppAttachmentDetails", "[{\"id\":101}]").getJSONObject("data").getString("layout"));

        // favourites: Inspections from the zone, then the user swaps it for Daily Reports
        assertEquals("Inspections", ok(s, "getFavouritesData", "[{}]").getJSONArray("data").getJSONObject(0).getString("name"));
        // The order matters. Favouriting 102 first and unfavouriting 101 second leaves one
        // favourite. Since 101 was Inspections, that favourite is 102, Daily Reports.
        ok(s, "updateFavoritesData", "[{\"appIds\":[102],\"isFavourite\":true}]");
        ok(s, "updateFavoritesData", "[{\"appIds\":[101],\"isFavourite\":false}]");
        JSONArray favourites = ok(s, "getFavouritesData", "[{}]").getJSONArray("data");
        assertEquals(1, favourites.length());
        assertEquals("Daily Reports", favourites.getJSONObject(0).getString("name"));
        // The removal is also seen through the app's main details.
        assertFalse(ok(s, "getSmartAppMainDetails", "[{\"id\":\"101\"}]").getJSONObject("data").getBoolean("isFavourite"));

        // the app's instance in the project, the home badges, the user's grid view, no pending items
        JSONObject instances = ok(s, "getSmartAppInstances", "[{\"smartAppId\":\"" + INSPECTIONS + "\",\"projectId\":301}]");
        assertEquals("Bridge inspections", instances.getJSONArray("data").getJSONObject(0).getString("name"));
        JSONObject home = ok(s, "getHomeShortcutsData", "[{\"projectId\":301}]").getJSONObject("data");
        // Each count is 1 for the zone data in project 301.
        assertEquals(1, home.getInt("noOfRecent"));
        assertEquals(1, home.getInt("noOfActivities"));
        assertEquals(1, home.getInt("noOfFollowedItems"));
        JSONArray views = ok(s, "getGridViewsForSmartApp", "[{\"smartAppId\":\"101\",\"userId\":\"26\"}]").getJSONArray("data");
        assertEquals("name", views.getJSONObject(0).getJSONArray("columns").getString(0));
        // Nothing is pending yet, so the data object has no keys at all.
        assertEquals(0, ok(s, "getSmartappBadgeCount", "[{\"smartAppId\":\"" + INSPECTIONS + "\"}]").getJSONObject("data").length());
    }

    @Test
    public void listsFilterByGroupReadOnlyInstancesSearchPagesAndPendingItems() throws Exception {
        // Office is not public and holds only app 102.
        AppsZone.addRows("appgroups", new JSONObject().put("id", 2).put("name", "Office").put("ispublic", 0));
        AppsZone.addRows("appgroupmapping", new JSONObject().put("groupid", 2).put("appid", 102));
        // The user can read this folder but cannot create items in it, so it is listed only when
        // read-only instances are asked for.
        AppsZone.addRows("folders", new JSONObject().put("id", 203).put("name", "Approach inspections")
                .put("path", "/Main Street Bridge/Approach").put("project", 301).put("smartapp", 101).put("canread", 1)
                .put("cancreateitems", 0));
        // View 702 belongs to user 27. View 703, with user 0, is shared.
        AppsZone.addRows("gridviews",
                new JSONObject().put("gridviewid", 702).put("userid", 27).put("parentid", 101).put("viewdata", "{\"owner\":\"bob\"}"),
                new JSONObject().put("gridviewid", 703).put("userid", 0).put("parentid", 101).put("viewdata", "{\"owner\":\"all\"}"));
        SignedIn s = AppsZone.signIn(item(5001));

        // The group id is passed as a string. Only app 102, Daily Reports, is in group 2.
        JSONArray office = ok(s, "getSmartAppsList", "[{\"groupId\":\"2\"}]").getJSONArray("data");
        assertEquals(1, office.length());
        assertEquals("Daily Reports", office.getJSONObject(0).getString("name"));

        // instances the user may create items in, or all of them; search and pages; the total
        // counts before search and paging
        String app = "\"smartAppId\":\"101\",\"projectId\":301";
        // The default listing leaves out 203, because items cannot be created in it.
        assertEquals(1, ok(s, "getSmartAppInstances", "[{" + app + "}]").getJSONArray("data").length());
        JSONObject all = ok(s, "getSmartAppInstances", "[{" + app + ",\"includeReadOnly\":true}]");
        assertEquals(2, all.getJSONArray("data").length());
        // The total is taken before search and paging: 2, the same as the page here.
        assertEquals(2, all.getInt("total"));
        // The search is case-insensitive: lower-case "approach" matches folder 203, whose name and
        // path both hold "Approach".
        JSONObject found = ok(s, "getSmartAppInstances", "[{" + app + ",\"includeReadOnly\":true,\"searchText\":\"approach\"}]");
        assertEquals(1, found.getJSONArray("data").length());
        assertEquals(203, found.getJSONArray("data").getJSONObject(0).getInt("id"));
        // Start 1 with limit 1 returns the second of the two instances, so Approach inspections
        // comes first.
        JSONArray second = ok(s, "getSmartAppInstances", "[{" + app + ",\"includeReadOnly\":true,\"start\":1,\"limit\":1}]").getJSONArray("data");
        assertEquals(1, second.length());
        assertEquals("Bridge inspections", second.getJSONObject(0).getString("name"));

        // the user's own and the shared grid views, not another user's
        String views = ok(s, "getGridViewsForSmartApp", "[{\"smartAppId\":\"" + INSPECTIONS + "\",\"userId\":\"26\"}]").getJSONArray("data").toString();
        // Asked with user 26, the answer holds the shared view and leaves out user 27's view.
        assertTrue(views, views.contains("all"));
        assertFalse(views, views.contains("bob"));

        // with syncing turned off in the settings, an item created on the device waits: the badge
        // of its app counts it, asked for that app or for all
        PreferenceManager.getDefaultSharedPreferences(s.app).edit()
                .putBoolean(s.app.getString(R.string.key_syncing_turn_off_syncing), true).commit();
        // The create operation and its data carry a fixed object id.
        String created = "AB12CD34-0000-4000-8000-000000000701";
        // The argument is an array that wraps an array of operations. This one creates an item of
        // app 101 in instance 201.
        ok(s, "saveSmartAppItemDetails", "[[{\"ObjectId\":\"" + created + "\",\"Operation\":\"SmartItem_Create\",\"ItemType\":0,"
                + "\"Name\":\"Spalling\",\"Data\":{\"ObjectId\":\"" + created + "\",\"SmartAppId\":\"101\","
                + "\"SmartAppInstanceInternalId\":\"201\",\"SystemProperties\":{\"name\":\"Spalling\"}}}]]");
        JSONObject badge = ok(s, "getSmartappBadgeCount", "[{\"smartAppId\":\"" + INSPECTIONS + "\"}]").getJSONObject("data").getJSONObject(INSPECTIONS);
        // totalCount comes back as the string "1", while itemToSyncCount is a number.
        assertEquals("1", badge.getString("totalCount"));
        assertEquals(1, badge.getInt("itemToSyncCount"));
        // An empty smartAppId asks for every app. Only app 101 has a pending item, so the answer
        // has one key.
        assertEquals(1, ok(s, "getSmartappBadgeCount", "[{\"smartAppId\":\"\"}]").getJSONObject("data").length());
    }
}
