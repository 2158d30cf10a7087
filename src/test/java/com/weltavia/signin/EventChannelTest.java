/*
 * Checks the page's event channel: a callJavaScript call leaves its callback open, and later app
 * events arrive as further results on that callback id. EventBus UI events reach it only between
 * registerUIListner and unregisterUIListner, while the app's own events, such as keyboard changes,
 * keep arriving. events pumps the host and filters the page's queued results down to that channel.
 */
package com.weltavia.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.AppHost;
import com.weltavia.host.PageBridge;
import com.weltavia.iqmobile.UIMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The page's kept callback (callJavaScript) receives the app's events; UI events only while registered. */
@RunWith(RobolectricTestRunner.class)
public class EventChannelTest {

    @Test
    public void eventsReachTheKeptCallbackWhileRegistered() throws Exception {
        AppHost.setOnline(true);
        AppHost host = new AppHost(new PrintStream(new ByteArrayOutputStream(), true));
        host.start();
        List<PageBridge.Result> first = host.call("AnyConnect", "callJavaScript", new JSONArray(), Duration.ofSeconds(2));
        // The first result is a connection-changed event sent at once; its callbackId names the
        // channel that all later events use.
        assertTrue(first.get(0).keepCallback);
        assertEquals("connectionchanged", ((JSONObject) first.get(0).message).getString("action"));
        String channel = first.get(0).callbackId;

        assertEquals("OK", host.call("AnyConnect", "registerUIListner", new JSONArray(), Duration.ofSeconds(2)).get(0).message);
        // Posted on the default EventBus; the registered listener relays it as notifyUIProgress
        // with the same data.
        EventBus.getDefault().post(new UIMessageEvent(UIMessageEvent.EventType.DATA_SYNC_MANAGER, new JSONObject("{\"progress\":40}")));
        List<JSONObject> events = events(host, channel);
        assertEquals(1, events.size());
        assertEquals("notifyUIProgress", events.get(0).getString("action"));
        assertEquals(40, events.get(0).getJSONObject("data").getInt("progress"));

        host.call("AnyConnect", "unregisterUIListner", new JSONArray(), Duration.ofSeconds(2));
        EventBus.getDefault().post(new UIMessageEvent(UIMessageEvent.EventType.DATA_SYNC_MANAGER, new JSONObject("{\"progress\":80}")));
        // After unregistering, the progress 80 event is not relayed.
        assertEquals(0, events(host, channel).size());
        // the app's own events still reach the page
        host.app().notifyJavaScriptKeyboardStatus(true);
        assertEquals("keyboardchanged", events(host, channel).get(0).getString("action"));
    }

    /**
     * Gives the host 300 ms to deliver, then keeps the results on the channel whose callback stays
     * open and drops keyboard-closed events. So after notifyJavaScriptKeyboardStatus(true), the
     * first event left is the keyboard opening.
     */
    private static List<JSONObject> events(AppHost host, String channel) throws Exception {
        host.pump(Duration.ofMillis(300));
        List<JSONObject> events = new ArrayList<>();
        for (PageBridge.Result r : host.page().poll()) {
            // the layout also reports the keyboard on its own; only the other events are counted
            if (r.callbackId.equals(channel) && r.keepCallback && !isKeyboardClosed((JSONObject) r.message)) {
                events.add((JSONObject) r.message);
            }
        }
        return events;
    }

    private static boolean isKeyboardClosed(JSONObject event) {
        JSONObject data = event.optJSONObject("data");
        // A missing keyboardStatus counts as false, so a keyboardchanged event without it is
        // dropped as well.
        return "keyboardchanged".equals(event.optString("action")) && data != null && !data.optBoolean("keyboardStatus");
    }
}
