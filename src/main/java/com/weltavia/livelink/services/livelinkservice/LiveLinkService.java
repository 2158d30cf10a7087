/*
 * Wraps the live link REST calls for one zone. Each public request method builds a JSON body from
 * its arguments and from the active zone and logged-in user held in Configuration, flattens it
 * with toMap into plain maps and lists, and enqueues it on one of two interfaces built in the
 * constructor. Results come back only through the LiveLinkCallBackHandler or
 * LiveLinkStreamCallBackHandler passed in; most handlers receive the reply's "Data" object, some
 * get the whole parsed JSON or null, and parse errors become onFailed with the exception message.
 * Push notifications for invites and chat go through the offline interface, and every other call
 * uses the online one. Every request method except getMeetingLink reads
 * Configuration.getActiveZoneInfo(), so an active zone must be set before those calls.
 */
package com.weltavia.livelink.services.livelinkservice;

import android.util.Log;

import com.weltavia.livelink.Configuration;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.data.model.UserInfo;
import com.weltavia.livelink.data.model.ZoneInfo;
import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.livelink.services.HttpResponseHandler;
import com.weltavia.livelink.services.RestServiceFactory;
import com.weltavia.livelink.utils.LiveLinkCallBackHandler;
import com.weltavia.livelink.utils.LiveLinkStreamCallBackHandler;
import com.weltavia.livelink.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Purpose : to deal with offline and online live link web service calls
 */
public class LiveLinkService {
    /**
     * Log tag, used only by the two createActivity callbacks.
     */
    private static final String TAG = LiveLinkService.class.getSimpleName();

    /** Property for holding online web service here */
    LiveLinkInterface liveLinkOnlineInterface;
    /** Property for holding offline web service here */
    LiveLinkInterface liveLinkOfflineInterface;

    /**
     * Instantiate here RestService obj
     *
     * @param zoneInfo
     */
    public LiveLinkService(ZoneInfo zoneInfo) {
        // Both interfaces are built once, from the zoneInfo argument. Later calls read the project
        // id, project name, session id and api key from Configuration.getActiveZoneInfo() at call
        // time, so those values follow whichever zone is active then, not necessarily the one
        // given here.
        liveLinkOnlineInterface = RestServiceFactory.createOnlineService(zoneInfo.getUrl(), LiveLinkInterface.class);
        // The offline base is the offline URL, then the zone name, then "/": an offline URL of
        // "base/" and a name of "zoneA" give "base/zoneA/". The trailing slash keeps relative
        // request paths under the zone name instead of replacing that last segment.
        liveLinkOfflineInterface = RestServiceFactory.createOfflineService(String.format("%s%s%s", zoneInfo.getOfflineUrl(), zoneInfo.getName(), "/"), LiveLinkInterface.class);
    }

    /**
     * Purpose : to get sessionId by projectId & sessionName / appSessionId
     *
     * @param appSessionId
     * @param callBackHandler
     */
    public void getSessionIdForProject(String appSessionId, final LiveLinkCallBackHandler callBackHandler) {
        // A plain HashMap is enough here because the body has a single string entry, so toMap is
        // not needed. The id sent is the caller's app session id.
        Map<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("id", appSessionId);
        // Like most calls below, the active zone's project id and project name are passed beside
        // the body. They are read fresh on each call, so switching the active zone between calls
        // changes the project a request is scoped to.
        Call<ResponseBody> result = liveLinkOnlineInterface.getSessionIdForProject(postDataMap, Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        // enqueue sends the request asynchronously, so this method returns before either callback
        // runs. The outcome reaches callBackHandler only through the two overrides below.
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    // responseBody.string() reads the whole body and can be consumed only once. A
                    // non-JSON body, or one without a "Data" object, throws inside the try and is
                    // reported as onFailed with the exception message.
                    callBackHandler.onSuccess(new JSONObject(responseBody.string()).getJSONObject("Data"));
                } catch (Exception ex) {
                    // An exception thrown by callBackHandler.onSuccess itself is also caught here,
                    // so the same handler can receive onFailed after its onSuccess has already
                    // started. The same pattern repeats in every success callback below.
                    callBackHandler.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                // Failures reported by HttpResponseHandler are forwarded with their message
                // unchanged.
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * Purpose     : to get rtc session-id
     *
     * @param apiKey  - RTC Api key
     * @param participantsIds   - Group Ids of user who are the part of particular group
     * @param createdBy - User Id
     * @param handler
     */
    public void getRTCSessionId(final String apiKey, final JSONArray participantsIds, final String createdBy, final LiveLinkCallBackHandler handler) throws JSONException {
        JSONObject postData = new JSONObject();
        // The session name is a fixed literal, not caller input; getChatSessionId sends the same
        // name to the same endpoint.
        postData.put("name", "live link demo call");
        postData.put("apiKey", apiKey);
        // participantsIds is nested as a JSON array; toMap later turns it into a List inside the
        // request map.
        postData.put("participants", participantsIds);
        postData.put("createdBy", createdBy);

        // toMap converts the JSONObject into nested maps and lists before it reaches the
        // interface. Its declared JSONException is not caught here, so it would propagate to the
        // caller of this method.
        Call<ResponseBody> result = liveLinkOnlineInterface.getRTCSessionId(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    // The handler receives only the "Data" object of the response envelope, not
                    // the whole reply.
                    handler.onSuccess(new JSONObject(responseBody.string()).getJSONObject("Data"));
                } catch (Exception e) {
                    handler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                handler.onFailed(error);
            }
        });
    }

    /**
     * Purpose     : to get session users id
     *
     * @param appSessionId:  application generated session-id
     * @param handler
     */
    public void getSessionUsersDetails(final String appSessionId, final LiveLinkCallBackHandler handler) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("id", appSessionId);

        // The body carries only the app session id, and the handler gets the reply's "Data"
        // object, just as in getSessionIdForProject.
        Call<ResponseBody> result = liveLinkOnlineInterface.getSessionUsersDetail(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    handler.onSuccess(new JSONObject(responseBody.string()).getJSONObject("Data"));
                } catch (Exception e) {
                    handler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                handler.onFailed(error);
            }
        });
    }

    /**
     * Purpose     : to get participants details
     * idArr        -  List of participant ids
     *
     * @param idArr
     * @param zoneInfo
     * @param handler
     */
    public void getSessionUsersProfileInfo(final JSONArray idArr, ZoneInfo zoneInfo, final LiveLinkCallBackHandler handler) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("userIds", idArr);
        // Besides the project id and name, this call passes the active zone's session id, as do
        // getContentIdForStream, saveCapturedBase64Image, getFile and uploadFile.
        Call<ResponseBody> result = liveLinkOnlineInterface.getSessionUsersProfileInfo(toMap(postData), Configuration.getActiveZoneInfo().getSessionId(), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    // Unlike most calls, the whole parsed reply is handed on, so the handler
                    // receives the full envelope rather than its "Data" object.
                    handler.onSuccess(new JSONObject(responseBody.string()));
                } catch (Exception e) {
                    handler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                handler.onFailed(error);
            }
        });
    }

    /**
     * This method is used to get user token-id for live video/audio call
     *
     * @param userInfo
     * @param rtcSessionId
     * @param apiKey
     * @param handler
     * @throws JSONException
     */
    public void getSessionUserTokenId(final JSONObject userInfo, final String rtcSessionId, final String apiKey, final LiveLinkCallBackHandler handler) throws JSONException {
        // The outer try catches JSONExceptions thrown while building the body or converting it
        // with toMap, and reports them through handler.onFailed instead of throwing. Despite the
        // throws clause, no JSONException escapes this method.
        try {
            // The token metadata nests the caller's userInfo, a fixed sessionInitator value of 1,
            // and the active zone's session id as appSessionId.
            JSONObject tokenMetaData = new JSONObject();
            tokenMetaData.put("userInfo", userInfo);
            tokenMetaData.put("sessionInitator", 1);
            tokenMetaData.put("appSessionId", Configuration.getActiveZoneInfo().getSessionId());

            JSONObject postData = new JSONObject();
            postData.put("apiKey", apiKey);
            postData.put("sessionId", rtcSessionId);
            // The role is sent as the enum's ordinal, so reordering the RTCRole constants would
            // change the number sent for PUBLISHER.
            postData.put("role", LiveLinkConstants.RTCRole.PUBLISHER.ordinal());
            postData.put("tokenMetaData", tokenMetaData);

            Call<ResponseBody> result = liveLinkOnlineInterface.getSessionUserTokenId(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
            result.enqueue(new HttpResponseHandler<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody responseBody) {
                    try {
                        handler.onSuccess(new JSONObject(responseBody.string()).getJSONObject("Data"));
                    } catch (Exception ex) {
                        handler.onFailed(ex.getMessage());
                    }
                }

                @Override
                public void onFailed(String error) {
                    handler.onFailed(error);
                }
            });
        } catch (JSONException ex) {
            handler.onFailed(ex.getMessage());
        }
    }

    /**
     * Get ContentId for composite
     *
     * @param uploadUrl
     * @param fileStreamDataUrl
     * @param handler
     * @throws JSONException
     */
    public void getContentIdForStream(final String uploadUrl, String fileStreamDataUrl, final LiveLinkCallBackHandler handler) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("uploadUrl", uploadUrl);
        postData.put("fileStreamDataUrl", fileStreamDataUrl);

        // Both URLs go into the body exactly as given. The active zone's session id is passed
        // alongside, and the handler receives the reply's "Data" object.
        Call<ResponseBody> result = liveLinkOnlineInterface.getContentId(toMap(postData), Configuration.getActiveZoneInfo().getSessionId(), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    handler.onSuccess(new JSONObject(responseBody.string()).getJSONObject("Data"));
                } catch (Exception ex) {
                    handler.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                handler.onFailed(error);
            }
        });
    }

    /**
     * Purpose : to store captured base64 image onserver
     *
     * @param projectId
     * @param folderType
     * @param base64String
     * @param handler
     * @throws JSONException
     */
    public void saveCapturedBase64Image(final long projectId, final String folderType, String base64String, final LiveLinkCallBackHandler handler) throws JSONException {
        JSONObject postData = new JSONObject();
        // This projectId comes from the caller and is independent of the active zone's project id,
        // which is also passed with the call.
        postData.put("projectId", projectId);
        postData.put("folderType", folderType);
        // The base64 text travels inline in the JSON body under "stream", rather than as a
        // multipart part as in uploadFile.
        postData.put("stream", base64String);
        Call<ResponseBody> result = liveLinkOnlineInterface.saveCapturedBase64Image(toMap(postData),Configuration.getActiveZoneInfo().getSessionId(), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    // The full parsed reply is passed on, not its "Data" object.
                    String rawJson = responseBody.string();
                    JSONObject json = new JSONObject(rawJson);
                    handler.onSuccess(json);
                } catch (Exception ex) {
                    handler.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                handler.onFailed(error);
            }
        });
    }

    /**
     * Methos is usefull for create project activity on server
     */
    public void createActivity(JSONObject activityData, String contentId, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject postData = new JSONObject();
        // type is always 2 for activities. The data field carries activityData serialized to a
        // string, while userInfo stays a nested JSON object that toMap converts to a map.
        postData.put("type", 2);
        postData.put("createdOn", Utils.getCurrentDateTime());
        postData.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
        postData.put("data", activityData.toString());
        postData.put("userInfo", UserInfo.toJSON(Configuration.getLoggedInUserInfo()));

        // The activity is posted through the getContentId endpoint. The caller's contentId goes in
        // the argument that getContentIdForStream fills with the active session id.
        Call<ResponseBody> result = liveLinkOnlineInterface.getContentId(toMap(postData), contentId, Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                Log.d(TAG, responseBody.toString());
                // callBackHandler may be null here, in which case the outcome is only logged. On
                // success the handler gets null, not any reply data.
                if (callBackHandler != null) {
                    try {
                        callBackHandler.onSuccess(null);
                    } catch (Exception ex) {
                        callBackHandler.onFailed(ex.getMessage());
                    }
                }
            }

            @Override
            public void onFailed(String error) {
                Log.d(TAG, error);
                if (callBackHandler != null)
                    callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * Send FCM For inviting/initiate live link call
     *
     * @param usersProfileInfo
     * @param sessionId
     * @param groupInfo
     * @param activityType
     * @param isVideo
     * @param callBackHandler
     * @throws JSONException
     */
    public void inviteUserToSession(JSONArray usersProfileInfo, final String sessionId, JSONObject groupInfo, final int activityType, boolean isVideo, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        List<String> userUniqueId = new ArrayList<>();
        // Collects every participant id except the logged-in user's, compared case-insensitively:
        // ids "A1" and "b2" with a logged-in id of "a1" give ["b2"]. Each entry must be an object
        // with a string "id", or a JSONException is thrown before any request is built.
        for (int i = 0; i < usersProfileInfo.length(); i++) {
            JSONObject userInfo = usersProfileInfo.getJSONObject(i);
            if (!userInfo.getString("id").equalsIgnoreCase(Configuration.getLoggedInUserInfo().getUniqueId()))
                userUniqueId.add(userInfo.getString("id"));
        }

        JSONObject notificationInfo = new JSONObject();
        // The group fields come as a set. With groupInfo null none are sent, but a non-null
        // groupInfo must contain all three keys or getString throws JSONException.
        if (groupInfo != null) {
            notificationInfo.put("groupId", groupInfo.getString("groupId"));
            notificationInfo.put("groupCreatedBy", groupInfo.getString("groupCreatedBy"));
            notificationInfo.put("groupName", groupInfo.getString("groupName"));
        }
        notificationInfo.put("notificationType", "LiveLink");
        notificationInfo.put("type", activityType);
        notificationInfo.put("sessionId", sessionId);
        notificationInfo.put("initiatorId", Configuration.getLoggedInUserInfo().getUniqueId());
        notificationInfo.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
        notificationInfo.put("notificationCreatedOn", Utils.getCurrentUTCLong());
        notificationInfo.put("projectPlan", Utils.getProjectPlanType());
        notificationInfo.put("partIds", userUniqueId);
        notificationInfo.put("zoneUrl", Configuration.getActiveZoneInfo().getUrl());
        notificationInfo.put("displayName", Configuration.getLoggedInUserInfo().getDisplayName());
        // The visible text is the fixed prefix followed by the logged-in display name; a display
        // name of "Host" gives "Incoming LiveLink from Host".
        notificationInfo.put("notificationMessage", String.format("%s%s", "Incoming LiveLink from ", Configuration.getLoggedInUserInfo().getDisplayName()));
        notificationInfo.put("apiKey", Configuration.getActiveZoneInfo().getApiKey());
        JSONObject initiatorInfo = UserInfo.toJSON(Configuration.getLoggedInUserInfo());
        // createrInfo is the initiator's JSON serialized to a string. initiatorProfileImage uses
        // optString, which yields an empty string instead of throwing when displayPicture is
        // absent.
        notificationInfo.put("createrInfo", initiatorInfo.toString());
        notificationInfo.put("initiatorProfileImage", initiatorInfo.optString("displayPicture"));
        notificationInfo.put("isVideoCall", isVideo);

        // The push envelope nests as topic "WebPushNotification", then message with appZoneId,
        // then data with userUniqueId, isVoipEnabled set to true, and message holding
        // notificationInfo. fireChatFCM builds the same shape, with isVoipEnabled set to false and
        // an extra notification block.
        JSONObject userIds = new JSONObject();
        userIds.put("userUniqueId", userUniqueId);
        userIds.put("isVoipEnabled", true);
        userIds.put("message", notificationInfo);
        JSONObject zoneData = new JSONObject();
        zoneData.put("appZoneId", Configuration.getActiveZoneInfo().getUuid());
        zoneData.put("data", userIds);
        JSONObject postData = new JSONObject();
        postData.put("topic", "WebPushNotification");
        postData.put("message", zoneData);
        // Invites go through the offline interface, whose base URL ends in the zone name. The
        // reply body is not read, and the handler gets null on success.
        Call<ResponseBody> result = liveLinkOfflineInterface.inviteUserToSession(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    callBackHandler.onSuccess(null);
                } catch (Exception ex) {
                    callBackHandler.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * Update participant status
     *
     * @param sessionId
     * @param groupId
     * @param status
     * @param callBackHandler
     * @throws JSONException
     */
    public void updateParticipantStatus(final String sessionId, String groupId, int status, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("sessionId", sessionId);
        postData.put("apiKey", Configuration.getActiveZoneInfo().getApiKey());
        postData.put("userId", Configuration.getLoggedInUserInfo().getUniqueId());
        // participantsIds is a one-element array holding only the logged-in user's id, with the
        // same id also sent as userId.
        postData.put("participantsIds", new JSONArray().put(Configuration.getLoggedInUserInfo().getUniqueId()));
        postData.put("groupId", groupId);
        postData.put("status", status);

        //mark : if status = Joined , pass true , for others it is false
        postData.put("forceStopPreviousSessions", false);
        // ScheduleStatus is always 0 here, and neither it nor forceStopPreviousSessions is sent by
        // updateParticipantRemoveStatus, which uses the same endpoint.
        postData.put("ScheduleStatus", 0);
        if (status == LiveLinkConstants.UserStatus.Joined.getValue()) {
            // JSONObject.put replaces the earlier false, so the key appears once in the body
            // whichever branch runs.
            postData.put("forceStopPreviousSessions", true);
        }
        Call<ResponseBody> result = liveLinkOnlineInterface.updateParticipantStatus(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    callBackHandler.onSuccess(null);
                } catch (Exception ex) {
                    callBackHandler.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * Remove participant status
     *
     * @param request
     * @param callBackHandler
     * @throws JSONException
     */
    public void updateParticipantRemoveStatus(final JSONObject request, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject postData = new JSONObject();
        // request must hold a string sessionId and a string participantsIds containing a JSON
        // array such as "[\"u1\",\"u2\"]", which new JSONArray parses. A missing or malformed
        // value throws JSONException before the request is built.
        postData.put("sessionId", request.getString("sessionId"));
        postData.put("apiKey", Configuration.getActiveZoneInfo().getApiKey());
        postData.put("userId", Configuration.getLoggedInUserInfo().getUniqueId());
        postData.put("participantsIds", new JSONArray(request.getString("participantsIds")));
        // A missing groupId is sent as JSON null rather than omitted. status is always the Removed
        // value, whatever the request holds.
        postData.put("groupId", (request.has("groupId")) ? request.getString("groupId") : JSONObject.NULL);
        postData.put("status", LiveLinkConstants.UserStatus.Removed.getValue());
        // Same endpoint as updateParticipantStatus; the handler gets null on success and the reply
        // is not read.
        Call<ResponseBody> result = liveLinkOnlineInterface.updateParticipantStatus(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    callBackHandler.onSuccess(null);
                } catch (Exception ex) {
                    callBackHandler.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * Returns an empty map for the JSONObject.NULL sentinel and otherwise defers to toMap. The
     * check compares references, so it matches only that sentinel object.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();

        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Recursively converts a JSONObject into HashMaps and ArrayLists, so request bodies handed to
     * the interfaces contain plain Java collections. Nested objects become maps, arrays become
     * lists through toList, and every other value, JSONObject.NULL included, is stored as returned
     * by get. For example, {"a":[1,{"b":2}]} becomes a map with a = [1, {b=2}]. Entry order
     * follows the HashMap, not the JSON text.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        // keys() returns a raw Iterator here, hence the String cast on each key.
        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Counterpart of toMap for arrays. Elements keep their index order, and nested arrays or
     * objects are converted recursively: [[1],{"k":true}] becomes [[1], {k=true}].
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Utility method for chat FCM
     *
     * @param fcmDataObj
     * @param userUniqueIds
     * @param groupInfo
     */
    public void fireChatFCM(JSONObject fcmDataObj, List<String> userUniqueIds, JSONObject groupInfo, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject notificationInfo = new JSONObject();
        notificationInfo.put("notificationType", "LiveLink");
        // Chat pushes always use the MESSAGE type, while inviteUserToSession takes its type from
        // the caller.
        notificationInfo.put("type", LiveLinkSessionInfo.Types.MESSAGE.getValue());
        // fcmDataObj must supply sessionId, messageType and body; if any is missing, a
        // JSONException is thrown before a request is built.
        notificationInfo.put("sessionId", fcmDataObj.getString("sessionId"));
        notificationInfo.put("initiatorId", Configuration.getLoggedInUserInfo().getUniqueId());
        notificationInfo.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
        notificationInfo.put("partIds", userUniqueIds);
        notificationInfo.put("zoneUrl", Configuration.getActiveZoneInfo().getUrl());
        notificationInfo.put("displayName", Configuration.getLoggedInUserInfo().getDisplayName());

        int msgType = fcmDataObj.getInt("messageType");
        String msg = fcmDataObj.getString("body");
        notificationInfo.put("messageType", msgType);
        // selectedParticipants and removedIds are optional. When present, they are forwarded as
        // JSON array strings rather than as nested arrays.
        if (fcmDataObj.has("selectedParticipants")) {
            notificationInfo.put("selectedParticipants", fcmDataObj.getJSONArray("selectedParticipants").toString());
        }
        if (fcmDataObj.has("removedIds")) {
            notificationInfo.put("removedIds", fcmDataObj.getJSONArray("removedIds").toString());
        }
        JSONObject initiatorInfo = UserInfo.toJSON(Configuration.getLoggedInUserInfo());
        notificationInfo.put("createrInfo", initiatorInfo.toString());

        if (fcmDataObj.has("isNewChatSession")) {
            notificationInfo.put("newChat", fcmDataObj.getBoolean("isNewChatSession"));
        }

        JSONObject msgObj = new JSONObject();
        // For NOTIFICATION messages, the text is wrapped together with fcmDataObj's
        // notificationType, which is then required, plus groupInfo's groupName when it has one.
        // Any other type wraps just the text.
        if (msgType == LiveLinkConstants.ChatTypes.NOTIFICATION.getValue()) {
            msgObj.put("text", msg);
            msgObj.put("notificationType", fcmDataObj.getString("notificationType"));
            if (groupInfo.length() > 0 && groupInfo.has("groupName")) {
                msgObj.put("groupName", groupInfo.getString("groupName"));
            }
        } else {
            msgObj.put("text", msg);
        }
        // groupInfo is dereferenced here whatever the message type, so it must not be null; an
        // empty object means no group. When groupId is present and not JSON null, groupName,
        // groupCreatedBy and participantsImages are all required.
        if (groupInfo.has("groupId") && !groupInfo.isNull("groupId")) {
            notificationInfo.put("groupId", groupInfo.getString("groupId"));
            notificationInfo.put("groupName", groupInfo.getString("groupName"));
            notificationInfo.put("groupCreatedBy", groupInfo.getString("groupCreatedBy"));
            notificationInfo.put("participantsImages", groupInfo.getString("participantsImages").toString());
        }

        // FILEUPLOAD sends the raw body text as notificationMessage. Every other type sends the
        // serialized wrapper: a body of "hi" with a non-notification type gives {"text":"hi"}.
        if (msgType == LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue()) {
            notificationInfo.put("notificationMessage", msg);
        } else {
            notificationInfo.put("notificationMessage", msgObj.toString());
        }
        notificationInfo.put("apiKey", Configuration.getActiveZoneInfo().getApiKey());
        notificationInfo.put("initiatorProfileImage", initiatorInfo.optString("displayPicture"));

        JSONObject userIds = new JSONObject();
        JSONArray users = new JSONArray();
        // The ids are copied into a JSONArray one by one, whereas inviteUserToSession puts its
        // List object directly.
        for (int i = 0; i < userUniqueIds.size(); i++) users.put(userUniqueIds.get(i));
        userIds.put("userUniqueId", users);
        // isVoipEnabled is false for chat, against true for invites. The notification block below
        // adds a fixed title, and its body is the display name, " : ", then the message text.
        userIds.put("isVoipEnabled", false);
        userIds.put("message", notificationInfo);

        JSONObject notification = new JSONObject();
        notification.put("title", "SmartApp - LiveLink");
        notification.put("body", Configuration.getLoggedInUserInfo().getDisplayName() + " : " + msg);
        userIds.put("notification", notification);

        JSONObject zoneData = new JSONObject();
        zoneData.put("appZoneId", Configuration.getActiveZoneInfo().getUuid());
        zoneData.put("data", userIds);

        JSONObject postData = new JSONObject();
        postData.put("topic", "WebPushNotification");
        postData.put("message", zoneData);
        // Sent through the offline interface's inviteUserToSession method, the same route as call
        // invites; success passes null to the handler.
        Call<ResponseBody> result = liveLinkOfflineInterface.inviteUserToSession(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    callBackHandler.onSuccess(null);
                } catch (Exception ex) {
                    callBackHandler.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * Purpose     : to get rtc session id
     *
     * @param apiKey
     * @param participantsIds
     * @param createdBy
     * @param chatType
     * @param callBackHandler
     */
    public void getChatSessionId(String apiKey, final JSONArray participantsIds, final String createdBy, final int chatType, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("name", "live link demo call");
        postData.put("apiKey", apiKey);
        postData.put("participants", participantsIds);
        postData.put("createdBy", createdBy);
        // Same endpoint and fixed name as getRTCSessionId. It differs only by adding the caller's
        // chat type and an isScheduled flag that is always false.
        postData.put("type", chatType);
        postData.put("isScheduled", false);

        Call<ResponseBody> result = liveLinkOnlineInterface.getRTCSessionId(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    callBackHandler.onSuccess(new JSONObject(responseBody.string()).getJSONObject("Data"));
                } catch (Exception e) {
                    callBackHandler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * Purpose     : Retrieve all the chat
     *
     * @param sessionId
     * @param page
     * @param start
     * @param limit
     * @param callBackHandler
     */
    public void getChatAll(final String sessionId, int page, int start, int limit, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject postData = new JSONObject();
        // page, start and limit are passed through unchanged, and no range checking is done here.
        postData.put("sessionId", sessionId);
        postData.put("page", page);
        postData.put("start", start);
        postData.put("limit", limit);
        Call<ResponseBody> result = liveLinkOnlineInterface.getChatInfo(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    callBackHandler.onSuccess(new JSONObject(responseBody.string()).getJSONObject("Data"));
                } catch (Exception ex) {
                    callBackHandler.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * This method is used to create a chat msg on server
     *
     * @param msgObj
     * @param sessionId
     * @param msgType
     * @param callBackHandler
     * @throws JSONException
     */
    public void createChatMessage(final JSONObject msgObj, final String sessionId, final int msgType, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("sessionId", sessionId);
        postData.put("type", msgType);
        // The message object is stored as a serialized string under data, while userInfo stays a
        // nested object that toMap converts.
        postData.put("data", msgObj.toString());
        postData.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
        postData.put("createdOn", Utils.getCurrentDateTime());
        postData.put("userInfo", UserInfo.toJSON(Configuration.getLoggedInUserInfo()));

        Call<ResponseBody> result = liveLinkOnlineInterface.saveChatMessage(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    // On success the handler, when not null, gets null; the saved message is not
                    // read back from the reply.
                    if (callBackHandler != null)
                        callBackHandler.onSuccess(null);
                } catch (Exception ex) {
                    callBackHandler.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * This method is used to add new user to session
     *
     * @param name
     * @param participantsArr
     * @param sessionId
     * @param callBackHandler
     */
    public void updateNewUserToSession(String name, final JSONArray participantsArr, final String sessionId, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("name", name);
        postData.put("participants", participantsArr);
        // The session id travels under the key uniqueId, with the logged-in user as createdBy. The
        // handler gets the reply's "Data" object.
        postData.put("uniqueId", sessionId);
        postData.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
        Call<ResponseBody> result = liveLinkOnlineInterface.updateNewUserToSession(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    callBackHandler.onSuccess(new JSONObject(responseBody.string()).getJSONObject("Data"));
                } catch (Exception e) {
                    callBackHandler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * This method is used to create group name
     *
     * @param groupName
     * @param sessionId
     * @param participantIds
     * @param callBackHandler
     * @throws JSONException
     */
    public void createGroupName(String groupName, final String sessionId, final JSONArray participantIds, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("name", groupName);
        postData.put("participantIds", participantIds);
        postData.put("apiKey", Configuration.getActiveZoneInfo().getApiKey());
        postData.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
        // The api key and the creator come from Configuration, while the name, participant ids and
        // session id come from the caller.
        postData.put("sessionId", sessionId);

        Call<ResponseBody> result = liveLinkOnlineInterface.createGroup(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    // The whole parsed reply goes to the handler, not its "Data" object.
                    callBackHandler.onSuccess(new JSONObject(responseBody.string()));
                } catch (Exception e) {
                    callBackHandler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * This method is used to update the group name
     *
     * @param groupName
     * @param groupId
     * @param createdById
     * @param sessionId
     * @param callBackHandler
     * @throws JSONException
     */
    public void updateGroupName(String groupName, String groupId, final String createdById, final String sessionId, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("name", groupName);
        // The group id is sent as uniqueId. userId is the logged-in user, while createdBy is the
        // caller-supplied creator id, so the two can differ.
        postData.put("uniqueId", groupId);
        postData.put("userId", Configuration.getLoggedInUserInfo().getUniqueId());
        postData.put("createdBy", createdById);
        postData.put("sessionId", sessionId);
        Call<ResponseBody> result = liveLinkOnlineInterface.updateGroup(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    JSONObject json = new JSONObject();
                    // contentLength() is 0 only for a declared empty body; an unknown length of -1
                    // takes the parse branch. An empty reply yields an empty JSONObject; otherwise
                    // the handler gets the parsed reply with its "Data" entry replaced by JSON
                    // null.
                    if (responseBody.contentLength() == 0) {
                        json = new JSONObject();
                    } else {
                        json = new JSONObject(responseBody.string());
                        json.put("Data", JSONObject.NULL);
                    }
                    callBackHandler.onSuccess(json);
                } catch (Exception e) {
                    callBackHandler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * This method is used to get capture file from server
     *
     * @param uniqueId
     * @param docId
     * @param callBackHandler
     */
    public void getFile(final String uniqueId, final long docId, final LiveLinkStreamCallBackHandler callBackHandler) throws JSONException {
        // The file is fetched by the caller's uniqueId, together with the active zone's session
        // id, project id and project name.
        Call<ResponseBody> result = liveLinkOnlineInterface.getScreenCaptureFile(uniqueId, Configuration.getActiveZoneInfo().getSessionId(), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    // The handler receives the raw byte stream of the body instead of parsed JSON.
                    // The stream stays tied to the HTTP response, so the receiver must read it,
                    // and closing it releases the response.
                    callBackHandler.onSuccess(responseBody.byteStream());
                } catch (Exception e) {
                    callBackHandler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * Uploads the file at path as a multipart request with a file part, named "file" and carrying
     * the file's own name, plus a text part fixed to "Mobile". The handler gets the reply's "Data"
     * object.
     */
    public void uploadFile(String path, final LiveLinkCallBackHandler callBackHandler) {
        // The file is neither checked for existence nor read here; an OkHttp RequestBody built
        // from a File reads it only when the request body is written.
        RequestBody file = RequestBody.create(MediaType.parse("multipart/form-data"), new File(path));
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", new File(path).getName(), file);

        RequestBody app = RequestBody.create(MediaType.parse("multipart/form-data"), "Mobile");

        Call<ResponseBody> result = liveLinkOnlineInterface.upload(app, filePart, Configuration.getActiveZoneInfo().getSessionId(), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    callBackHandler.onSuccess(new JSONObject(responseBody.string()).getJSONObject("Data"));
                } catch (Exception e) {
                    callBackHandler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * Archive recording for screen capture
     *
     * @param sessionId
     * @param uniqueId
     * @param callBackHandler
     * @throws JSONException
     */
    public void fireArchiveRecordingReq(final String sessionId, final String uniqueId, final LiveLinkCallBackHandler callBackHandler) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("sessionId", sessionId);
        postData.put("uniqueId", uniqueId);
        postData.put("apiKey", Configuration.getActiveZoneInfo().getApiKey());
        postData.put("userId", Configuration.getLoggedInUserInfo().getUniqueId());
        // status is always 0 for an archive request; the caller supplies only the session and
        // unique ids.
        postData.put("status", 0);

        Call<ResponseBody> result = liveLinkOnlineInterface.createArchive(toMap(postData), Configuration.getActiveZoneInfo().getProjectId(), Configuration.getActiveZoneInfo().getProjectName());
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    // Success reports null, and the reply body is not read.
                    callBackHandler.onSuccess(null);
                } catch (Exception e) {
                    callBackHandler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }

    /**
     * This method is get meet url
     *
     * @param sessionId
     * @param userId
     * @param callBackHandler
     */
    public void getMeetingLink(final String sessionId, final int userId, final LiveLinkCallBackHandler callBackHandler) {
        // Unlike every other request here, no zone project id, project name or session id is
        // passed; the call is built from the two arguments alone. userId is an int, unlike the
        // string unique ids used elsewhere.
        Call<ResponseBody> result = liveLinkOnlineInterface.getMeetingLink(userId, sessionId);
        result.enqueue(new HttpResponseHandler<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    callBackHandler.onSuccess(new JSONObject(responseBody.string()).getJSONObject("Data"));
                } catch (Exception e) {
                    callBackHandler.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBackHandler.onFailed(error);
            }
        });
    }
}
