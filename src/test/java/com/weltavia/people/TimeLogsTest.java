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

/** Starting a time log and reading an item's time logs, their total and the running ones. */
@RunWith(RobolectricTestRunner.class)
public class TimeLogsTest {

    private static final long DAY = 86_400_000L;
    private static final long JAN2 = 1704153600000L;

    @After
    public void restore() throws Exception {
        Zone.restore();
    }

    private static String log(String id, String item, long user, long created, long duration) {
        return "{id:'" + id.substring(3) + "',uniqueid:'" + id + "',itemguid:'" + item + "',userid:" + user + ",source:'2',starttime:" + created + ",endtime:"
                + (created + duration * 1000) + ",createddate:" + created + ",createdby:26,status:'2',duration:'" + duration + "'}";
    }

    @Test
    public void startATimeLogThenPageSearchAndTotalTheItemsLogs() throws Exception {
        Zone.edit(d -> {
            Zone.rows(d, "smartitemtimelog", "[" + log("TL-1", DECK, 26, JAN2, 3600) + "," + log("TL-2", DECK, 27, JAN2 + DAY, 1800) + ","
                    + log("TL-3", BEARING, 26, JAN2, 600) + "," + log("TL-4", DECK, 0, JAN2 + 2 * DAY, 900) + "]");
            // TL-4 was logged for someone who is no user of the zone
            Zone.rows(d, "timelogadhocusers", "[{uniqueid:'AH-1',firstname:'Carl',lastname:'Contractor',timelogguid:'TL-4'}]");
        });
        SignedIn s = Zone.signIn();

        // the user starts the timer on the deck inspection
        assertEquals(true, Zone.ok(s, "saveStartTimeLog", "[{itemUniqueId:'" + DECK + "',uniqueId:'TL-5',startTime:'2024-01-05T10:00:00.000Z',"
                + "source:'timer',location:{start:{lat:'40.7',lng:'-74.0'}}}]").getBoolean("data"));
        JSONArray active = Zone.ok(s, "getActiveTimeLogsDetails", "[{}]").getJSONArray("data");
        assertEquals(1, active.length());
        assertEquals("TL-5", active.getJSONObject(0).getString("uniqueId"));
        assertEquals("2024-01-05T10:00:00.000Z", active.getJSONObject(0).getString("startTime"));

        // newest first, a page at a time; the page sends no filters
        JSONObject page1 = Zone.ok(s, "getTimeLogs", "[{itemUniqueId:'" + DECK + "',start:0,limit:2}]");
        assertEquals(4, page1.getInt("total"));
        assertEquals("TL-5", page1.getJSONArray("data").getJSONObject(0).getString("uniqueId"));
        assertEquals("TL-4", page1.getJSONArray("data").getJSONObject(1).getString("uniqueId"));
        assertEquals("Contractor, Carl", page1.getJSONArray("data").getJSONObject(1).getJSONObject("createdFor").getString("name"));
        JSONArray page2 = Zone.ok(s, "getTimeLogs", "[{itemUniqueId:'" + DECK + "',start:2,limit:2}]").getJSONArray("data");
        assertEquals("TL-2", page2.getJSONObject(0).getString("uniqueId"));
        assertEquals("TL-1", page2.getJSONObject(1).getString("uniqueId"));
        // a page in the order the user picked
        JSONArray oldest = Zone.ok(s, "getTimeLogs", "[{itemUniqueId:'" + DECK + "',sortBy:'createddate',sortByDirection:'asc',start:0,limit:2}]").getJSONArray("data");
        assertEquals("TL-1", oldest.getJSONObject(0).getString("uniqueId"));

        // search by the person logged for, a filter, and several items at once
        JSONArray found = Zone.ok(s, "getTimeLogs", "[{itemUniqueId:'" + DECK + "',SearchText:'Baker'}]").getJSONArray("data");
        assertEquals(1, found.length());
        assertEquals("TL-2", found.getJSONObject(0).getString("uniqueId"));
        JSONArray running = Zone.ok(s, "getTimeLogs", "[{itemUniqueId:'" + DECK + "',filters:[{name:'status',operator:'=',text:'1'}]}]").getJSONArray("data");
        assertEquals(1, running.length());
        assertEquals(5, Zone.ok(s, "getTimeLogs", "[{itemUniqueId:['" + DECK + "','" + BEARING.toLowerCase() + "']}]").getInt("total"));

        // the time logged on the item leaves out the running log
        assertEquals(3600 + 1800 + 900, Zone.ok(s, "getTotalTimeLogged", "[{itemUniqueId:'" + DECK + "'}]").getLong("data"));
        assertEquals(1800, Zone.ok(s, "getTotalTimeLogged", "[{itemUniqueId:'" + DECK + "',SearchText:'Baker'}]").getLong("data"));
    }
}
