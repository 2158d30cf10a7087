/*
 * Builds and posts the app's status-bar notifications: chat messages with a custom layout,
 * missed-call notices that are either posted alone or grouped under a summary, and LiveChat
 * notices. Each display path downloads the sender's image on the calling thread with
 * getBitmapfromUrl, crops it with getRoundedShape, fills a RemoteViews layout and posts through
 * NotificationManager under the caller's id. The context passed to the constructor is used for
 * every layout, PendingIntent and system service lookup. Static helpers cancel posted
 * notifications and convert or compare timestamps.
 */
package com.weltavia.livelink.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.weltavia.livelink.Configuration;
import com.weltavia.livelink.R;
import com.weltavia.livelink.utils.imageutils.RoundImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NotificationUtils {

    private static String TAG = NotificationUtils.class.getSimpleName();

    private Context mContext;

    public static final String KEY_REPLY = "key_reply";
    private int bundleNotificationId = 100;


    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Does nothing for a null or empty message. The image fetch blocks the calling thread; a
     * failed download returns null, which getRoundedShape passes through, so the notice is posted
     * without an avatar. The PendingIntent uses notificationId as its request code with
     * FLAG_UPDATE_CURRENT, so a later call with the same id updates the earlier intent's extras
     * instead of creating a second one.
     */
    public void showNotificationMessage(int notificationId, String title, String userid,
                                        String message, String imageUrl, String GroupDisplayName, Intent
                                                intent) {
        if (TextUtils.isEmpty(message))
            return;
        Bitmap bitmap = null;
        if (imageUrl != null && imageUrl.length() > 0) {
            bitmap = getBitmapfromUrl(imageUrl);
            bitmap = getRoundedShape(bitmap);
        }
        showNotification(bitmap, notificationId, R.drawable.livelink_logo, title, userid, message, GroupDisplayName, PendingIntent
                .getActivity(mContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * On Android O and above the channel id "10002" decides importance and sound behaviour; older
     * versions use priority 1, which is Notification.PRIORITY_HIGH.
     */
    private void showNotification(Bitmap largeiconBitmap, int notificationId, int icon, String title, String userid, String message, String groupName, PendingIntent resultPendingIntent) {
        Notification.Builder builder = new Notification.Builder(mContext.getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("10002");
        } else {
            builder.setPriority(1);
        }

        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_push);

        if (largeiconBitmap != null) {
            RoundImage roundImage = new RoundImage(largeiconBitmap);
            contentView.setBitmap(R.id.avt_icon, "setImageBitmap", roundImage.getBitmap());
        }

        // A message like {"text":"Hi"} is shown as Hi; if the text is not JSON or has no text
        // field, the exception leaves message as it was.
        try {
            JSONObject jsonObject = new JSONObject(message);
            message = jsonObject.getString("text");
        } catch (Exception e) {
            // message is plain text, keep it as it is
        }
        // The group row is shown only when the group name is not null and the API level is 24 or
        // higher; in all other cases the layout's own visibility for ll_groupname_view stays.
        if (groupName != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            contentView.setViewVisibility(R.id.ll_groupname_view, View.VISIBLE);
            contentView.setTextViewText(R.id.group_name, groupName);
        }
        contentView.setTextViewText(R.id.tv_chat_message, message);
        contentView.setTextViewText(R.id.avt_name, userid);
        builder.setSmallIcon(icon)
                .setAutoCancel(true)
                .setContent(contentView)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(resultPendingIntent);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already in use replaces that notification.
        manager.notify(notificationId, builder.build());
    }


    /**
     * Chooses between a grouped notice, which also posts a summary under bundleNotificationId, and
     * a single notice. In both cases notificationCreatedOn must hold epoch milliseconds as decimal
     * digits, because Long.parseLong throws NumberFormatException for null or other text.
     */
    public void showMissedCallNotification(LiveLinkSessionInfo callSessionInfo, boolean isBundleOfNotification, int bundleNotificationId, int notificationId) throws ClassNotFoundException {
        if (isBundleOfNotification)
            createNotificationForBundle(bundleNotificationId, notificationId, callSessionInfo);
        else
            createMissedCallNotification(notificationId, callSessionInfo);
    }

    /**
     * createNotificationForBundle- Creates Notification for latest message and bundled notification also
     * if more than 1 notification exist and group it together in status bar
     */
    private void createNotificationForBundle(int bundleNotificationId, int notificationId, LiveLinkSessionInfo callSessionInfo) throws ClassNotFoundException {
        Bitmap largeIcon = null;
        String profileImageUrl = callSessionInfo.getInitiatorProfileImage();
        String messageDesc = String.format("You have missed a LiveLink from %s", callSessionInfo.getDisplayName());

        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The child and the summary share this key, which is how the system groups them; e.g.
        // bundle id 100 gives livelink_bundle_notification_100. notificationId and
        // bundleNotificationId must differ, or the summary replaces the child.
        String groupKey = "livelink_bundle_notification_" + bundleNotificationId;
        //Notification Build Builder for latest message
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        //Notification Build Builder for Bundled notifications
        Notification.Builder mSummaryBuilder = new Notification.Builder(mContext);
        //Remote view pointing to custom xml layout
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_missed_call_notification);
        int icon = R.drawable.livelink_logo;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registers channel 10001 before either builder is posted; on O and above a
            // notification whose channel is not registered is not shown.
            NotificationChannel channel = new NotificationChannel("10001", "livelink_channel", NotificationManager.IMPORTANCE_HIGH);
            mNotifyMgr.createNotificationChannel(channel);

            mSummaryBuilder.setChannelId("10001");
            mBuilder.setChannelId("10001");
        } else {
            mSummaryBuilder.setPriority(1);
            mBuilder.setPriority(1);
        }

        //Loading profile image
        if (profileImageUrl != null && profileImageUrl.length() > 0) {
            largeIcon = getBitmapfromUrl(profileImageUrl);
            largeIcon = getRoundedShape(largeIcon);
        }

        // A failed download leaves iv_user_img as the layout defines it.
        if (largeIcon != null) {
            RoundImage roundImage = new RoundImage(largeIcon);
            remoteViews.setBitmap(R.id.iv_user_img, "setImageBitmap", roundImage.getBitmap());
        }
        //adding text for first view
        remoteViews.setTextViewText(R.id.tv_msg_description, messageDesc);

        //PendingIntent for Bundled notification
        PendingIntent pendingIntentOfBundledCall = LiveLinkNotificationManager.createIntentToMissedCall(mContext, bundleNotificationId, true, callSessionInfo.getCreatedBy());

        //PendingIntent for Bundled notification on Clear
        PendingIntent clearNotificationAction = LiveLinkNotificationManager.createIntentToClearMissedCAll(mContext, bundleNotificationId, true, callSessionInfo.getCreatedBy());

        // The delete intent fires when the user dismisses the summary, for example by swiping the
        // whole group away; the content intent fires when the summary is tapped.
        mSummaryBuilder
                .setGroup(groupKey)
                .setGroupSummary(true)
                .setSmallIcon(icon)
                .setDeleteIntent(clearNotificationAction)
                .setContentIntent(pendingIntentOfBundledCall);

        //PendingIntent for latest message
        PendingIntent pendingIntentOfMissedCall = LiveLinkNotificationManager.createIntentToMissedCall(mContext, notificationId, false, callSessionInfo.getCreatedBy());

        //PendingIntent for latest message on Clear
        PendingIntent clearParticularNotificationAction = LiveLinkNotificationManager.createIntentToClearMissedCAll(mContext, notificationId, false, callSessionInfo.getCreatedBy());

        // setWhen dates and orders the child by the call's creation time, not by when it is
        // posted; setGroupSummary(false) keeps it a member of the group.
        mBuilder.setGroup(groupKey)
                .setContentTitle("LiveLink Notification")
                .setContentText(messageDesc)
                .setSmallIcon(icon)
                .setWhen(Long.parseLong(callSessionInfo.getNotificationCreatedOn()))
                .setContent(remoteViews)
                .setGroupSummary(false)
                .setDeleteIntent(clearParticularNotificationAction)
                .setContentIntent(pendingIntentOfMissedCall);

        //Showing notification of the latest message and parent notification
        mNotifyMgr.notify(notificationId, mBuilder.build());
        // Reposting with the same bundle id updates the one summary rather than adding another, so
        // repeated missed calls collect under a single group entry.
        mNotifyMgr.notify(bundleNotificationId, mSummaryBuilder.build());

    }


    /**
     * Posts a single missed-call notice with the same layout, text and intents as a bundled child,
     * but with no group.
     */
    private void createMissedCallNotification(int notificationId, LiveLinkSessionInfo callSessionInfo) throws ClassNotFoundException {
        Bitmap largeIcon = null;
        String profileImageUrl = callSessionInfo.getInitiatorProfileImage();
        String messageDesc = String.format("You have missed a LiveLink from %s", callSessionInfo.getDisplayName());
        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_missed_call_notification);
        int icon = R.drawable.livelink_logo;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // This path registers the same channel id 10001 as the bundled path, but gives it low
            // importance and the default notification sound.
            NotificationChannel channel = new NotificationChannel("10001", "livelink_channel", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            mNotifyMgr.createNotificationChannel(channel);
            mBuilder.setChannelId("10001");

            mBuilder.setChannelId("10001");
        } else {
            // Before O there are no channels, so the sound and priority are set on the
            // notification itself.
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            mBuilder.setPriority(1);
        }

        if (profileImageUrl != null && profileImageUrl.length() > 0) {
            largeIcon = getBitmapfromUrl(profileImageUrl);
            largeIcon = getRoundedShape(largeIcon);
        }

        if (largeIcon != null) {
            RoundImage roundImage = new RoundImage(largeIcon);
            remoteViews.setBitmap(R.id.iv_user_img, "setImageBitmap", roundImage.getBitmap());
        }
        //adding text for first view
        remoteViews.setTextViewText(R.id.tv_msg_description, messageDesc);

        PendingIntent pendingIntentOfMissedCall = LiveLinkNotificationManager.createIntentToMissedCall(mContext, notificationId, false, callSessionInfo.getCreatedBy());

        //PendingIntent for latest message on Clear
        PendingIntent clearParticularNotificationAction = LiveLinkNotificationManager.createIntentToClearMissedCAll(mContext, notificationId, false, callSessionInfo.getCreatedBy());

        mBuilder.setContentTitle("LiveLink Notification")
                .setContentText(messageDesc)
                .setSmallIcon(icon)
                .setWhen(Long.parseLong(callSessionInfo.getNotificationCreatedOn()))
                .setContent(remoteViews)
                .setGroupSummary(false)
                .setDeleteIntent(clearParticularNotificationAction)
                .setContentIntent(pendingIntentOfMissedCall);

        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    /**
     * Cancels every notification this app has posted, not only the ones built here.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Cancels the notification posted with this id and no tag, which is how every notify call in
     * this class posts.
     */
    public static void clearNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Parses the yyyy-MM-dd HH:mm:ss pattern in the device's default time zone. Text that does not
     * match, such as a value without the seconds part, is caught and returns 0.
     */
    public static long getTimeMilliSec(String timeStamp) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = simpleDateFormat.parse(timeStamp);
            return date.getTime();
        } catch (ParseException e) {
            e.getMessage();
        }
        return 0;
    }

    /**
     * Downloads and decodes an image on the calling thread. Returns null on any exception,
     * including NetworkOnMainThreadException when it is called on the Android main thread, and
     * also when the data cannot be decoded. The return value is computed before the finally block
     * closes the stream and disconnects.
     */
    public static Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Scales the whole image into a 50x50 ARGB bitmap and clips it to a circle centred at (24.5,
     * 24.5) with radius 25; pixels outside the circle stay transparent. Aspect ratio is not kept,
     * so a 100x50 source is squeezed to half its width.
     */
    public static Bitmap getRoundedShape(Bitmap bitmap_image) {
        // the image download may have failed
        if (bitmap_image == null)
            return null;
        Bitmap output = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Path path = new Path();
        path.addCircle((50f - 1) / 2,
                (50f - 1) / 2,
                (Math.min(50f, 50f) / 2),
                Path.Direction.CCW);

        canvas.clipPath(path);
        canvas.drawBitmap(bitmap_image, new Rect(0, 0, bitmap_image.getWidth(), bitmap_image.getHeight()), new Rect(0, 0, 50, 50), null);
        return output;
    }

    /**
     * A notice counts as expired once at least two whole minutes have passed. Because toMinutes
     * truncates, 119,999 ms gives 1 (not expired) and 120,000 ms gives 2 (expired). A future
     * timestamp gives a negative difference and counts as not expired; non-digit text makes
     * Long.parseLong throw.
     */
    public static boolean isNotificationExpired(String timeStamp) {
        long notificationTime = Long.parseLong(timeStamp);
        long currentTime = getCurrentUTCLong();
        long timeDiff = currentTime - notificationTime;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeDiff);
        return minutes > 1; // 2 minutes expiry time for notification
    }

    /**
     * Calendar's millisecond value is epoch time, which is the same in every zone, so this is the
     * current time in milliseconds since the epoch.
     */
    public static long getCurrentUTCLong() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return cal.getTimeInMillis();
    }

    /**
     * Has the same early return for an empty message and the same blocking image fetch as
     * showNotificationMessage; callObj is passed on so the tap intent can carry it.
     */
    public void showNotificationMessageLive(int notificationId, String title,
                                            String message, String imageUrl, String userId, String sessionId, String username, LiveChatSessionInfo callObj) {
        if (TextUtils.isEmpty(message))
            return;
        Bitmap bitmap = null;
        if (imageUrl != null && imageUrl.length() > 0) {
            bitmap = getBitmapfromUrl(imageUrl);
            bitmap = getRoundedShape(bitmap);
        }

        showNotificationLiveChat(notificationId, R.drawable.livelink_logo, title, message, userId, sessionId, username, bitmap, callObj);
    }


    private void showNotificationLiveChat(int notificationId, int icon, String title,
                                          String message, String userid, String sessionId, String username, Bitmap bitmap, LiveChatSessionInfo callObj) {
        // The channel id given to the builder already applies on O and above; before O, priority 1
        // (PRIORITY_HIGH) is used instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "10001");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("10001");
        } else {
            builder.setPriority(1);
        }

        // Create notification replay action
        RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY)
                .setLabel("Replay...")
                .build();

        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("notificationId", notificationId);
        broadcastIntent.putExtra("userid", userid);
        broadcastIntent.putExtra("sessionid", sessionId);
        broadcastIntent.setAction("com.weltavia.livelink.notifications.action.livechat");

        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(mContext,
                notificationId,
                broadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action action =
                new NotificationCompat.Action.Builder(android.R.drawable.ic_delete,
                        "Reply Now...", replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .build();

        // Fills the LiveChat layout with a fixed chat icon and title, the avatar (only when a
        // bitmap was loaded), the text from Configuration.getCurrentTime(), the username and the
        // message.
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_custom_push);
        //Add chat icon
        contentView.setImageViewResource(R.id.chat_icon, R.drawable.ic_chat_icon);

        if (bitmap != null) {
            RoundImage roundImage = new RoundImage(bitmap);
            contentView.setBitmap(R.id.avt_icon, "setImageBitmap", roundImage.getBitmap());
        }

        contentView.setTextViewText(R.id.title, "LiveChat");
        contentView.setTextViewText(R.id.tv_timestamp, Configuration.getCurrentTime());
        contentView.setTextViewText(R.id.tv_username, username);
        contentView.setTextViewText(R.id.tv_notfication_message, message);

        Intent resultIntent = null;
        try {
            // The target activity is loaded by class name at run time and receives callObj as the
            // sessionData extra. If the class cannot be found, the exception is only printed and
            // resultIntent stays null.
            resultIntent = new Intent(mContext, Class.forName("com.weltavia.iqmobile.IQMobile"));

            resultIntent.putExtra("sessionData", callObj); //This data is sent to intent class
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resultIntent.setAction("com.weltavia.livelink.notifications.action.livechat");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Using notificationId as the request code with FLAG_UPDATE_CURRENT keeps one
        // PendingIntent per id and refreshes its extras, so a newer LiveChat on the same id opens
        // with the newer callObj.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setShowWhen(false) hides the system header time, because the layout shows its own
        // timestamp text; DecoratedCustomViewStyle puts the custom view inside the standard
        // notification frame.
        builder.setSmallIcon(icon)
                .setContent(contentView)
                .setContentIntent(resultPendingIntent)
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setShowWhen(false)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
    }

    private Bitmap getBitmapFromURL(String imageUrl) {
        return null;
    }

}
