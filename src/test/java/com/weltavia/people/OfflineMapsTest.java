/*
 * Checks the map features of a signed-in session against rows put into the zone. It first reads
 * the list of map caches and one cache's details. It then sets the host offline and reads the
 * items and links inside a bounding box, the same box narrowed to one smart app, and the info
 * bubble of an item.
 */
package com.weltavia.people;

import static com.weltavia.people.Zone.BEARING;
import static com.weltavia.people.Zone.DECK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.weltavia.host.AppHost;
import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map caches kept on the device, and the items and links on the map in a bounding box. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

    private static final String INSPECTIONS = "5B1E2C3D-0001-4A5B-9C8D-000000000101";
    private static final String REPORTS = "5B1E2C3D-0001-4A5B-9C8D-000000000102";

    /**
     * Runs after every test, passed or failed, so the zone is restored even when an assertion
     * throws.
     */
    @After
    public void restore() throws Exception {
        Zone.restore();
    }

    @Test
    public void mapCachesAndTheItemsInABoundingBoxOffline() throws Exception {
        Zone.edit(d -> {
            // Cache 5 has an mbtiles key and a polyline; cache 6 has only a key.
            Zone.rows(d, "mapcachemanagerdata", "[{id:'5',name:'Bridge area',mbtileskey:'bridge',encodedpolyline:'_p~iF~ps|U'},{id:'6',name:'Depot',mbtileskey:'depot'}]");
            // DECK's entity stores the item id in lower case and still comes back joined to its
            // item; BEARING's entity lies north-east of the box used below and has no zoom range.
            Zone.rows(d, "mappedentities", "[{entityid:1,entitytype:'point',objectid:5001,itemid:'" + DECK.toLowerCase() + "',objecttype:'1',cx:40.7128,cy:-74.006,"
                    + "minzoom:'3',maxzoom:'18'},{entityid:2,entitytype:'point',objectid:5002,itemid:'" + BEARING + "',objecttype:'1',cx:41.5,cy:-73.0}]");
            // a daily report placed on the map as a link
            Zone.rows(d, "bbitems", "[{id:'B-7',objectid:6007,parent:'" + REPORTS + "',name:'Report at the pier',type:'102',state:'1',data:'{}'}]");
            // The link's uniqueid and objectid match bbitem B-7, whose parent is the Reports app,
            // and the link comes back under that item's name.
            Zone.rows(d, "maplinks", "[{uniqueid:'B-7',objectid:6007,name:'Pier',projectid:301,type:'2',latitude:40.5,longitude:-74.5,modifiedby:27,"
                    + "modifiedon:1704240000000,description:'Pier report'}]");
        });
        SignedIn s = Zone.signIn();

        // The cache list comes back as a JSON string inside data, so it is parsed again; both
        // caches are listed, Bridge area first.
        JSONArray caches = new JSONArray(Zone.ok(s, "getMapCacheList", "[{}]").getString("data"));
        assertEquals(2, caches.length());
        assertEquals("Bridge area", caches.getJSONObject(0).getString("name"));
        JSONObject bridge = new JSONObject(Zone.ok(s, "getMapCachedItemDetails", "[{Id:5}]").getString("data"));
        assertEquals("bridge", bridge.getString("mbtilesfilelocation"));
        assertEquals("_p~iF~ps|U", bridge.getString("encodedpolyline"));
        // The same request with the key spelled id instead of Id fails.
        Zone.failed(s, "getMapCachedItemDetails", "[{id:5}]");

        // the device is offline: what the map shows between New York and Philadelphia comes from the device
        AppHost.setOnline(false);
        String box = "northEast:{lat:41.0,lng:-73.5},southWest:{lat:40.0,lng:-75.0}";
        JSONArray inBox = Zone.ok(s, "getMapEntitiesList", "[{" + box + "}]").getJSONArray("data");
        // The array text is the failure message. DECK's point at 40.7128, -74.006 and the link at
        // 40.5, -74.5 lie within latitudes 40 to 41 and longitudes -75 to -73.5; BEARING's point
        // at 41.5, -73.0 does not.
        assertEquals(inBox.toString(), 2, inBox.length());
        // The order isn't fixed, so the document entry is picked by itemType and the link is the
        // other entry.
        JSONObject deck = inBox.getJSONObject(0).getString("itemType").equals("document") ? inBox.getJSONObject(0) : inBox.getJSONObject(1);
        JSONObject pier = deck == inBox.getJSONObject(0) ? inBox.getJSONObject(1) : inBox.getJSONObject(0);
        assertEquals("Deck inspection", deck.getString("name"));
        assertEquals(40.7128, deck.getJSONObject("spatialData").getDouble("cx"), 1e-9);
        // The zoom stored as the string '18' is read back as a number.
        assertEquals(18, deck.getJSONObject("spatialData").getInt("maxZoom"));
        assertEquals("Open", deck.getJSONObject("itemInfo").getString("stage"));
        assertEquals("link", pier.getString("itemType"));
        assertEquals("Report at the pier", pier.getString("name"));
        // The link's stored type '2' comes back as linkType 2.
        assertEquals(2, pier.getJSONObject("link").getInt("linkType"));
        assertFalse(inBox.toString().contains(BEARING));

        // only the Inspections app's items, with the bounds given as the quick map gives them
        JSONArray inspections = Zone.ok(s, "getQuickMapItems", "[{p1:{lat:41.0,lng:-73.5},p2:{lat:40.0,lng:-75.0},smartAppGuidId:['" + INSPECTIONS + "']}]")
                .getJSONArray("data");
        // The one result belongs to the Inspections app; the pier link's item belongs to the
        // Reports app, so it is not that result.
        assertEquals(1, inspections.length());
        assertEquals(INSPECTIONS, inspections.getJSONObject(0).getJSONObject("smartapp").getString("id"));

        // the bubble shown for an item on the map
        JSONObject bubble = Zone.ok(s, "getInfoBubbleDetails", "[{Id:'" + DECK + "'}]").getJSONObject("data");
        assertEquals("Deck inspection", bubble.getString("name"));
        assertEquals(INSPECTIONS, bubble.getString("definedSmartFolderObjectIdGuidID"));
        // An id with no item makes the call fail rather than return an empty bubble.
        Zone.failed(s, "getInfoBubbleDetails", "[{Id:'no-such-item'}]");
    }
}
