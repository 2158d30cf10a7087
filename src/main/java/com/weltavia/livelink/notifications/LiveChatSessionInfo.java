/*
 * Turns a push-notification JSON payload into a parcelable chat or call session record and
 * registers it in LiveLink.Chat under the initiator's id. isValid is a static pre-check of
 * required keys, create builds through the private JSON constructor and keeps the result only when
 * that constructor marks it complete, and the Parcel constructor with writeToParcel carries the
 * fields between components. The complete flag is not parceled, so it only matters inside create.
 */
package com.weltavia.livelink.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveChatSessionInfo implements Parcelable
{
    private String apiKey;
    private String sessionId;
    private String initiatorId;
    private int type;
    private String zoneUrl;
    private String initiatorProfileImage;
    private long receivedTime;
    private String displayName;
    private String notificationMessage;
    private String groupInfo;
    private int notificationType;
    private int messageType;
    private String createdBy;
    private boolean isVideoCall;
    private String notificationCreatedOn;
    /**
     * Set true only as the last step of the JSON constructor, so any earlier JSONException leaves
     * it false.
     */
    private boolean complete;

    /**
     * Returns null when initiatorId is missing or empty, or when the payload cannot be fully
     * parsed. Otherwise the new object is stored under initiatorId in LiveLink.Chat.
     */
    public static LiveChatSessionInfo create(JSONObject jsonObject)
    {
        // Stays null when initiatorId is empty or reading it throws.
        LiveChatSessionInfo chatSessionInfo = null;

        try {
            String initiatorId = jsonObject.getString("initiatorId");
            // An empty id skips construction and registration.
            if(initiatorId.length() > 0)
            {
                chatSessionInfo = new LiveChatSessionInfo(jsonObject);
                // The object is stored only if the constructor read every field. The constructor
                // swallows its JSONException, so a partial object is dropped here.
                if(!chatSessionInfo.complete)
                    return null;
                LiveLink.Chat.put(initiatorId,chatSessionInfo);
            }

        } catch (JSONException e) {
            // Reached when initiatorId is absent or cannot be read as a string; the method then
            // returns null.
            e.printStackTrace();
        }

        return chatSessionInfo;
    }

    private LiveChatSessionInfo(JSONObject jsonObject)
    {
        try {
            // apiKey, sessionId, type, initiatorId, zoneUrl, initiatorProfileImage and displayName
            // are all required; the first missing one aborts the rest, leaving fields read so far
            // set and complete false.
            apiKey = jsonObject.getString("apiKey");
            sessionId = jsonObject.getString("sessionId");
            // For LiveChat notifications this value is replaced further down.
            type = jsonObject.getInt("type");
            initiatorId = jsonObject.getString("initiatorId");
            zoneUrl = jsonObject.getString("zoneUrl");
            initiatorProfileImage = jsonObject.getString("initiatorProfileImage");
            if(jsonObject.has("isVideoCall"))
                isVideoCall = jsonObject.getBoolean("isVideoCall");

            if(jsonObject.has("notificationCreatedOn"))
                notificationCreatedOn = jsonObject.getString("notificationCreatedOn");

            // When groupId is present, groupName is required too. The result is JSON text such as
            // {"groupId":"g1","groupName":"Team"}, with groupCreatedBy added when sent.
            if(jsonObject.has("groupId"))
            {
                JSONObject groupInfo = new JSONObject();
                groupInfo.put("groupId",jsonObject.getString("groupId"));
                groupInfo.put("groupName",jsonObject.getString("groupName"));

                if(jsonObject.has("groupCreatedBy")) {
                    groupInfo.put("groupCreatedBy",jsonObject.getString("groupCreatedBy"));
                }

                this.groupInfo = groupInfo.toString();
            }

            // optString yields an empty string when the key is absent, so this test cannot throw,
            // and the match ignores case, so "livechat" also qualifies.
            if(jsonObject.optString("notificationType").equalsIgnoreCase("LiveChat"))
            {
                type = LiveLinkConstants.Types.LIVECHAT.getValue();

                if(jsonObject.has("messageType"))
                    messageType = jsonObject.getInt("messageType");

                if(jsonObject.has("createdBy"))
                    createdBy = jsonObject.getString("createdBy");

                // Required only in this branch; it must be JSON text holding "text". For example
                // {"text":"Hi","notificationType":2} gives the message "Hi" and notificationType
                // 2, and anything unparsable leaves the object incomplete.
                notificationMessage = jsonObject.getString("notificationMessage");

                // the message arrives as a JSON string holding the text and its type
                JSONObject messageInfo = new JSONObject(notificationMessage);

                notificationMessage = messageInfo.getString("text");

                // The field is set explicitly, so a missing key gives 0.
                if(messageInfo.has("notificationType"))
                    notificationType = messageInfo.getInt("notificationType");
                else
                    notificationType = 0;
            }


            // Without this key receivedTime stays 0.
            if(jsonObject.has("google.sent_time"))
                receivedTime = jsonObject.getLong("google.sent_time");

            displayName = jsonObject.getString("displayName");
            complete = true;
            System.out.println("NotificationObject: "+jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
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

    public void setInitiatorId(String initiatorId) {
        this.initiatorId = initiatorId;
    }

    public static final String YES_ACTION = "YES_ACTION";

    /**
     * Fields must be read in exactly the order writeToParcel writes them; any change to one needs
     * the same change to the other.
     */
    public LiveChatSessionInfo(Parcel in)
    {
        this.apiKey = in.readString();
        this.sessionId = in.readString();
        this.type = in.readInt();
        this.initiatorId = in.readString();
        this.zoneUrl = in.readString();
        this.initiatorProfileImage = in.readString();
        this.notificationMessage = in.readString();
        this.receivedTime = in.readLong();
        this.displayName = in.readString();
        this.notificationType = in.readInt();
        this.messageType = in.readInt();
        this.groupInfo = in.readString();
        this.createdBy = in.readString();
        // The boolean travels as an int, 1 for true and 0 for false.
        this.isVideoCall = in.readInt() == 1 ? true : false;
        this.notificationCreatedOn = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.apiKey);
        dest.writeString(this.sessionId);
        dest.writeInt(this.type);
        dest.writeString(this.initiatorId);
        dest.writeString(this.zoneUrl);
        dest.writeString(this.initiatorProfileImage);
        dest.writeString(this.notificationMessage);
        dest.writeLong(this.receivedTime);
        dest.writeString(this.displayName);
        dest.writeInt(this.notificationType);
        dest.writeInt(this.messageType);
        dest.writeString(this.groupInfo);
        dest.writeString(this.createdBy);
        dest.writeInt(this.isVideoCall ? 1 : 0);
        dest.writeString(this.notificationCreatedOn);
    }

    /**
     * Android uses this static CREATOR to rebuild objects from a Parcel, here through the Parcel
     * constructor.
     */
    public static final Creator<LiveChatSessionInfo> CREATOR = new Creator<LiveChatSessionInfo>() {
        @Override
        public LiveChatSessionInfo createFromParcel(Parcel source) {
            return new LiveChatSessionInfo(source);
        }

        @Override
        public LiveChatSessionInfo[] newArray(int size) {
            return new LiveChatSessionInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Checks seven keys for presence and non-null values. It does not check displayName, groupName
     * or the LiveChat message format, so create can still return null for a payload that passes.
     * It also requires notificationMessage, which the constructor reads only for LiveChat
     * payloads.
     */
    public static boolean isValid(JSONObject jsonObject)
    {
       return (jsonObject.has("zoneUrl") && !jsonObject.isNull("zoneUrl")
               && jsonObject.has("sessionId") && !jsonObject.isNull("sessionId") && jsonObject.has("apiKey") && !jsonObject.isNull("apiKey")
               && jsonObject.has("initiatorId") && !jsonObject.isNull("initiatorId") && jsonObject.has("type") && !jsonObject.isNull("type")
               && jsonObject.has("notificationMessage") && !jsonObject.isNull("notificationMessage")
               && jsonObject.has("initiatorProfileImage") && !jsonObject.isNull("initiatorProfileImage")
           );
    }
}
