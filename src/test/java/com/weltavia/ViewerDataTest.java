/*
 * Checks the answers the page's 360 and BIM viewer plugins receive through a signed-in session,
 * first from the zone server and then from the zone database after AppHost.setOnline(false). Each
 * call is built with args and unwrapped with data, which asserts success and returns the inner
 * data value for the caller to cast. Failing calls are read from the raw PageBridge.Result
 * instead, because data would fail its own assertion on them. The online steps come first in the
 * 360 test because the offline markup check finds the markup saved earlier in that test.
 */
package com.weltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltavia.dal.OperationsRepo;
import com.weltavia.host.AppHost;
import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

/**
 * The data the 360 and BIM viewers of the page read through IQ360Plugin and
 * IQBIMViewerPlugin, from the stand-in zone server online and from the zone database offline
 * (the example zone's waypoints "North span.iq360" and "South span.iq360" and "Bridge model.ifc").
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerDataTest {

    /**
     * The project's unique id. It is the parent of the waypoints in getAllWaypoints and the
     * objectid in getProjectName.
     */
    static final String PROJECT = "9C0D1E2F-0004-4A1B-8C2D-000000009001";
    /**
     * The attachment id of the north waypoint. The linker check derives its expected neighbour
     * from it by text replacement.
     */
    static final String NORTH = "9C0D1E2F-0004-4A1B-8C2D-000000006001";
    /**
     * The attachment id of the model that every BIM call in the second test asks for.
     */
    static final String MODEL = "9C0D1E2F-0004-4A1B-8C2D-000000006101";

    /**
     * Runs every IQ360Plugin read while online, saves a markup, then repeats reads offline, so the
     * steps must stay in this order.
     */
    @Test
    public void iq360WaypointsOnlineThenOffline() throws Exception {
        SignedIn s = new SignedIn();

        // The waypoints are looked up by their parent, the project.
        JSONArray waypoints = (JSONArray) data(s.call("IQ360Plugin", "getAllWaypoints", args("GetAllWaypoints", "parentid", PROJECT)));
        // Both example waypoints come back, and the colour check depends on their order.
        assertEquals(2, waypoints.length());
        assertEquals("#3A7BD5", waypoints.getJSONObject(0).getString("color"));
        JSONObject item = ((JSONArray) data(s.call("IQ360Plugin", "getWaypointSmartItems",
                args("GetWaypointSmartItems", "attachmentId", NORTH, "version", 1)))).getJSONObject(0);
        assertEquals("Deck inspection", item.getString("name"));
        assertEquals("5B1E2C3D-0001-4A5B-9C8D-000000000101", item.getString("smartAppUniqueId"));
        // The expected linker id is NORTH with "6001" swapped for "6002", which gives
        // "9C0D1E2F-0004-4A1B-8C2D-000000006002".
        assertEquals(NORTH.replace("6001", "6002"), ((JSONArray) data(s.call("IQ360Plugin", "getWaypointLinkerItems",
                args("GetWaypointLinkerItems", "attachmentId", NORTH)))).getJSONObject(0).getString("linkerWaypointId"));
        // Without a type filter the north waypoint has one markup.
        assertEquals(1, ((JSONArray) data(s.call("IQ360Plugin", "getWaypointMarkups", args("GetWaypointMarkups", "parentId", NORTH)))).length());
        // With type 2 there is none yet. The markup saved below has type 2, so the offline query
        // with the same filter then finds it.
        assertEquals(0, ((JSONArray) data(s.call("IQ360Plugin", "getWaypointMarkups",
                args("GetWaypointMarkups", "parentId", NORTH, "type", 2)))).length());
        assertEquals("North span.iq360", ((JSONArray) data(s.call("IQ360Plugin", "getWaypointAndHistory",
                args("GetWaypointAndHistory", "attachmentId", NORTH)))).getJSONObject(0).getString("name"));
        assertEquals(3, ((JSONArray) data(s.call("IQ360Plugin", "getAllSmartApps", args("GetAllSmartApps", "attachmentId", NORTH, "version", 1)))).length());

        // the 360 image comes down into the zone's streams and is handed to the viewer as a file URL
        JSONObject image = (JSONObject) data(s.call("IQ360Plugin", "get360ImageDownloadUrl", args("Get360ImagePath", "id", NORTH, "version", 2)));
        // HasLocalStream true means the image was stored on the device.
        assertTrue(image.getBoolean("HasLocalStream"));
        // File(URI) accepts only a file-scheme URI, so this also checks the form of FileUrl before
        // checking that the file is not empty.
        assertTrue(Files.size(new File(URI.create(image.getString("FileUrl"))).toPath()) > 0);
        // a missing image fails, with the file-not-found status
        PageBridge.Result failed = s.call("IQ360Plugin", "get360ImageDownloadUrl", args("Get360ImagePath", "id", "no-such-file"));
        // The result is used as the assertion message, so a wrong success shows the whole answer.
        assertFalse(String.valueOf(failed), failed.success);
        // Even a failed answer carries the data string with a nested data object, and it is parsed
        // here by hand because data() asserts success.
        JSONObject missing = new JSONObject(((JSONObject) failed.message).getString("data")).getJSONObject("data");
        assertFalse(missing.getBoolean("HasLocalStream"));
        assertEquals(2, missing.getInt("FileErrorStatus"));

        // a markup the viewer saves is queued for the server and shows in the zone database at once
        JSONObject markup = new JSONObject().put("id", "5E6F7081-0008-4B9C-8D0E-000000000009").put("parentId", NORTH)
                .put("markupJson", "{\"shape\":\"arrow\"}").put("version", 1).put("type", 2).put("viewerType", 0);
        // The save goes through the markup-updated event rather than a read API, wrapped like any
        // other call.
        PageBridge.Result saved = s.call("IQ360Plugin", "GeometricMarkup_Updated",
                new JSONArray().put(new JSONObject().put("api", "UpdateWaypointMarkup").put("eventData", markup)));
        assertTrue(saved.toString(), saved.success);
        // A fresh OperationsRepo reads the queued operations, and exactly one of this event type
        // must be waiting.
        assertEquals(1, new OperationsRepo().getOperationDataForType("GeometricMarkup_Updated").size());

        // offline the same calls read the zone database
        AppHost.setOnline(false);
        // The same linker call now answers from the zone database and still finds the one link.
        assertEquals(1, ((JSONArray) data(s.call("IQ360Plugin", "getWaypointLinkerItems", args("GetWaypointLinkerItems", "attachmentId", NORTH)))).length());
        // The type-2 filter now returns the arrow saved above, which shows the save reached the
        // zone database.
        JSONArray arrows = (JSONArray) data(s.call("IQ360Plugin", "getWaypointMarkups", args("GetWaypointMarkups", "parentId", NORTH, "type", 2)));
        assertEquals("{\"shape\":\"arrow\"}", arrows.getJSONObject(0).getString("markupJson"));

        // a request without its id fails with the exception's message
        PageBridge.Result bad = s.call("IQ360Plugin", "getAllWaypoints", args("GetAllWaypoints", "parent", PROJECT));
        assertFalse(bad.success);
        assertEquals("IO_EXCEPTION", ((JSONObject) bad.message).getString("code"));
    }

    /**
     * Downloads a model's geometry and properties, reads its placements online and offline, and
     * checks unknown ids and actions.
     */
    @Test
    public void bimModelDownloadPropertiesAndPlacements() throws Exception {
        SignedIn s = new SignedIn();

        // downloadIQBIMFile answers with a FileUrl pointing at the unpacked geometry.
        JSONObject geometry = (JSONObject) data(s.call("IQBIMViewerPlugin", "downloadIQBIMFile", args("downloadIQBIMFile", "id", MODEL)));
        // The whole file text is compared, so any extra bytes or a different line ending would
        // fail.
        assertEquals("solid beam_b1\nendsolid beam_b1\n", new String(Files.readAllBytes(new File(URI.create(geometry.getString("FileUrl"))).toPath())));
        // the properties file is built from the model's properties.db when it is unpacked
        JSONObject properties = (JSONObject) data(s.call("IQBIMViewerPlugin", "downloadIQBIMProperties", args("downloadIQBIMProperties", "id", MODEL)));
        // The properties file holds a JSON array of entities, and the first one is the beam.
        JSONArray entities = new JSONArray(new String(Files.readAllBytes(new File(URI.create(properties.getString("FileUrl"))).toPath())));
        assertEquals("IfcBeam", entities.getJSONObject(0).getString("type"));
        // A single entity's properties are looked up by the model id and the entity's id.
        JSONObject beam = (JSONObject) data(s.call("IQBIMViewerPlugin", "getPropertiesByEntity",
                args("getPropertiesByEntity", "id", MODEL, "entityId", "Beam-B1")));
        assertEquals("Steel S355", beam.getString("Material"));

        // waypointId comes back as a number, unlike the text unique ids the 360 calls return.
        assertEquals(6001, ((JSONArray) data(s.call("IQBIMViewerPlugin", "getModelWaypoints",
                args("GetModelWaypoints", "attachmentId", MODEL, "version", 1)))).getJSONObject(0).getInt("waypointId"));
        assertEquals("Beam-B1", ((JSONArray) data(s.call("IQBIMViewerPlugin", "getModelSmartItems",
                args("GetModelSmartItems", "attachmentId", MODEL, "version", 1)))).getJSONObject(0).getString("objectId"));
        assertEquals(1, ((JSONArray) data(s.call("IQBIMViewerPlugin", "getModelMarkups",
                args("GetModelMarkups", "parentId", MODEL, "version", 1)))).length());
        // The project name is looked up by the project's unique id passed as objectid.
        assertEquals("Main Street Bridge", ((JSONArray) data(s.call("IQBIMViewerPlugin", "getProjectName",
                args("getProjectName", "objectid", PROJECT)))).getJSONObject(0).getString("name"));

        // a model the zone does not hold is reported as not found
        JSONObject none = (JSONObject) data(s.call("IQBIMViewerPlugin", "downloadIQBIMFile", args("downloadIQBIMFile", "id", "no-such-model")));
        // Unlike the missing 360 image, an unknown model still gives a successful answer, and only
        // HasLocalStream false marks it as absent.
        assertFalse(none.getBoolean("HasLocalStream"));
        // offline, the waypoints come from the zone database
        AppHost.setOnline(false);
        // Offline, the model's one waypoint placement is read from the zone database.
        assertEquals(1, ((JSONArray) data(s.call("IQBIMViewerPlugin", "getModelWaypoints",
                args("GetModelWaypoints", "attachmentId", MODEL, "version", 1)))).length());
        // An action the plugin does not handle fails, even with empty arguments.
        PageBridge.Result unknown = s.call("IQBIMViewerPlugin", "rotateModel", new JSONArray());
        assertFalse(unknown.success);
    }

    /** The viewer's arguments: [{api, eventData:{key: value, ...}}]. */
    static JSONArray args(String api, Object... keysAndValues) throws Exception {
        // The event data is built from alternating key and value pairs.
        JSONObject eventData = new JSONObject();
        // Stepping by two pairs each key with the value after it. An odd count throws on the
        // missing value, and a key that is not a String throws on the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            eventData.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // For example, args("GetAllWaypoints", "parentid", PROJECT) gives
        // [{"api":"GetAllWaypoints","eventData":{"parentid":PROJECT}}].
        return new JSONArray().put(new JSONObject().put("api", api).put("eventData", eventData));
    }

    /** The data of a viewer answer {status, Success, data:"{api, event, data}"}. */
    static Object data(PageBridge.Result r) throws Exception {
        // A null result or a failure stops the test here, with the result as the message.
        assertTrue(String.valueOf(r), r != null && r.success);
        // The answer's data field is itself a JSON string, so it is parsed before its inner data
        // is taken. The return type is Object because callers receive either an array or an
        // object.
        return new JSONObject(((JSONObject) r.message).getString("data")).get("data");
    }
}
