/*
 * Checks the people, company, team, trade, skill and location answers of the AnyConnect plugin
 * after the zone's data has synced to the device. Each test first writes its rows into the zone
 * server's data file with addPeopleRows and only then signs in, so the sync started by
 * AppsZone.signIn brings those rows down; signIn returns once item 5001 is on the device. All
 * queries go through ok, which fails the test unless the answer's status is SUCCESS. addRows skips
 * rows that are already present, so both tests can add the same rows without creating duplicates.
 */
package com.weltavia.apps;

import static com.weltavia.apps.AppsZone.item;
import static com.weltavia.apps.AppsZone.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The people and companies of a zone synced from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * The company's unique id. It is used both in the trade mapping and as the companyId of
     * getCompanyTrades.
     */
    private static final String ALPHA = "2C3D4E5F-0007-4D8E-9F0A-000000000001";
    /**
     * The Steel trade's unique id, which links it to the company. The category and the skill refer
     * to the same trade by its id 31 instead.
     */
    private static final String STEEL = "7E000000-0000-4000-8000-000000000031";
    /**
     * The unique id of a trade marked as a drawing discipline, which ALPHA is never mapped to.
     */
    private static final String ARCHITECTURE = "7E000000-0000-4000-8000-000000000032";
    /**
     * The welder skill's unique id, which maps the skill to a user.
     */
    private static final String WELDER = "5C000000-0000-4000-8000-000000000021";

    // Ann on the bridge's team and leading the deck crew, a welder in the steel trade, seen at the gate
    private static void addPeopleRows() throws Exception {
        // Contact 26 joins project 301's team, the only member a projectteam filter can return.
        AppsZone.addRows("projectteammembers", new JSONObject().put("id", "52").put("projectid", 301).put("contactid", 26).put("type", "User"));
        AppsZone.addRows("workplannerteams", new JSONObject().put("id", "7").put("uniqueid", "7EA00000-0000-4000-8000-000000000007")
                .put("associatedusergroup", "7").put("companyid", 1).put("projectid", 301).put("name", "Deck crew").put("color", "#2E7D32"));
        // Member 26 is marked isteamlead, which getOrganizations reports as the team's teamLeadId.
        AppsZone.addRows("workplannerteammembers",
                new JSONObject().put("teamid", 7).put("member", 26).put("membername", "Ann Archer").put("iscontact", 0).put("isteamlead", 1));
        AppsZone.addRows("projecttrades", new JSONObject().put("id", "31").put("name", "Steel").put("color", "#888888")
                .put("uniqueid", STEEL).put("isdrawingdiscipline", 0));
        // Steel is ALPHA's primary trade through isprimary 1.
        AppsZone.addRows("projecttradecompanymapping", new JSONObject().put("companyid", ALPHA).put("tradeid", STEEL).put("isprimary", 1));
        // a drawing discipline of two other companies
        AppsZone.addRows("projecttrades", new JSONObject().put("id", "32").put("name", "Architecture").put("uniqueid", ARCHITECTURE).put("isdrawingdiscipline", 1));
        // One company holds the discipline as primary and the other does not, yet ALPHA asks about
        // it without either mapping.
        AppsZone.addRows("projecttradecompanymapping", new JSONObject().put("companyid", "2C3D4E5F-0007-4D8E-9F0A-000000000002").put("tradeid", ARCHITECTURE).put("isprimary", 1),
                new JSONObject().put("companyid", "2C3D4E5F-0007-4D8E-9F0A-000000000003").put("tradeid", ARCHITECTURE).put("isprimary", 0));
        // The category is tied to the Steel trade through the trade's id 31.
        AppsZone.addRows("categorytrademapping", new JSONObject().put("categoryid", 41).put("categoryname", "Structural steel").put("tradeid", 31));
        // The welder skill belongs to trade 31.
        AppsZone.addRows("projectskills", new JSONObject().put("id", "21").put("uniqueid", WELDER).put("name", "Welder").put("tradeid", 31));
        AppsZone.addRows("projectskillusermapping", new JSONObject().put("skillid", WELDER).put("userid", "6D1E2F30-0009-4A1B-8C2D-000000000026"));
        // Only user 26 has a location row, so a location search for any other name finds nothing.
        AppsZone.addRows("rtlsuserdata", new JSONObject().put("userid", 26).put("userglobalid", "3f2b8c1d9e4a4b6c8d7e6f5a4b3c2d1e")
                .put("firstname", "Ann").put("lastname", "Archer").put("lastdevicetype", "1").put("lastdeviceid", "B1")
                .put("lastseen", "1704067200000").put("lastlocationid", "L1").put("lastlocationname", "Gate"));
    }

    /**
     * The userConfig value is a JSON string inside the argument JSON, which is why its quotes are
     * escaped twice. It asks for all results, with both contacts and accounts allowed.
     */
    private static final String ALL_CONTACTS = "\"userConfig\":\"{\\\"filterResultsBy\\\":\\\"all\\\",\\\"allowContact\\\":true,"
            + "\\\"allowIQAccount\\\":true,\\\"FilterByCurrentUsrCmp\\\":false}\",\"smartItemId\":\"201\",\"isMetaData\":false";
    /**
     * The same arguments limited to the project team.
     */
    private static final String PROJECT_TEAM = "\"userConfig\":\"{\\\"filterResultsBy\\\":\\\"projectteam\\\"}\",\"smartItemId\":\"201\",\"isMetaData\":false";

    /**
     * Reads each kind of people data once after the sync.
     */
    @Test
    public void peopleAndCompaniesOfTheZone() throws Exception {
        addPeopleRows();
        SignedIn s = AppsZone.signIn(item(5001));

        // Bob is looked up by user id 27, and his Steel trade comes with him.
        JSONObject bob = ok(s, "getUsersList", "[{\"start\":0,\"maxrows\":10,\"userIds\":[27]}]").getJSONArray("data").getJSONObject(0);
        assertEquals("Bob Baker", bob.getString("displayName"));
        assertEquals("Steel", bob.getJSONArray("trades").getJSONObject(0).getString("name"));
        // Found by badge barcode, the display name reads last name, comma, first name, while the
        // contact lists below show last name and first name with no comma.
        assertEquals("Archer, Ann", ok(s, "getUsersList", "[{\"barcode\":\"badge-0026\"}]").getJSONArray("data").getJSONObject(0).getString("displayName"));

        // All three people come back, contacts and accounts together.
        String everyone = ok(s, "getContactsList", "[{" + ALL_CONTACTS + ",\"start\":0,\"limit\":10}]").getJSONArray("data").toString();
        assertTrue(everyone, everyone.contains("Clark Carol") && everyone.contains("Archer Ann") && everyone.contains("Baker Bob"));
        // the bridge's project team, each member with company and e-mail in their places
        JSONObject member = ok(s, "getContactsList", "[{" + PROJECT_TEAM + ",\"limit\":10}]").getJSONArray("data").getJSONObject(0);
        assertEquals("Archer Ann", member.getString("name"));
        assertEquals("Alpha Builders", member.getString("company"));
        assertEquals("ann@alpha.zone", member.getString("email"));
        // Contact 41 is looked up by its id passed as text.
        assertEquals("Clark Carol", ok(s, "getContactDetails", "[{\"contactId\":\"41\"}]").getJSONObject("data").getString("name"));

        // With types 0 and 1, the company comes first at index 0 and the team follows at index 1.
        JSONArray organizations = ok(s, "getOrganizations", "[{\"projectId\":301,\"types\":[0,1]}]").getJSONArray("data");
        assertEquals("Alpha Builders", organizations.getJSONObject(0).getString("name"));
        assertEquals("Deck crew", organizations.getJSONObject(1).getString("name"));
        assertEquals(26, organizations.getJSONObject(1).getLong("teamLeadId"));
        // Empty arguments still return both members.
        assertEquals(2, ok(s, "getCompanyMembers", "[{}]").getJSONArray("data").length());
        JSONObject steel = ok(s, "getCompanyTrades", "[{\"companyId\":\"" + ALPHA + "\"}]").getJSONArray("data").getJSONObject(0);
        assertEquals("Steel", steel.getString("name"));
        assertTrue(steel.getBoolean("isPrimary"));
        // the drawing disciplines: each once, primary only as the asking company has it
        JSONArray disciplines = ok(s, "getCompanyTrades", "[{\"companyId\":\"" + ALPHA + "\",\"disciplines\":true}]").getJSONArray("data");
        assertEquals(1, disciplines.length());
        // isPrimary is false because ALPHA has no mapping to this discipline, even though another
        // company holds it as primary.
        assertFalse(disciplines.getJSONObject(0).getBoolean("isPrimary"));
        assertEquals("Structural steel", ok(s, "getTradeCategories", "[{\"tradeId\":31}]").getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals("Welder", ok(s, "getUserSkills", "[{\"projectId\":301}]").getJSONArray("data").getJSONObject(0).getString("name"));
        // The location row's lastlocationname is returned as lastSeenLocationName.
        assertEquals("Gate", ok(s, "getRTLSUserData", "[{\"projectId\":301}]").getJSONArray("data").getJSONObject(0).getString("lastSeenLocationName"));
    }

    /**
     * Checks paging, search, fallback lookup and company filters on the same rows.
     */
    @Test
    public void directorySearchesPagesAndFilters() throws Exception {
        addPeopleRows();
        SignedIn s = AppsZone.signIn(item(5001));

        // contacts and accounts by last name, a page at a time; the total counts them all
        JSONObject page = ok(s, "getContactsList", "[{" + ALL_CONTACTS + ",\"start\":1,\"limit\":1}]");
        assertEquals(1, page.getJSONArray("data").length());
        assertEquals("Baker Bob", page.getJSONArray("data").getJSONObject(0).getString("name"));
        // The total counts all three people, not just the one on the page.
        assertEquals(3, page.getInt("total"));
        // The lowercase search text still finds Carol, who comes back typed as a contact.
        JSONArray carol = ok(s, "getContactsList", "[{" + ALL_CONTACTS + ",\"SearchText\":\"carol\",\"limit\":10}]").getJSONArray("data");
        assertEquals(1, carol.length());
        assertEquals("InQuest.Administration.Contact", carol.getJSONObject(0).getString("type"));
        // Bob is not on the project team, so this search returns nothing.
        assertEquals(0, ok(s, "getContactsList", "[{" + PROJECT_TEAM + ",\"SearchText\":\"bob\",\"limit\":10}]").getJSONArray("data").length());
        // an address unknown among contacts is looked up among the accounts
        assertEquals("27", ok(s, "getContactDetails", "[{\"emailId\":\"bob@alpha.zone\"}]").getJSONObject("data").getString("id"));

        // companies under a prime contractor, searched by name
        JSONArray found = ok(s, "getOrganizations", "[{\"projectId\":301,\"types\":[0],\"companyFilter\":{\"id\":1,\"type\":1},"
                + "\"searchText\":\"Alpha%\"}]").getJSONArray("data");
        assertEquals(1, found.length());
        assertEquals(0, ok(s, "getOrganizations", "[{\"projectId\":301,\"types\":[0],\"companyFilter\":{\"id\":1,\"type\":1},"
                + "\"searchText\":\"Beta%\"}]").getJSONArray("data").length());
        // Skipping one member with limit 1 leaves one of company 1's two members.
        assertEquals(1, ok(s, "getCompanyMembers", "[{\"companyId\":1,\"offset\":1,\"limit\":1}]").getJSONArray("data").length());
        assertEquals(0, ok(s, "getRTLSUserData", "[{\"projectId\":301,\"SearchText\":\"bob\"}]").getJSONArray("data").length());
        // Without filters the user list holds accounts only, so Carol the contact is absent.
        assertFalse(ok(s, "getUsersList", "[{\"start\":0,\"maxrows\":10}]").getJSONArray("data").toString().contains("Carol"));
    }
}
