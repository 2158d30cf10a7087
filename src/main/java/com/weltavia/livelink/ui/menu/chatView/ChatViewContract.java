package com.weltavia.livelink.ui.menu.chatView;

import android.content.Intent;
import android.graphics.Bitmap;

import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.ui.base.BasePresenter;
import com.weltavia.livelink.ui.base.BaseView;
import com.weltavia.livelink.ui.menu.chatView.models.ChatMessage;
import com.weltavia.livelink.ui.menu.chatView.models.MessageObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Pairs the chat screen's View and Presenter interfaces. The View is public. The Presenter has no
 * modifier, so it is visible only inside this package.
 */
public class ChatViewContract {

  @SuppressWarnings("EmptyMethod")
  public interface View extends BaseView<Presenter> {

    void showErrorDialog(String error);

    void setRefreshViewCompleted();

    /**
     * Overloaded by showMessage(ChatMessage). A bare showMessage(null) call is ambiguous and will
     * not compile without a cast.
     */
    void showMessage(ArrayList<com.weltavia.livelink.ui.menu.chatView.models.ChatMessage> chatHashMaps);

    /**
     * Takes the same element type as showMessage(ArrayList). Which list belongs to the initial
     * load is decided by the caller, not by the type.
     */
    void showInitMessage(ArrayList<com.weltavia.livelink.ui.menu.chatView.models.ChatMessage> chatHashMaps);

    void showParticipants(ArrayList<com.weltavia.livelink.ui.menu.chatView.models.ChatMessage> chatHashMaps);

    /**
     * Takes participant records, not chat messages, unlike showParticipants.
     */
    void showParticipantsListView(ArrayList<RTCParticipantInfo> chatHashMaps);

    void updateHeaderView();

    void updateParticipantsListView();

    /**
     * Overloaded by updateView(MessageObject, boolean). Implementations must handle both, since
     * callers may use either form.
     */
    void updateView(MessageObject item);

    /**
     * Show menu item on chat view toolbar
     */
    void showMenuSheet();

    /**
     * Hide menu item on chat view toolbar
     */
    void hideMenuSheet();

    /**
     * Hide camera, doc...etc icon when clicked on menu item
     */
    void hideAttachmentPannel();

    /**
     * Show camera, doc...etc icon when clicked on menu item
     */
    void showAttachmentView();

    /**
     * Checks for a current visibility of chat view
     *
     * @return True if it is visible false otherwise
     */
    public boolean isChatViewVisible();

    /**
     * Show message on view after it is being sent to API
     *
     * @param chatMessage HashMap receivedIn Message
     */
    void showMessage(com.weltavia.livelink.ui.menu.chatView.models.ChatMessage chatMessage);

    /**
     * enable chat view
     */
    void enableChatView();

    /**
     * update chat view
     */
    void updateChatView();

    /**
     * Method to update view  if Session is not LIVE
     */
    void updateChatViewSessionLive();


    /**
     * Get type of chat passed.
     *
     * @return Integer chatType
     */
    public int getSessionType();


    void showQuickViewDialog(com.weltavia.livelink.ui.menu.chatView.models.ChatMessage chatHashMap);

    /**
     * Display the number of participants in toolbar subtitle
     *
     * @param count list of participant
     */
    void showGroupCount(String count);

    /**
     * To hide Group Count in toolbar subtitle
     */
    void hideGroupCount();

    /**
     * To display the group name as it is in toolbar
     *
     * @param groupName Group Name
     */
    void showGroupName(String groupName);

    /**
     * To open Rename dialog on Full name Click
     *
     * @param groupName Group Name
     */
    void showGroupRenameDialog(String groupName, String nickName);

    /**
     * Get a Latest Group Message
     *
     * @param type sessionType
     * @return group Message
     */
    String getGroupMessage(String type);

    /**
     * Pick up the file from activity for attachment on on activity result
     *
     * @param requestCode int from activity
     * @param resultCode  int from activity
     * @param data        Intent from activity
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Participant name to be displayed
     *
     * @param userNames String list of participants
     */
    void setParticipantName(List<String> userNames);

    /**
     * Callback to update messageview data
     */
    void updateView(MessageObject messageObject, boolean isWindowFocused);

  }



  /**
   * Package-private, so any implementation must live in this package.
   */
  interface Presenter extends BasePresenter {
    /**
     * Receives one chat item, in the same form the list adapter passes to its action callbacks.
     */
    void actionDownload(ChatMessage chatMessage);
    void actionOpenSketch(ChatMessage chatMessage);

    /**
     * Takes the whole message, not an id, so the presenter can read its stored upload details
     * again.
     */
    void actionRetry(ChatMessage chatMessage);


    void hideSheet();

    /**
     * add new participants
     */
    void addParticipant();

    /**
     * Method called from create Chat Activity
     *
     * @param data message
     */
    void createMessage(com.weltavia.livelink.ui.menu.chatView.models.ChatMessage data);

    /**
     * Takes no arguments and returns nothing. Any loaded history must come back through the View's
     * list methods.
     */
    void getOldChatAllActivity();
    /**
     * Method called from create Chat Activity and send notification and chat message to socket server
     */
    void fireChatMessage(String data);

    /**
     * Send when a session Created
     *
     * @param message   messag elive time to sent
     * @param timestamp timestamp for Message
     */
    void fireOnSessionCreateMessage(String message, int timestamp);

    /**
     * Live Link video
     */
    void onClickLiveLinkVedio();

    /**
     * Upload captured image file
     *
     * @param bitmap captured image
     * @param loadedImageFrom request code the image came from
     */
    void uploadCameraFile(Bitmap bitmap, int loadedImageFrom);
    /**
     * Takes a bitmap, a stream and a file name together, so one call carries everything needed for
     * an upload.
     */
    void uploadFileStream(Bitmap imageBitMap, InputStream file, String fileName,int loadedImageFrom);

    /**
     * Callback to catch the particpantList
     *
     * @return partcipantList Array
     */
    ArrayList<RTCParticipantInfo> getParticipantViewData();



    /**
     * Disable chat view when session expires or ended
     */
    void disableChatView();


    /**
     * To show Chat view
     */
    void showChatView();

    /**
     * Method will call onBackButton Pressed
     */
    void onBackButtonPressed();

    /**
     * Kept apart from onBackButtonPressed so the close button and the system back key can act
     * differently.
     */
    void onCloseBtnClick();

    /**
     * After creation of session
     * Will Call showChatView()
     * and set chat group Name if not present or null
     */
    void enabledChatView();

    /**
     * Set the Chat Group Name coming form Server else raise error
     */
    void setChatGroupName();

    /**
     * To Create/Update a Group name
     *
     * @param groupName GroupName
     */
    void updateOrCreateGroupName(String groupName);

    /**
     * Show Rename dialog
     *
     * @param groupName Group Name
     */
    void showGroupRenameDialog(String groupName);

    /**
     * Send signal on User Typing in Chat View Will use Socket Server for sending signal
     *
     * @param isTyping Boolean parameter used to handle onTextChange on ChatUI
     */
    void sendSignalOnUserTyping(boolean isTyping);

    /**
     * Method Will get executed on Signal Received from socket when User is Typing in chat.
     * Will accept JSONObject and perform on parsing.
     *
     * @param data JSONObject Received from socket server containing data
     */
    void onUserTypingSignalReceived(JSONObject data);
    void updateChatView();
    void clickOnDownloadIcon(ChatMessage chatMessage);
  }

}
