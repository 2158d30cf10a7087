package com.weltavia.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The black-box sink's init channel, server reads into the item cache, cache queries and deletes. */
@RunWith(RobolectricTestRunner.class)
public class BlackBoxSinkTest {

    private SignedIn s;

    private PageBridge.Result call(String action, String args) throws Exception {
        PageBridge.Result r = s.call("BlackBoxSink", action, new JSONArray(args));
        if (r == null) {
            throw new AssertionError(action + " got no answer:\n" + s.screen);
        }
        return r;
    }

    private static String names(JSONArray items) throws Exception {
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        return String.join(";", names) + ";";
    }

    @Test
    public void readsFromTheZoneIntoTheCacheAndTellsTheInitChannel() throws Exception {
        s = new SignedIn();
        PageBridge.Result init = s.host.call("BlackBoxSink", "_init", new JSONArray(), Duration.ofSeconds(2)).get(0);
        assertTrue(init.keepCallback);
        assertEquals("_initAck", ((JSONObject) init.message).getString("action"));

        // items the zone gets after the device downloaded its database: new to the cache. They are
        // added just before the read, so that none of the app's background syncs brings them first.
        ZoneData.rows("bbitems",
                "{id:'b1000000-0000-4000-8000-000000000001', objectid:8101, parent:'folder-7', name:'Pour log', type:'smartitem', data:'{\"crew\":4}'}",
                "{id:'b1000000-0000-4000-8000-000000000002', objectid:8102, parent:'folder-7', name:'Rebar check', type:'smartitem', data:'{\"crew\":2}'}");

        // a server read: the zone's items of the folder, kept in the cache; the init channel is told
        JSONObject read = (JSONObject) call("getItems", "[{type:'smartitem', sc:{mode:'read', args:{parent:'folder-7'}, cache:true}}]").message;
        assertEquals("Pour log;Rebar check;", names(read.getJSONArray("data")));
        assertEquals(2, read.getInt("total"));
        String fired = "[" + init.callbackId + "] OK (callback kept) {\"action\":\"fire\"";
        for (int i = 0; i < 600 && !s.screen.toString().contains(fired); i++) {
            s.host.pump(Duration.ofMillis(100));
        }
        assertTrue(s.screen.toString(), s.screen.toString().contains(fired));

        // the event the channel was told of answers a read of its own with the items it changed
        java.util.regex.Matcher event = java.util.regex.Pattern.compile("\\{\"action\":\"fire\",\"data\":\\{\"id\":\"([^\"]+)\"").matcher(s.screen.toString());
        assertTrue(event.find());
        JSONObject changed = (JSONObject) call("getItems", "[{type:'event', qc:{id:'" + event.group(1) + "'}}]").message;
        assertEquals("Pour log;Rebar check;", names(changed.getJSONArray("data")));

        // the cache answers the same query on its own
        JSONObject cached = (JSONObject) call("getItems", "[{type:'smartitem', qc:{cache:true, $query:{parent:'folder-7'}}}]").message;
        assertEquals("Pour log;Rebar check;", names(cached.getJSONArray("data")));

        // a delete removes the item from the cache
        call("deleteSmartItems", "[{type:'smartitem', sc:{mode:'delete', args:[{ids:['b1000000-0000-4000-8000-000000000001']}]}}]");
        cached = (JSONObject) call("getItems", "[{type:'smartitem', qc:{cache:true, $query:{parent:'folder-7'}}}]").message;
        assertEquals("Rebar check;", names(cached.getJSONArray("data")));

        // a read from a service the zone does not have ends in the sink's error
        PageBridge.Result failed = call("getItems", "[{type:'smartitem', sc:{mode:'read', url:'iqmobile/anyconnect/nothing', args:{}}}]");
        assertEquals("BBReadCall", ((JSONObject) failed.message).getString("code"));
        assertEquals("SUCCESS", call("expireSets", "[{type:'expireSets', qc:{parent:'folder-7'}}]").success ? "SUCCESS" : "FAIL");
    }
}
