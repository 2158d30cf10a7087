/*
 * Tests what the sketch and markup editor reads through AnyConnect plugin calls, against a zone
 * data file that sketchZone seeds. Each test signs in with Zone.signIn, which starts the zone
 * server and waits for the device's smart items. It then calls actions through Zone.ok or
 * Zone.failed and checks their JSON answers. sketchZone is called before signIn, so the seeded
 * rows are already in the data file when the zone server starts. restore runs after each test so
 * the edits do not reach later tests.
 */
package com.weltavia.people;

import static com.weltavia.people.Zone.BEARING;
import static com.weltavia.people.Zone.DECK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.AppHost;
import com.weltavia.host.SignedIn;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;

/** What the sketch and markup editor reads: markups, workspaces, links, pins, viewpoints, anchors, its token. */
@RunWith(RobolectricTestRunner.class)
public class SketchDataTest {

    /**
     * Runs after each test to drop the rows sketchZone appended; Zone.restore does nothing when no
     * edit was made, as in the token test.
     */
    @After
    public void restore() throws Exception {
        Zone.restore();
    }

    /**
     * Puts every row the markup test reads into a single data file edit. Zone.rows appends to each
     * table and creates it if absent, so running this twice in one test would duplicate the rows.
     */
    static void sketchZone() throws Exception {
        Zone.edit(d -> {
            try {
                // Reuses an existing "sketch" object so its other keys survive; only its "sketchs"
                // entry is replaced.
                JSONObject sketch = d.optJSONObject("sketch") != null ? d.getJSONObject("sketch") : new JSONObject();
                // Markup M-1 for page 1; its first shape's type, 'line', is what the getSketchData
                // assertion reads back.
                sketch.put("sketchs", new JSONArray("[{markupId:'M-1',Page:1,Data:{shapes:[{type:'line',points:[0,0,10,10]}]}}]"));
                d.put("sketch", sketch);
            } catch (org.json.JSONException e) {
                // A Consumer cannot throw checked exceptions, so JSON errors are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            // Revision row tying markup M-1 to page 1 of DECK; the getSketchData calls below look
            // it up by page 1 and by pageId M-1.
            Zone.rows(d, "sketchrevisions", "[{markupid:'M-1',uniqueid:'" + DECK + "',page:1,iscustompage:0,filetype:'sketch'}]");
            // W-1 appears twice, active on DECK and inactive on BEARING; the owner search below
            // expects one W-1 with two items. W-2 is created by 27, the only workspace returned
            // for isOwner false. Creator 26 is reported as "Me" and 27 as "Baker, Bob".
            Zone.rows(d, "sketchworkspaces", "[{uniqueid:'W-1',objectid:'" + DECK + "',name:'Bridge deck',description:'Deck sketches',ispublic:1,availableoffline:'1',createdby:26,isactive:1},"
                    + "{uniqueid:'W-1',objectid:'" + BEARING + "',name:'Bridge deck',description:'Deck sketches',ispublic:1,availableoffline:'1',createdby:26,isactive:0},"
                    + "{uniqueid:'W-2',objectid:'" + BEARING + "',name:'Bearings',description:'Shared',ispublic:1,availableoffline:'0',createdby:27,isactive:1}]");
            // One recent entry per item; getUserRecentItems is expected to return both.
            Zone.rows(d, "sketchrecentitems", "[{smartitemid:'" + DECK + "',lastaccessedon:1704153600000},{smartitemid:'" + BEARING + "',lastaccessedon:1704240000000}]");
            // L1 has linktype 1 and L2 linktype 6. getSketchLinks for BEARING returns only L1,
            // getWaypoints returns only L2, and the clipped view of DECK returns both.
            Zone.rows(d, "sketchlinks", "["
                    // a markup on the deck sketch linked to the bearing check
                    + "{id:'L1',markupid:11,itemid:'" + DECK + "',itemfilename:'deck.png',linkedto:'" + BEARING + "',linkedtofilename:'bearing',pageuniqueid:'P1',"
                    + "linktype:1,projectid:301,createdby:26,createdon:1704153600000,isdefault:0},"
                    // a 360 waypoint placed on the deck sketch
                    + "{id:'L2',markupid:12,itemid:'" + DECK + "',itemfilename:'pano.jpg',linkedto:'WP-1',pageuniqueid:'P1',linktype:6,projectid:301,createdby:27,"
                    + "createdon:1704240000000,isdefault:0}]");
            // BEARING pinned on DECK as clip CL-1; getPinnedItems groups it under the app name,
            // and getClippedItems returns the clip id lowercased.
            Zone.rows(d, "pinneditems", "[{id:'PI-1',parentid:'" + DECK + "',smartitemid:'" + BEARING + "',clippeditemid:'CL-1',contentpageuniqueid:'P1',page:1,isdefault:0}]");
            // Page P1 of DECK, the page that the links, the pin and the anchor's sketchid refer
            // to.
            Zone.rows(d, "contentpages", "[{uniqueid:'P1',contentuniqueid:'" + DECK + "',actualpagenumber:'1',contentpagenumber:'1',isdeleted:0,iscontent:1,parentid:'" + DECK + "',pageid:'P1'}]");
            // Two viewpoints on page 1 of DECK; only V-1's name matches the search 'north'. V-2
            // has no description and no created or modified times.
            Zone.rows(d, "viewpoints", "[{uniqueid:'V-1',name:'North span',description:'From the north',canvastype:1,data:'{zoom:2}',contentuniqueid:'" + DECK + "',"
                    + "actualpagenumber:'1',createdby:26,createdon:1704153600000,modifiedby:27,modifiedon:1704240000000},"
                    + "{uniqueid:'V-2',name:'South span',canvastype:1,data:'{}',contentuniqueid:'" + DECK + "',actualpagenumber:'1',createdby:26,modifiedby:26}]");
            // Its mdtext is the 'North deck' that the anchor's location is expected to show.
            Zone.rows(d, "projectlocationitems", "[{id:'LOC1',uniqueid:'LOC1',name:'Deck',projectid:301,mdtext:'North deck',contentguid:'" + DECK + "'}]");
            // Anchor TX-1 on page P1, found by getAnchorList with sketchId P1.
            Zone.rows(d, "transmitters", "[{transmitterid:'TX-1',sketchid:'P1',batterystrength:'80',coordinates:'{x:1,y:2}',type:'anchor',lastscanned:'1704153600000'}]");
            // Markup on DECK with viewertype 3, which getMarkupsByType returns for appType 3 as
            // markupId G-1.
            Zone.rows(d, "geometricmarkups", "[{id:'G-1',markupjson:'{}',parentid:'" + DECK + "',type:'1',version:1,viewertype:'3'}]");
            Zone.rows(d, "geometriclinks", "[{markupid:'G-1',linkid:'" + BEARING + "',linktype:'1',status:'1'}]");
        });
    }

    /** The editor's token for the real-time service, signed with the key the zone server gave at sign-in. */
    @Test
    public void realTimeEditorTokenSignedWithTheZonesKey() throws Exception {
        // Signs in against the unedited zone; the token is the string in the answer's data field.
        SignedIn s = Zone.signIn();
        String token = Zone.ok(s, "getRTApiJWTToken", "[{}]").getString("data");
        // The key is the lowercase MD5 hex of this text, and its UTF-8 bytes are the HMAC key.
        // parseClaimsJws throws if the signature was made with any other key, or if the token has
        // expired.
        String key = md5("editor-rtc:alpha.zone:7");
        Claims claims = Jwts.parser().setSigningKey(key.getBytes(StandardCharsets.UTF_8)).parseClaimsJws(token).getBody();
        assertEquals("rtapi", claims.getAudience());
        // Fails if no expiry was set, because getExpiration would then be null.
        assertTrue(claims.getExpiration().after(new Date()));
        // userInfo is a JSON string claim, not a nested object, so it is parsed again.
        JSONObject user = new JSONObject((String) claims.get("userInfo"));
        assertEquals("s-ann-0001", user.getString("sessionId"));
        assertEquals("http://alpha.zone:8765/", user.getString("zoneUrl"));
    }

    /**
     * Two lowercase hex digits per byte. %02x keeps leading zeros and formats a Byte as unsigned,
     * so 0x0a gives "0a" and -1 gives "ff". A 16-byte digest therefore always yields 32
     * characters.
     */
    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void markupsWorkspacesPinsViewpointsAndAnchorsOfASketch() throws Exception {
        // Seeds before signing in, so the zone's data file already holds these rows.
        sketchZone();
        SignedIn s = Zone.signIn();

        // the markup of the sketch's page, by page or by the page's markup id
        JSONObject markup = Zone.ok(s, "getSketchData", "[{itemId:'" + DECK.toLowerCase() + "',page:1}]").getJSONObject("data");
        // The item id was sent lowercased and the markup is still found, so the item id match
        // ignores case.
        assertEquals("line", markup.getJSONObject("Data").getJSONArray("shapes").getJSONObject(0).getString("type"));
        // With pageId given, the call succeeds even for page 5, which has no revision row.
        Zone.ok(s, "getSketchData", "[{itemId:'" + DECK + "',page:5,pageId:'M-1'}]");
        // A pageId holding a relative path is refused.
        Zone.failed(s, "getSketchData", "[{itemId:'" + DECK + "',page:1,pageId:'../markups/M-1'}]");

        // the workspaces, searched, with their items; and the recently opened sketches
        JSONArray spaces = Zone.ok(s, "getUserWorkspaces", "[{start:1,limit:10}]").getJSONArray("data");
        // The two W-1 rows come back as one workspace, with W-2 as the second.
        assertEquals(2, spaces.length());
        // Both filters exclude W-2: its name and description lack 'deck', and it was created by
        // 27.
        JSONArray mine = Zone.ok(s, "getUserWorkspaces", "[{start:1,limit:10,searchText:'deck',isOwner:'true'}]").getJSONArray("data");
        assertEquals(1, mine.length());
        assertEquals("Me", mine.getJSONObject(0).getString("createdBy"));
        // Both W-1 rows are its items, including the inactive one on BEARING.
        assertEquals(2, mine.getJSONObject(0).getJSONArray("items").length());
        JSONObject others = Zone.ok(s, "getUserWorkspaces", "[{start:1,limit:10,isOwner:'false'}]").getJSONArray("data").getJSONObject(0);
        assertEquals("Bearings", others.getString("name"));
        assertEquals("Baker, Bob", others.getString("createdBy")); // its creator, not the user
        // start counts from 1 here: start 2 with limit 1 gives the second workspace, Bearings.
        assertEquals("Bearings", Zone.ok(s, "getUserWorkspaces", "[{start:2,limit:1}]").getJSONArray("data").getJSONObject(0).getString("name"));
        JSONArray recent = Zone.ok(s, "getUserRecentItems", "[{start:0,limit:10}]").getJSONArray("data");
        assertEquals(2, recent.length());

        // the project's 360 waypoints placed on sketches
        JSONArray waypoints = Zone.ok(s, "getWaypoints", "[{contentId:'" + BEARING + "',projectId:301,start:1,limit:10}]").getJSONObject("data").getJSONArray("items");
        // Only the linktype 6 row, L2, counts as a waypoint; its itemfilename becomes the name.
        assertEquals(1, waypoints.length());
        assertEquals("pano.jpg", waypoints.getJSONObject(0).getString("name"));

        // what is pinned on the sketch, where an item is clipped, and the sketch's links
        JSONArray pinned = Zone.ok(s, "getPinnedItems", "[{smartItemId:'" + DECK + "'}]").getJSONArray("data");
        assertEquals("Inspections", pinned.getJSONObject(0).getString("name"));
        assertEquals("Bearing check", pinned.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("name"));
        JSONArray clipped = Zone.ok(s, "getClippedItems", "[{smartItemId:'" + BEARING + "'}]").getJSONArray("data");
        // The clip id comes back lowercased.
        assertEquals("cl-1", clipped.getJSONObject(0).getString("ClippedItemId"));
        JSONArray linksOfSketch = Zone.ok(s, "getPinnedItemsDataForClippedView", "[{smartItemId:'" + DECK + "'}]").getJSONArray("data");
        // Both links whose itemid is DECK, L1 and L2.
        assertEquals(2, linksOfSketch.length());

        // the page's viewpoints, searched; the anchors placed on the sketch's pages
        JSONObject views = Zone.ok(s, "getAllViewpoints", "[{contentId:'" + DECK + "',pageNumber:1,start:1,limit:10}]");
        // total counts both viewpoints on page 1.
        assertEquals(2, views.getInt("total"));
        JSONArray north = Zone.ok(s, "getAllViewpoints", "[{contentId:'" + DECK + "',pageNumber:1,start:1,limit:10,searchText:'north'}]").getJSONArray("data");
        assertEquals(1, north.length());
        // modifiedby 27 is shown as a display name, last name first.
        assertEquals("Baker, Bob", north.getJSONObject(0).getString("modifiedBy"));
        JSONArray anchors = Zone.ok(s, "getAnchorList", "[{sketchId:'P1'}]").getJSONArray("data");
        assertEquals("TX-1", anchors.getJSONObject(0).getString("anchorId"));
        assertEquals("North deck", anchors.getJSONObject(0).getString("location"));

        // the links pointing at an item and the markups linking to it, from the zone server, and
        // the same from the device when it is offline
        String linksQuery = "[{contentId:'" + BEARING + "',start:1,limit:10}]";
        String sketchMarkups = "[{contentId:'" + BEARING + "',markupType:1,appType:1}]";
        // appType 3 returns the geometricmarkups row G-1, whose viewertype is 3.
        String modelMarkups = "[{contentId:'" + DECK + "',markupType:1,appType:3}]";
        JSONArray links = Zone.ok(s, "getSketchLinks", linksQuery).getJSONObject("data").getJSONArray("items");
        assertEquals(1, links.length());
        // markupid 11 comes back as a string.
        assertEquals("11", links.getJSONObject(0).getString("markupId"));
        // uniqueId is the link's source item, DECK, not the queried BEARING.
        assertEquals(DECK, links.getJSONObject(0).getString("uniqueId"));
        JSONArray onSketch = Zone.ok(s, "getMarkupsByType", sketchMarkups).getJSONArray("data");
        assertEquals("Deck inspection", onSketch.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("name"));
        JSONArray onModel = Zone.ok(s, "getMarkupsByType", modelMarkups).getJSONArray("data");
        assertEquals("G-1", onModel.getJSONObject(0).getJSONArray("items").getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("markupId"));
        // From here on the device is offline, and these answers must match the server answers
        // taken above.
        AppHost.setOnline(false);
        JSONObject localLink = Zone.ok(s, "getSketchLinks", linksQuery).getJSONObject("data").getJSONArray("items").getJSONObject(0);
        // Compares each field as text, so a number from one source and a string from the other
        // still match; the key is the assertion message.
        for (String key : new String[]{"uniqueId", "name", "linkedToUniqueId", "markupId", "pageUniqueId", "linkType", "linkedToItemFileName"}) {
            assertEquals(key, links.getJSONObject(0).get(key).toString(), localLink.get(key).toString());
        }
        // Offline markup answers must equal the online ones exactly, as serialized JSON.
        assertEquals(onSketch.toString(), Zone.ok(s, "getMarkupsByType", sketchMarkups).getJSONArray("data").toString());
        assertEquals(onModel.toString(), Zone.ok(s, "getMarkupsByType", modelMarkups).getJSONArray("data").toString());
    }
}
