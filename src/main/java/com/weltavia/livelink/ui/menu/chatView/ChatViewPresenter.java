/*
 * Drives the chat panel of a live session. It answers view actions, loads paged chat history from
 * the service, and turns history rows, signal payloads and push notifications into ChatMessage
 * objects for the view. It also uploads and downloads attachments. Outgoing rows are persisted
 * with createChatMessage and then relayed, either as a signal through the event handler while a
 * call is live or as a chat notification otherwise. Paging state is shared between
 * getOldChatAllActivity and showOldChatActivity: the first page goes to showInitMessage and later
 * pages go to showMessage. For message-type chats the constructor starts an asynchronous token
 * request that connects a separate Session carrying typing signals, so mChatSession stays null
 * until that reply arrives.
 */
package com.weltavia.livelink.ui.menu.chatView;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.weltavia.livelink.Configuration;
import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.data.model.ZoneInfo;
import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.livelink.ui.menu.chatView.models.ChatMessage;
import com.weltavia.livelink.ui.menu.chatView.models.MessageObject;
import com.weltavia.livelink.ui.menu.chatView.views.DownloadFileAsyncTask;
import com.weltavia.livelink.ui.menu.chatView.views.OnTaskCompleted;
import com.weltavia.livelink.utils.LiveLinkCallBackHandler;
import com.weltavia.livelink.utils.LiveLinkStreamCallBackHandler;
import com.weltavia.livelink.utils.Utils;
import com.opentok.android.Connection;
import com.opentok.android.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to user actions from the UI ({@link ChatViewFragment}), retrieves the data and updates
 * the UI as required.
 */
public class ChatViewPresenter implements ChatViewContract.Presenter, OnTaskCompleted {
    private static final String TAG = ChatViewPresenter.class.getSimpleName();

    /**
     * Sent as chatCloseType in the onChatClose action by fireChatCloseEvent: 0 comes from the back
     * button, 1 from adding a participant and 2 from switching to video.
     */
    private static int CHAT_CLOSE_TYPE_BACK = 0;
    private static int CHAT_CLOSE_TYPE_ADDUSER = 1;
    private static int CHAT_CLOSE_TYPE_VIDEO = 2;

    public ChatConfig mChatConfigObject;
    public final ChatViewContract.View mChatView;

    /**
     * Counts history rows consumed so far, including BOLT rows and file rows without a streamId
     * that are never shown; paging stops once it equals mTotalCount.
     */
    private int mReceivedActivityCount;
    /**
     * Next page to request; starts at 1 and after each reply becomes the server's PageNumber plus
     * one.
     */
    private int pageNumber = 1;
    /**
     * Page size sent with each history request; it also multiplies the page just requested to give
     * the next startIndex.
     */
    private static int PAGE_COUNT = 20;
    /**
     * Offset of the next history request; 0 until the first reply arrives.
     */
    private int startIndex;
    /**
     * Total number of history rows reported by the latest reply.
     */
    private int mTotalCount;
    /**
     * Set to the NOTIFICATION chat type by addParticipant; nothing else in this class reads it.
     */
    public int mNotificationType;
    /**
     * True until disableChatView clears it; enabledChatView sets it back.
     */
    public boolean mIsChatViewEnabled = true;
    /**
     * True until the first page is shown, a request fails or the server reports no rows. It
     * chooses between showInitMessage and showMessage, and it lets the first request through even
     * though both counters start equal at 0.
     */
    private boolean initialActivityReq;
    /**
     * Session for typing signals in message chats; assigned only inside the token callback of
     * setChatSessionSignalListener.
     */
    private Session mChatSession;
    private String chatTokenId;
    /**
     * Timer used for typing timeouts; created lazily by updateUserViewOnTyping.
     */
    private Handler handler;
    /**
     * Set when an ADD or REMOVE notification arrives, so that the close event asks the host for
     * refreshView.
     */
    private boolean mIsUserAddedOrRemoved;
    /**
     * Payload built by the latest createMessage(int, ...) call. It is overwritten on each call, so
     * the send callbacks prefer their own captured copy and fall back to this field.
     */
    private JSONObject createdMsgData;

    /**
     * Registers itself with the view before anything else so the view can call back, then resets
     * history state. Only message-type chats open the typing Session; video chats send typing
     * through the event handler instead.
     */
    public ChatViewPresenter(ChatConfig chatConfigObject, ChatViewContract.View chatView) {
        mChatConfigObject = chatConfigObject;
        mChatView = chatView;
        mChatView.setPresenter(this);
        initialActivityReq = true;
        mReceivedActivityCount = 0;
        mIsUserAddedOrRemoved = false;

        // The AsyncTask only starts the token request; the Session itself is built later, in the
        // service callback.
        if(mChatConfigObject.mLiveLinkChatType == ChatConfig.CHAT_TYPE_MESSAGE)
            new SetChatSessionSignalListener().execute();
    }

    @Override
    public void subscribeData() {

    }

    @Override
    public void unSubscribeData() {

    }

    //  gets the older chat messages
    @Override
    public void getOldChatAllActivity() {
        // Nothing more to load. For example, with 45 rows, pages of 20, 20 and 5 bring
        // mReceivedActivityCount to 45, and further pull-to-refresh calls only stop the spinner.
        if(mTotalCount == mReceivedActivityCount && !initialActivityReq){
            mChatView.setRefreshViewCompleted();
            return;
        }

        // Requests page pageNumber from offset startIndex with PAGE_COUNT rows. The paging fields
        // are updated inside the reply, so a second call before the reply would request the same
        // page.
        mChatConfigObject.liveLinkService.getChatInfo(mChatConfigObject.mSessionId, pageNumber,
                startIndex, PAGE_COUNT, new LiveLinkCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        try {

                            mTotalCount = response.getInt("totalCount");

                            // An empty history ends the initial phase and returns without touching
                            // the view.
                            if(mTotalCount == 0){
                                initialActivityReq = false;
                                return;
                            }

                            // startIndex is computed from the page just requested before
                            // pageNumber advances. After a first reply with PageNumber 1,
                            // startIndex becomes 1 * 20 = 20 and pageNumber becomes 2.
                            startIndex = pageNumber * PAGE_COUNT;
                            pageNumber = response.getInt("PageNumber") + 1;

                            ArrayList<ChatMessage> chatMessages = new ArrayList();
                            JSONArray jsonArray = response.getJSONArray("items");

                            int length = jsonArray.length();

                            for (int i = 0; i < length; i++){

                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String data = jsonObject.getString("data");
                                MessageObject msgObject = new MessageObject();
                                int chatType = jsonObject.getInt("type");

                                // BOLT entries are dropped before any parsing but still advance
                                // mReceivedActivityCount.
                                if(chatType == LiveLinkConstants.ChatTypes.BOLT.getValue()) {
                                    mReceivedActivityCount++;
                                    continue;
                                }

                                msgObject.setType(chatType);

                                JSONObject dataObject;

                                // Row data that is not valid JSON is replaced by a notification
                                // payload with fixed text and a fixed notificationType, so the row
                                // still renders as a notification.
                                try {
                                     dataObject = new JSONObject(data);
                                } catch (JSONException e) {
                                    dataObject = new JSONObject();
                                    dataObject.put("text","left the LiveLink");
                                    dataObject.put("notificationType", 4);
                                }

                                // History rows are already stored on the server, so they start
                                // with no upload spinner and the upload marked as finished.
                                msgObject.setStreamUploadedInProgress(false);
                                msgObject.setFileUploadedStatus(true);

                                ChatMessage message = null;

                                String createdBy = jsonObject.getString("createdBy");
                                msgObject.setCreatedBy(createdBy);

                                String displayName = "";
                                String profileImageUrl = "";

                                // Name and avatar come from the local participant list, and a
                                // sender missing from it gets empty strings. For the logged-in
                                // user the name is built from first and last name instead of the
                                // participant record.
                                RTCParticipantInfo participantInfo = mChatConfigObject.liveLinkDataSource.getParticipant(createdBy);

                                if(participantInfo != null)
                                {
                                    if (createdBy.equalsIgnoreCase(Configuration.getLoggedInUserInfo().getUniqueId())){
                                        displayName = Configuration.getLoggedInUserInfo().getFirstName() + " " + Configuration.getLoggedInUserInfo().getLastName();
                                    }else{                                        
                                        displayName = participantInfo.getDisplayName();
                                    }
                                    profileImageUrl = participantInfo.getProfileImgUrl();
                                }

                                if( chatType == LiveLinkConstants.ChatTypes.MESSAGE.getValue()){
                                    createMsgObjForChatMsg(msgObject, dataObject);
                                    msgObject.setAvt_name(displayName);
                                    msgObject.setAvt_url(profileImageUrl);
                                }else if(chatType == LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue()){
                                    // File rows without a streamId are counted toward the total
                                    // but not shown.
                                    if (!dataObject.has("streamId")) {
                                        mReceivedActivityCount++;
                                        continue;
                                    }
                                    createMsgObjForFileUpload(msgObject, dataObject);
                                    msgObject.setAvt_name(displayName);
                                    msgObject.setAvt_url(profileImageUrl);
                                }else if(chatType == LiveLinkConstants.ChatTypes.SCREENCAPTURE.getValue()){
                                    createMsgObjForScreenCapture(msgObject, dataObject);
                                    msgObject.setAvt_name(displayName);
                                    msgObject.setAvt_url(profileImageUrl);
                                }else if( chatType == LiveLinkConstants.ChatTypes.NOTIFICATION.getValue()){
                                    // Only notifications build their ChatMessage inside this
                                    // branch. The three content types become SENT or RECEIVED
                                    // below, by comparing createdBy with the logged-in user's id
                                    // while ignoring case.
                                    createMsgObjForNotification(displayName, msgObject, dataObject);
                                    message = new ChatMessage(msgObject, ChatMessage.Type.NOTIFICATION);
                                }

                                // Counted after the type branches, so shown rows and skipped rows
                                // both advance the total used by the early-return check.
                                mReceivedActivityCount++;

                                if(chatType == LiveLinkConstants.ChatTypes.MESSAGE.getValue()|| chatType == LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue()| chatType == LiveLinkConstants.ChatTypes.SCREENCAPTURE.getValue())
                                {
                                        if ( createdBy.equalsIgnoreCase(Configuration.getLoggedInUserInfo().getUniqueId()))
                                            message = new ChatMessage(msgObject, ChatMessage.Type.SENT);
                                        else
                                            message = new ChatMessage(msgObject, ChatMessage.Type.RECEIVED);
                                }

                                // History timestamps use an ISO-style pattern, unlike the day-name
                                // pattern used for signal payloads in showChatMessage(JSONObject).
                                msgObject.setCreatedOn(jsonObject.getString("createdOn"),"yyyy-MM-dd'T'HH:mm:ss");
                                msgObject.setMessageId(jsonObject.getInt("id"));
                                chatMessages.add(message);
                            }

                            // Reached only when every row parsed. A JSONException skips the view
                            // update, while the paging fields already set for this reply keep
                            // their new values.
                            showOldChatActivity(chatMessages);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String errors) {
                        // A failed request also ends the initial phase, so any later page goes to
                        // showMessage instead of showInitMessage.
                        initialActivityReq = false;
                    }
                });
    }

    /**
     * With no name passed, falls back to the stored group name. An existing name opens the dialog
     * prefilled. With no name at all, the dialog opens empty only when more than two participants
     * exist, which matches the two-participant guard in updateOrCreateGroupName.
     */
    @Override
    public void showGroupRenameDialog( String currentGroupName )
    {
        String groupNameForView = mChatConfigObject.liveLinkDataSource.getGroupName();

        if(currentGroupName == null) currentGroupName = groupNameForView;

        String message = mChatView.getGroupMessage(currentGroupName);
        if(currentGroupName != null) {
            mChatView.showGroupRenameDialog(currentGroupName, message);
        }else if( mChatConfigObject.liveLinkDataSource.getParticipantCount() > 2)
            mChatView.showGroupRenameDialog(null, message);
    }

    /**
     * The first page goes through showInitMessage and clears initialActivityReq; later pages go
     * through showMessage. The refresh indicator is stopped in both cases.
     */
    private void showOldChatActivity(ArrayList<ChatMessage> chatMessages) {

        if (initialActivityReq) {
            initialActivityReq = false;
            mChatView.showInitMessage(chatMessages);
        } else {
            mChatView.showMessage(chatMessages);
        }

        mChatView.setRefreshViewCompleted();
    }

    /**
     * Closes the menu and reports close type 1, then sends updateSessionUsers with the ids of
     * participants who are not removed, the group creator, id and name, and the MESSAGE session
     * type.
     */
    @Override
    public void addParticipant() {
        mChatView.hideMenuSheet();
        fireChatCloseEvent(CHAT_CLOSE_TYPE_ADDUSER);

        mNotificationType = LiveLinkConstants.ChatTypes.NOTIFICATION.getValue();

        JSONArray existingParticipants = mChatConfigObject.liveLinkDataSource.getParticipantIdListExceptRemoved();

        // If building the JSON fails, only a log line is written and no action is sent.
        try {
            JSONObject eventParams = new JSONObject();

            eventParams.put("sessionId", mChatConfigObject.mSessionId);
            eventParams.put("userId", Configuration.getLoggedInUserInfo().getUniqueId());
            eventParams.put("participantIds", existingParticipants);
            eventParams.put("createdBy", mChatConfigObject.liveLinkDataSource.getCreatedByGroupId());
            eventParams.put("groupId", mChatConfigObject.liveLinkDataSource.getGroupUniqueId());
            eventParams.put("groupName", mChatConfigObject.liveLinkDataSource.getGroupName());
            eventParams.put("type", LiveLinkSessionInfo.Types.MESSAGE.getValue());

            mChatConfigObject.liveLinkEventHandler.sendMessageForAction("updateSessionUsers", eventParams);
        } catch (JSONException e) {
            Log.e(TAG,"Error adding participant");
        }
    }

    /**
     * Typing is reset to false before the Session is disconnected, because in message chats that
     * signal goes out over the same Session. The listener field is cleared only when a Session
     * existed.
     */
    @Override
    public void onBackButtonPressed() {
        closeFollowedChatView();
        fireChatCloseEvent(CHAT_CLOSE_TYPE_BACK);
        sendSignalOnUserTyping(false);

        if(mChatSession != null){
            mChatSession.disconnect();
            otSessionSignalListener = null;
        }
    }

    /**
     * Builds the onChatClose action. isRemovedUser is added when the logged-in user is no longer
     * in the participant list, and refreshView is added once an add or remove notification has
     * arrived during this chat.
     */
    private void fireChatCloseEvent(int chatCloseType){

        JSONObject params = new JSONObject();

        try {
            params.put("sessionId", mChatConfigObject.mSessionId);
            params.put("chatCloseType", chatCloseType);

            RTCParticipantInfo rtcParticipantInfo = mChatConfigObject.liveLinkDataSource.getParticipant(Configuration.getLoggedInUserInfo().getUniqueId());

            if (rtcParticipantInfo == null) {
                params.put("isRemovedUser",true);
            }

            if(mIsUserAddedOrRemoved)
                params.put("refreshView",true);

            mChatConfigObject.liveLinkEventHandler.sendMessageForAction("onChatClose", params);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideSheet() {
        mChatView.hideMenuSheet();
    }

    @Override
    public void showChatView() {
        mChatView.showMenuSheet();
    }

    /**
     * Persists the text as a NOTIFICATION row with the CREATE notification type and no callback.
     * Nothing is relayed to other users, and a failed save is not reported.
     */
    @Override
    public void createMessage(ChatMessage chatMessage) {

        JSONObject params = new JSONObject();

        try {
            params.put("text", chatMessage.chatInfo.getMessage());
            params.put("notificationType", LiveLinkConstants.NotificationType.CREATE.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mChatConfigObject.liveLinkService.createChatMessage(params,mChatConfigObject.mSessionId, LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), null);
    }

    /**
     * Rebuilds createdMsgData and persists it with createChatMessage. notificationType is written
     * only for NOTIFICATION rows, sessionType 1 only for the START notification type, and
     * groupName only when it is not null.
     */
    public void createMessage(int notificationType, int messageType, String message, String newGroupName, LiveLinkCallBackHandler chatResponseCallBack) {
        createdMsgData = new JSONObject();

        try {
            createdMsgData.put("text", message);

            if (messageType == LiveLinkConstants.ChatTypes.NOTIFICATION.getValue())
                createdMsgData.put("notificationType", notificationType);

            if(notificationType == LiveLinkConstants.NotificationType.START.getValue())// START livelink
                createdMsgData.put("sessionType", 1);

            if(newGroupName != null)// CREATE or UPDATE group
                createdMsgData.put("groupName", newGroupName);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mChatConfigObject.liveLinkService.createChatMessage(createdMsgData,mChatConfigObject.mSessionId, messageType, chatResponseCallBack);
    }

    /**
     * Persists a MESSAGE row, then relays it on success. It goes as a signal through the event
     * handler when an RTC service exists, the session is live and its type is CALL; otherwise it
     * goes as a chat notification from getChatNotificationJS. Failures are ignored.
     */
    @Override
    public void fireChatMessage(final String message){

        // A one-element array lets the anonymous callback read a value assigned after the callback
        // is created. It keeps this call's payload even if a later createMessage replaces
        // createdMsgData before the reply arrives.
        final JSONObject[] sentMsgData = new JSONObject[1];
        LiveLinkCallBackHandler chatResponseCallBack = new LiveLinkCallBackHandler() {

            public void onSuccess(JSONObject response) {
                if(mChatConfigObject.mRTCService != null && mChatConfigObject.mIsSessionLive && mChatConfigObject.mLiveLinkSessionType == LiveLinkSessionInfo.Types.CALL.getValue()){// Call is active
                    fireSignalMessage(LiveLinkConstants.SignalTypes.MESSAGE, sentMsgData[0] != null ? sentMsgData[0] : createdMsgData);
                }else{
                    JSONObject params = LiveLink.getInstance().getChatNotificationJS(mChatConfigObject.mSessionId, message, LiveLinkConstants.ChatTypes.MESSAGE.getValue(), LiveLinkConstants.NotificationType.CREATE.getValue());
                    mChatConfigObject.liveLinkService.fireChatNotification(params, mChatConfigObject.liveLinkDataSource);
                }
            }

            @Override
            public void onFailed(String response) {}
        };

        // The 0 passed as notificationType is never written, because createMessage adds it only
        // for NOTIFICATION rows.
        createMessage(0, LiveLinkConstants.ChatTypes.MESSAGE.getValue(),message, null, chatResponseCallBack);
        // Captured right after createMessage returns. If the reply came back before this
        // assignment, the callback reads the field instead.
        sentMsgData[0] = createdMsgData;
    }

    /**
     * Uses the same persist-then-relay flow as fireChatMessage, but as a NOTIFICATION row with
     * notificationType 1. The non-call path sends the START notification type marked with
     * isNewChatSession. After relaying, the success callback loads history with
     * getOldChatAllActivity.
     */
    @Override
    public void fireOnSessionCreateMessage(final String message, final int timestamp) {

        final JSONObject[] sentMsgData = new JSONObject[1];
        LiveLinkCallBackHandler chatResponseCallBack = new LiveLinkCallBackHandler() {

            public void onSuccess(JSONObject response) {

                if(mChatConfigObject.mRTCService != null && mChatConfigObject.mIsSessionLive && mChatConfigObject.mLiveLinkSessionType == LiveLinkSessionInfo.Types.CALL.getValue()){// Call is active
                    fireSignalMessage(LiveLinkConstants.SignalTypes.MESSAGE, sentMsgData[0] != null ? sentMsgData[0] : createdMsgData);
                }else{
                    JSONObject params = LiveLink.getInstance().getChatNotificationJS(mChatConfigObject.mSessionId, message, LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), LiveLinkConstants.NotificationType.START.getValue());

                    try {
                        params.put("isNewChatSession", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mChatConfigObject.liveLinkService.fireChatNotification(params, mChatConfigObject.liveLinkDataSource);
                }

                getOldChatAllActivity();
            }

            @Override
            public void onFailed(String errors) {
            }
        };

        createMessage(1, LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(),message, null, chatResponseCallBack);
        sentMsgData[0] = createdMsgData;
    }

    /**
     * Signals sent through this method always carry the UNFOLLOW_SUBSCRIBER action type; only the
     * signal type and payload vary.
     */
    private void fireSignalMessage( LiveLinkConstants.SignalTypes type, JSONObject data)
    {
        mChatConfigObject.liveLinkEventHandler.sendSignalForAction(type, LiveLinkConstants.ActionType.UNFOLLOW_SUBSCRIBER, data);
    }

    /**
     * Leaves chat for a video session: closes the menu and the fragment, reports close type 2,
     * then starts an RTC session for every participant who is not removed. Each participant entry
     * repeats the group fields when a group id exists, and groupInfo carries them once more or
     * stays null. The empty callback means a failed start shows nothing here.
     */
    @Override
    public void onClickLiveLinkVedio() {
        mChatView.hideMenuSheet();
        closeFollowedChatView();
        fireChatCloseEvent(CHAT_CLOSE_TYPE_VIDEO);

        LiveLinkCallBackHandler callBackHandler = new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailed(String errors) {
            }
        };

        try{
            JSONArray participantsArray = new JSONArray();
            JSONArray participantIdArray = mChatConfigObject.liveLinkDataSource.getParticipantIdList();

            for (int i = 0; i < participantIdArray.length(); i++){
                String uniqueId = participantIdArray.getString(i);
                RTCParticipantInfo participantInfo = mChatConfigObject.liveLinkDataSource.getParticipant(uniqueId);

                if(participantInfo.getUserStatus() == LiveLinkConstants.UserStatus.Removed.getValue() )
                    continue;

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("id", participantInfo.getUserId());
                jsonObject.put("displayName", participantInfo.getDisplayName());
                jsonObject.put("displayPicture", participantInfo.getProfileImgUrl());

                if( mChatConfigObject.liveLinkDataSource.getGroupUniqueId() != null)
                {
                    jsonObject.put("groupId" , mChatConfigObject.liveLinkDataSource.getGroupUniqueId());
                    jsonObject.put("groupCreatedBy" , mChatConfigObject.liveLinkDataSource.getCreatedByGroupId());
                    jsonObject.put("groupName" , mChatConfigObject.liveLinkDataSource.getGroupName());
                }

                participantsArray.put(jsonObject);
            }

            JSONObject groupInfo = null;

            if(mChatConfigObject.liveLinkDataSource.getGroupUniqueId() != null)
            {
                groupInfo = new JSONObject();
                groupInfo.put("groupId" , mChatConfigObject.liveLinkDataSource.getGroupUniqueId());
                groupInfo.put("groupCreatedBy" ,mChatConfigObject.liveLinkDataSource.getCreatedByGroupId());
                groupInfo.put("groupName",mChatConfigObject.liveLinkDataSource.getGroupName());
            }

            LiveLink liveLink = LiveLink.getInstance();
            liveLink.startRTCSession(participantsArray, groupInfo, mChatConfigObject.mZoneUrl, callBackHandler);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Renders a message that arrived as a signal, and drops those created by the logged-in user.
     * Everything else is shown, as RECEIVED or as NOTIFICATION. This holds even when parsing fails
     * part-way, because the exception is caught before the ChatMessage is built.
     */
    public void showChatMessage(JSONObject signalMessage)
    {
        if(signalMessage != null && signalMessage.has("createdBy")){
            try {
                if((signalMessage.getString("createdBy").equalsIgnoreCase(Configuration.getLoggedInUserInfo().getUniqueId()))) return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject user = null;
        MessageObject msgObject = new MessageObject();
        try {
            if (signalMessage.has("userInfo"))
                user = signalMessage.getJSONObject("userInfo");

            // displayName is filled only from userInfo. It becomes the prefix of notification
            // text.
            String displayName = "";

            if (user != null) {
                displayName = user.getString("firstName") + ' ' + user.getString("lastName");
                msgObject.setAvt_name(user.getString("firstName") + ' ' + user.getString("lastName"));

                if (user.has("displayPicture")) {
                    msgObject.setAvt_url(user.getString("displayPicture"));
                } else {
                    // With userInfo but no displayPicture, the avatar is looked up by createdBy in
                    // the participant list.
                    String createdBy = signalMessage.getString("createdBy");
                    RTCParticipantInfo participantInfo = mChatConfigObject.liveLinkDataSource.getParticipant(createdBy);
                    // a sender missing from the participant list is shown without a picture
                    if (participantInfo != null)
                        msgObject.setAvt_url(participantInfo.getProfileImgUrl());
                }
            } else {
                String createdBy = signalMessage.getString("createdBy");
                RTCParticipantInfo participantInfo = mChatConfigObject.liveLinkDataSource.getParticipant(createdBy);
                if (participantInfo != null) {
                    msgObject.setAvt_name(participantInfo.getDisplayName());
                    msgObject.setAvt_url(participantInfo.getProfileImgUrl());
                }
            }

            // The payload's data is a JSON string nested inside the signal, so it is parsed a
            // second time.
            int chatType = signalMessage.getInt("type");
            msgObject.setType(chatType);
            String data = signalMessage.getString("data");
            JSONObject dataObject = new JSONObject(data);

            if( chatType == LiveLinkConstants.ChatTypes.MESSAGE.getValue()){
                createMsgObjForChatMsg(msgObject, dataObject);
            }else if(chatType == LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue()){
                createMsgObjForFileUpload(msgObject, dataObject);
            }else if(chatType == LiveLinkConstants.ChatTypes.SCREENCAPTURE.getValue()){
                createMsgObjForScreenCapture(msgObject, dataObject);
            }else if( chatType == LiveLinkConstants.ChatTypes.NOTIFICATION.getValue()){
                createMsgObjForNotification(displayName, msgObject, dataObject);
            }

            // The time comes from the first source present: createdOn parsed with a day-name
            // pattern, then a numeric time field, then the current clock.
            if(signalMessage.has("createdOn"))
                msgObject.setCreatedOn(signalMessage.getString("createdOn"), "EEE, d MMM yyyy HH:mm:ss");
            else if(signalMessage.has("time"))
                msgObject.setTimestamp(signalMessage.getLong("time"));
            else
                msgObject.setTimestamp(System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ChatMessage.Type type =  ChatMessage.Type.RECEIVED;

        if(msgObject.getType() == LiveLinkConstants.ChatTypes.NOTIFICATION.getValue())
            type =  ChatMessage.Type.NOTIFICATION;

        ChatMessage message = new ChatMessage(msgObject, type);
        mChatView.showMessage(message);
    }

    public boolean isChatViewVisible() {
        return mChatView.isChatViewVisible();
    }

    // Received the message data
    public void showChatMessage(LiveLinkSessionInfo sessionInfo)
    {
        // Renders a push notification. NOTIFICATION types prefix the sender's name, flag ADD or
        // REMOVE for the close event, and refresh the header and participant list. FILEUPLOAD
        // types parse the body as stream data, and any other type shows the body's text field.
        ChatMessage message = null;
        String jsonData = sessionInfo.getNotificationMessage();
        ChatMessage.Type type =  ChatMessage.Type.RECEIVED;

        try {
            JSONObject notificationJS = new JSONObject(jsonData);
            MessageObject msgObject = new MessageObject();

            if( LiveLinkConstants.ChatTypes.NOTIFICATION.getValue() == sessionInfo.getMessageType()){
                if(sessionInfo.getNotificationType() == LiveLinkConstants.NotificationType.REMOVE.getValue() || sessionInfo.getNotificationType() == LiveLinkConstants.NotificationType.ADD.getValue()){
                    mIsUserAddedOrRemoved = true;
                }

                type =  ChatMessage.Type.NOTIFICATION;
                msgObject.setMessage(sessionInfo.getDisplayName() + " " + notificationJS.getString("text"));
                msgObject.setType(sessionInfo.getMessageType());
                msgObject.setNotificationType(sessionInfo.getNotificationType());

                updateGroupCount();
                updateParticipantView();

            }else if( LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue() == sessionInfo.getMessageType()){
                createMsgObjForFileUpload(msgObject, notificationJS);
                msgObject.setType(sessionInfo.getMessageType());
            }else
                msgObject.setMessage(notificationJS.getString("text"));

            msgObject.setTimestamp(sessionInfo.getReceivedTime());
            msgObject.setAvt_name(sessionInfo.getDisplayName());

            // A non-empty initiator image is used as the avatar; otherwise the avatar comes from
            // the participant list. Any exception, not only a JSON error, stops this notification
            // from being shown.
            if(sessionInfo.getInitiatorProfileImage().length() > 0)
                msgObject.setAvt_url(sessionInfo.getInitiatorProfileImage());
            else {
                String createdBy = sessionInfo.getCreatedBy();

                RTCParticipantInfo participantInfo = mChatConfigObject.liveLinkDataSource.getParticipant(createdBy);
                msgObject.setAvt_url(participantInfo.getProfileImgUrl());
            }

            message = new ChatMessage( msgObject, type);
            mChatView.showMessage(message);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Received the state change message data.
    public void showChatMessage(String message) {

        // Shows a local-only notification with ADD as its notification type, stamped with the
        // current time; nothing is sent to the server.
        MessageObject msgObject = new MessageObject();

        msgObject.setMessage(message);
        msgObject.setTimestamp(System.currentTimeMillis());
        msgObject.setType(LiveLinkConstants.ChatTypes.NOTIFICATION.getValue());
        msgObject.setNotificationType(LiveLinkConstants.NotificationType.ADD.getValue());

        ChatMessage chatMessage = new ChatMessage( msgObject, ChatMessage.Type.NOTIFICATION);
        mChatView.showMessage(chatMessage);
    }

    /**
     * Removes the fragment tagged ChatViewFragment.TAG through the android.app FragmentManager of
     * the host activity, and does nothing when it is absent. liveLinkCtx must be an
     * AppCompatActivity or the cast throws. commit() schedules the removal instead of running it
     * at once.
     */
    public void closeFollowedChatView() {

        FragmentManager fragmentManager = ((AppCompatActivity)LiveLink.liveLinkCtx).getFragmentManager();

        Fragment chatFragment = fragmentManager.findFragmentByTag(ChatViewFragment.TAG);

        if(chatFragment != null)
        {
            fragmentManager.beginTransaction()
                    .remove(chatFragment)
                    .commit();
        }
    }

    /**
     * Public entry point that only runs setChatGroupName.
     */
    public void setGroupName()
    {
        setChatGroupName();
    }

    /**
     * A named group hides the count and shows its name. Otherwise the header lists display names
     * from the participant id list, starting at index 1 so the first id is never shown, and skips
     * removed users. With one id or none, the list is empty.
     */
    @Override
    public void setChatGroupName(){

        String groupName = mChatConfigObject.liveLinkDataSource.getGroupName();

        if(groupName != null){
            mChatView.hideGroupCount();
            mChatView.showGroupName(groupName);

        }else{
            JSONArray paricipantArray = mChatConfigObject.liveLinkDataSource.getParticipantIdList();

            try{
                List<String> participants = new ArrayList<>();

                if(paricipantArray.length() > 1){
                    for(int i = 1; i < paricipantArray.length(); i++){
                        RTCParticipantInfo participantInfo = mChatConfigObject.liveLinkDataSource.getParticipant(paricipantArray.getString(i));

                        if(participantInfo.getUserStatus() == LiveLinkConstants.UserStatus.Removed.getValue()){
                            continue;
                        }

                        participants.add(participantInfo.getDisplayName());
                    }
                }
                mChatView.setParticipantName(participants);

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns early, leaving the header unchanged, when both a group name and a group id are set.
     * Otherwise it rebuilds the name list from getParticipants, again skipping index 0 and removed
     * users, and asks the view to redraw the header.
     */
    public void UpdateHeaderView(){

        String groupName = mChatConfigObject.liveLinkDataSource.getGroupName();

        if(groupName != null){
            String groupId = mChatConfigObject.liveLinkDataSource.getGroupUniqueId();

            if(groupId != null){
                return;
            }
        }

        List<String> participants = new ArrayList<>();
        List<RTCParticipantInfo> participantList = mChatConfigObject.liveLinkDataSource.getParticipants();

        for(int i = 1; i < participantList.size(); i++){
            RTCParticipantInfo participantInfo = participantList.get(i);

            if(participantInfo.getUserStatus() == LiveLinkConstants.UserStatus.Removed.getValue()){
                continue;
            }
            participants.add(participantInfo.getDisplayName());
        }

        mChatView.setParticipantName(participants);
        mChatView.updateHeaderView();
    }

    /**
     * Called after each notification in showChatMessage(LiveLinkSessionInfo). An unnamed chat
     * rebuilds its participant header, while a named one shows the stored name again.
     */
    public void updateGroupCount(){
        String groupName = mChatConfigObject.liveLinkDataSource.getGroupName();

        if(groupName == null)
            UpdateHeaderView();
        else
            mChatView.showGroupName(mChatConfigObject.liveLinkDataSource.getGroupName());
    }

    /**
     * Returns without a request when the name equals the current one exactly, or when exactly two
     * participants exist. compareTo is case-sensitive, so a change in case alone counts as a new
     * name. Existing names use the update call and missing ones the create call; both share
     * groupNameCallBack.
     */
    @Override
    public void updateOrCreateGroupName(final String groupName){
        String currentGroupName = mChatConfigObject.liveLinkDataSource.getGroupName();

        if(currentGroupName != null)
            if(groupName.compareTo(currentGroupName) == 0)
                return;

        if( mChatConfigObject.liveLinkDataSource.getParticipantCount() == 2){
            return;
        }

        LiveLinkCallBackHandler groupNameCallBack = new LiveLinkCallBackHandler() {
            public void onSuccess(JSONObject response) {
                try {
                    // An error reply is a non-empty object whose Data is null while Errors is not.
                    // It opens the error dialog and stores nothing.
                    if(response.length() > 0 && response.isNull("Data") && !response.isNull("Errors")) {
                        showErrorDialog(response);
                        return;
                    }

                    String message;
                    String displayMessage;
                    MessageObject msgObject;

                    // Read again inside the callback, before setGroupName below. It still tells
                    // create from update, which decides the wording and whether the ids in Data
                    // must be stored.
                    String currentGroupName = mChatConfigObject.liveLinkDataSource.getGroupName();

                    if(currentGroupName != null) {
                        message = "Updated a Livelink Group Details.";
                        displayMessage = "You Updated a Livelink Group Details. ";
                    }else {
                        message = "Created a Livelink Group.";
                        displayMessage = "You Created a Livelink Group.";
                    }

                    // The local notification shows the "You ..." wording at once. The stored and
                    // relayed row uses the shorter message, and it is relayed only after
                    // createMessage succeeds.
                    msgObject = new MessageObject();
                    msgObject.setType(LiveLinkConstants.ChatTypes.NOTIFICATION.getValue());
                    msgObject.setNotificationType(LiveLinkConstants.NotificationType.CREATE.getValue());

                    msgObject.setTimestamp(System.currentTimeMillis());
                    msgObject.setMessage(displayMessage);

                    ChatMessage chatMessage = new ChatMessage( msgObject, ChatMessage.Type.NOTIFICATION);
                    mChatView.showMessage(chatMessage);

                    String finalMessage = message;
                    createMessage(LiveLinkConstants.NotificationType.CREATE.getValue(), LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), message, groupName, new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            JSONObject params = LiveLink.getInstance().getChatNotificationJS(mChatConfigObject.mSessionId, finalMessage, LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), LiveLinkConstants.NotificationType.CREATE.getValue());
                            mChatConfigObject.liveLinkService.fireChatNotification(params, mChatConfigObject.liveLinkDataSource);
                        }

                        @Override
                        public void onFailed(String errors) {

                        }
                    });

                    // The stored name is updated whether or not the notification above is saved. A
                    // new group also stores uniqueId and createdBy from Data; if Data lacks them,
                    // the JSONException skips the header update below.
                    mChatConfigObject.liveLinkDataSource.setGroupName(groupName);

                    if(currentGroupName == null) {
                        mChatConfigObject.liveLinkDataSource.setGroupUniqueId(response.getJSONObject("Data").getString("uniqueId"));
                        mChatConfigObject.liveLinkDataSource.setCreatedByGroupId(response.getJSONObject("Data").getString("createdBy"));
                    }

                    mChatView.hideGroupCount();
                    mChatView.showGroupName(groupName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errors) {
            }
        };

        if(currentGroupName != null)
            mChatConfigObject.liveLinkService.updateGroupName(groupName, mChatConfigObject.liveLinkDataSource, mChatConfigObject.mSessionId, groupNameCallBack);
        else
            mChatConfigObject.liveLinkService.createGroupName( groupName,  mChatConfigObject.mSessionId, mChatConfigObject.liveLinkDataSource, groupNameCallBack);
    }

    /**
     * Shows only the part of the first error's Message after the last comma, trimmed, followed by
     * a request for another name; for example "x, y" becomes "y". Without a comma the whole
     * message is kept. A malformed error is ignored silently.
     */
    private void showErrorDialog(JSONObject response)
    {
        try {
            JSONObject error = response.getJSONArray("Errors").getJSONObject(0);

            String msg= error.getString("Message").substring(error.getString("Message").lastIndexOf(",") + 1).trim();
            msg = msg + ",\n\n Please give a different name and save.\n";

            mChatView.showErrorDialog(msg);
        }catch (JSONException e){

        }
    }

    /**
     * Video chats choose the live or idle layout from mIsSessionLive. Message chats show the
     * attachment controls and request history only when mIsNewSesion is false.
     */
    @Override
    public void updateChatView(){
        if(ChatConfig.CHAT_TYPE_VEDIO == mChatConfigObject.mLiveLinkChatType){
            if(mChatConfigObject.mIsSessionLive)
                mChatView.updateChatViewSessionLive();
            else
                mChatView.updateChatView();
        }else if(ChatConfig.CHAT_TYPE_MESSAGE == mChatConfigObject.mLiveLinkChatType){
            mChatView.showAttachmentView();
            if(!mChatConfigObject.mIsNewSesion){
                getOldChatAllActivity();
            }
        }
    }

    /**
     * Blocks input by reusing the view's updateChatView layout, hiding the attachment panel and
     * clearing mIsChatViewEnabled.
     */
    @Override
    public void disableChatView() {
        mChatView.updateChatView();
        mChatView.hideAttachmentPannel();
        mIsChatViewEnabled = false;
    }

    @Override
    public void enabledChatView(){
        mIsChatViewEnabled = true;
        mChatView.enableChatView();
    }

    /**
     * Builds eventParams (session, user, chat or video, isTyping) and a wrapper holding type,
     * creator, time, event name and eventParams as a JSON string. Video chats send eventParams
     * through the event handler. Message chats send the wrapper over mChatSession, and
     * otSessionSignalListener parses the wrapper and then its data string to recover eventParams.
     */
    @Override
    public void sendSignalOnUserTyping(boolean isTyping) {

        JSONObject eventParams = new JSONObject();
        JSONObject object = new JSONObject();

        try {
            eventParams.put("sessionId", mChatConfigObject.getSessionId());
            eventParams.put("userId", Configuration.getLoggedInUserInfo().getUniqueId());

            if( mChatConfigObject.mLiveLinkChatType == ChatConfig.CHAT_TYPE_MESSAGE ) // Chat
               eventParams.put("type","chat");
            else    // Video
               eventParams.put("type", "video");

            eventParams.put("isTyping", isTyping );

            // The signal type is sent as the enum ordinal, so reordering SignalTypes changes the
            // value sent.
            object.put("type", LiveLinkConstants.SignalTypes.USER_TYPING.ordinal());
            object.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
            object.put("createdOn", Utils.getCurrentDateTime());
            object.put("event", LiveLinkConstants.ActionType.fromType(LiveLinkConstants.ActionType.ACTION_USER_TYPING));
            object.put("data", eventParams.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Before the token reply has created mChatSession, a message chat sends nothing.
        if( mChatConfigObject.mLiveLinkChatType == ChatConfig.CHAT_TYPE_VEDIO) // Video
            mChatConfigObject.liveLinkEventHandler.sendSignalForAction( LiveLinkConstants.SignalTypes.USER_TYPING,LiveLinkConstants.ActionType.ACTION_USER_TYPING, eventParams);
        else if (mChatSession != null) // chat session is connected asynchronously
            mChatSession.sendSignal(LiveLinkConstants.ActionType.fromType(LiveLinkConstants.ActionType.ACTION_USER_TYPING), object.toString());
    }

    @Override
    public void clickOnDownloadIcon(ChatMessage chatMessage) {
        // File names that match the image pattern open the quick view dialog; other files are
        // downloaded.
        if (Utils.validateImgPattern(chatMessage.chatInfo.getStreamName()))
            mChatView.showQuickViewDialog(chatMessage);
        else
            actionDownload(chatMessage);
    }

    /**
     * Closes the chat fragment and the sheet, sends closeLivelinkView, then sends screenCapture
     * with the stream id, file name and size of the attachment. If building eventParams fails, it
     * is still sent with whatever keys were put.
     */
    @Override
    public void actionOpenSketch(ChatMessage chatMessage) {

        JSONObject eventParams = new JSONObject();

        try {
            eventParams.put("streamId", chatMessage.chatInfo.getStreamId());
            eventParams.put("fileName", chatMessage.chatInfo.getStreamName());
            eventParams.put("size", chatMessage.chatInfo.getSize());

        } catch (Exception e) {
            e.printStackTrace();
        }

        closeFollowedChatView();
        LiveLink.getInstance().hideSheet();
        mChatConfigObject.liveLinkEventHandler.sendMessageForAction("closeLivelinkView", new JSONObject());
        mChatConfigObject.liveLinkEventHandler.sendMessageForAction("screenCapture", eventParams);
    }

    /**
     * Phones get null and no view update. On tablets the list drops the current user and removed
     * users and puts typing users first. Each typing user is inserted at index 0, so A (typing),
     * B, C (typing) gives C, A, B. The list is both shown and returned.
     */
    @Override
    public ArrayList<RTCParticipantInfo> getParticipantViewData() {

        ArrayList<RTCParticipantInfo> participants = new ArrayList<>();

        if(!Utils.isTablet()) return null;

        List<RTCParticipantInfo> participantList = mChatConfigObject.liveLinkDataSource.getParticipants();

        for(int i = 0; i < participantList.size(); i++)
        {
            RTCParticipantInfo participantInfo = participantList.get(i);

            if(Utils.isCurrentUser(participantInfo.getUserId()))
                continue;

            if(participantInfo.getUserStatus() == LiveLinkConstants.UserStatus.Removed.getValue()){
                continue;
            }

            if( participantInfo.isTyping())
                participants.add(0, participantInfo);
            else
                participants.add(participantInfo);
        }

        mChatView.showParticipantsListView(participants);
        return participants;
    }

    /**
     * Cancels all pending typing timeouts, sets the typing flag on the participant matching
     * userId, then arms a new 15-second timeout for each participant still typing. When a timeout
     * fires and the user is still marked typing, the flag is cleared on the data source's
     * participant and the list view is refreshed.
     */
    private void updateUserViewOnTyping(String userId, boolean isTyping){

        // new Handler() binds to the calling thread's Looper, so the first call has to come from a
        // thread that has one.
        if(handler == null) handler = new Handler();
        handler.removeCallbacksAndMessages(null);

        ArrayList<RTCParticipantInfo> rtcParticipantInfoArrayList = new ArrayList<>();
        ArrayList<RTCParticipantInfo> participants = this.getParticipantViewData();

        for(int i = 0; i < participants.size(); i++ )
        {
            RTCParticipantInfo rtcParticipantInfo = participants.get(i);

            if(rtcParticipantInfo.getUserId().equalsIgnoreCase(userId)) {
                rtcParticipantInfo.setTyping(isTyping);
            }

            if(rtcParticipantInfo.isTyping() ){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(rtcParticipantInfo.isTyping())
                        {
                            RTCParticipantInfo rtcParticipantInfo0 = mChatConfigObject.liveLinkDataSource.getParticipant(rtcParticipantInfo.getUserId());
                            rtcParticipantInfo0.setTyping(false);
                            mChatView.updateParticipantsListView();
                        }
                    }
                }, 15 * 1000);

                rtcParticipantInfoArrayList.add(0, rtcParticipantInfo);
            }else  rtcParticipantInfoArrayList.add(rtcParticipantInfo);
        }

        // The reordered list is shown again, after getParticipantViewData has already shown it
        // once above.
        mChatView.showParticipantsListView(rtcParticipantInfoArrayList);
    }

    @Override
    public void onUserTypingSignalReceived(JSONObject jsonObject) {
        try {
            // Typing signals from the logged-in user are ignored. A missing key or any other
            // exception is only printed.
            String userId = jsonObject.getString("userId");

            if(Utils.isCurrentUser(userId))
                return;

            updateUserViewOnTyping(userId, jsonObject.getBoolean("isTyping"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress indicator that fits the type (screen capture or stream), fetches the
     * content with getFile, and hands the stream and its message to DownloadFileAsyncTask.
     * Completion and failure both clear both indicators, so the type does not matter when hiding
     * them.
     */
    @Override
    public void actionDownload(final ChatMessage chatMessage) {
        final String contentId = chatMessage.chatInfo.getStreamId();

        if (chatMessage.chatInfo.getType() == LiveLinkConstants.ChatTypes.SCREENCAPTURE.getValue())
            chatMessage.chatInfo.setSCaptureProBarVis(true);
        else
            chatMessage.chatInfo.setStreamProgressBarVisibility(true);

        mChatView.updateView(chatMessage.chatInfo);

        mChatConfigObject.liveLinkService.getFile( chatMessage.chatInfo.getType(),  contentId, 1L, new LiveLinkStreamCallBackHandler() {

            public void onSuccess(InputStream stream) {
                AttachmentObject attachmentObject = new AttachmentObject();
                attachmentObject.inputStream = stream;
                attachmentObject.chatMessage = chatMessage;

                new DownloadFileAsyncTask(new OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(ChatMessage chatMessage) {
                        chatMessage.chatInfo.setSCaptureProBarVis(false);
                        chatMessage.chatInfo.setStreamProgressBarVisibility(false);
                        mChatView.updateView(chatMessage.chatInfo);
                    }
                }).execute(attachmentObject);
            }

            @Override
            public void onFailed(String errors) {
                chatMessage.chatInfo.setSCaptureProBarVis(false);
                chatMessage.chatInfo.setStreamProgressBarVisibility(false);
                mChatView.updateView(chatMessage.chatInfo);
            }
        });
    }

    @Override
    public void actionRetry(final ChatMessage chatMessage) {

        // Retries without copying the file again: isRetry makes the task skip saveFile and upload
        // the path already stored on the message.
        FileObject fileObject = new FileObject();
        fileObject.isRetry = true;
        fileObject.chatMessage = chatMessage;
        chatMessage.chatInfo.setStreamProgressBarVisibility(true);
        mChatView.updateView(chatMessage.chatInfo);

        new uploadInputStreamTask(new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    // Errors here are swallowed, so fireStreamData still runs with the unchanged
                    // reply when fileName is missing.
                    if (Utils.validateImgPattern(response.getString("fileName")))
                        response = createThumbnailUrl(response, chatMessage.chatInfo);
                } catch (Exception e) {}

                // Relayed and persisted before the local message takes the server's stream id and
                // name.
                fireStreamData(response);

                try {
                    chatMessage.chatInfo.setStreamId(response.getString("streamId"));
                    chatMessage.chatInfo.setStreamName(response.getString("fileName"));
                    chatMessage.chatInfo.setStreamProgressBarVisibility(false);
                    mChatView.updateView(chatMessage.chatInfo, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errors) {
                chatMessage.chatInfo.setStreamProgressBarVisibility(false);
                mChatView.updateView(chatMessage.chatInfo, false);
            }
        }).execute(fileObject);
    }

    /**
     * Refreshes the participant list view through getParticipantViewData and discards the returned
     * list.
     */
    public void updateParticipantView(){
        getParticipantViewData();
    }

    /**
     * Runs on the upload task's background thread. A target file is prepared only when there is
     * content and the source is SELECT_IMAGE or BROWSE_DOCUMENTS; it goes in saved_images under
     * the external cache dir, named by stream name or else stream id. The path is stored on the
     * message before writing, so the upload reads from it.
     */
    private void saveFile(ChatMessage chatMessage, FileObject fileObject) {
        File file = null;
        String directory = LiveLink.liveLinkCtx.getExternalCacheDir().getAbsolutePath();

        if (((fileObject.bitmap != null) || (fileObject.inputStream != null))
                && ((fileObject.loadedImageFrom == LiveLinkConstants.SELECT_IMAGE) || (fileObject.loadedImageFrom == LiveLinkConstants.BROWSE_DOCUMENTS))) {
            File saveDirectory = new File(directory + "/saved_images");

            if (!saveDirectory.exists())
                saveDirectory.mkdirs();

            if (chatMessage.chatInfo.getStreamName() != null)
                file = new File(saveDirectory, chatMessage.chatInfo.getStreamName());
            else
                file = new File(saveDirectory, chatMessage.chatInfo.getStreamId());
        }

        // A stream takes precedence over a bitmap and is copied in 4096-byte chunks. Both streams
        // are closed in finally, even when a read or write fails, and an IOException is only
        // printed.
        if (fileObject.inputStream != null) {
            try {

                chatMessage.chatInfo.setStreamPath(file.getAbsolutePath());
                file.createNewFile();
                file.setWritable(true, false);
                OutputStream fOutputStream = new FileOutputStream(file);

                try {
                    byte[] buffer = new byte[4096];
                    int bufferLength = 0;

                    while ((bufferLength = fileObject.inputStream.read(buffer)) != -1)
                        fOutputStream.write(buffer, 0, bufferLength);

                    fOutputStream.flush();
                } finally {
                    fOutputStream.close();
                    fileObject.inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (fileObject.bitmap != null && fileObject.loadedImageFrom == LiveLinkConstants.SELECT_IMAGE) {
            chatMessage.chatInfo.setStreamPath(file.getAbsolutePath());

            try {
                FileOutputStream out = new FileOutputStream(file);
                fileObject.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (fileObject.bitmap != null && fileObject.loadedImageFrom == LiveLinkConstants.TAKE_PICTURE) {
            // Camera pictures go to the Pictures folder under the external cache dir instead of
            // saved_images, and that folder must already exist.
            File pictureFile = null;
            String pathFile = LiveLink.liveLinkCtx.getExternalCacheDir() + "/" + Environment.DIRECTORY_PICTURES;

            if (chatMessage.chatInfo.getStreamName() != null)
                pictureFile = new File(pathFile, chatMessage.chatInfo.getStreamName());
            else
                pictureFile = new File(pathFile, chatMessage.chatInfo.getStreamId());

            chatMessage.chatInfo.setStreamPath(pictureFile.getAbsolutePath());

            try {

                FileOutputStream out = new FileOutputStream(pictureFile);
                fileObject.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the suffix from the last dot, dot included. "report.final.pdf" gives ".pdf",
     * "README" gives an empty string, and null gives null.
     */
    private String getFileExtension(String file) {
        String fileName = null;

        if (file == null)
            return null;

        fileName = file;
        int extInd = fileName.lastIndexOf('.');
        String extDes = "";
        if (extInd != -1)
            extDes = fileName.substring(extInd, fileName.length());

        return extDes;
    }

    /**
     * Clears the typing state for others before closing the fragment. It neither fires onChatClose
     * nor disconnects the Session.
     */
    @Override
    public void onCloseBtnClick() {
        sendSignalOnUserTyping(false);
        closeFollowedChatView();
    }

    @Override
    public void uploadCameraFile(Bitmap bitmap, int loadedImageFrom) {

        // A camera upload gets a random UUID as temporary stream id and "<uuid>.jpg" as name, and
        // is shown at once as a SENT message with a progress bar. On success the local path is
        // cleared and the server's stream id and name replace the temporary ones; on failure
        // updateView is called with false.
        FileObject fileObject = new FileObject();
        fileObject.bitmap = bitmap;
        fileObject.loadedImageFrom = loadedImageFrom;

        final UUID streamId = UUID.randomUUID();
        String streamName = streamId.toString() + ".jpg";
        final MessageObject msgObject = getMessageObject(streamId.toString(), streamName);
        msgObject.setStreamProgressBarVisibility(true);
        final ChatMessage chatMessage = new ChatMessage(msgObject, ChatMessage.Type.SENT);
        mChatView.showMessage(chatMessage);
        fileObject.chatMessage = chatMessage;

        new uploadBitmapTask(new LiveLinkCallBackHandler() {

            public void onSuccess(JSONObject response) {

                try {
                    if (Utils.validateImgPattern(response.getString("fileName")))
                        response = createThumbnailUrl(response, msgObject);
                } catch (Exception e) {}

                fireStreamData(response);

                try {
                    msgObject.setStreamPath(null);
                    msgObject.setStreamId(response.getString("streamId"));
                    msgObject.setStreamName(response.getString("fileName"));
                    msgObject.setStreamProgressBarVisibility(false);

                    mChatView.updateView(msgObject, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errors) {
                msgObject.setStreamProgressBarVisibility(false);
                mChatView.updateView(msgObject, false);
            }
        }).execute(fileObject);
    }

    @Override
    public void uploadFileStream(Bitmap bitmap, InputStream inputStream, String fileName, int loadedImageFrom) {
        // An input stream wins when both a stream and a bitmap are given. The message starts with
        // a random UUID as stream id and with the given file name and its extension.
        FileObject fileObject = new FileObject();

        if (inputStream != null)
            fileObject.inputStream = inputStream;
        else if (bitmap != null)
            fileObject.bitmap = bitmap;

        fileObject.loadedImageFrom = loadedImageFrom;
        fileObject.fileName = fileName;

        UUID uuidStream = UUID.randomUUID();
        final MessageObject messageObject = getMessageObject(uuidStream.toString(), null);
        messageObject.setStreamProgressBarVisibility(true);

        if (fileName != null) {
            messageObject.setStreamName(fileName);
            String extension = getFileExtension(fileName);
            messageObject.setStreamExtension(extension);
        }

        final ChatMessage chatMessage = new ChatMessage(messageObject, ChatMessage.Type.SENT);

        mChatView.showMessage(chatMessage);
        fileObject.chatMessage = chatMessage;

        new uploadInputStreamTask(new LiveLinkCallBackHandler() {

            public void onSuccess(JSONObject response) {

                // On success the cached copy is deleted and its path cleared before the reply is
                // relayed.
                if (messageObject.getStreamPath() != null) {
                    File file = new File(messageObject.getStreamPath());

                    if (file != null && file.exists()) {
                        file.delete();
                        messageObject.setStreamPath(null);
                    }
                }

                // The original file name, not the server's, decides whether thumbnail URLs are
                // added.
                if (Utils.validateImgPattern(fileObject.fileName))
                    response = createThumbnailUrl(response, messageObject);

                fireStreamData(response);

                try {
                    messageObject.setStreamId(response.getString("streamId"));
                    messageObject.setStreamName(response.getString("fileName"));
                    messageObject.setStreamProgressBarVisibility(false);

                    mChatView.updateView(messageObject, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errors) {
                messageObject.setStreamProgressBarVisibility(false);
                mChatView.updateView(messageObject, false);
            }
        }).execute(fileObject);
    }

    /**
     * Saves the bitmap unless retrying, then uploads the saved path, both on the background
     * thread. The callback goes straight to uploadFile, so the thread it runs on is up to the
     * service.
     */
    private class uploadBitmapTask extends AsyncTask<FileObject, Void, Void> {
        private LiveLinkCallBackHandler callback;

        uploadBitmapTask(LiveLinkCallBackHandler serviceCallback) {
            super();
            callback = serviceCallback;
        }

        @Override
        protected Void doInBackground(FileObject... params) {
            FileObject fileObject = params[0];
            Bitmap bitmap = fileObject.bitmap;

            if (!fileObject.isRetry)
                saveFile(fileObject.chatMessage, fileObject);

            mChatConfigObject.liveLinkService.uploadFile(fileObject.chatMessage.chatInfo.getStreamPath(), callback);
            return null;
        }
    }

    /**
     * Same flow as uploadBitmapTask, used for streams and documents and also by actionRetry.
     */
    private class uploadInputStreamTask extends AsyncTask<FileObject, Void, Void> {
        private LiveLinkCallBackHandler callback;

        public uploadInputStreamTask(LiveLinkCallBackHandler serviceCallback) {
            super();
            callback = serviceCallback;
        }

        @Override
        protected Void doInBackground(FileObject... params) {
            FileObject fileObject = params[0];

            if (!fileObject.isRetry)
                saveFile(fileObject.chatMessage, fileObject);

            mChatConfigObject.liveLinkService.uploadFile(fileObject.chatMessage.chatInfo.getStreamPath(), callback);

            return null;
        }
    }

    /**
     * Carries one upload through its task: the bitmap or inputStream, the source constant that
     * saveFile checks (SELECT_IMAGE, BROWSE_DOCUMENTS or TAKE_PICTURE), the optimistic message
     * whose path gets set, and isRetry to skip saving.
     */
    private class FileObject {
        public Bitmap bitmap;
        public InputStream inputStream;
        public int loadedImageFrom;
        public ChatMessage chatMessage;
        public boolean isRetry;
        public String fileName;
    }

    /**
     * Pairs a downloaded stream with its message for DownloadFileAsyncTask.
     */
    public class AttachmentObject {
        public ChatMessage chatMessage;
        public InputStream inputStream;
    }

    /**
     * Template for an outgoing attachment: FILEUPLOAD type, upload in progress, stamped with the
     * current time. A null name gives a null extension.
     */
    private MessageObject getMessageObject(String streamId, String fileName) {
        MessageObject object = new MessageObject();
        object.setType(LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue());
        object.setStreamId(streamId);
        object.setStreamName(fileName);
        object.setStreamUploadedInProgress(true);
        object.setTimestamp(System.currentTimeMillis());

        String extension = getFileExtension(fileName);
        object.setStreamExtension(extension);

        return object;
    }

    @Override
    public void onTaskCompleted(ChatMessage chatMessage) {
        // Same cleanup as the callback in actionDownload: both progress indicators are cleared
        // whatever the message type.
        chatMessage.chatInfo.setSCaptureProBarVis(false);
        chatMessage.chatInfo.setStreamProgressBarVisibility(false);
        mChatView.updateView(chatMessage.chatInfo);
    }

    private void createMsgObjForChatMsg(MessageObject msgObject, JSONObject jsonObject)
    {
        // Copies text when present and sets notificationType to -1 for plain messages; any error
        // is swallowed.
        try {
            if (jsonObject.has("text"))
                msgObject.setMessage(jsonObject.getString("text"));

            msgObject.setNotificationType(-1);
        } catch (Exception e) {
        }
    }

    private void createMsgObjForFileUpload(MessageObject msgObject, JSONObject jsonObject)
    {
        // Dashes are stripped from the stream id for the URL path, so "ab-12" becomes "ab12".
        // Suffix /3 builds the thumbnail and /1 the quick view, and only the thumbnail gets the
        // zone's sessionid query. An exception stops filling but keeps the fields already set.
        try {
            msgObject.setStreamId(jsonObject.getString("streamId"));

            String originalId = jsonObject.getString("streamId");
            String uniqueId=  originalId.replaceAll("-", "");

            String thumbnailUrl = Configuration.getActiveZoneInfo().getUrl() + "Enterprisedesktop/LiveLink/Thumbnail/" + uniqueId + "/3";
            String contentQuickViewUrl = Configuration.getActiveZoneInfo().getUrl() + "Enterprisedesktop/LiveLink/Thumbnail/" + uniqueId + "/1";

            String fileName = jsonObject.getString("fileName");
            msgObject.setStreamName(fileName);
            msgObject.setThumbnailUrl(thumbnailUrl + "?sessionid=" + Configuration.getActiveZoneInfo().getSessionId());
            msgObject.setContentQuickView(contentQuickViewUrl);

            if (jsonObject.has("size"))
                msgObject.setSize(jsonObject.getString("size"));

            String extension = getFileExtension(fileName);
            msgObject.setStreamExtension(extension);
        } catch (Exception e) {
        }
    }

    private void createMsgObjForScreenCapture(MessageObject msgObject, JSONObject jsonObject)
    {
        // The download URL keeps the raw stream id with dashes, while thumbnail and quick view use
        // the stripped id and get no sessionid query here. Size and extension are not set for
        // screen captures.
        try {
            msgObject.setStreamId(jsonObject.getString("streamId"));
            msgObject.setStreamName(jsonObject.getString("fileName"));

            String originalId = jsonObject.getString("streamId");
            String uniqueId=  originalId.replaceAll("-", "");

            String downloadUrl = Configuration.getActiveZoneInfo().getUrl() + "Enterprisedesktop/LiveLink/DownloadContent?contentId=" + jsonObject.getString("streamId");
            String contentQuickViewUrl = Configuration.getActiveZoneInfo().getUrl() + "Enterprisedesktop/LiveLink/Thumbnail/" + uniqueId + "/1";
            String thumbnailUrl = Configuration.getActiveZoneInfo().getUrl() + "Enterprisedesktop/LiveLink/Thumbnail/" + uniqueId + "/3";

            msgObject.setDownloadUrl(downloadUrl);
            msgObject.setContentQuickView(contentQuickViewUrl);
            msgObject.setThumbnailUrl(thumbnailUrl);

        } catch (Exception e) {
        }
    }

    private void createMsgObjForNotification(String displayName, MessageObject msgObject, JSONObject jsonObject)
    {
        // Text is prefixed with "You" when displayName equals the logged-in user's first and last
        // name, ignoring case; otherwise it is prefixed with displayName, so an empty name leaves
        // only a leading space. sessionType is read only for START notifications.
        try {
            if (jsonObject.has("text")) {

                String userName = Configuration.getLoggedInUserInfo().getFirstName() + " " + Configuration.getLoggedInUserInfo().getLastName();

                if(userName.equalsIgnoreCase(displayName))
                    msgObject.setMessage("You " + jsonObject.getString("text"));
                else
                    msgObject.setMessage(displayName + ' ' + jsonObject.getString("text"));
            }

            if(jsonObject.has("notificationType"))
            {
                int notifiType = jsonObject.getInt("notificationType");
                msgObject.setNotificationType(notifiType);

                if(notifiType == LiveLinkConstants.NotificationType.START.getValue() && jsonObject.has("sessionType")){
                    msgObject.setSessionType(jsonObject.getInt("sessionType"));
                }
            }
        } catch (Exception e) {
        }
    }

    private JSONObject createThumbnailUrl(JSONObject response, MessageObject msgObject) {

        // Mutates and returns the same reply. It adds downloadUrl, thumbnail and contentQuickView
        // keys without a sessionid, which fireStreamData then relays and persists. The local
        // message gets the size and both view URLs with the zone's sessionid appended.
        try {
            ZoneInfo zoneInfo = Configuration.getActiveZoneInfo();
            String downloadUrl = zoneInfo.getUrl() + "EnterpriseDesktop/LiveLink/DownloadContent?contentId=" + response.getString("streamId");
            String thumbnailUrl = zoneInfo.getUrl() + "EnterpriseDesktop/LiveLink/Thumbnail/" + response.getString("streamId").replaceAll("-", "") + "/3";
            String contentQuickViewUrl = zoneInfo.getUrl() + "EnterpriseDesktop/LiveLink/Thumbnail/" + response.getString("streamId").replaceAll("-", "") + "/1";

            response.put("downloadUrl", downloadUrl);
            response.put("thumbnail", thumbnailUrl);
            response.put("contentQuickView", contentQuickViewUrl);

            msgObject.setSize(response.getString("size"));
            msgObject.setThumbnailUrl(thumbnailUrl + "?sessionid=" + Configuration.getActiveZoneInfo().getSessionId());
            msgObject.setContentQuickView(contentQuickViewUrl + "?sessionid=" + Configuration.getActiveZoneInfo().getSessionId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    private void fireStreamData(JSONObject result) {

        // The relay depends on the view's session type: CALL sends a FILE_UPLOAD signal, and
        // MESSAGE fires a chat notification with the reply as its text. The row is persisted as
        // FILEUPLOAD in every case, including other session types.
        if(mChatView.getSessionType() == LiveLinkSessionInfo.Types.CALL.getValue()){
            fireSignalMessage(LiveLinkConstants.SignalTypes.FILE_UPLOAD,result);
        }else if(mChatView.getSessionType() == LiveLinkSessionInfo.Types.MESSAGE.getValue()){
            JSONObject params = LiveLink.getInstance().getChatNotificationJS(mChatConfigObject.mSessionId, result.toString(), LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue(), LiveLinkConstants.NotificationType.CREATE.getValue());

            mChatConfigObject.liveLinkService.fireChatNotification(params, mChatConfigObject.liveLinkDataSource);
        }
        mChatConfigObject.liveLinkService.createChatMessage(result, mChatConfigObject.mSessionId, LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue(),null);
    }

    /**
     * Handles signals on the chat Session of any type. The outer JSON's data string is parsed
     * again and handed to onUserTypingSignalReceived; bad JSON is only logged.
     */
    private Session.SignalListener otSessionSignalListener = new Session.SignalListener() {
        @Override
        public void onSignalReceived(Session session, String type, String data, Connection connection) {

            if (data != null) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONObject signalJSObj = new JSONObject(jsonObject.getString("data"));
                    onUserTypingSignalReceived(signalJSObj);
                } catch (JSONException e) {
                    Log.d(TAG,e.getMessage());
                }
            }
        }
    };

    private void setChatSessionSignalListener(){
        // Requests a token with the zone's API key. On success it builds a Session for the same
        // session id, attaches the typing listener and connects. A failed request leaves
        // mChatSession null, so typing signals are then never sent.
        mChatConfigObject.liveLinkService.getSessionTokenId(mChatConfigObject.getSessionId(), Configuration.getActiveZoneInfo().getApiKey(), new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    chatTokenId = response.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mChatSession = new Session.Builder(LiveLink.liveLinkCtx, Configuration.getActiveZoneInfo().getApiKey(), mChatConfigObject.getSessionId()).build();
                mChatSession.setSignalListener(otSessionSignalListener);
                mChatSession.connect(chatTokenId);
            }

            @Override
            public void onFailed(String errors) {

            }
        });
    }

    /**
     * Only moves the start of the token request off the calling thread; the reply still arrives
     * through the service callback.
     */
    private class SetChatSessionSignalListener extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... strings) {
            setChatSessionSignalListener();
            return null;
        }
    }
}
