/*
 * Holds the details of one incoming LiveLink push: a call, a text message or a LiveChat notice.
 * The static create reads a push payload, builds an instance through the private JSON constructor
 * and stores it under the initiator id in LiveLink.CallInvites before returning it. isValid can be
 * run first to check that seven payload keys are present and not null. Instances are passed
 * between components as a Parcelable, and the Parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package com.weltavia.livelink.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltavia.livelink.LiveLink;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveLinkSessionInfo implements Parcelable {
    private String apiKey;
    private String sessionId;
    /**
     * Holds one of the Types codes (-1 to 2); the JSON constructor copies it from the payload and
     * changes it to LIVECHAT (2) for LiveChat pushes.
     */
    private int type;
    private String initiatorId;
    private String initiatorProfileImage;
    private String zoneUrl;
    private String notificationMessage;
    /**
     * Comes from the payload's google.sent_time entry and stays 0 when the push lacks it.
     */
    private long receivedTime;
    private String displayName;
    private int notificationType;
    private int messageType;
    /**
     * A serialised JSON object with groupId, groupName and, when sent, groupCreatedBy, e.g.
     * {"groupId":"g1","groupName":"Sales"}; null when the payload has no groupId.
     */
    private String groupInfo;
    private String createdBy;
    private boolean isVideoCall;
    private String notificationCreatedOn;
    /**
     * notificationId, bundleNotificationId and isBundleTypeNotification are never read from JSON;
     * they start at 0 or false and are set through setters or restored from a parcel.
     */
    private int notificationId;
    private int bundleNotificationId;
    private boolean isBundleTypeNotification;

    public boolean isVideoCall() {
        return isVideoCall;
    }

    /**
     * Returns null when initiatorId is absent or empty, e.g. {"initiatorId":""}; otherwise it
     * builds the instance and caches it under that id before returning it.
     */
    public static LiveLinkSessionInfo create(JSONObject data) {
        try {
            String _userid = data.getString("initiatorId");
            if (_userid.length() > 0) {
                LiveLinkSessionInfo liveLinkSessionInfo = new LiveLinkSessionInfo(data);
                try {
                    LiveLink.CallInvites.put(_userid, liveLinkSessionInfo);
                } catch (RuntimeException e) {
                    // the session info is still returned when it can't be cached
                }
                return liveLinkSessionInfo;
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * Every read shares one try block, so the first missing required key stops parsing: the fields
     * after it keep their defaults and the partly filled instance is still handed back to create.
     * For example, a payload without zoneUrl leaves initiatorProfileImage, the message,
     * receivedTime and displayName unset.
     */
    private LiveLinkSessionInfo(JSONObject notification) {
        try {
            apiKey = notification.getString("apiKey");
            sessionId = notification.getString("sessionId");
            type = notification.getInt("type");
            initiatorId = notification.getString("initiatorId");
            zoneUrl = notification.getString("zoneUrl");
            initiatorProfileImage = notification.getString("initiatorProfileImage");
            if (notification.has("isVideoCall"))
                isVideoCall = notification.getBoolean("isVideoCall");
            if (notification.has("notificationCreatedOn"))
                notificationCreatedOn = notification.getString("notificationCreatedOn");
            if (notification.has("createdBy")) {
                createdBy = notification.getString("createdBy");
            }
            // When groupId is present, groupName is required too; if it is missing, the exception
            // skips everything below, including displayName.
            if (notification.has("groupId")) {
                JSONObject groupobj = new JSONObject();
                groupobj.put("groupId", notification.getString("groupId"));
                groupobj.put("groupName", notification.getString("groupName"));
                if (notification.has("groupCreatedBy"))
                    groupobj.put("groupCreatedBy", notification.getString("groupCreatedBy"));
                groupInfo = groupobj.toString();
            }
            // Call pushes get a built HTML message instead of the payload's notificationMessage;
            // optString gives an empty name when displayName is missing.
            if (LiveLinkSessionInfo.Types.CALL.getValue() == type) {
                notificationMessage = "Incoming LiveLink from <font color=\"#0082e4\">" + notification.optString("displayName") + "</font>";
                // Example: displayName "Support" and groupName "Sales" give Incoming LiveLink from
                // <font color="#0082e4">Support</font> for Sales Group.
                if (notification.has("groupName") && !notification.isNull("groupName") && !notification.getString("groupName").isEmpty()) {
                    notificationMessage += " for " + notification.getString("groupName") + " Group.";
                }
            } else {
                // The payload's notificationType is compared as text and case is ignored; a
                // LiveChat push only switches type to LIVECHAT and leaves notificationMessage
                // null.
                if(notification.optString("notificationType").equalsIgnoreCase("LiveChat")){
                    type = Types.LIVECHAT.getValue();
                }else {
                    if (notification.has("messageType"))
                        messageType = notification.getInt("messageType");
                    if (notification.has("createdBy")) {
                        createdBy = notification.getString("createdBy");
                    }
                    // For other pushes notificationMessage must itself be JSON object text. If it
                    // is not, the JSONException ends parsing before receivedTime and displayName
                    // are read. Its numeric notificationType is copied and defaults to 0.
                    notificationMessage = notification.getString("notificationMessage");
                    JSONObject msgobj = new JSONObject(notificationMessage);
                    if (msgobj.has("notificationType")) {
                        notificationType = msgobj.getInt("notificationType");
                    } else {
                        notificationType = 0;
                    }
                }
            }
            if (notification.has("google.sent_time")) {
                receivedTime = notification.getLong("google.sent_time");
            }
            // This is read last, so any earlier failure leaves displayName null.
            displayName = notification.getString("displayName");
        } catch (JSONException exception) {
        }
    }

    public String getInitiatorProfileImage() {
        return initiatorProfileImage;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public String getInitiatorId() {
        return initiatorId;
    }

    public void setZoneUrl(String zoneUrl) {
        this.zoneUrl = zoneUrl;
    }

    public String getZoneUrl() {
        return zoneUrl;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public void setInitiatorProfileImage(String initiatorProfileImage) {
        this.initiatorProfileImage = initiatorProfileImage;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(String groupInfo) {
        this.groupInfo = groupInfo;
    }

    public String getNotificationCreatedOn() {
        return notificationCreatedOn;
    }

    public void setNotificationCreatedOn(String notificationCreatedOn) {
        this.notificationCreatedOn = notificationCreatedOn;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public int getBundleNotificationId() {
        return bundleNotificationId;
    }

    public void setBundleNotificationId(int bundleNotificationId) {
        this.bundleNotificationId = bundleNotificationId;
    }

    public boolean isBundleTypeNotification() {
        return isBundleTypeNotification;
    }

    public void setBundleTypeNotification(boolean bundleTypeNotification) {
        isBundleTypeNotification = bundleTypeNotification;
    }

    /**
     * Leaves every field at its default: null, 0 or false. Because the default type is 0, this
     * instance counts as CALL until the caller sets fields through the setters.
     */
    public LiveLinkSessionInfo() {

    }

    public void setInitiatorId(String initiatorId) {
        this.initiatorId = initiatorId;
    }

    public enum Types {
        UNDEFINED(-1),
        CALL(0),
        MESSAGE(1),
        LIVECHAT(2);
        private int type;

        private Types(int value) {
            type = value;
        }

        public int getValue() {
            return type;
        }

        /**
         * Matches the exact, case-sensitive type names; any other text gives UNDEFINED, and a null
         * argument throws NullPointerException from the string switch.
         */
        public static Types fromString(String text) {
            switch (text) {
                case "Call":
                    return CALL;
                case "TextMessage":
                    return MESSAGE;
                case "LiveChat":
                    return LIVECHAT;
                default:
                    return UNDEFINED;
            }
        }
    }

    /**
     * Must read fields in the same order and with the same types that writeToParcel writes them;
     * booleans are sent as int 1 or 0. A new field has to be added at the same position in both
     * methods.
     */
    public LiveLinkSessionInfo(Parcel in) {
        apiKey = in.readString();
        sessionId = in.readString();
        type = in.readInt();
        initiatorId = in.readString();
        zoneUrl = in.readString();
        initiatorProfileImage = in.readString();
        notificationMessage = in.readString();
        receivedTime = in.readLong();
        displayName = in.readString();
        notificationType = in.readInt();
        messageType = in.readInt();
        groupInfo = in.readString();
        createdBy = in.readString();
        isVideoCall = in.readInt()==1;
        notificationCreatedOn = in.readString();
        notificationId = in.readInt();
        bundleNotificationId = in.readInt();
        isBundleTypeNotification = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apiKey);
        dest.writeString(sessionId);
        dest.writeInt(type);
        dest.writeString(initiatorId);
        dest.writeString(zoneUrl);
        dest.writeString(initiatorProfileImage);
        dest.writeString(notificationMessage);
        dest.writeLong(receivedTime);
        dest.writeString(displayName);
        dest.writeInt(notificationType);
        dest.writeInt(messageType);
        dest.writeString(groupInfo);
        dest.writeString(createdBy);
        dest.writeInt(isVideoCall?1:0);
        dest.writeString(notificationCreatedOn);
        dest.writeInt(notificationId);
        dest.writeInt(bundleNotificationId);
        dest.writeInt(isBundleTypeNotification?1:0);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray clamps a negative size to 0
     * so the array allocation does not throw.
     */
    public static final Creator<LiveLinkSessionInfo> CREATOR = new Creator<LiveLinkSessionInfo>() {
        @Override
        public LiveLinkSessionInfo createFromParcel(Parcel in) {
            return new LiveLinkSessionInfo(in);
        }

        @Override
        public LiveLinkSessionInfo[] newArray(int size) {
            return new LiveLinkSessionInfo[Math.max(size, 0)];
        }
    };

    /**
     * True only when all seven keys exist and are not JSON null; the isNull checks are needed
     * because has is also true for an explicit null. Value types and empty strings are not
     * checked, and displayName is not among the keys.
     */
    public static boolean isValid(JSONObject notification) {
        return notification.has("zoneUrl") && !notification.isNull("zoneUrl") &&
                notification.has("sessionId") && !notification.isNull("sessionId") &&
                notification.has("apiKey") && !notification.isNull("apiKey") &&
                notification.has("initiatorId") && !notification.isNull("initiatorId") &&
                notification.has("type") && !notification.isNull("type") &&
                notification.has("notificationMessage") && !notification.isNull("notificationMessage") &&
                notification.has("initiatorProfileImage") && !notification.isNull("initiatorProfileImage");
    }
}
