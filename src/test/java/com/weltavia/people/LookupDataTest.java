package com.weltavia.people;

import static com.weltavia.people.Zone.BEARING;
import static com.weltavia.people.Zone.DECK;
import static org.junit.Assert.assertEquals;

import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The values behind form fields, read from the databases the server sends: dependent fields
 * (dependentfld.db), list-manager lists (listmanager.db), data sources (datasource/<id>.db) and
 * symbol tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupDataTest {

    private static final String INSPECTIONS = "5B1E2C3D-0001-4A5B-9C8D-000000000101";
    private static final String REPORTS = "5B1E2C3D-0001-4A5B-9C8D-000000000102";
    private static final String MATERIALS = "D5A1C2B3-0009-4C1D-8E2F-000000000901";

    @After
    public void restore() throws Exception {
        Zone.restore();
    }

    @Test
    public void dependentFieldsListValuesDataSourcesAndSymbolTokens() throws Exception {
        Zone.edit(d -> {
            Zone.rows(d, "listmanagerlistvalues", "[{id:3,listid:2,listvalue:'Critical',keyvalue:'critical',displayorder:3,listname:'Severity',projectid:0},"
                    + "{id:4,listid:3,listvalue:'Cosmetic',keyvalue:'cosmetic',displayorder:1,listname:'Severity',projectid:302}]");
            Zone.rows(d, "symbolstokendata", "[{symbolinstanceid:'S1',tokenid:'TOK-1',smartitemid:'" + DECK + "',contentid:'" + DECK + "',tokenvalue:'Beam A',issubitem:0},"
                    + "{symbolinstanceid:'S2',tokenid:'TOK-2',smartitemid:'" + BEARING + "',contentid:'" + BEARING + "',tokenvalue:'Pier 3',issubitem:0}]");
            try {
                d.getJSONObject("dependentFields").getJSONObject(INSPECTIONS).getJSONArray("rows")
                        .put(new JSONObject("{objectid:'3',objectguid:'A0000000-0000-0000-0000-000000000003',component:'Rail',material:null}"));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        SignedIn s = Zone.signIn();

        // the field values of the Inspections app matching the page's filter
        JSONArray deck = Zone.ok(s, "doExpressionQuery", "[{$from:'" + INSPECTIONS + "',$select:{component:1,material:1},$query:{component:'Deck'}}]")
                .getJSONArray("data");
        assertEquals(1, deck.length());
        assertEquals("C30", deck.getJSONObject(0).getString("material"));
        JSONArray like = Zone.ok(s, "doExpressionQuery", "[{$from:'" + INSPECTIONS + "',$select:{component:1},$query:{material:{$like:'S/5'}}}]")
                .getJSONArray("data");
        assertEquals(1, like.length());
        assertEquals("Bearing", like.getJSONObject(0).getString("component"));
        // a filter without conditions, or none at all, lists every row (the table has no isdeleted)
        assertEquals(3, Zone.ok(s, "doExpressionQuery", "[{$from:'" + INSPECTIONS + "',$select:{component:1},$query:{}}]").getJSONArray("data").length());
        assertEquals(3, Zone.ok(s, "doExpressionQuery", "[{$from:'" + INSPECTIONS + "',$select:{component:1},$query:null,$orderby:null}]")
                .getJSONArray("data").length());
        // a null test on a key with a match suffix tests the column itself
        JSONArray unset = Zone.ok(s, "doExpressionQuery", "[{$from:'" + INSPECTIONS + "',$select:{component:1},$query:{'material@val':{$isnullconst:1}}}]")
                .getJSONArray("data");
        assertEquals(1, unset.length());
        assertEquals("Rail", unset.getJSONObject(0).getString("component"));

        // a list's values for the project and the zone-wide ones, optionally by key
        JSONArray severity = Zone.ok(s, "getListManagerValues", "[{projectId:301,listName:'Severity'}]").getJSONArray("data");
        assertEquals("[\"Minor\",\"Major\",\"Critical\"]", values(severity, "value"));
        JSONArray major = Zone.ok(s, "getListManagerValues", "[{projectId:301,listName:'Severity',keyValues:['major','critical']}]").getJSONArray("data");
        assertEquals("[\"Major\",\"Critical\"]", values(major, "value"));

        // a data source's rows, filtered and sorted as the form asks
        JSONArray materials = Zone.ok(s, "getDataSourceData", "[{sourceId:'" + MATERIALS.toLowerCase() + "',selColumnKey:'value',selColumnValue:'text',"
                + "whereClause:\"text like 'S%' or text like 'C%'\",sortFilter:'text desc'}]").getJSONArray("data");
        assertEquals("[\"S355\",\"C30\"]", values(materials, "text"));
        assertEquals("Steel", materials.getJSONObject(0).getString("value"));

        // a symbol's token values on the content item
        assertEquals("[\"Beam A\"]", Zone.ok(s, "getSymbolTokenData", "[{ContentId:'" + DECK.toLowerCase() + "',TokenId:'TOK-1',ReturnDistinctData:true,"
                + "IncludeChildren:false}]").getJSONArray("data").toString());
        assertEquals("[]", Zone.ok(s, "getSymbolTokenData", "[{ContentId:'" + DECK + "',TokenId:'TOK-2',ReturnDistinctData:true,"
                + "IncludeChildren:false}]").getJSONArray("data").toString());
    }

    /**
     * An app's dependent fields added on the server after sign-in come with the next sync: the
     * server builds the delta database while the app polls its status, then the app merges it
     * into dependentfld.db.
     */
    @Test
    public void dependentFieldsOfAnAppAddedOnTheServerArriveWithTheNextSync() throws Exception {
        SignedIn s = Zone.signIn();
        Zone.edit(d -> {
            try {
                d.getJSONObject("dependentFields").put(REPORTS, new JSONObject("{fields:['weather'],rows:["
                        + "{objectid:'1',objectguid:'B0000000-0000-0000-0000-000000000001',weather:'Clear'},"
                        + "{objectid:'2',objectguid:'B0000000-0000-0000-0000-000000000002',weather:'Rain'}]}"));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        s.call("AnyConnect", "syncLocalData", new JSONArray());
        String query = "[{$from:'" + REPORTS + "',$select:{weather:1},$query:{weather:'Rain'}}]";
        long end = System.currentTimeMillis() + 90_000;
        JSONArray rain = new JSONArray();
        while (rain.length() == 0 && System.currentTimeMillis() < end) {
            s.host.pump(Duration.ofSeconds(2));
            rain = Zone.ok(s, "doExpressionQuery", query).getJSONArray("data");
        }
        assertEquals(1, rain.length());
        assertEquals("2", rain.getJSONObject(0).getString("objectid"));
        // the fields the device already had are still there
        assertEquals(1, Zone.ok(s, "doExpressionQuery", "[{$from:'" + INSPECTIONS + "',$select:{component:1},$query:{component:'Deck'}}]")
                .getJSONArray("data").length());
    }

    private static String values(JSONArray rows, String key) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            out.put(rows.getJSONObject(i).getString(key));
        }
        return out.toString();
    }
}
