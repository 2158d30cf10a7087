/*
 * Tests the FCM path from token to page. The token reaches the service before sign-in, and the
 * zone server's push registration file is then polled until it holds that token under this
 * device's key. Messages are then passed straight to onMessageReceived, and the Robolectric
 * NotificationManager shadow is read to see what was shown. Shown notifications are filtered by
 * user id and notification type, and a tracking entry is posted on the app channel. Tapping a
 * notification sends its data to the page over the channel opened by callJavaScript, and a
 * LiveLink call followed by its stop leaves a missed-call notice.
 */
package com.weltavia.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.weltavia.HelperClass.AppNotificationHelper;
import com.weltavia.R;
import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.NotificationHelper;
import com.weltavia.push.FcmMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The FCM token is registered with the zone at sign-in; messages are routed by type and user. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void tokenIsRegisteredAndAUsersNotificationReachesThePage() throws Exception {
        FcmMessagingService fcm = Robolectric.buildService(FcmMessagingService.class).create().get();
        // The token arrives before any sign-in, and it is sent with the registration once SignedIn
        // is built.
        fcm.onNewToken("fcm-token-1");
        SignedIn s = new SignedIn();
        File registrations = new File(ZoneServerProcess.store(), "pushregistrations.json");
        // Stops as soon as the file exists and contains this token, after at most 50 pumps of 200
        // ms.
        for (int i = 0; i < 50 && !(registrations.isFile() && IQUtils.readFile(registrations).contains("fcm-token-1")); i++) {
            s.host.pump(Duration.ofMillis(200));
        }
        // The registration is keyed by the same device folder name that the upload tests use.
        JSONObject sent = new JSONObject(IQUtils.readFile(registrations)).getJSONObject("5e1d0c0ffee0a001");
        assertEquals("fcm-token-1", sent.getString("registrationId"));
        // 26 is the signed-in user, and every message below is addressed with it.
        assertEquals(26, sent.getInt("userId"));
        assertEquals(s.app.getString(R.string.PROJECT_TYPE), sent.getString("type"));

        // Its callbackId is the channel the app later uses to run JavaScript in the page, so it is
        // kept to match results after the tap.
        String channel = s.host.call("AnyConnect", "callJavaScript", new JSONArray(), Duration.ofSeconds(2)).get(0).callbackId;
        s.call("SiteHandler", "setAppState", new JSONArray("[2]"));
        NotificationManager manager = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // for another user (126, not 26) and of a type nobody handles: nothing is shown
        fcm.onMessageReceived(message("workflowactivity", "3,126"));
        fcm.onMessageReceived(message("somethingelse", "26"));
        // Both ignored messages carry the same alert text, so a count of zero by text covers both.
        assertEquals(0, shown(manager, "Review pump 4").size());
        fcm.onMessageReceived(message("workflowactivity", "3,26"));
        fcm.onMessageReceived(message("notificationactivity", "26"));
        List<Notification> shown = shown(manager, "Review pump 4");
        // One workflowactivity message listing 26 among other ids and one notificationactivity
        // message for 26 alone, so two are shown.
        assertEquals(2, shown.size());
        // entering a zone of GPS time tracking: shown on the app's channel, as Android 8 and later need
        Map<String, String> tracking = new HashMap<>();
        tracking.put("notificationType", "locationtracking");
        tracking.put("userIds", "26");
        tracking.put("fOnEntry", "true");
        tracking.put("projectName", "Main Street Bridge");
        // The message carries a data map only, no notification payload, as all messages here do.
        fcm.onMessageReceived(new RemoteMessage.Builder("zone@fcm").setData(tracking).build());
        s.host.pump(Duration.ofMillis(300));
        Notification entered = null;
        // Keeps the last notification whose text names the project; if none matches, entered stays
        // null and the next line throws.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            entered = String.valueOf(shadowOf(n).getContentText()).contains("Main Street Bridge") ? n : entered;
        }
        assertEquals(AppNotificationHelper.APP_NOTIFICATION, entered.getChannelId());

        // the user taps it: the app opens with its data and hands it to the page
        new NotificationHelper(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        s.host.pump(Duration.ofMillis(300));
        boolean opened = false;
        for (PageBridge.Result r : s.host.page().poll()) {
            // poll drains the page's results; one must be on the saved channel, call
            // window.handleOpenURL and carry the item guid g-1.
            opened |= r.callbackId.equals(channel) && String.valueOf(r.message).startsWith("window.handleOpenURL(") && String.valueOf(r.message).contains("g-1");
        }
        assertTrue(opened);
        // The tapped data is also held in the static IQUtils.notificationData until
        // clearNotificationData empties it.
        assertEquals("workflowactivity", IQUtils.notificationData.getString("notificationType"));
        SignInTest.answer(s, "SiteHandler", "clearNotificationData", new JSONArray());
        // After clearing, the answer has no data key at all.
        assertFalse(SignInTest.answer(s, "SiteHandler", "getNotificationData", new JSONArray()).has("data"));

        // a LiveLink call that rang out while the app was away shows as missed; the caller's side
        // then ending a call takes away only that call's notification
        Map<String, String> call = new HashMap<>();
        call.put("notificationType", "LiveLink");
        call.put("type", "0");
        call.put("sessionId", "session-1");
        call.put("apiKey", "key-1");
        call.put("initiatorId", "6D1E2F30-0009-4A1B-8C2D-000000000027");
        call.put("createdBy", "6D1E2F30-0009-4A1B-8C2D-000000000027");
        call.put("zoneUrl", "https://alpha.zone");
        call.put("initiatorProfileImage", "");
        call.put("notificationMessage", "");
        call.put("displayName", "Bob Baker");
        // The call was created 600,000 ms, ten minutes, before it is received.
        call.put("notificationCreatedOn", String.valueOf(System.currentTimeMillis() - 600_000));
        fcm.onMessageReceived(new RemoteMessage.Builder("zone@fcm").setData(call).build());
        Map<String, String> stop = new HashMap<>();
        stop.put("notificationType", "LiveLink");
        stop.put("initiatorId", "6D1E2F30-0009-4A1B-8C2D-000000000027");
        stop.put("notificationMessage", "Stop Ringing");
        // The stop names the same initiatorId as the call, which ties it to that call's
        // notification.
        fcm.onMessageReceived(new RemoteMessage.Builder("zone@fcm").setData(stop).build());
        s.host.pump(Duration.ofMillis(300));
        // Only the missed-call notice with the caller's display name is asserted to be present.
        assertFalse(shown(manager, "You have missed a LiveLink from Bob Baker").isEmpty());
    }

    // the notifications shown with this text
    private static List<Notification> shown(NotificationManager manager, String text) {
        // Text is matched exactly; String.valueOf turns a notification with no text into "null",
        // so it never matches.
        List<Notification> shown = new java.util.ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) {
                shown.add(n);
            }
        }
        return shown;
    }

    /**
     * Every such message has the same alert text and guid g-1, which shown() and the tap check
     * rely on; only the type and user ids vary.
     */
    private static RemoteMessage message(String type, String userIds) {
        Map<String, String> data = new HashMap<>();
        data.put("notificationType", type);
        data.put("userIds", userIds);
        data.put("messageAlert", "Review pump 4");
        data.put("smartItemGuid", "g-1");
        return new RemoteMessage.Builder("zone@fcm").setData(data).build();
    }
}
