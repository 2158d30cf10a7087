package com.weltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.weltavia.host.AppHost;
import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkNotificationService;
import com.weltavia.livelink.notifications.LiveLinkNotificationManager;
import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.livelink.services.rtcservice.IQScreenCaptureService;
import com.weltavia.livelink.ui.connectionprogress.ConnectionProgressFragment;
import com.weltavia.livelink.ui.incomingcall.InComingCallActivity;
import com.weltavia.livelink.ui.menu.chatView.ChatViewFragment;
import com.weltavia.livelink.ui.menu.livelinkmenu.LiveLinkBottomMenuFragment;
import com.weltavia.push.FcmMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * LiveLink calls and chats through the stand-in zone server's LiveLink service; the video
 * session is OpenTok's stand-in, which connects with nobody else in it.
 * The incoming-call screen opens from its intent and rings.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLinkTest {

    static final String ANN = "3f2b8c1d-9e4a-4b6c-8d7e-6f5a4b3c2d1e";
    static final String BOB = "4a3c9d2e-0f5b-4c7d-9e8f-7a6b5c4d3e2f";

    @Test
    public void callsAndChatsThroughTheZone() throws Exception {
        SignedIn s = new SignedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertFalse(call(s, "SiteHandler", "getLiveLinkBoltData", new JSONArray()).success);
        // LiveLink is set up by the start right after the PlugPDF licence check, which refuses every
        // key: the test takes that step itself, behind the check
        IQMobile.initializeLiveLink();
        assertEquals(0, result(call(s, "SiteHandler", "getLiveLinkBoltData", new JSONArray())).getJSONObject("data").length());
        JSONArray bob = new JSONArray().put(new JSONObject().put("id", BOB).put("displayName", "Baker, Bob"));

        // a call to Bob: the zone makes the session, Ann joins, Bob gets the invitation's push
        call(s, "AnyConnect", "startLiveLinkSession", args("participants", bob, "type", 0));
        JSONObject invite = awaitPush(s, 1);
        assertEquals(BOB, invite.getJSONArray("userUniqueId").getString(0));
        assertEquals("Incoming LiveLink from Archer, Ann", invite.getJSONObject("message").getString("notificationMessage"));
        assertEquals("pro", invite.getJSONObject("message").getString("projectPlan")); // Ann's plan in the zone's session
        String call = invite.getJSONObject("message").getString("sessionId");
        JSONObject session = session(call);
        assertEquals(1, participant(session, ANN).getInt("status")); // Joined
        assertEquals(0, participant(session, BOB).getInt("status")); // Invited
        // Ann's video session connects, with nobody else in it yet, and the call's menu opens
        await(s, "the call is connected", () -> LiveLink.IsConnected && menu(s) != null);
        assertEquals(7, result(call(s, "SiteHandler", "getLiveLinkBoltData", new JSONArray())).getJSONObject("data")
                .getJSONObject("zoneData").getInt("zoneId"));

        // the page's events for the call, its menu and the call's messages
        assertTrue(call(s, "AnyConnect", "sendDataToLiveLinkForEvent", args("action", "chatViewOpen", "data", new JSONObject().put("sessionId", call))).success);
        assertTrue(call(s, "AnyConnect", "showLiveLinkMenu", new JSONArray()).success);
        pump(s, Duration.ofMillis(500));
        assertNotNull(s.app.getSupportFragmentManager().findFragmentByTag(LiveLinkBottomMenuFragment.TAG));
        // sharing the screen: once the user allows the capture, the capture service starts
        menu(s).getView().findViewById(R.id.ib_option_screen).performClick();
        shadowOf(s.app).receiveResult(shadowOf(s.app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (capture != null && !IQScreenCaptureService.class.getName().equals(capture.getComponent().getClassName())) {
            capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull("the screen capture service is not started", capture);
        // the menu's chat button opens the call's chat; a message sent there is kept with the call
        menu(s).getView().findViewById(R.id.ib_option_chat).performClick();
        awaitFragment(s, ChatViewFragment.getTAG());
        View chat = s.app.getFragmentManager().findFragmentByTag(ChatViewFragment.getTAG()).getView();
        ((EditText) chat.findViewById(R.id.et_chat_message)).setText("See you at gate 3");
        chat.findViewById(R.id.ib_send_message).performClick();
        await(s, "the message is stored", () -> liveLink("/IQLiveLink/api/v1/Activity/GetAll", "sessionId", call).toString().contains("See you at gate 3"));
        chat.findViewById(R.id.ib_back_option).performClick();
        await(s, "the chat is closed", () -> s.app.getFragmentManager().findFragmentByTag(ChatViewFragment.getTAG()) == null);
        // Bob is added to the call again
        PageBridge.Result updated = call(s, "AnyConnect", "updateLiveLinkSession", args("sessionId", call, "updatedUsersInfo", bob));
        assertTrue(String.valueOf(updated), updated.success);
        assertEquals(BOB, awaitPush(s, 2).getJSONArray("userUniqueId").getString(0));
        call(s, "AnyConnect", "showSessionMessages", args("participants", bob, "sessionId", call, "type", 1, "createdBy", ANN));
        awaitFragment(s, ChatViewFragment.getTAG());
        // Ann ends the call ("End call" in her menu): she leaves, the session disconnects and the
        // call's screens close
        menu(s).getView().findViewById(R.id.ib_option_disconnect).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.end_call) {
                items.performItemClick(null, i, 0);
            }
        }
        await(s, "the call is ended", () -> !LiveLink.IsConnected && menu(s) == null
                && s.app.getFragmentManager().findFragmentByTag(ConnectionProgressFragment.getTAG()) == null);
        assertEquals(2, participant(session(call), ANN).getInt("status")); // Left
        // and joins it from his invitation
        assertTrue(call(s, "AnyConnect", "joinLiveLinkSession", args("participants", bob, "uniqueId", call)).success);

        // a chat with Bob, who is then invited to it
        call(s, "AnyConnect", "startLiveLinkSession", args("participants", bob, "type", 1));
        pump(s, Duration.ofSeconds(2));
        assertTrue(call(s, "AnyConnect", "updateChatSession", args("participants", bob, "uniqueId", call, "type", 1)).success);
        JSONObject added = awaitPush(s, 4).getJSONObject("message");
        assertEquals(call, added.getString("sessionId"));
        assertTrue(added.getString("notificationMessage"), added.getString("notificationMessage").contains("Added Baker, Bob"));

        // a call needs its participants
        PageBridge.Result bad = call(s, "AnyConnect", "startLiveLinkSession", args("type", 0));
        assertEquals("IO_EXCEPTION", ((JSONObject) bad.message).getString("code"));
    }

    @Test
    public void incomingCallRingsAndShowsTheCallScreen() throws Exception {
        AppHost.setOnline(true);
        new AppHost(new PrintStream(new ByteArrayOutputStream(), true)).start();
        // a process of its own (no notification manager of an earlier app), with the app in the background
        java.lang.reflect.Field manager = LiveLinkNotificationManager.class.getDeclaredField("liveLinkNotificationManager");
        manager.setAccessible(true);
        manager.set(null, null);
        LiveLink.getInstance().onAppForegrounded(false);
        Map<String, String> push = new HashMap<>();
        push.put("notificationType", "LiveLink");
        push.put("type", "0");
        push.put("apiKey", "");
        push.put("sessionId", "9d1c2e3f-0000-4000-8000-000000000001");
        push.put("initiatorId", BOB);
        push.put("createdBy", BOB);
        push.put("zoneUrl", "http://localhost:8765/");
        push.put("initiatorProfileImage", "");
        push.put("displayName", "Baker, Bob");
        push.put("notificationMessage", "Incoming LiveLink from Baker, Bob");
        push.put("notificationCreatedOn", String.valueOf(System.currentTimeMillis()));

        // the zone's push for a call arrives with the app in the background: the ringing service starts
        FcmMessagingService fcm = Robolectric.buildService(FcmMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(push).build());
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!LiveLinkNotificationService.class.getName().equals(ring.getComponent().getClassName())) {
            ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the app's own services at its start
        }
        assertEquals(LiveLinkNotificationService.ACTION_START_CALL_NOTIFICATION, ring.getAction());
        LiveLinkNotificationService ringing = Robolectric.buildService(LiveLinkNotificationService.class, ring).create().startCommand(0, 1).get();
        Notification notification = shadowOf(ringing).getLastForegroundNotification();
        // answering it opens the app on the call
        Intent accept = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(LiveLinkNotificationManager.ACTION_ACCEPT_CALL, accept.getAction());

        // the call screen (opened from the intent the app builds for it) names the caller and rings
        LiveLinkSessionInfo info = accept.getParcelableExtra(LiveLinkNotificationManager.SESSION_DATA);
        InComingCallActivity screen = Robolectric.buildActivity(InComingCallActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InComingCallActivity.class).putExtra(LiveLinkNotificationManager.SESSION_DATA, info)).setup().get();
        assertEquals("Incoming LiveLink from Baker, Bob", ((TextView) screen.findViewById(R.id.tv_caller_name)).getText().toString());
        assertTrue(screen.findViewById(R.id.ib_connect_call) instanceof ImageButton);
        MediaPlayer ringtone = player(screen);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
        // declining stops the ringing and closes the screen
        screen.findViewById(R.id.ib_disconnect_call).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(ringtone).getState());
    }

    /** Runs the app for a while. */
    private static void pump(SignedIn s, Duration time) throws Exception {
        s.host.pump(time);
    }

    /** A plugin call as the page sends it; its answer. */
    private static PageBridge.Result call(SignedIn s, String service, String action, JSONArray args) throws Exception {
        String id = s.host.page().exec(service, action, args);
        for (int i = 0; i < 200; i++) {
            pump(s, Duration.ofMillis(50));
            for (PageBridge.Result r : s.host.page().poll()) {
                if (r.callbackId.equals(id) && r.status != 0) {
                    return r;
                }
            }
        }
        throw new AssertionError("no answer to " + action + "\n" + s.screen);
    }

    /** The call's menu, while it is shown. */
    private static DialogFragment menu(SignedIn s) {
        return (DialogFragment) s.app.getSupportFragmentManager().findFragmentByTag(LiveLinkBottomMenuFragment.TAG);
    }

    /** Runs the app until the condition holds. */
    private static void await(SignedIn s, String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            pump(s, Duration.ofMillis(100));
        }
        assertTrue(what + "\n" + s.screen, condition.getAsBoolean());
    }

    /** The LiveLink screen (a dialog over the app) shown under the tag. */
    private static void awaitFragment(SignedIn s, String tag) throws Exception {
        for (int i = 0; i < 100 && s.app.getFragmentManager().findFragmentByTag(tag) == null; i++) {
            pump(s, Duration.ofMillis(100));
        }
        assertNotNull(tag + " is not shown " + s.app.getFragmentManager().getFragments() + s.screen, s.app.getFragmentManager().findFragmentByTag(tag));
    }

    private static MediaPlayer player(InComingCallActivity screen) throws Exception {
        java.lang.reflect.Field f = InComingCallActivity.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(screen);
    }

    private static JSONArray args(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONArray().put(o);
    }

    private static JSONObject result(PageBridge.Result r) {
        assertTrue(String.valueOf(r), r.success);
        return (JSONObject) r.message;
    }

    /** The n-th push message the zone server was asked to send (its data). */
    private static JSONObject awaitPush(SignedIn s, int n) throws Exception {
        java.nio.file.Path file = ZoneServerProcess.store().toPath().resolve("received/messagedispatcher.jsonl");
        for (int i = 0; i < 100; i++) {
            List<String> lines = Files.exists(file) ? Files.readAllLines(file) : java.util.Collections.emptyList();
            if (lines.size() >= n) {
                return new JSONObject(lines.get(n - 1)).getJSONObject("body").getJSONObject("message").getJSONObject("data");
            }
            pump(s, Duration.ofMillis(100));
        }
        throw new AssertionError("no push " + n + "\n" + s.screen);
    }

    /** The session as the zone's LiveLink service describes it to its clients. */
    private static JSONObject session(String id) {
        return liveLink("/IQLiveLink/Session/Details", "id", id);
    }

    /** The zone's LiveLink service's answer (its Data) to a client's request naming one value. */
    private static JSONObject liveLink(String path, String key, String value) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + ZoneServerProcess.PORT + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put(key, value).toString().getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("Data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject participant(JSONObject session, String id) throws Exception {
        JSONArray p = session.getJSONArray("participants");
        for (int i = 0; i < p.length(); i++) {
            if (p.getJSONObject(i).getString("id").equalsIgnoreCase(id)) {
                return p.getJSONObject(i);
            }
        }
        throw new AssertionError(id + " is not in " + session);
    }
}
