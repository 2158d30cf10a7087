/*
 * Turns LiveLink events into Android notifications for incoming calls, missed calls, chat messages
 * and live-chat requests. One instance, made by getInstance, registers a receiver for missed-call
 * broadcasts and, on Android O and later, creates a call channel and a chat channel. An incoming
 * call becomes a missed-call notification when expired, an accept/decline notification in the
 * foreground, or a background hand-off to the service or incoming-call screen. Chat events are
 * checked against the stored user id and the open chat before NotificationUtils shows them. Missed
 * calls are tracked per caller in a static map that the receiver prunes when their notification is
 * cleared, and the accept, decline and open intents target the IQMobile class loaded by name.
 */
package com.weltavia.livelink.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.LiveLinkNotificationService;
import com.weltavia.livelink.R;
import com.weltavia.livelink.ui.incomingcall.InComingCallActivity;
import com.weltavia.livelink.utils.imageutils.RoundImage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveLinkNotificationManager implements NotificationInterface {

    public static final String NOTIFICATION_ID = "notificationId";
    public static final String SESSION_DATA = "sessionData";
    private static LiveLinkNotificationManager liveLinkNotificationManager;
    /**
     * Channel id for call notifications; both the O+ channel made in the constructor and the
     * builder in showNotification use it.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    /**
     * Channel id for the second channel, created in the constructor next to the call channel.
     */
    public static final String NOTIFICATION_CHANNEL_CHAT_ID = "10002";
    public static final String NOTIFICATION_CHANNEL_NAME = "livelink_channel";
    public static final String ACTION_LIVECHAT = "com.weltavia.livelink.notifications.action.livechat";
    public static final String ACTION_MISSED_CALL = "com.weltavia.livelink.notifications.action.missed.call";
    public static final String ACTION_MESSAGE = "com.weltavia.livelink.notifications.action.message";
    public static final String ACTION_ACCEPT_CALL = "com.weltavia.livelink.notifications.action.accept.call";
    public static final String ACTION_DECLINE_CALL = "com.weltavia.livelink.notifications.action.decline.call";
    public static final String ACTION_ACCEPT_CHAT = "com.weltavia.livelink.notifications.action.accept.chat";
    public static final String ACTION_DECLINE_CHAT = "com.weltavia.livelink.notifications.action.decline.chat";
    private static final String TAG = LiveLinkNotificationManager.class.getSimpleName();
    private Context ctx;
    /**
     * Maps a caller id (createdBy) to that caller's latest missed-call session with its
     * notification ids; null until the first getInstance creates it.
     */
    public static Map<String, LiveLinkSessionInfo> mUsersNotificationDetailsMap = null;
    private NotificationUtils notificationUtils;
    /**
     * Counters for missed-call ids: each new caller raises bundleNotificationId by 100 and takes
     * the next number as its notification id.
     */
    private int bundleNotificationId = 0, notificationId = 0;
    // the id of the last incoming call's notification, which the end of that call removes
    private int receivedCallNotificationId;
    private LiveChatSessionInfo liveChatSessionInfo;
    private NotificationManager mNotificationManager;

    /**
     * Runs once, from getInstance, so the context passed first is kept for all later work. The
     * receiver filters only for ACTION_MISSED_CALL, the action createIntentToClearMissedCAll puts
     * on its broadcast.
     */
    private LiveLinkNotificationManager(Context ctx) {
        NotificationBroadcastReceiver notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        ctx.registerReceiver(notificationBroadcastReceiver, new IntentFilter(ACTION_MISSED_CALL));
        this.ctx = ctx;
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel callNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "LiveLink",  NotificationManager.IMPORTANCE_HIGH);
            callNotificationChannel.enableVibration(true);
            callNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            callNotificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            getManager().createNotificationChannel(callNotificationChannel);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_CHAT_ID, "LiveLink Chat",  NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            getManager().createNotificationChannel(notificationChannel);

        }

    }

    /**
     * Lazy singleton with no synchronization; once the instance exists, later ctx arguments are
     * ignored.
     */
    public static LiveLinkNotificationManager getInstance(Context ctx) {
        if (liveLinkNotificationManager == null) {
            liveLinkNotificationManager = new LiveLinkNotificationManager(ctx);
            mUsersNotificationDetailsMap = new HashMap<>();
        }
        return liveLinkNotificationManager;
    }

    @Override
    public void onCallReceived(LiveLinkSessionInfo sessionInfo) throws Exception {
        LiveLink livelInk = LiveLink.getInstance();
        boolean isNotificationExpired = NotificationUtils.isNotificationExpired(sessionInfo.getNotificationCreatedOn());
        // Order matters: an expired call becomes a missed call even when the app is in the
        // foreground.
        if (isNotificationExpired) {
            showMissedCallNotification(sessionInfo);
        } else if (livelInk.isAppForeGrounded) {
            // In the foreground showNotification posts the call notification itself, so the
            // returned Notification is not needed here.
            buildReceivedCallNotification(sessionInfo, NotificationID.getID());
        }
        else {
            // Background path: from Android Q the call goes to LiveLinkNotificationService; before
            // Q the incoming-call screen is started directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //   incoming call notification
            LiveLinkNotificationService.notifyInComingCall(ctx, sessionInfo);
            } else {
                //launch incoming call activity
                LiveLinkConstants.REMOVE_INCOMING_CALL = "IncomingCall";
                // The REMOVE_INCOMING_CALL marker set above tells removeReceivedCallNotification
                // that this activity was started and must be told to close. FLAG_ACTIVITY_NEW_TASK
                // is required to start an activity from a non-activity context.
                Intent intent = new Intent(ctx, InComingCallActivity.class);
                intent.putExtra(SESSION_DATA, sessionInfo);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }
    }

    @Override
    public void onRemoveCall(LiveLinkSessionInfo sessionInfo) throws Exception {
        removeReceivedCallNotification(sessionInfo);
    }

    @Override
    public void onTextMessageReceived(LiveLinkSessionInfo sessionInfo, JSONObject dataJson) throws Exception {

        LiveLink livlink = LiveLink.getInstance();

        // When the payload has objectIds, a notification is shown only if this user's id is in
        // that list. Otherwise the JSON is just posted as pushNotification.
        if (dataJson.has("objectIds")) {
            boolean result = IsUserIDAvailableForPushNotification(dataJson.getString("objectIds"));
            if (!result) {
                livlink.postNotification("pushNotification", dataJson);
                return;
            }
        }

        boolean isChatViewVisible = livlink.isChatViewIsVisible();
        String currentChatSessionId = livlink.getChatSessionId();

        // Session ids compare ignoring case; a null current session id never matches.
        if (isChatViewVisible &&
                (currentChatSessionId != null && currentChatSessionId.equalsIgnoreCase(sessionInfo.getSessionId()))) {
            // The message belongs to the open chat, so show it there instead of as a notification
            livlink.showChatMessage(sessionInfo);
            return;
        }

        String body;
        body = sessionInfo.getNotificationMessage();

        // File uploads replace the message text with a fixed body.
        if(sessionInfo.getMessageType() == LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue()){
            body = "File uploaded.";
        }

        String groupName = null;
        // groupInfo is a JSON string; getString throws JSONException when groupName is missing,
        // and that exception reaches the caller.
        if (sessionInfo.getGroupInfo() != null) {
            JSONObject groupObj = new JSONObject(sessionInfo.getGroupInfo());
            groupName = groupObj.getString("groupName");
        }

        String profileImage = sessionInfo.getInitiatorProfileImage();
        String title =  sessionInfo.getDisplayName();
        int id = NotificationID.getID();
        // The groupName and notiText arguments are empty; the parsed group name fills the
        // groupNameVisibility position.
        showNotificationMessage(ctx, id, "", title, body, "", profileImage, groupName, sessionInfo);

        // In the foreground the raw payload is also posted as pushNotification, after the system
        // notification has been shown.
        if (livlink.isAppForeGrounded) {
            livlink.postNotification("pushNotification", dataJson);
        }
    }

    @Override
    public void onLiveChatNotificationReceived(LiveChatSessionInfo sessionInfo, JSONObject dictionary) throws JSONException, ClassNotFoundException {

        LiveLink livLink = LiveLink.getInstance();
        String sessionid;
        // Stored before the check, so the field holds the latest session even when no notification
        // follows.
        liveChatSessionInfo = sessionInfo;
        sessionid = dictionary.getString("sessionId");

        // The notification is suppressed only when the incoming session is the one held in
        // LIVE_CHAT_SESSION_ID and the app is in the foreground.
        if (LiveLinkConstants.LIVE_CHAT_SESSION_ID.equalsIgnoreCase(sessionid) && livLink.isAppForeGrounded) {
            return;
        }
        showlivechatNotification(sessionInfo);

    }

    private void showlivechatNotification(LiveChatSessionInfo sessionInfo) throws JSONException, ClassNotFoundException {

        // The values are passed on in this order: the notification message as messageTitle, the
        // session id as message and the initiator id as sessionId.
        String messageTitle = sessionInfo.getNotificationMessage();
        String message = sessionInfo.getSessionId();
        String sessionId = sessionInfo.getInitiatorId();
        String displayName = sessionInfo.getDisplayName();

        System.out.println("title:" + messageTitle);

        String profileImage = sessionInfo.getInitiatorProfileImage();
        int id = NotificationID.getID();

        showNotificationMessageWithBigImageLiveChat(ctx, id, "", messageTitle, profileImage, message, sessionId, displayName, sessionInfo);
    }


    private void showNotificationMessageWithBigImageLiveChat(Context ctx, int id, String groupName, String messageTitle, String profileImage, String message, String sessionId, String displayName, LiveChatSessionInfo sessionInfo) {

        // Each call creates a new NotificationUtils, which replaces the field.
        notificationUtils = new NotificationUtils(ctx);
        notificationUtils.showNotificationMessageLive(id, groupName, messageTitle, profileImage, message, sessionId, displayName, sessionInfo);
    }


    private boolean IsUserIDAvailableForPushNotification(String useridlist) {

        // Assumes a bracketed list of at least two characters. For "[5,7]", inserting at length-1
        // gives "[5,7,]", then inserting at 1 gives "[,5,7,]", so ",7," matches user 7 and ",57,"
        // does not. Inserting at the end first keeps index 1 valid; an empty string makes the
        // first index -1 and throws.
        StringBuilder useridlistupd = new StringBuilder(useridlist);

        // add separators after the first and before the last character so every id stands
        // between two ','
        useridlistupd =
                useridlistupd.insert(useridlist.length() - 1, ",").insert(1, ",");
        // Substring match on ",<id>,". If no id is stored, GetUserID returns 0 and the search
        // is for ",0,".
        return (useridlistupd.toString().contains("," + GetUserID() + ","));
    }

    /**
     * Reads the id as a long from the MyUserID preferences, opened in private mode (0); returns 0
     * when the key is absent.
     */
    private long GetUserID() {

        SharedPreferences sharedPreferences = ctx.getApplicationContext().getSharedPreferences("MyUserID", 0);
        return sharedPreferences.getLong("UserID", 0);

    }

    /**
     * Handles ACTION_MISSED_CALL broadcasts. It removes the notification named by the id extra,
     * then drops the caller's map entry only if that id is the one stored for the caller.
     */
    public class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_MISSED_CALL)) {
                    // getExtras() is assumed non-null here; the notification is cleared before the
                    // map lookup.
                    int notificationId = intent.getExtras().getInt(NOTIFICATION_ID);
                    NotificationUtils.clearNotification(context, notificationId);
                    String createdby = intent.getExtras().getString("createdBy");

                    LiveLinkSessionInfo callInfo = getUserNotificationInfo(createdby);
                    // A single missed call is matched on its notification id and a bundled one on
                    // its bundle id. Any other id, such as an older notification in a bundle,
                    // leaves the entry in place.
                    if (callInfo != null && callInfo.getNotificationId() == notificationId &&
                            !callInfo.isBundleTypeNotification()) {
                        removeUserNotificationInfo(createdby);
                    } else if (callInfo != null && callInfo.getBundleNotificationId() == notificationId &&
                            callInfo.isBundleTypeNotification()) {
                        removeUserNotificationInfo(createdby);
                    }
                }
            }
        }
    }

    public Notification buildReceivedCallNotification(LiveLinkSessionInfo sessionInfo, int notificationId) throws JSONException, ClassNotFoundException {
        // Saved so onRemoveCall can cancel this notification later; a newer call overwrites it.
        receivedCallNotificationId = notificationId;
        String message = sessionInfo.getNotificationMessage();
        String imageUrl = sessionInfo.getInitiatorProfileImage();
        Bitmap profileImage = null;
        PendingIntent acceptCallIntent;
        PendingIntent declineCallIntent;
        Intent acceptIntent = createIntentToAcceptCall(ctx, sessionInfo);
        acceptIntent.putExtra(NOTIFICATION_ID, notificationId);
        Intent declineIntent = createIntentToDeclineCall(ctx);
        declineIntent.putExtra(NOTIFICATION_ID, notificationId);
        // An empty message returns null and nothing is shown.
        if (!TextUtils.isEmpty(message)) {
            // The avatar is downloaded only in the foreground; in the background no bitmap is set
            // on the layout.
            if (imageUrl != null && imageUrl.length() > 0 && LiveLink.getInstance().isAppForeGrounded) {
                profileImage = NotificationUtils.getBitmapfromUrl(imageUrl);
                profileImage = NotificationUtils.getRoundedShape(profileImage);
            }

            // Both PendingIntents use notificationId as the request code, but their intents differ
            // in action, so FLAG_UPDATE_CURRENT does not make one replace the other.
            acceptCallIntent = PendingIntent.getActivity(ctx, notificationId, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            declineCallIntent = PendingIntent.getActivity(ctx, notificationId, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            return showNotification(profileImage, notificationId, R.drawable.livelink_logo, "", message, acceptCallIntent, declineCallIntent);
        }
        return null;
    }

    private Notification showNotification(Bitmap bitmap, int notificationId, int smallIcon, String title, String message, PendingIntent acceptCallIntent, PendingIntent declineCallIntent) {
        NotificationManager notificationManager = getManager();
        // Custom layout whose accept and decline views are wired to the two PendingIntents below.
        RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.custom_vedio_call_notification);
        if (bitmap != null) {
            RoundImage roundImage = new RoundImage(bitmap);
            remoteViews.setBitmap(R.id.avt_icon, "setImageBitmap", roundImage.getBitmap());
        }
        remoteViews.setOnClickPendingIntent(R.id.tv_accept, acceptCallIntent);
        remoteViews.setOnClickPendingIntent(R.id.tv_decline, declineCallIntent);

        // Marshmallow and older versions get smaller text sizes, in sp.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            remoteViews.setTextViewTextSize(R.id.tv_msg_description, TypedValue.COMPLEX_UNIT_SP, 11);
            remoteViews.setTextViewTextSize(R.id.tv_decline, TypedValue.COMPLEX_UNIT_SP, 12);
            remoteViews.setTextViewTextSize(R.id.tv_accept, TypedValue.COMPLEX_UNIT_SP, 12);
        }

        // The message is rendered as HTML.
        remoteViews.setTextViewText(R.id.tv_msg_description, Html.fromHtml(message));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(smallIcon).setPriority(Notification.PRIORITY_MAX).setAutoCancel(true)
                .setContent(remoteViews).setCategory(Notification.CATEGORY_CALL).setDefaults(Notification.DEFAULT_ALL);

        // Foreground: the notification is posted here under notificationId. Background: it is not
        // posted; a full-screen intent that fires the accept intent is attached, and the built
        // Notification is returned for the caller to show.
        if (LiveLink.getInstance().isAppForeGrounded) {
            notificationManager.notify(notificationId, builder.build());
        } else {
            builder.setFullScreenIntent(acceptCallIntent, true);
        }

        // Builds a second Notification from the same builder as the return value.
        return builder.build();
    }

    /**
     * Looks up the system service once and caches it for later calls.
     */
    private NotificationManager getManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }


    public static Intent createIntentToAcceptCall(Context ctx, LiveLinkSessionInfo serviceConnectionService) throws ClassNotFoundException {
        // The target activity is loaded by name at run time, so each create* method throws
        // ClassNotFoundException if IQMobile is not in the app.
        Class<?> className = Class.forName("com.weltavia.iqmobile.IQMobile");
        Intent intent = new Intent(ctx, className);
        intent.putExtra(SESSION_DATA, serviceConnectionService);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_ACCEPT_CALL);
        return intent;
    }

    public static Intent createIntentToDeclineCall(Context ctx) throws ClassNotFoundException {
        Class<?> className = Class.forName("com.weltavia.iqmobile.IQMobile");
        Intent intent = new Intent(ctx, className);
        intent.setAction(ACTION_DECLINE_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void removeReceivedCallNotification(LiveLinkSessionInfo serviceConnectionService) {
        // only the call's notification goes; missed-call and chat notifications stay
        getManager().cancel(receivedCallNotificationId);
        // REMOVE_INCOMING_CALL is set when onCallReceived starts InComingCallActivity directly.
        // Clearing it first means only one close request is sent; the activity is then started
        // again with kill=1 and the session.
        if (!TextUtils.isEmpty(LiveLinkConstants.REMOVE_INCOMING_CALL)) {
            try {
                LiveLinkConstants.REMOVE_INCOMING_CALL = "";
                Intent intent1 = new Intent(ctx, InComingCallActivity.class);
                intent1.putExtra(SESSION_DATA, serviceConnectionService);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.putExtra("kill", "1");
                ctx.startActivity(intent1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showMissedCallNotification(LiveLinkSessionInfo sessionInfo) {
        notificationUtils = new NotificationUtils(ctx);
        // A caller with no entry gets a fresh block of ids: the first new caller gets bundle 100
        // and notification 101, the next gets 200 and 201.
        if (!mUsersNotificationDetailsMap.containsKey(sessionInfo.getCreatedBy())) {
            try {
                bundleNotificationId += 100;
                notificationId = (bundleNotificationId + 1);
                notificationUtils.showMissedCallNotification(sessionInfo, false, bundleNotificationId, notificationId);
                sessionInfo.setNotificationId(notificationId);
                sessionInfo.setBundleNotificationId(bundleNotificationId);
                sessionInfo.setBundleTypeNotification(false);
                mUsersNotificationDetailsMap.put(sessionInfo.getCreatedBy(), sessionInfo);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // if already notification available then just update the notification counter
            LiveLinkSessionInfo callInfo = mUsersNotificationDetailsMap.get(sessionInfo.getCreatedBy());
            // Repeat caller: with 101 stored under base 100, the notification is shown as 101 and
            // again as 102 in bundle mode, and 102 is stored, so the next missed call shows 102
            // and 103.
            notificationId = callInfo.getNotificationId();
            // This caller's base; the shared counter stays where the newest caller left it.
            int callerBundleNotificationId = callInfo.getBundleNotificationId();
            try {
                notificationUtils.showMissedCallNotification(sessionInfo, true, callerBundleNotificationId, notificationId);
                notificationId = notificationId + 1;
                notificationUtils.showMissedCallNotification(sessionInfo, true, callerBundleNotificationId, notificationId);
                sessionInfo.setNotificationId(notificationId);
                sessionInfo.setBundleNotificationId(callerBundleNotificationId);
                sessionInfo.setBundleTypeNotification(true);
                // Replaces the stored session with the newest one, carrying the updated ids the
                // receiver matches against.
                mUsersNotificationDetailsMap.put(sessionInfo.getCreatedBy(), sessionInfo);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Opens IQMobile with ACTION_MISSED_CALL, the notification id, the bundle flag and the caller.
     * The id is also the request code, so each notification keeps its own PendingIntent.
     */
    public static PendingIntent createIntentToMissedCall(Context ctx, int notificationId, boolean isBundleNotification, String createdBy) throws ClassNotFoundException {
        Class<?> className = Class.forName("com.weltavia.iqmobile.IQMobile");
        Intent intent = new Intent(ctx, className);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_MISSED_CALL);
        intent.putExtra("isBundleNotification", isBundleNotification);
        intent.putExtra("createdBy", createdBy);
        return PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcast form with no component, carrying the action the constructor's receiver filters
     * for. That receiver clears the notification and the caller's map entry.
     */
    public static PendingIntent createIntentToClearMissedCAll(Context ctx, int notificationId, boolean isBundle, String createdBy) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_MISSED_CALL);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        intent.putExtra("isBundleNotification", isBundle);
        intent.putExtra("createdBy", createdBy);
        return PendingIntent.getBroadcast(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns null for a caller with no tracked missed call.
     */
    public LiveLinkSessionInfo getUserNotificationInfo(String userId) {
        return mUsersNotificationDetailsMap.get(userId);
    }

    public void removeUserNotificationInfo(String userId) {
        if (mUsersNotificationDetailsMap != null) {
            mUsersNotificationDetailsMap.remove(userId);
        }
    }

    private void showNotificationMessage(Context ctx, int notificationCancelId, String groupName,
                                         String messageTitle, String message, String notiText, String profileImage,
                                         String groupNameVisibility, LiveLinkSessionInfo sessionInfo) throws JSONException, ClassNotFoundException {
        notificationUtils = new NotificationUtils(ctx);
        // The chat notification's intent opens IQMobile with ACTION_ACCEPT_CHAT and the session
        // attached.
        Intent intent = createIntentToAcceptChat(this.ctx, sessionInfo);
        notificationUtils.showNotificationMessage(notificationCancelId, groupName,
                messageTitle, message, profileImage, groupNameVisibility, intent);
    }

    /**
     * Like the call intents, this carries the session as SESSION_DATA and needs
     * FLAG_ACTIVITY_NEW_TASK because it may start from a non-activity context.
     */
    public static Intent createIntentToAcceptChat(Context ctx, LiveLinkSessionInfo serviceConnectionService) throws ClassNotFoundException {
        Class<?> className = Class.forName("com.weltavia.iqmobile.IQMobile");
        Intent intent = new Intent(ctx, className);
        intent.putExtra(SESSION_DATA, serviceConnectionService);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_ACCEPT_CHAT);
        return intent;
    }

}
