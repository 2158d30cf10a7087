/*
 * Checks what the signed-in user may access and create, and the metadata security answer for an
 * instance. Both tests add a Daily Reports instance, folder 204, that allows reading but no
 * creation. The second test also adds role and security rows and clears the administrator flag of
 * the data file's first user before signing in, then restores it in a finally block so later
 * sign-ins are administrators again. The can helper wraps one argument object in the page's array
 * and returns the boolean result inside the answer's data.
 */
package com.weltavia.apps;

import static com.weltavia.apps.AppsZone.item;
import static com.weltavia.apps.AppsZone.ok;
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

/** What the signed-in user may open and create, and the metadata security of an instance. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    // an instance of Daily Reports where the user may neither create items nor sub-items
    private static void addReadOnlyInstance() throws Exception {
        // The folder allows reading but neither items nor sub-items, which the create checks below
        // rely on.
        AppsZone.addRows("folders", new JSONObject().put("id", 204).put("name", "Archived reports").put("path", "/Main Street Bridge/Archive")
                .put("project", 301).put("smartapp", 102).put("canread", 1).put("cancreateitems", 0).put("cancreatesubitems", 0));
    }

    /**
     * Fails through ok unless the call succeeds, then returns data.result.
     */
    private static boolean can(SignedIn s, String action, String args) throws Exception {
        return ok(s, action, "[" + args + "]").getJSONObject("data").getBoolean("result");
    }

    @Test
    public void whatTheUserMayOpenAndCreate() throws Exception {
        addReadOnlyInstance();
        SignedIn s = AppsZone.signIn(item(5001));

        assertTrue(can(s, "canAccessSmartItem", "{\"smartItemId\":\"" + item(5001) + "\"}"));
        // An id that the zone's sync never brought down cannot be accessed.
        assertFalse(can(s, "canAccessSmartItem", "{\"smartItemId\":\"AB12CD34-0000-4000-8000-00000000dead\"}"));
        assertTrue(can(s, "canCreateSubItem", "{\"smartAppInstanceId\":201}"));
        // Instance 204 forbids sub-items through cancreatesubitems 0, while 201 allows them.
        assertFalse(can(s, "canCreateSubItem", "{\"smartAppInstanceId\":204}"));
        assertTrue(can(s, "canCreateItem", "{\"smartAppId\":101,\"projectId\":301}"));
        // The same app in project 302 is refused.
        assertFalse(can(s, "canCreateItem", "{\"smartAppId\":101,\"projectId\":302}"));
        // Asked by instance, 204 refuses through cancreateitems 0.
        assertFalse(can(s, "canCreateItem", "{\"instanceId\":204}"));
        // an administrator has no metadata restrictions
        assertEquals("[]", ok(s, "getMetaDataSecurity", "[{\"id\":201}]").getString("data"));
    }

    @Test
    public void metadataSecurityOfAUserWithoutAdministratorRights() throws Exception {
        addReadOnlyInstance();
        // Gives the user role 5 in instance 201. Every grant checked below for 201 depends on this
        // row.
        AppsZone.addRows("usersmartappinstanceroles", new JSONObject().put("smartappinstanceid", 201).put("customroleid", 5));
        // Of these two tab rows, only the comments row uses role 5. The attachments row uses role
        // 6, which the user does not hold.
        AppsZone.addRows("smartapptabsecurity",
                new JSONObject().put("smartappid", 101).put("referencename", "comments").put("customroleid", 5).put("stage", "Open")
                        .put("canread", 1).put("canwrite", 0).put("candelete", 0).put("issubitem", 0),
                new JSONObject().put("smartappid", 101).put("referencename", "attachments").put("customroleid", 6).put("stage", "Open")
                        .put("canread", 1).put("canwrite", 1).put("candelete", 1).put("issubitem", 0));
        // Role 5 may read and write collection 9 at the Open stage, and the answer reports it
        // under the key "9".
        AppsZone.addRows("smartapprolessecurity", new JSONObject().put("smartappid", 101).put("collectionid", 9).put("customroleid", 5)
                .put("stage", "Open").put("canread", 1).put("canwrite", 1).put("issubitem", 0));
        AppsZone.addRows("smartapptasks", new JSONObject().put("smartappid", 101).put("customroleid", 5).put("task", "Approve"));
        // This row, for app 102 at the Closed stage, is what produces the CommentsSecurity entry
        // in instance 204's answer.
        AppsZone.addRows("vpmetadatasecurity", new JSONObject().put("collectionid", 9).put("participanttype", "1").put("read", "1")
                .put("write", "0").put("smartappid", 102).put("stagename", "Closed").put("id", "1").put("tabid", -2));
        // The flag must change before sign-in so that the sync sees a user without administrator
        // rights.
        setAdministrator(false);
        try {
            SignedIn s = AppsZone.signIn(item(5001));

            // granted through the user's role 5 in the instance; role 6's grant does not count
            JSONArray bridge = new JSONArray(ok(s, "getMetaDataSecurity", "[{\"id\":201,\"smartItemId\":\"" + item(5001) + "\"}]").getString("data"));
            JSONObject open = bridge.getJSONObject(0).getJSONObject("mainItem").getJSONObject("Open");
            assertEquals(1, open.getJSONObject("comments").getInt("read"));
            assertEquals(0, open.getJSONObject("comments").getInt("write"));
            // Attachments can't be read because role 6's grant does not apply to this user.
            assertEquals(0, open.getJSONObject("attachments").getInt("read"));
            assertEquals(1, open.getJSONObject("9").getInt("write"));
            // The entry at index 1 lists the user's roles, and the entry at index 2 lists the
            // tasks of those roles.
            assertEquals("5", bridge.getJSONObject(1).getJSONArray("roles").getString(0));
            assertEquals("Approve", bridge.getJSONObject(2).getJSONArray("tasks").getString(0));

            // a participant's tab security of the app, for main items and sub-items alike
            JSONArray reports = new JSONArray(ok(s, "getMetaDataSecurity", "[{\"id\":204}]").getString("data"));
            JSONObject comments = reports.getJSONObject(0).getJSONObject("mainItem").getJSONObject("Closed").getJSONObject("CommentsSecurity");
            assertEquals(1, comments.getInt("read"));
            assertEquals(0, comments.getInt("write"));
            assertTrue(reports.getJSONObject(1).has("subItem"));
            // Exactly two entries come back, one for main items and one for sub-items.
            assertEquals(2, reports.length());
        } finally {
            setAdministrator(true);
        }
    }

    /**
     * Sets isadmin on the data file's first user. A JSONException is wrapped because the change
     * lambda cannot throw checked exceptions.
     */
    private static void setAdministrator(boolean admin) throws Exception {
        ZoneServerProcess.change(data -> {
            try {
                data.getJSONArray("users").getJSONObject(0).put("isadmin", admin);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
