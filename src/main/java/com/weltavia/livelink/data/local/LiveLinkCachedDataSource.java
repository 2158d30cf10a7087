/*
 * Keeps the state of one RTC session in memory: participants in a LinkedHashMap keyed by
 * lowercased user id, a bounded list of subscribed ids, and the connection config, group, bolt and
 * schedule values. JSON payloads go through addOrUpdateRTCParticipant into the map. The
 * connection, stream, follow, bolt, audio and subscription updates then look an entry up by id and
 * change it in place, so the participant has to be cached first; an unknown id gives a null lookup
 * and a NullPointerException. subscribeParticipant keeps subscribedIds and each participant's
 * subscribed flag in step. Nothing here is synchronized.
 */
package com.weltavia.livelink.data.local;

import android.util.Log;

import com.weltavia.livelink.Configuration;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.data.LiveLinkDataSource;
import com.weltavia.livelink.data.model.OTStreamInfo;
import com.weltavia.livelink.data.model.RTCConfig;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.utils.Utils;
import com.opentok.android.Stream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the default implementation for <code>LiveLinkDataSource</code> interface and contains in memory datastructures
 * to hold rtc session, connection related information
 */
public class LiveLinkCachedDataSource implements LiveLinkDataSource
{
    private static final String TAG = LiveLinkCachedDataSource.class.getSimpleName();

    private RTCConfig rtcConfig;
    private Map<String, RTCParticipantInfo> rtcParticipants ;
    private FixedList<String> subscribedIds ;
    private boolean isScheduled;
    private JSONObject scheduledInfo;
    /**
     * LinkedList capped at a fixed size: add appends, then drops entries from the head until the
     * size is back within limit. With limit 1, [a] plus b becomes [a, b] and then [b]. Only add(E)
     * is overridden to enforce the cap.
     */
    public class FixedList<E> extends LinkedList<E>{
        private int limit;
        public FixedList(int limit){
            this.limit = limit;
        }

        @Override
        public boolean add(E o) {
            boolean added = super.add(o);
            while(added && size() > limit) {
                super.remove();
            }
            return added;
        }
    }
    /**
     * Phones keep at most one subscribed id and tablets two, which sets how many streams
     * subscribeParticipant keeps at once.
     */
    public LiveLinkCachedDataSource()
    {
        // Insertion order makes getParticipants and the id lists come back in the order entries
        // were first added; replacing an existing key keeps its original position.
        rtcParticipants = new LinkedHashMap<>(); // insert ordered
        isScheduled = false;
        if (Utils.isTablet())
            subscribedIds = new FixedList<>(2);
        else
            subscribedIds = new FixedList<>(1);
    }
    @Override
    public void setRTCConfig(String resolution, String pingUrl, String sessionId, LiveLinkConstants.RTCRole rtcRole)
    {
        // The arguments are passed in a different order: sessionId goes second and pingUrl third.
        // Each call replaces any earlier config.
        rtcConfig = new RTCConfig(resolution, sessionId, pingUrl, rtcRole);
    }

    @Override
    public RTCConfig getRTCConfig()
    {
        return rtcConfig;
    }

    @Override
    public void addParticipants(List<RTCParticipantInfo> participantInfoList)
    {
        if (participantInfoList != null)
        {
            for (RTCParticipantInfo participant : participantInfoList)
            {
                // Keys by getUserId exactly as given, with no lowercasing, unlike the JSON path. A
                // later entry with the same id replaces the earlier one, and a null element in the
                // list throws.
                rtcParticipants.put(participant.getUserId(), participant);
            }
        }
    }

    @Override
    public void addParticipants(JSONArray participantInfo) throws JSONException {
        // add current participant info only if list is empty. TODO This is very hacky
        if (rtcParticipants.size() == 0)
            addOrUpdateRTCParticipant(getCurrentParticipantInfo());

        // Each element goes through the JSON add-or-replace path. A non-object element throws
        // JSONException partway through, and the entries already added stay cached.
        for (int i = 0; i < participantInfo.length();i++) {
            JSONObject participant = participantInfo.getJSONObject(i);
            addOrUpdateRTCParticipant(participant);
        }

    }

    @Override
    public void addOrUpdateRTCParticipant(RTCParticipantInfo addParticipantInfo){
        if(addParticipantInfo != null){
            String uniqueId = addParticipantInfo.getUserId();
            // A participant with a null user id is skipped without any error.
            if(uniqueId != null){
                RTCParticipantInfo participantInfo = addParticipantInfo;
                rtcParticipants.put(uniqueId,participantInfo);
            }
        }
    }

    // Adds the participant only if it is not cached yet
    @Override
    public void addNewRTCParticipant(JSONObject objData) throws JSONException {
        // getString throws if "id" is missing. Lowercasing makes the key match the ones stored by
        // addOrUpdateRTCParticipant.
        String userId = objData.getString("id").toLowerCase();
        if(!rtcParticipants.containsKey(userId)){
            addOrUpdateRTCParticipant(objData);
        }
    }

    @Override
    public void addOrUpdateRTCParticipant(JSONObject objData) throws JSONException {
        // A fresh object replaces the cached one. Connection, stream, subscription and bolt state
        // on the old entry is not carried over; only objectId falls back to the previous value.
        RTCParticipantInfo newParticipant = new RTCParticipantInfo();
        String userId = objData.getString("id").toLowerCase();
        newParticipant.setUserId(userId);
        if (objData.has("displayName")) {
            String displayName = objData.optString("displayName");
            newParticipant.setDisplayName(displayName);
        }else {
            // For example, firstName "Ana" and lastName "Ruiz" give "Ana Ruiz". optString returns
            // "" for missing keys, so with both names absent the result is a single space.
            String displayName = String.format("%s%s%s", objData.optString("firstName"), " ", objData.optString("lastName"));
            newParticipant.setDisplayName(displayName);
        }
       // The logged-in user's own entry always shows as "Me", overriding any name in the payload.
       if(userId.equalsIgnoreCase(Configuration.getLoggedInUserInfo().getUniqueId())){
           newParticipant.setDisplayName("Me");
       }

        newParticipant.setFirstName(objData.optString("firstName"));
        newParticipant.setLastName(objData.optString("lastName"));
        newParticipant.setProfileImgUrl(objData.optString("displayPicture"));

        if (objData.optBoolean("isMobile")){
            newParticipant.setDeviceType(LiveLinkConstants.DeviceType.MOBILE);
        }
        else{
            newParticipant.setDeviceType(LiveLinkConstants.DeviceType.DESKTOP);
        }

        if (objData.has("objectId")){
            // getInt throws if objectId is present but not numeric. When the key is absent, the
            // previous cached objectId is kept.
            int objectId = objData.getInt("objectId");
            newParticipant.setObjecId(objectId);
        }
        else if (rtcParticipants != null && rtcParticipants.get(userId) != null)
        {
            newParticipant.setObjecId(rtcParticipants.get(userId).getObjecId());
        }
        // Read the optional company and contact info when present
        if(objData.has("company") && !objData.isNull("company"))
        {
            newParticipant.setCompany(objData.getString("company"));
        }
        if(objData.has("companyColor") && !objData.isNull("companyColor"))
        {
            newParticipant.setCompanyColor(objData.getString("companyColor"));
        }
        if(objData.has("email") && !objData.isNull("email"))
        {
            newParticipant.setEmail(objData.getString("email"));
        }
        if(objData.has("phone") && !objData.isNull("phone"))
        {
            newParticipant.setPhone(objData.getString("phone"));
        }
        // Only the current user is marked active here; other participants become active through
        // updateConnectionStatus.
        if (userId.equalsIgnoreCase(Configuration.getLoggedInUserInfo().getUniqueId())){
            // Make current user always active..
            newParticipant.setActive(true);
        }
        if(objData.has("status")){
            newParticipant.setUserStatus(objData.getInt("status"));
        }
        rtcParticipants.put(userId, newParticipant);
    }

    @Override
    public RTCParticipantInfo getParticipant(String participantId)
    {
        // The lookup is exact, so callers must pass the lowercased id for entries that came from
        // JSON.
        return rtcParticipants.get(participantId);
    }

    /**
     *<P>
     * Returns removed and active participants.
     *</P>
     */
    @Override
    public List<RTCParticipantInfo> getParticipants()
    {
        // The list is new, but its elements are the cached objects themselves, so changing them
        // changes the cache.
        List<RTCParticipantInfo> participants = new LinkedList<>(rtcParticipants.values());
        return participants;
    }

    @Override
    public JSONArray getParticipantIdList(){
        JSONArray participans = new JSONArray();
        for (String id: rtcParticipants.keySet()) {
            participans.put(id);
        }
        return participans;
    }

    @Override
    public JSONArray getParticipantIdListExceptRemoved(){
        JSONArray participans = new JSONArray();
        for (String id: rtcParticipants.keySet()) {
            // Leaves out only entries whose status equals the Removed value; every other status is
            // included.
            if(rtcParticipants.get(id).getUserStatus() != LiveLinkConstants.UserStatus.Removed.getValue())
                participans.put(id);
        }
        return participans;
    }

    @Override
    public int getParticipantCount()
    {
        // Can remove the version check once all is moved to 18.6
        if (Utils.GetServerVersionAsDouble() >= 18.6) {
            // From server version 18.6 one entry is subtracted, so 4 cached entries report 3; an
            // empty map reports -1.
            return rtcParticipants.size() - 1;
        }else {
            return  rtcParticipants.size();
        }
    }

    @Override
    // called when the user is joined or removed from the chat
    public void updateConnectionStatus(JSONObject rtcPropertiesContainer, boolean connected)
    {
        try
        {
            // The id is lowercased to match the cached keys. An uncached id makes the lookup null
            // and throws.
            String uniqueId = rtcPropertiesContainer.getJSONObject("userInfo").getString("id").toLowerCase();
            rtcParticipants.get(uniqueId).setConnected(connected);
            // If connected is false , remove streamId for this serverId , and unsubscribe too.
            if (!connected){
                // Stream info is cleared and the participant unsubscribed before active is set
                // false, so the subscribed list no longer holds a disconnected user.
                rtcParticipants.get(uniqueId).setOtStreamInfo(null);
                subscribeParticipant(uniqueId, false);
            }
            rtcParticipants.get(uniqueId).setActive(connected);
        }
        catch (JSONException e)
        {
            Log.d(TAG, "error updataing connection status");
            // The only throwing call is the id lookup, which runs before any state changes, so a
            // malformed payload leaves the cache untouched.
            return;
        }
    }

    // @todo: screen share needs to be handled differently
    @Override
    public void updateParticipantStreamInfo(JSONObject streamInfo, Stream stream, boolean enableStreaming)
    {

        OTStreamInfo otStreamInfo;
        LiveLinkConstants.DeviceType deviceType ;
        if (streamInfo.optBoolean("isMobile")) {
            deviceType = LiveLinkConstants.DeviceType.MOBILE;
        }else {
            deviceType = LiveLinkConstants.DeviceType.DESKTOP;
        }

        // optString gives "" for a missing id, and the lookup then returns null and throws on the
        // next line.
        String id = streamInfo.optString("id").toLowerCase() ;

        otStreamInfo = rtcParticipants.get(id).getOtStreamInfo();

        // An existing OTStreamInfo is reused, so updateStreamInfo changes it in place rather than
        // starting over.
        if (otStreamInfo == null)
            otStreamInfo = new OTStreamInfo() ;

        otStreamInfo.updateStreamInfo(stream,deviceType, enableStreaming );
        rtcParticipants.get(id).setOtStreamInfo(otStreamInfo);


    }

    @Override
    public void updateParticipantFollowedStatus(String participantId, JSONObject objData){
        if(objData != null){
            try {
                // "msg" holds a JSON string that is parsed a second time. The change applies only
                // when its participantId is the current user; event names are compared ignoring
                // case, and other events are ignored.
                String msgData = objData.getString("msg");
                String participantIdMsg = new JSONObject(msgData).getString("participantId");
                String id = participantId.toLowerCase();
                if(Utils.isCurrentUser(participantIdMsg)) {
                    if (objData.getString("event").equalsIgnoreCase("followsubscriber")) {
                        rtcParticipants.get(id).setFollowed(true);
                    } else if (objData.getString("event").equalsIgnoreCase("unfollowsubscriber")) {
                        rtcParticipants.get(id).setFollowed(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * @param participantId
     * @param isSubscribe
     * @return List of current subscribed participantids
     */
    @Override
    public List<String> subscribeParticipant(String participantId, boolean isSubscribe)
    {
        // Subscribe example on a phone with limit 1: [a] plus b gives evicted a, the list becomes
        // [b], and a's flag is cleared before b's is set. On a tablet, [a] plus b gives [a, b]; a
        // is still listed, so its flag stays set.
        if (isSubscribe && !subscribedIds.contains(participantId))
        {
            // Can accomodate more ids..but the exisitng logic behaviour will not change
            String evicted = subscribedIds.isEmpty() ? null : subscribedIds.getFirst();
            subscribedIds.add(participantId) ;
            if (evicted != null && !subscribedIds.contains(evicted))
                rtcParticipants.get(evicted).setSubscribed(false);
            rtcParticipants.get(participantId).setSubscribed(true);
        }
        else
        {
            // Removing an id that is not in the list leaves the list unchanged but still clears
            // that participant's flag.
            subscribedIds.remove(participantId) ;
            rtcParticipants.get(participantId).setSubscribed(false);
        }

        // Returns the live list, not a copy, so callers see later subscribe changes.
        return subscribedIds ;
    }

    @Override
    //recipientIds are UUid, should be converted to openTokStreamId in case of openTok
    public List<String> getSubscriberStreamIds(List<String> recipientIds)
    {
        List<String> streamIds = new ArrayList<>();
        for (String recipientName : recipientIds)
        {
            // Throws if a recipient has no stream info, for example after updateConnectionStatus
            // cleared it on disconnect.
            OTStreamInfo otStream= rtcParticipants.get(recipientName).getOtStreamInfo();
            streamIds.add(otStream.getStreamId());
        }
        return streamIds;
    }

    @Override
    public String getSubscriberStreamId(String participantId)
    {
        OTStreamInfo otStream = rtcParticipants.get(participantId).getOtStreamInfo();
        return  otStream.getStreamId();
    }

    @Override
    public List<RTCParticipantInfo> getSubscribedParticipantInfo()
    {
        List<RTCParticipantInfo> participantInfoList = new ArrayList<>();
        // Results follow subscription order, oldest first, because the ids come from the
        // FixedList.
        List<String> participantIds = getSubscribedParticipantsIds();
        for (String id : participantIds)
        {
            participantInfoList.add(rtcParticipants.get(id));
        }

        return participantInfoList;
    }

    @Override
    public List<String> getSubscribedParticipantsIds()
    {
        return subscribedIds;
    }

    public RTCParticipantInfo getCurrentParticipantInfo()
    {
        RTCParticipantInfo participantInfo = new RTCParticipantInfo();

        // The logged-in user's id is used as is, without lowercasing, so a later JSON entry for
        // the same user matches only if the id is already lowercase.
        participantInfo.setUserId(Configuration.getLoggedInUserInfo().getUniqueId());
        participantInfo.setDisplayName("Me");
        return participantInfo;
    }

    //Need to decide if bolt should be distrubted to all participants or only to list of subcribed participants
    //participantId here is the unique id of uuid
    @Override
    public boolean updateParticipantBoltData(String participantId, JSONObject objData) {
        try {
            RTCParticipantInfo participantInfo = rtcParticipants.get(participantId);
            // "data" holds a JSON string that is parsed into the bolt message. A null payload or
            // an unsubscribed participant clears the bolt and returns false.
            if (objData != null && participantInfo.isSubscribed()) {
                JSONObject boltMessage = new JSONObject(objData.getString("data"));
                if(boltMessage.has("data")){
                    JSONObject data = new JSONObject(boltMessage.getString("data"));
                }
                // always update bolt data but loadbolt only if enable flag is true. for Audio clients, new participant
                // becomes active when user joins , but does not show video. We make the user active or inactive
                // when the user joins or removed from chat. Below flag is needed for that.
                participantInfo.setBoltData(boltMessage);
                participantInfo.setEnableBolt(true);
                return true;
            }
            participantInfo.setBoltData(null);
            participantInfo.setEnableBolt(false);
            return false;
        } catch (JSONException e) {

        }
        // A parse failure returns false and leaves any earlier bolt data and flag on the
        // participant.
        return false;
    }

    @Override
    public void clearCachedData()
    {
        // Only participants and subscriptions are cleared; the config, group, bolt, creator and
        // schedule fields keep their values.
        rtcParticipants.clear();
        subscribedIds.clear();
    }

    @Override
    public String getGroupName() {
        return mGroupName;
    }

    @Override
    public void setGroupName(String groupName) {
        this.mGroupName = groupName;
    }

    @Override
    public String getGroupUniqueId() {
        return mGroupUniqueId;
    }

    @Override
    public void updateSubscriberAudioLevel(String participantId, Double audioLevel) {
        // Throws if the participant is not cached; the id must match the stored key exactly.
        rtcParticipants.get(participantId).setAudioLevel(audioLevel);
    }

    @Override
    public void setGroupUniqueId(String groupUniqueId) {
        this.mGroupUniqueId = groupUniqueId;
    }

   // This should be re-looked at..
    private String mGroupName;
    private String mGroupUniqueId;
    private String mCreatedByGroupId;
    private JSONObject boltData;

    private String mSessionCreaterInfo;

    @Override
    public void setCreatedByGroupId(String createdByGroupId) {
        this.mCreatedByGroupId = createdByGroupId;
    }

    @Override
    public String getCreatedByGroupId() {
        return mCreatedByGroupId;
    }

    @Override
    public JSONObject getBoltData() {
        return boltData;
    }

    @Override
    public void setBoltData(JSONObject boltData) {
        this.boltData = boltData;
    }

    @Override
    public void setGroupInfo(String groupInfoJson){

        // A null string leaves all three group fields unchanged.
        if (groupInfoJson  ==null)
            return ;

        try {
            JSONObject groupObj = new JSONObject(groupInfoJson);
            // Each key is required. A missing later key throws after the earlier setters ran,
            // leaving a partial update, for example a new groupId with the old name.
            setGroupUniqueId(groupObj.getString("groupId"));
            setGroupName(groupObj.getString("groupName"));
            setCreatedByGroupId(groupObj.getString("groupCreatedBy")) ;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getGroupInfo(){

        // Whether group info exists depends only on the creator id; the id and name may still be
        // null.
        if (getCreatedByGroupId() == null)
            return null ;

        JSONObject groupObj = new JSONObject();
        try {
            groupObj.put("groupId", getGroupUniqueId());
            groupObj.put("groupName", getGroupName());
            groupObj.put("groupCreatedBy", getCreatedByGroupId()) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return groupObj ;

    }


    @Override
    public String getSessionCreaterInfo() {
        return mSessionCreaterInfo;
    }

    @Override
    public void setSessionCreaterInfo(String sessionCreaterInfo) {
        this.mSessionCreaterInfo = sessionCreaterInfo;
    }

    @Override
    public int getAttendeesCount(){
        // The version check runs for each entry. From 18.6, active entries for self, a and b count
        // as 2, because the current user is skipped; before 18.6 they count as 3.
        int count = 0;
        for (String id : rtcParticipants.keySet())
        {
            RTCParticipantInfo participant = rtcParticipants.get(id);
            // Can remove the version check once all is moved to 18.6
            if (Utils.GetServerVersionAsDouble() >= 18.6) {
                if (participant.isActive() && !Utils.isCurrentUser(participant.getUserId())){
                        count++;
                }
            }else {
                if (participant.isActive()){
                    count ++;
                }
            }
        }
        return count;
    }

    @Override
    public void setIsScheduled(boolean isScheduled) {
        this.isScheduled = isScheduled;
    }

    @Override
    public boolean isScheduled() {
        return isScheduled;
    }

    @Override
    public void setScheduleInfo(JSONObject scheduledObj) {
        scheduledInfo = scheduledObj;
    }

    @Override
    public JSONObject getScheduleInfo() {
        return scheduledInfo;
    }
}
