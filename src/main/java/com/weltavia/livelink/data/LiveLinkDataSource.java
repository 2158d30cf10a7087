package com.weltavia.livelink.data;

import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.data.model.RTCConfig;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.opentok.android.Stream;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Interface contains all the methods to read and write RTC session related data.
 */
public interface LiveLinkDataSource {


    /**
     * This method subscribes or Unsubscribes to opentok stream
     * @todo logic needs to improved to make generic for any method of selecting streams
     * we have logic in place for subscribing at max one stream for mobile and two for tablet
     * Calling this method with subscribe flag as true will push the subscribed participantId id to the
     * list to maintain history of last subscribed ids.
     * Calling it with subscribe flag set to false will simply remove from subscribedIds
     * This method is called both when user tries to manually update subscribers or automatically based on
     * auto subscribe policy
     * @param participantId
     * @param isSubscribe
     * @return
     */
    List<String> subscribeParticipant(String participantId, boolean isSubscribe);

    /**
     * This method will update opentok stream info like streamId, subscribed , to participant
     * @param stream
     * @param streamData
     * @param enableStreaming
     */
    void updateParticipantStreamInfo(JSONObject streamData,  Stream stream, boolean enableStreaming );

    /**
     * To update connection status for a participant
     * @param data
     * @param connectionStatus
     */
    void updateConnectionStatus(JSONObject data, boolean connectionStatus);

    /**
     * get object by subscriberId or uniqueId
     * @param participantId
     * @return
     */
    RTCParticipantInfo getParticipant(String participantId);

    /**
     * List of all participants, including removed ones.
     * @return
     */
    List<RTCParticipantInfo> getParticipants();

    /**
     * Convenience API to get all unique participant id as a JSONArray
     * @return
     */
    JSONArray getParticipantIdList();

    /**
     * Convenience api to get participant id list except removed user.
     * @return
     */
    JSONArray getParticipantIdListExceptRemoved();

    /**
     * Number of participants in RTC session
     * @return
     */
    int getParticipantCount();

    /**
     * Params for OpenTok and Bandwidth Monitoring
     * @param resolution
     * @param pingUrl
     * @param sessionId
     */
    void setRTCConfig(String resolution, String pingUrl, String sessionId, LiveLinkConstants.RTCRole rtcRole);

    /**
     * Get an instance of <code>RTCConfig</code> which contains RTC connection info
     * @return
     */
    RTCConfig getRTCConfig();

    /**
     * Add a list of participants to cache.
     * @param participantInfoList
     */
    void addParticipants(List<RTCParticipantInfo> participantInfoList);

    /**
     * Adds or updates every participant in the given array.
     */
    void addParticipants(JSONArray participantInfo) throws JSONException;

    /**
     * This method can be used to convert from <code>JSONObject</code> to <code>RTCParticipantInfo</code>
     * and adds the participant only if it is not cached yet.
     * @param objData
     */
    void addNewRTCParticipant(JSONObject objData) throws JSONException;

    /**
     * This method can be used to convert from <code>JSONObject</code> to <code>RTCParticipantInfo</code>
     * and adds or replaces the cached participant.
     * @param objData
     */
    void addOrUpdateRTCParticipant(JSONObject objData) throws JSONException;

    /**
     * Adds or replaces the participant keyed by its user id. Unlike the JSON overload, the object
     * is stored as given. The id is not lowercased, the display name is not set to "Me", and no
     * objectId is carried over from the old entry. In the cached implementation a null participant
     * or a null user id is ignored.
     */
    void addOrUpdateRTCParticipant(RTCParticipantInfo participantInfo);

    /**
     * Update bolt data to subscribed video stream
     * @param participantId
     * @param objBoltData
     * @return true if bolt needs to be loaded, false otherwise
     */
    boolean updateParticipantBoltData(String participantId, JSONObject objBoltData);

    /**
     * Get  the list of current subscribed participant info
     * @return
     */
    List<RTCParticipantInfo> getSubscribedParticipantInfo();

    /**
     * Returns the list of current subscribed userids
     * @return
     */
    List<String> getSubscribedParticipantsIds();

    /**
     *Given participant id , what would be the corresponding opentok streamid in order to subscribe to
     * @param participantId
     * @return
     */
    String getSubscriberStreamId(String participantId);

    /**
     * Given list of participants in screen, this method returns list of Opentok stream ids.
     * @param recipientIds
     * @return
     */

    List<String> getSubscriberStreamIds(List<String> recipientIds);

     /**
      * In the cached implementation only the participants and the subscribed ids are emptied. RTC
      * config, group, bolt, creator and schedule fields keep their values.
      */
     void clearCachedData();

    /**
     * store group name, group unique id and group created by group id from a JSON string
     * @param groupInfo
     */
    void setGroupInfo(String groupInfo);

    /**
     * to get group info
     * @return
     */
    JSONObject getGroupInfo();

    /**
     * get group name
     * @return
     */
    String getGroupName();

    /**
     * set group name
     * @param mgroupName
     */
    void setGroupName(String mgroupName);

    /**
     * get group unique id
     * @return
     */
    String getGroupUniqueId();

    /**
     * set group unique id
     * @param mGroupuniqueid
     */
    void setGroupUniqueId(String mGroupuniqueid);

    /**
     * set created by group id
     * @param groupId
     */
    void setCreatedByGroupId(String groupId);

    /**
     * get created by group id
     * @return
     */
    String getCreatedByGroupId();

    /**
     * get bolt data
     * @return
     */
    JSONObject getBoltData();

    /**
     * set bolt data
     * @param boltData
     */
    void setBoltData(JSONObject boltData);

    /**
     * Stores the latest audio level on the participant. The cached implementation expects the id
     * to be cached already, or the lookup returns null and the call throws.
     */
    void updateSubscriberAudioLevel(String participantId, Double audioLevel);

    /**
     * objData needs a "msg" string, itself JSON holding "participantId", and an "event" string.
     * The followed flag changes only when that participantId is the current user.
     * "followsubscriber" sets it, "unfollowsubscriber" clears it, and any other event leaves it
     * alone.
     */
    void updateParticipantFollowedStatus(String participantId,JSONObject objData);

    /**
     * get session creater info
     * @return
     */
    String getSessionCreaterInfo();

    /**
     * set session creater info
     * @param userId
     */
    void setSessionCreaterInfo(String userId);

    /**
     * get attendees count
     * @return
     */
    int getAttendeesCount();

    /**
     * set scheduling info
     * @param isScheduled
     */
    void setIsScheduled(boolean isScheduled);

    /**
     * to check if scheduled info is available
     * @return
     */
    boolean isScheduled();

    /**
     * to set schedule info
     * @param scheduledObj
     */
    void setScheduleInfo(JSONObject scheduledObj);


    /**
     * to get schedule info
     * @return
     */
    JSONObject getScheduleInfo();


}
