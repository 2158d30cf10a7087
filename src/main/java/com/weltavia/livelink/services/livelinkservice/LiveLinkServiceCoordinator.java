/*
 * Coordinates the app's calls to LiveLinkService for video sessions, chat sessions, files and
 * notifications, and copies what the server returns into LiveLinkDataSource objects. One shared
 * instance holds the session id, API key, token id, participant id list and participant status
 * map. Each lookup step writes these fields and the next step reads them. Because of this, the
 * multi-step flows nest their requests inside success callbacks: session id first, then profiles,
 * then token, then the RTC config. The video flow writes to mDataSource and the chat flow to
 * mDataSourceChat, so each must be set before any method that uses it.
 */
package com.weltavia.livelink.services.livelinkservice;

import android.util.Log;

import com.weltavia.livelink.Configuration;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.data.LiveLinkDataSource;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.data.model.UserInfo;
import com.weltavia.livelink.utils.LiveLinkCallBackHandler;
import com.weltavia.livelink.utils.LiveLinkStreamCallBackHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public methods wrap one service call. They forward success and failure to the caller's
 * handler, or only log when no handler is taken, and they report exceptions thrown while building
 * a request through onFailed or a log line.
 */
public class LiveLinkServiceCoordinator {
    private static final String TAG = LiveLinkServiceCoordinator.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused after that, so every caller shares the
     * session fields below.
     */
    private static LiveLinkServiceCoordinator serviceCoordinatorInstance = null;
    /**
     * Written by getProjectSessionId, getRTCSessionId, the sessionId overload of getRTCSessionInfo
     * and UpdateRTCSessionViewList, and read later by the token and archive-recording steps.
     */
    private String mSessionId;
    /**
     * Written by getProjectSessionId or by the getRTCSessionInfo overloads before the token step
     * reads it.
     */
    private String mApiKey;
    /**
     * Holds the "id" field from the last token response and is passed into setRTCConfig together
     * with the session id and API key.
     */
    private String mTokenId;
    private List<RTCParticipantInfo> mParticipantInfoList;
    /**
     * Rebuilt from scratch by getRTCSessionId, getSessionUsersDetails and
     * getChatSessionUsersDetails, then passed to the profile fetch that follows, so it always
     * reflects the most recent participant lookup.
     */
    private JSONArray mParticipantIds;
    /**
     * Built once in the constructor with the zone that is active at that moment.
     */
    private LiveLinkService liveLinkService;
    /**
     * Target of the video-session flow: RTC config, participants, schedule and creator info.
     * Methods that dereference it need setDataSource to have been called first.
     */
    private LiveLinkDataSource mDataSource;
    /**
     * Target of the chat flow, filled by processChatParticipants and read for the group id when
     * participants are removed.
     */
    private LiveLinkDataSource mDataSourceChat;
    // Key = User Id and Value = User Status
    private Map<String, Integer> mParticipantsStatus;

    /**
     * Forwarded unchanged to the invite request in inviteUsersToSession.
     */
    private boolean mIsVideoCall;

    /**
     * Lazily creates the shared coordinator; later calls return the same object with whatever
     * state earlier flows left in it.
     */
    public static LiveLinkServiceCoordinator getInstance() {

        if (serviceCoordinatorInstance == null) {
            serviceCoordinatorInstance = new LiveLinkServiceCoordinator();
        }

        return serviceCoordinatorInstance;
    }

    /**
     * The zone info read here is the one the service keeps, while the profile-fetch and
     * URL-building methods below read the active zone again on each call.
     */
    private LiveLinkServiceCoordinator() {
        this.liveLinkService = new LiveLinkService(Configuration.getActiveZoneInfo());
    }

    /**
     * Sets the data source used by the video-session methods.
     */
    public void setDataSource(LiveLinkDataSource dataSource) {
        this.mDataSource = dataSource;
    }

    /**
     * Sets the data source used by the chat methods.
     */
    public void setDataSourceChat(LiveLinkDataSource dataSource) {
        this.mDataSourceChat = dataSource;
    }


    /**
     * Stored only so that inviteUsersToSession can send it.
     */
    public void setIsVideoCall(boolean isVideoCall) {
        this.mIsVideoCall = isVideoCall;
    }

    /**
     * Two-step flow for a project. It resolves the project's session id and API key, then requests
     * a token for the logged-in user. On success the handler receives a new object built from the
     * fields, for example {"sessionId": …, "apiKey": …, "tokenId": …}. The first step's response
     * object itself is not used.
     */
    public void getRTCProjectSessionInfo(String projectId, LiveLinkCallBackHandler callBack) {

        getProjectSessionId(projectId, new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // mSessionId and mApiKey were just stored by getProjectSessionId, which is why
                // this call is nested in its success callback.
                getSessionTokenId(mSessionId, mApiKey, new LiveLinkCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject jsonResponse = new JSONObject();
                        try {
                            jsonResponse.put("sessionId", mSessionId);
                            jsonResponse.put("apiKey", mApiKey);
                            jsonResponse.put("tokenId", mTokenId);
                            // Handed over only after all three puts succeed.
                            callBack.onSuccess(jsonResponse);
                        } catch (JSONException ex) {
                        }
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        // The token step's error text is not forwarded; the caller receives a null
                        // message.
                        callBack.onFailed(null);
                    }
                });
            }

            @Override
            public void onFailed(String errorMessage) {
                // A failure in the session-id step also reaches the caller with a null message.
                callBack.onFailed(null);
            }
        });

    }

    /**
     * Creates a new RTC session for the given participants, then runs three chained steps: create
     * the session, load participant profiles into mDataSource, fetch a token. It finally stores
     * the config with the PUBLISHER role and calls onSuccess with null. Any failing step ends the
     * chain with onFailed(null).
     */
    public void getRTCSessionInfo(String apiKey, JSONArray participantsJsonArray,
                                  LiveLinkCallBackHandler callBack) throws JSONException {
        // Must be set before the chain starts, because the nested token step reads the field
        // rather than the argument.
        mApiKey = apiKey;
        getRTCSessionId(apiKey, participantsJsonArray, new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // mParticipantIds was filled from the input array's "id" values by
                // getRTCSessionId.
                getSessionUsersProfileInfo(mParticipantIds, new LiveLinkCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        getSessionTokenId(mSessionId, mApiKey, new LiveLinkCallBackHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // Runs only after session id, API key and token are all known, so
                                // the data source receives a complete config.
                                mDataSource.setRTCConfig(mSessionId, mApiKey, mTokenId, LiveLinkConstants
                                        .RTCRole.PUBLISHER);
                                callBack.onSuccess(null);
                            }

                            @Override
                            public void onFailed(String errorMessage) {
                                callBack.onFailed(null);
                            }
                        });
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        callBack.onFailed(null);
                    }
                });
            }

            @Override
            public void onFailed(String errorMessage) {
                callBack.onFailed(null);
            }
        });
    }

    /**
     * Joins an existing session. Instead of creating a session it reads the participant list from
     * the server, then follows the same profile, token and setRTCConfig steps as the other
     * overload.
     */
    public void getRTCSessionInfo(String sessionId, String apiKey, LiveLinkCallBackHandler callBack) {
        // Stored before the chain so that the nested token step and setRTCConfig use this session.
        mSessionId = sessionId;
        mApiKey = apiKey;
        getSessionUsersDetails(sessionId, new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // getSessionUsersDetails has just rebuilt mParticipantIds from the server's
                // participant list.
                getSessionUsersProfileInfo(mParticipantIds, new LiveLinkCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        getSessionTokenId(mSessionId, mApiKey, new LiveLinkCallBackHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                mDataSource.setRTCConfig(mSessionId, mApiKey, mTokenId, LiveLinkConstants
                                        .RTCRole.PUBLISHER);
                                callBack.onSuccess(null);
                            }

                            @Override
                            public void onFailed(String errorMessage) {
                                callBack.onFailed(null);
                            }
                        });
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        callBack.onFailed(null);
                    }
                });
            }

            @Override
            public void onFailed(String errorMessage) {
                callBack.onFailed(null);
            }
        });
    }

    /**
     * Looks up the session for a project and stores the response's "uniqueId" as the session id
     * and "apikey" as the API key. If either key is missing, getString throws and the handler gets
     * onFailed with the exception message instead of onSuccess.
     */
    private void getProjectSessionId(String projectId, LiveLinkCallBackHandler callBack) {
        liveLinkService.getSessionIdForProject(projectId, new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    mSessionId = response.getString("uniqueId");
                    mApiKey = response.getString("apikey");
                    callBack.onSuccess(null);
                } catch (JSONException ex) {
                    callBack.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                callBack.onFailed(errorMessage);
            }
        });
    }

    /**
     * Asks the service to create a session for the logged-in user and the given participants. On
     * success it stores the returned "uniqueId" and builds mParticipantIds from the input array,
     * not from the response. An input element without "id" ends in onFailed.
     */
    private void getRTCSessionId(String apiKey, final JSONArray participantsJsonArray,
                                 LiveLinkCallBackHandler callBack) {
        try {
            liveLinkService.getRTCSessionId(apiKey, participantsJsonArray,
                    Configuration.getLoggedInUserInfo().getUniqueId(),
                    new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                mSessionId = response.getString("uniqueId");

                                // A fresh array each time, so ids from an earlier session never
                                // carry over.
                                mParticipantIds = new JSONArray();
                                for (int i = 0; i < participantsJsonArray.length(); i++) {
                                    JSONObject jsonObject = participantsJsonArray.getJSONObject(i);

                                    mParticipantIds.put(jsonObject.getString("id"));
                                }
                                callBack.onSuccess(null);
                            } catch (JSONException ex) {
                                callBack.onFailed(ex.getMessage());
                            }
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            callBack.onFailed(errorMessage);
                        }
                    });
        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }

    /**
     * Fetches a session's participants and metadata. It rebuilds mParticipantIds and applies
     * per-user schedule status. It also copies creator, first schedule and isScheduled flag into
     * mDataSource. The handler receives the server response with an added "agenda" entry when a
     * schedule exists.
     */
    public void getSessionUsersDetails(String sessionId, LiveLinkCallBackHandler callBack) {
        try {
            liveLinkService.getSessionUsersDetails(sessionId, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Reset before parsing, so a parse failure leaves only the ids read up to that
                    // point.
                    mParticipantIds = new JSONArray();
                    try {
                        JSONArray participantArray = response.getJSONArray("participants");

                        for (int i = 0; i < participantArray.length(); i++) {
                            // Add all participant Ids to fetch profile information
                            String userId = participantArray.getJSONObject(i).getString("id");
                            mParticipantIds.put(userId);

                            // Schedule status is copied only when the session has at least one
                            // schedule, and only onto participants already in mDataSource.
                            if (response.has("schedules")) {
                                JSONArray sessionSchedules = response.getJSONArray("schedules");

                                if (sessionSchedules.length() > 0) {
                                    // getParticipant may return null for a user not yet loaded,
                                    // and the next check skips that user.
                                    RTCParticipantInfo rtcParticipantInfo = mDataSource.getParticipant(userId);

                                    if (rtcParticipantInfo != null) {
                                        rtcParticipantInfo.setScheduleStatus(participantArray.getJSONObject(i).getInt(
                                                "scheduleStatus"));
                                    }
                                }
                            }
                        }

                        // Updating the Session Creater Id in Data source
                        if (mDataSource != null) {
                            // Adding "createdBy" key if required
                            if (response.has("createdBy")) {
                                // Key spelling follows the data source's method name.
                                mDataSource.setSessionCreaterInfo(response.getString("createdBy"));
                            }

                            // Adding "scheduleInfo" key if required
                            if (response.has("schedules")) {
                                JSONArray sessionSchedules = response.getJSONArray("schedules");

                                if (sessionSchedules.length() > 0) {
                                    // Only the first schedule is used. Adding participantsIds
                                    // changes the object that is also stored inside the response's
                                    // "schedules" array, because getJSONObject returns the stored
                                    // object.
                                    JSONObject scheduleInfo = response.getJSONArray("schedules").
                                            getJSONObject(0);
                                    scheduleInfo.put("participantsIds", mParticipantIds);
                                    mDataSource.setScheduleInfo(scheduleInfo);
                                    // Exposes the same schedule object under "agenda" so the
                                    // caller can read it directly from the forwarded response.
                                    response.put("agenda", scheduleInfo);
                                }
                            }

                            // Adding "isScheduled" key if required
                            if (response.has("isScheduled")) {
                                // optBoolean gives false when the value is not a boolean or
                                // boolean-like string.
                                boolean isScheduled = response.optBoolean("isScheduled");
                                mDataSource.setIsScheduled(isScheduled);
                            }
                        }

                        // The caller gets the server response itself, including any "agenda" added
                        // above.
                        callBack.onSuccess(response);
                    } catch (JSONException ex) {
                        callBack.onFailed(ex.getMessage());
                    }
                }

                @Override
                public void onFailed(String errorMessage) {
                    callBack.onFailed(errorMessage);
                }
            });
        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }

    /**
     * Function to get the session user profile information.
     */
    public void getSessionUsersProfileInfo(JSONArray userArray, final LiveLinkCallBackHandler callBack) {
        try {
            liveLinkService.getSessionUsersProfileInfo(userArray, Configuration.getActiveZoneInfo(),
                    new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            processParticipants(response);
                            callBack.onSuccess(null);
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            callBack.onFailed(errorMessage);
                        }
                    });
        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }

    /**
     * Same request as getSessionUsersProfileInfo but the profiles go into mDataSourceChat.
     * Statuses are applied from mParticipantsStatus, so it is meant to follow
     * getChatSessionUsersDetails, which fills that map.
     */
    public void getSessionUsersProfileInfoChat(JSONArray userArray, final LiveLinkCallBackHandler callBack) {
        try {
            liveLinkService.getSessionUsersProfileInfo(userArray, Configuration.getActiveZoneInfo(),
                    new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            processChatParticipants(response);
                            callBack.onSuccess(null);
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            callBack.onFailed(errorMessage);
                        }
                    });
        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }

    /**
     * Requests a token for the logged-in user, serialised with UserInfo.toJSON, for the given
     * session and API key. It stores the response's "id" in mTokenId and then forwards the full
     * response; a response without "id" goes to onFailed.
     */
    public void getSessionTokenId(final String sessionId, final String apiKey, final LiveLinkCallBackHandler callBack) {

        try {

            liveLinkService.getSessionUserTokenId(
                    UserInfo.toJSON(Configuration.getLoggedInUserInfo()), sessionId, apiKey, new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {

                                mTokenId = response.getString("id");
                                callBack.onSuccess(response);
                            } catch (JSONException ex) {
                                callBack.onFailed(ex.getMessage());
                            }
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            callBack.onFailed(errorMessage);
                        }
                    });


        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }




    /**
     * Asks the server for a content id for a stream URL. The endpoint path is appended straight to
     * the zone URL with no separator added, so the zone URL has to supply any trailing slash.
     */
    public void getContentIdForStream(String liveLinkStreamUrl, final LiveLinkCallBackHandler callBack) {
        try {
            String url = Configuration.getActiveZoneInfo().getUrl() + "EnterpriseDesktop/LiveLink/SaveContent";

            liveLinkService.getContentIdForStream(url, liveLinkStreamUrl, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    callBack.onSuccess(response);
                }

                @Override
                public void onFailed(String errorMessage) {
                    // The caller gets a null message here rather than the service's error text.
                    callBack.onFailed(null);
                }
            });
        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }

    /**
     * Records an activity against the session id held in mDataSource's RTC config, so setRTCConfig
     * must have run. The handler is passed through unchanged and may be null; the catch checks for
     * that.
     */
    public void createActivity(JSONObject activity, LiveLinkCallBackHandler callBack) {
        try {
            liveLinkService.createActivity(activity, mDataSource.getRTCConfig().getSessionId(), callBack);
        } catch (Exception ex) {
            if (callBack != null) {
                callBack.onFailed(ex.getMessage());
            }
        }
    }

    /**
     * Forwards a captured image save to the service; the snapshot id, URL and name pass through
     * untouched.
     */
    public void saveCapturedBase64Image(long liveLinkSnapshotId, String imageUrl, String imageName,
                                        final LiveLinkCallBackHandler callBack) {
        try {
            liveLinkService.saveCapturedBase64Image(liveLinkSnapshotId, imageUrl, imageName, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    callBack.onSuccess(response);
                }

                @Override
                public void onFailed(String errorMessage) {
                    // As with the content-id call, failures reach the caller without the service's
                    // message.
                    callBack.onFailed(null);
                }
            });
        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }

    /**
     * Invite users to the current session
     *
     * @param users List of users to be invite to the current session
     */
    public void inviteUsersToSession(JSONArray users, int callType) {
        try {
            liveLinkService.inviteUserToSession(users, mDataSource.getRTCConfig().getSessionId(),
                    mDataSource.getGroupInfo(), callType,
                    mIsVideoCall, new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.d(TAG, "Users invitation successfully");
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            Log.d(TAG, "User invitation error");
                        }
                    });
        } catch (Exception ex) {
            Log.d("", "");
        }
    }

    /**
     * Fetch the profile information of the caller
     *
     * @param userId Id of the caller
     */
    public void getCallerProfileInfo(String userId, final LiveLinkCallBackHandler callback) {
        // A single-element id array reuses the multi-user profile endpoint for one caller.
        try {
            JSONArray users = new JSONArray();
            users.put(userId);
            liveLinkService.getSessionUsersProfileInfo(users, Configuration.getActiveZoneInfo(), new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The handler receives only the "user" object of the first participant, not
                    // the whole response.
                    JSONObject callerInfo = response.optJSONArray("participants").optJSONObject(0).optJSONObject("user");
                    callback.onSuccess(callerInfo);
                }

                @Override
                public void onFailed(String errorMessage) {
                    callback.onFailed(errorMessage);
                }
            });
        } catch (Exception ex) {
            callback.onFailed(ex.getMessage());
        }
    }

    /**
     * Save participants information in data source
     *
     * @param results Array of participants information object.
     */
    private void processParticipants(JSONObject results) {
        if (results != null) {
            try {
                JSONArray participantArray = results.getJSONArray("participants");

                // Reassigned on every call; the participant data itself goes only into the data
                // source.
                mParticipantInfoList = new ArrayList<>();
                for (int i = 0; i < participantArray.length(); i++) {
                    JSONObject participantObject = participantArray.getJSONObject(i);

                    JSONObject userObj = participantObject.getJSONObject("user");

                    mDataSource.addOrUpdateRTCParticipant(userObj);
                }
            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Gets or creates the chat session for the logged-in user and the given participants and
     * group, and passes the response through untouched.
     */
    public void getSessionIdForChat(String sessionId, JSONArray participantArray, int groupId,
                                    final LiveLinkCallBackHandler callBack) {
        try {
            liveLinkService.getChatSessionId(sessionId, participantArray,
                    Configuration.getLoggedInUserInfo().getUniqueId(), groupId,
                    new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            callBack.onSuccess(response);
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            callBack.onFailed(errorMessage);
                        }
                    });
        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }

    /**
     * Posts a chat message to the given session and group. The handler is optional and checked for
     * null in both paths.
     */
    public void createChatMessage(JSONObject chatObject, String sessionId, int groupId,
                                  final LiveLinkCallBackHandler callback) {
        try {
            liveLinkService.createChatMessage(chatObject, sessionId, groupId,
                    new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.d(TAG, "Users invitation successfully");

                            if (callback != null) {
                                callback.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            Log.d(TAG, "User invitation error");
                            if (callback != null) {
                                callback.onFailed(errorMessage);
                            }
                        }
                    });
        } catch (Exception ex) {
            Log.d("", "");
        }
    }

    /**
     * Sends a chat push notification to every other participant in newDatasource who is not marked
     * Removed. When the data source has a group id, it adds group details with up to four profile
     * images. Example: six other participants, all active, give four images at first. The last
     * image is removed, leaving three, and the count 6 − 3 = 3 is added, so the list is three URLs
     * followed by the number 3.
     */
    public void fireChatNotification(JSONObject messageInfo, LiveLinkDataSource newDatasource) {
        try {

            List<String> userIds = new ArrayList<>();
            JSONObject groupInfoObj = new JSONObject();
            JSONArray groupImages = new JSONArray();
            JSONArray ids = newDatasource.getParticipantIdList();

            int groupParticipants = 0;
            // groupParticipants counts every other user, including removed ones, while userIds and
            // groupImages take only users who are not removed.
            for (int i = 0; i < ids.length(); i++) {

                String userId = ids.getString(i);
                // The logged-in user is matched case-insensitively and never receives their own
                // notification.
                if (!userId.equalsIgnoreCase(Configuration.getLoggedInUserInfo().getUniqueId())) {
                    groupParticipants += 1;

                    RTCParticipantInfo userInfo = newDatasource.getParticipant(userId);
                    // Assumes every id from getParticipantIdList has a participant entry.
                    if (userInfo.getUserStatus() != LiveLinkConstants.UserStatus.Removed.getValue()) {
                        userIds.add(userInfo.getUserId());
                        if (groupImages.length() < 4)
                            groupImages.put(userInfo.getProfileImgUrl());
                    }
                }
            }

            // Without a group id an empty group object is sent, and no images or counts are
            // included.
            if (newDatasource.getGroupUniqueId() != null) {

                groupInfoObj.put("groupId",
                        newDatasource.getGroupUniqueId());
                groupInfoObj.put("groupName",
                        newDatasource.getGroupName());
                groupInfoObj.put("groupCreatedBy",
                        newDatasource.getCreatedByGroupId());
                // Replace the last image with the count of remaining participants
                if (groupParticipants > 4 && groupImages.length() == 4) {
                    groupImages.remove(3);
                    int remain = groupParticipants - groupImages.length();
                    groupImages.put(remain);
                }
                groupInfoObj.put("participantsImages", groupImages);
            }

            liveLinkService.fireChatFCM(messageInfo, userIds, groupInfoObj, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    Log.d(TAG, "Users invitation successfully");
                }

                @Override
                public void onFailed(String errorMessage) {
                    Log.d(TAG, "User invitation error");
                }
            });
        } catch (Exception ex) {
            Log.d("", "");
        }
    }

    /**
     * Names a group for the session and sends the participant id list from the given data source
     * along with the name.
     */
    public void createGroupName(String sessionId, String name, final LiveLinkDataSource dataSource,
                                final LiveLinkCallBackHandler liveLinkCallBackHandler) {
        try {
            liveLinkService.createGroupName(sessionId, name, dataSource.getParticipantIdList(),
                    new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            liveLinkCallBackHandler.onSuccess(response);
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            Log.d(TAG, "User invitation error");
                            liveLinkCallBackHandler.onFailed(errorMessage);
                        }
                    });
        } catch (Exception ex) {
            Log.d("", "");
        }
    }

    /**
     * Renames an existing group identified by the data source's group unique id and creator id.
     */
    public void updateGroupName(String sessionId, final LiveLinkDataSource dataSource,
                                String newGroupName,
                                final LiveLinkCallBackHandler liveLinkCallBackHandler) {
        try {
            liveLinkService.updateGroupName(sessionId, dataSource.getGroupUniqueId(),
                    dataSource.getCreatedByGroupId(), newGroupName, new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            liveLinkCallBackHandler.onSuccess(response);
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            Log.d(TAG, "User invitation error");
                            liveLinkCallBackHandler.onFailed(errorMessage);
                        }
                    });
        } catch (Exception ex) {
            Log.d("", "");
        }
    }

    /**
     * Adds users to a session and group. The handler is optional and checked for null before each
     * use.
     */
    public void updateNewUserToSession(String sesssionId, JSONArray users, String groupId, LiveLinkCallBackHandler callBack) {
        try {
            liveLinkService.updateNewUserToSession(sesssionId, users, groupId, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    Log.d(TAG, "Users invitation successfully");

                    if (callBack != null) {
                        callBack.onSuccess(response);
                    }
                }

                @Override
                public void onFailed(String errorMessage) {
                    Log.d(TAG, "User invitation error");
                    if (callBack != null) {
                        callBack.onFailed(errorMessage);
                    }
                }
            });
        } catch (Exception ex) {
            Log.d("", "");
        }
    }

    /**
     * Reads a session's participants into mParticipantsStatus and mParticipantIds and stores group
     * info in one of the two data sources. When isVedioChatSessionVisible is false it goes on to
     * load chat profiles into mDataSourceChat. Otherwise it succeeds at once with null.
     */
    public void getChatSessionUsersDetails(String sessionId, final boolean isVedioChatSessionVisible, final LiveLinkCallBackHandler callBack) {
        try {
            liveLinkService.getSessionUsersDetails(sessionId, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    mParticipantIds = new JSONArray();
                    try {
                        LiveLinkDataSource liveLinkDataSource;

                        // The flag decides which data source receives the group info here.
                        if (!isVedioChatSessionVisible) {
                            liveLinkDataSource = mDataSourceChat;
                        } else {
                            liveLinkDataSource = mDataSource;
                        }

                        JSONArray participantArray = response.getJSONArray("participants");

                        // A new map for each call; insertion order follows the server list, and a
                        // repeated id keeps the last status.
                        mParticipantsStatus = new LinkedHashMap<String, Integer>();
                        for (int i = 0; i < participantArray.length(); i++) {
                            // Add participant Ids and Status to local map
                            mParticipantsStatus.put(participantArray.getJSONObject(i).getString("id"), participantArray.getJSONObject(i).getInt("status"));

                            // Add all participant Ids to fetch profile information
                            mParticipantIds.put(participantArray.getJSONObject(i).getString("id"));
                            // A JSON null read through getString comes back as the text "null",
                            // which the next check treats like a missing group.
                            String groupId = participantArray.getJSONObject(i).getString("groupId");
                            if (groupId != null && groupId.compareToIgnoreCase("null") != 0) {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("groupId", groupId);
                                jsonObj.put("groupName",
                                        participantArray.getJSONObject(i).getString("groupName"));
                                jsonObj.put("groupCreatedBy",
                                        participantArray.getJSONObject(i).getString("groupCreatedBy"));
                                // Called once per grouped participant, so the last such
                                // participant's group is the one that stays stored.
                                liveLinkDataSource.setGroupInfo(jsonObj.toString());
                            }
                        }

                        if (!isVedioChatSessionVisible) {
                            // The status map filled above is read by processChatParticipants
                            // during this fetch.
                            getSessionUsersProfileInfoChat(mParticipantIds, callBack);
                        } else
                            callBack.onSuccess(null);

                    } catch (JSONException ex) {
                        callBack.onFailed(ex.getMessage());
                    }
                }

                @Override
                public void onFailed(String errorMessage) {
                    callBack.onFailed(errorMessage);
                }
            });
        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }

    /**
     * Save participants information in data source
     *
     * @param results Array of participants information object.
     */
    private void processChatParticipants(JSONObject results) {
        if (results != null) {
            try {
                JSONArray participantArray = results.getJSONArray("participants");

                mParticipantInfoList = new ArrayList<>();
                for (int i = 0; i < participantArray.length(); i++) {
                    JSONObject participantObject = participantArray.getJSONObject(i);

                    JSONObject userObj = participantObject.getJSONObject("user");

                    mDataSourceChat.addOrUpdateRTCParticipant(userObj);

                    if (mParticipantsStatus != null) {
                        // Updating User Status to participant Object
                        String userId = userObj.getString("id");
                        RTCParticipantInfo rtcParticipantInfo = mDataSourceChat.getParticipant(userId);

                        // get is checked for null first so that unboxing a missing entry is
                        // avoided.
                        int userStatus = mParticipantsStatus.get(userId) == null ? 0 : mParticipantsStatus.get(userId);
                        rtcParticipantInfo.setUserStatus(userStatus);
                    }

                }

            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Fetches chat messages in pages. top, skip and order pass straight to the service, and the
     * response is forwarded unchanged.
     */
    public void getChatInfo(String sessionId, int top, int skip, int order,
                            final LiveLinkCallBackHandler callBack) {
        try {
            liveLinkService.getChatAll(sessionId, top, skip, order, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    callBack.onSuccess(response);

                }

                @Override
                public void onFailed(String errorMessage) {
                    callBack.onFailed(errorMessage);
                }
            });
        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }

    /**
     * Streams the file at fileSrcUrl and hands the InputStream to the caller.
     */
    public void getFile(int fileType, String fileSrcUrl, long fileSize,
                        final LiveLinkStreamCallBackHandler callBack) {
        try {
            liveLinkService.getFile(fileSrcUrl, fileSize, new LiveLinkStreamCallBackHandler() {
                @Override
                public void onSuccess(InputStream inputStream) {
                    callBack.onSuccess(inputStream);
                }

                @Override
                public void onFailed(String errorMessage) {
                    callBack.onFailed(errorMessage);
                }
            });
        } catch (Exception ex) {
            callBack.onFailed(ex.getMessage());
        }
    }

    /**
     * Has no try/catch, unlike the other wrappers, so an exception thrown synchronously by the
     * service reaches the caller.
     */
    public void uploadFile(String imagePath, LiveLinkCallBackHandler callBackHandler) {
        liveLinkService.uploadFile(imagePath, callBackHandler);
    }

    /**
     * Refreshes the participant view for a session. getSessionUsersDetails rebuilds
     * mParticipantIds and then the profiles are fetched. Each user is passed to
     * addNewRTCParticipant instead of addOrUpdateRTCParticipant.
     */
    public void UpdateRTCSessionViewList(String sessionId, final LiveLinkCallBackHandler callBack) {
        mSessionId = sessionId;
        getSessionUsersDetails(sessionId, new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    liveLinkService.getSessionUsersProfileInfo(mParticipantIds, Configuration.getActiveZoneInfo(),
                            new LiveLinkCallBackHandler() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    processParticipantsInfo(response);
                                    callBack.onSuccess(null);
                                }

                                @Override
                                public void onFailed(String errorMessage) {
                                    callBack.onFailed(errorMessage);
                                }
                            });
                } catch (Exception ex) {
                    callBack.onFailed(ex.getMessage());
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                // A failure in the details step reaches the caller with a null message.
                callBack.onFailed(null);
            }
        });
    }

    /**
     * Save participants information in data source
     *
     * @param results Array of participants information object.
     */
    private void processParticipantsInfo(JSONObject results) {
        if (results != null) {
            try {
                JSONArray participantArray = results.getJSONArray("participants");

                mParticipantInfoList = new ArrayList<>();
                for (int i = 0; i < participantArray.length(); i++) {
                    JSONObject participantObject = participantArray.getJSONObject(i);

                    JSONObject userObj = participantObject.getJSONObject("user");
                    mDataSource.addNewRTCParticipant(userObj);
                }

            } catch (JSONException ex) {
            }
        }
    }

    /***
     * Method to update participant status in session
     */
    public void updateParticipantStatus(int status) {
        try {
            liveLinkService.updateParticipantStatus(mDataSource.getRTCConfig().getSessionId(),
                    mDataSource.getGroupUniqueId(), status, new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.d(TAG, "successfully");
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            Log.d(TAG, "error");
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the request body from the removed ids and mDataSourceChat's group id. The
     * removedUserId argument is sent under the "sessionId" key. The result is only logged.
     */
    public void updateParticipantRemoveStatus(final JSONArray removedUserIds, String removedUserId) {
        try {

            JSONObject requestObject = new JSONObject();
            requestObject.put("participantsIds", removedUserIds);
            requestObject.put("groupId", mDataSourceChat.getGroupUniqueId());
            requestObject.put("sessionId", removedUserId);

            liveLinkService.updateParticipantRemoveStatus(requestObject, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    Log.d(TAG, "successfully");
                }

                @Override
                public void onFailed(String errorMessage) {
                    Log.d(TAG, "error");
                }

            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the stored mSessionId together with the sessionId argument; the result is only logged.
     */
    public void createArchiveRecording(String sessionId, boolean isArchive) {
        try {

            liveLinkService.fireArchiveRecordingReq(mSessionId, sessionId, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    Log.d(TAG, "successfully");
                }

                @Override
                public void onFailed(String errorMessage) {
                    Log.d(TAG, "error");
                }

            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests a meeting link for an event, using the session id held by the active zone info, and
     * forwards the response or error to the handler.
     */
    public void getMeetingLink(int eventId, final LiveLinkCallBackHandler liveLinkCallBackHandler) {
        try {
            liveLinkService.getMeetingLink(Configuration.getActiveZoneInfo().getSessionId(),
                    eventId, new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            liveLinkCallBackHandler.onSuccess(response);
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            liveLinkCallBackHandler.onFailed(errorMessage);
                        }
                    });
        } catch (Exception ex) {
            liveLinkCallBackHandler.onFailed(ex.getMessage());
        }
    }


}
