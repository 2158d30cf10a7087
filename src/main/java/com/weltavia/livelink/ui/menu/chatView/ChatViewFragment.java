/*
 * Keeps every piece of screen state in fields and repaints the whole screen from them in
 * applyState, so presenter calls that arrive before onCreateView, or on a background thread
 * through runOnUi, are not lost. onCreate reads the arguments, onCreateView finds and wires the
 * views, and onViewCreated paints the kept state and, once per instance, asks the presenter for
 * the history, header and participants. User actions flow the other way: clicks, the typing
 * watcher, the scroll-to-top listener and picked attachments call the presenter, which answers
 * through the ChatViewContract.View methods. Attachments are launched from the activity and come
 * back through onActivityResult as a camera bitmap or a content stream.
 */
package com.weltavia.livelink.ui.menu.chatView;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltavia.livelink.Configuration;
import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.livelink.ui.menu.chatView.adapters.ChatViewListAdapter;
import com.weltavia.livelink.ui.menu.chatView.models.ChatMessage;
import com.weltavia.livelink.ui.menu.chatView.models.MessageObject;
import com.weltavia.livelink.ui.menu.chatView.views.ViewBuilder;
import com.weltavia.livelink.utils.Utils;
import com.weltavia.livelink.utils.imageutils.ImageUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen, for a call's chat and for a message session. It lists the messages, older
 * pages loading when the list is scrolled to the top, takes new text and attachments (camera,
 * picture, document) and shows the group name or the participants' names in its header; on
 * tablets the participants, the typing ones first, are listed beside it.
 * <p>
 * Shown through the platform FragmentManager, where ChatViewPresenter.closeFollowedChatView looks
 * it up by TAG to remove it. The presenter is set right after show(), before the view exists, and
 * may call in at any time and from any thread, so the calls keep their state in this fragment and
 * reach the views on the UI thread once they exist.
 */
public class ChatViewFragment extends DialogFragment implements ChatViewContract.View,
        ChatViewListAdapter.MyActionCallback {

    public static final String TAG = ChatViewFragment.class.getSimpleName();

    /**
     * Keys read from the arguments Bundle in onCreate; when a key is missing, the field keeps its
     * default (CALL, not a new session).
     */
    private static final String ARG_SESSION_TYPE = "liveLinkSessionType";
    private static final String ARG_CHAT_TYPE = "liveLinkChatType";
    private static final String ARG_NEW_SESSION = "isNewSession";

    /**
     * LiveLinkSessionInfo.Types value from the arguments: CALL for a call's chat, MESSAGE for a
     * message session.
     */
    public int liveLinkSessionType = LiveLinkSessionInfo.Types.CALL.getValue();
    /**
     * When true, onViewCreated fires the session-start message once, on the first view creation
     * that has a presenter.
     */
    private boolean mIsNewSession;

    /**
     * Set by setPresenter and null until then; the scroll listener, the typing watcher and
     * onActivityResult test for null before using it.
     */
    private ChatViewContract.Presenter mPresenter;
    /**
     * Bound to the main looper, so runOnUi can post view work from any thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by getChatAdapter, because presenter calls can add messages before
     * onCreateView has run.
     */
    private ChatViewListAdapter mChatAdapter;
    /**
     * Created with the fragment, so participant data that arrives before the view exists is
     * already stored when the list is attached.
     */
    private final ParticipantsAdapter mParticipantsAdapter = new ParticipantsAdapter();

    private ImageButton mBackButton;
    private TextView mGroupNameView;
    private TextView mGroupCountView;
    private ImageButton mAddParticipantButton;
    private ImageButton mVideoCallButton;
    private ListView mMessageListView;
    private ProgressBar mLoadOlderProgress;
    private RecyclerView mParticipantsView;
    private LinearLayout mAttachmentView;
    private EditText mMessageInput;
    private ImageButton mSendButton;

    /**
     * Header and panel state, written by the presenter calls and copied into the views by
     * applyState; it survives view rebuilds because the instance is retained.
     */
    private String mGroupName;
    /**
     * Starts empty so the header shows no text until setParticipantName fills it.
     */
    private String mParticipantNames = "";
    private String mGroupCount;
    /**
     * True by default, but applyState shows the menu buttons only in message sessions.
     */
    private boolean mMenuVisible = true;
    private boolean mAttachmentsVisible;
    private boolean mInputEnabled = true;
    /**
     * Blocks a new page request until showMessage, showInitMessage or setRefreshViewCompleted
     * clears it, and drives the progress bar.
     */
    private boolean mLoadingOlder;
    /**
     * The typing state last signalled, so only transitions are sent.
     */
    private boolean mIsTyping;
    /**
     * Makes the initial presenter requests run once per instance, even when the retained
     * fragment's view is created again after a configuration change.
     */
    private boolean mStarted;

    public static String getTAG() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across a configuration change, since the presenter holds this instance.
        setRetainInstance(true);
        // Not cancelable, so neither the back key nor an outside touch dismisses the dialog by
        // itself; back is handled by the key listener set in onStart.
        setCancelable(false);
        // Drawn with a light device theme and no title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        Bundle args = getArguments();
        if (args != null) {
            // The current field value is the fallback, so a missing key leaves CALL.
            liveLinkSessionType = args.getInt(ARG_SESSION_TYPE, liveLinkSessionType);
            mIsNewSession = args.getBoolean(ARG_NEW_SESSION, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chat_view, container, false);

        mBackButton = root.findViewById(R.id.ib_back_option);
        mGroupNameView = root.findViewById(R.id.group_name);
        mGroupCountView = root.findViewById(R.id.tv_group_count);
        mAddParticipantButton = root.findViewById(R.id.ib_addparticipants_option);
        mVideoCallButton = root.findViewById(R.id.ib_video_call_option);
        mMessageListView = root.findViewById(R.id.lv_chat_messages);
        mLoadOlderProgress = root.findViewById(R.id.pb_load_older);
        mParticipantsView = root.findViewById(R.id.rv_participants);
        mAttachmentView = root.findViewById(R.id.ll_attachment_view);
        ImageButton cameraButton = root.findViewById(R.id.ib_attach_camera);
        ImageButton galleryButton = root.findViewById(R.id.ib_attach_gallery);
        ImageButton documentButton = root.findViewById(R.id.ib_attach_document);
        mMessageInput = root.findViewById(R.id.et_chat_message);
        mSendButton = root.findViewById(R.id.ib_send_message);

        mBackButton.setOnClickListener(v -> closeChat());
        // Passes the current mGroupName, which is null while the header shows participant names;
        // getGroupMessage then picks the create title.
        mGroupNameView.setOnClickListener(v -> mPresenter.showGroupRenameDialog(mGroupName));
        mAddParticipantButton.setOnClickListener(v -> mPresenter.addParticipant());
        mVideoCallButton.setOnClickListener(v -> mPresenter.onClickLiveLinkVedio());
        cameraButton.setOnClickListener(v -> takePicture());
        galleryButton.setOnClickListener(v -> pickContent("image/*", LiveLinkConstants.SELECT_IMAGE));
        documentButton.setOnClickListener(v -> pickContent("*/*", LiveLinkConstants.BROWSE_DOCUMENTS));
        mSendButton.setOnClickListener(v -> sendMessage());
        mMessageInput.addTextChangedListener(mTypingWatcher);

        mMessageListView.setAdapter(getChatAdapter());
        // With normal transcript mode the list follows new rows to the bottom only when the last
        // row is already visible, so reading older messages is not interrupted.
        mMessageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        mMessageListView.setOnScrollListener(mLoadOlderListener);

        mParticipantsView.setLayoutManager(new LinearLayoutManager(root.getContext()));
        mParticipantsView.setAdapter(mParticipantsAdapter);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paints state received before the view existed, such as a group name set right after
        // show().
        applyState();
        // Without a presenter, mStarted stays false, so a later view creation with a presenter
        // still runs the initial requests.
        if (mStarted || mPresenter == null)
            return;
        mStarted = true;
        // Loads the history (or, in a live call, enables the chat), then the header and, on
        // tablets, the participants list.
        mPresenter.updateChatView();
        mPresenter.setChatGroupName();
        mPresenter.getParticipantViewData();
        // A new message session announces itself; its history is loaded once that message is
        // stored.
        if (mIsNewSession)
            mPresenter.fireOnSessionCreateMessage(getString(R.string.start_msg),
                    (int) (System.currentTimeMillis() / 1000));
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog; then neither the soft
        // input mode nor the key listener is set.
        if (getDialog() == null)
            return;
        // The window resizes when the keyboard opens, so the input row stays above it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The back key closes the chat the same way as the header's back button.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK)
                    return false;
                // Only the key release closes the chat, but both press and release return true, so
                // the dialog's own back handling never runs as well.
                if (event.getAction() == KeyEvent.ACTION_UP)
                    closeChat();
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // A retained dialog fragment would otherwise dismiss itself when its view is rebuilt.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * MESSAGE sessions go back through onBackButtonPressed; any other type, including CALL, closes
     * through onCloseBtnClick.
     */
    private void closeChat() {
        if (liveLinkSessionType == LiveLinkSessionInfo.Types.MESSAGE.getValue())
            mPresenter.onBackButtonPressed();
        else
            mPresenter.onCloseBtnClick();
    }

    private Context getViewContext() {
        // Falls back to LiveLink.liveLinkCtx when detached, so presenter calls arriving while no
        // activity is attached still have a context for strings and dialogs.
        return getActivity() != null ? getActivity() : LiveLink.liveLinkCtx;
    }

    private ChatViewListAdapter getChatAdapter() {
        if (mChatAdapter == null)
            mChatAdapter = new ChatViewListAdapter(this, getViewContext(), new ViewBuilder());
        return mChatAdapter;
    }

    private void runOnUi(Runnable runnable) {
        // On the main thread the work runs at once, in the caller's order; from any other thread
        // it is posted and runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mUiHandler.post(runnable);
    }

    /**
     * Puts the kept state into the views; does nothing before they exist.
     */
    private void applyState() {
        // All views are assigned together in onCreateView, so this one null check stands for all
        // of them.
        if (mGroupNameView == null)
            return;
        // A group name takes precedence; without one, the joined participant names are shown.
        mGroupNameView.setText(mGroupName != null ? mGroupName : mParticipantNames);
        mGroupCountView.setText(mGroupCount);
        // The count appears only without a group name: name null and count "3" shows it, while a
        // set name hides it whatever the count is.
        mGroupCountView.setVisibility(mGroupName == null && mGroupCount != null ? View.VISIBLE : View.GONE);

        // Adding people and starting a video call belong to message sessions only.
        int menuVisibility = mMenuVisible && liveLinkSessionType == LiveLinkSessionInfo.Types.MESSAGE.getValue()
                ? View.VISIBLE : View.GONE;
        mAddParticipantButton.setVisibility(menuVisibility);
        mVideoCallButton.setVisibility(menuVisibility);

        // Needs both flags, so updateChatView hides the attachments without clearing
        // mAttachmentsVisible, and enabling input brings them back.
        mAttachmentView.setVisibility(mAttachmentsVisible && mInputEnabled ? View.VISIBLE : View.GONE);
        mMessageInput.setEnabled(mInputEnabled);
        mSendButton.setEnabled(mInputEnabled);
        mLoadOlderProgress.setVisibility(mLoadingOlder ? View.VISIBLE : View.GONE);
        // The participants column shows only on tablets and only once the adapter has at least one
        // row.
        mParticipantsView.setVisibility(Utils.isTablet() && mParticipantsAdapter.getItemCount() > 0
                ? View.VISIBLE : View.GONE);
    }

    private final AbsListView.OnScrollListener mLoadOlderListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // One page per scroll that comes to rest at the very top.
            if (scrollState != SCROLL_STATE_IDLE || mLoadingOlder || mPresenter == null)
                return;
            // The first row must be at position 0 with its top edge at or below the top padding,
            // so a list scrolled only part of the way up does not trigger a load.
            if (view.getFirstVisiblePosition() == 0 && view.getChildCount() > 0
                    && view.getChildAt(0).getTop() >= view.getPaddingTop()) {
                // The flag is raised and the progress bar shown before the request, so a second
                // idle event cannot ask for the same page.
                mLoadingOlder = true;
                applyState();
                mPresenter.getOldChatAllActivity();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private final TextWatcher mTypingWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only changes between empty and not empty are signalled.
            boolean typing = s.length() > 0;
            // Typing "h" then "hi" sends one true, and clearing the field sends one false; a
            // change made before the presenter is set is not recorded, so it is signalled on the
            // next edit.
            if (typing != mIsTyping && mPresenter != null) {
                mIsTyping = typing;
                mPresenter.sendSignalOnUserTyping(typing);
            }
        }
    };

    private void sendMessage() {
        String text = mMessageInput.getText().toString().trim();
        // Whitespace-only input is ignored, since trimming leaves an empty string.
        if (text.isEmpty())
            return;

        // The presenter only sends; the sender's own message is shown here, since its echo from
        // the session is ignored.
        MessageObject messageObject = new MessageObject();
        messageObject.setType(LiveLinkConstants.ChatTypes.MESSAGE.getValue());
        messageObject.setNotificationType(-1);
        messageObject.setMessage(text);
        messageObject.setTimestamp(System.currentTimeMillis());
        messageObject.setCreatedBy(Configuration.getLoggedInUserInfo().getUniqueId());
        messageObject.setAvt_name(Configuration.getLoggedInUserInfo().getFirstName() + " "
                + Configuration.getLoggedInUserInfo().getLastName());
        // Added to the list before sending, so the user's own text appears at once.
        showMessage(new ChatMessage(messageObject, ChatMessage.Type.SENT));

        mPresenter.fireChatMessage(text);
        // Clearing the field runs the typing watcher with an empty text, which signals that typing
        // stopped.
        mMessageInput.setText("");
    }

    private void takePicture() {
        Activity activity = getActivity();
        // Without the camera permission, only the explanation is shown and no camera app is
        // launched.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Utils.showNeedPermissionMessage(activity);
            return;
        }
        // No output uri is given, so the camera app returns only a small bitmap in the "data"
        // extra, which onActivityResult reads.
        startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), LiveLinkConstants.TAKE_PICTURE);
    }

    private void pickContent(String mimeType, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        // CATEGORY_OPENABLE asks for content that can be opened as a stream, which
        // onActivityResult needs for openInputStream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startForResult(intent, requestCode);
    }

    /**
     * Started from the activity, which hands these request codes to LiveLink and so back to
     * onActivityResult below.
     */
    private void startForResult(Intent intent, int requestCode) {
        try {
            // A missing app throws ActivityNotFoundException, which is logged and otherwise
            // ignored.
            getActivity().startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No app to handle " + intent.getAction());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, an empty result or a fragment that has no presenter yet drops the
        // result.
        if (resultCode != Activity.RESULT_OK || data == null || mPresenter == null)
            return;

        if (requestCode == LiveLinkConstants.TAKE_PICTURE) {
            Bundle extras = data.getExtras();
            Bitmap bitmap = extras != null ? (Bitmap) extras.get("data") : null;
            if (bitmap != null)
                mPresenter.uploadCameraFile(bitmap, LiveLinkConstants.TAKE_PICTURE);
        } else if (requestCode == LiveLinkConstants.SELECT_IMAGE || requestCode == LiveLinkConstants.BROWSE_DOCUMENTS) {
            Uri uri = data.getData();
            if (uri == null)
                return;
            try {
                // The stream is not closed in this method; closing it is left to the upload it is
                // passed to.
                InputStream inputStream = getViewContext().getContentResolver().openInputStream(uri);
                mPresenter.uploadFileStream(null, inputStream, getDisplayName(uri), requestCode);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "Picked file not readable: " + e.getMessage());
            }
        }
    }

    private String getDisplayName(Uri uri) {
        // The provider's display name is preferred; with no cursor, no row, a null value or a
        // query that throws, the uri's last path segment is used instead.
        try (Cursor cursor = getViewContext().getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
        } catch (RuntimeException e) {
            Log.d(TAG, "No display name for " + uri);
        }
        return uri.getLastPathSegment();
    }

    // ChatViewListAdapter.MyActionCallback

    @Override
    public void onActionPerformed(ChatMessage message) {
        // A tap on a row's action icon is passed on unchanged.
        mPresenter.clickOnDownloadIcon(message);
    }

    @Override
    public void onActionRetryPerformed(ChatMessage message) {
        mPresenter.actionRetry(message);
    }

    // ChatViewContract.View

    @Override
    public void setPresenter(ChatViewContract.Presenter presenter) {
        // Only stores the presenter; the initial requests wait for onViewCreated.
        mPresenter = presenter;
    }

    @Override
    public void showErrorDialog(String error) {
        runOnUi(() -> Utils.showAlert(getViewContext(), error));
    }

    @Override
    public void setRefreshViewCompleted() {
        // Clears the loading flag and hides the progress bar, as when no older page came back.
        runOnUi(() -> {
            mLoadingOlder = false;
            applyState();
        });
    }

    @Override
    public void showMessage(ArrayList<ChatMessage> chatHashMaps) {
        runOnUi(() -> {
            // An older page goes in above; the rows on screen stay where they are.
            int added = chatHashMaps.size();
            // With first visible 0 and 20 older rows added, the selection moves to 20, the row
            // that was on top before.
            int first = mMessageListView != null ? mMessageListView.getFirstVisiblePosition() : 0;
            getChatAdapter().addMessages(chatHashMaps);
            getChatAdapter().notifyDataSetChanged();
            mLoadingOlder = false;
            // Without a list view the rows are still stored in the adapter and appear once the
            // view is created.
            if (mMessageListView != null)
                mMessageListView.setSelection(first + added);
            applyState();
        });
    }

    @Override
    public void showInitMessage(ArrayList<ChatMessage> chatHashMaps) {
        runOnUi(() -> {
            // Replaces the whole list rather than adding to it, then jumps to the newest message.
            getChatAdapter().chatMessages.clear();
            getChatAdapter().addMessages(chatHashMaps);
            getChatAdapter().notifyDataSetChanged();
            mLoadingOlder = false;
            scrollToLast();
            applyState();
        });
    }

    @Override
    public void showMessage(ChatMessage chatMessage) {
        runOnUi(() -> {
            // One message is appended at the end; no header state changes, so applyState is not
            // needed.
            getChatAdapter().addMessage(chatMessage);
            scrollToLast();
        });
    }

    private void scrollToLast() {
        // An empty adapter leaves the selection unchanged.
        if (mMessageListView != null && getChatAdapter().getCount() > 0)
            mMessageListView.setSelection(getChatAdapter().getCount() - 1);
    }

    @Override
    public void showParticipants(ArrayList<ChatMessage> chatHashMaps) {
        runOnUi(() -> {
            // One adapter serves two kinds of data, chat rows here and RTCParticipantInfo entries
            // in showParticipantsListView.
            mParticipantsAdapter.setParticipantsViewData(chatHashMaps);
            applyState();
        });
    }

    @Override
    public void showParticipantsListView(ArrayList<RTCParticipantInfo> chatHashMaps) {
        runOnUi(() -> {
            mParticipantsAdapter.setParticipantsListViewData(chatHashMaps);
            applyState();
        });
    }

    @Override
    public void updateHeaderView() {
        runOnUi(this::applyState);
    }

    @Override
    public void updateParticipantsListView() {
        runOnUi(() -> {
            // Only redraws the rows; applyState then shows or hides the column by its new count.
            mParticipantsAdapter.notifyDataSetChanged();
            applyState();
        });
    }

    @Override
    public void updateView(MessageObject item) {
        // The item is not used; every row is redrawn.
        runOnUi(() -> getChatAdapter().notifyDataSetChanged());
    }

    /**
     * The presenter passes true once an upload is stored and false when it failed; the row then
     * offers download or retry.
     */
    @Override
    public void updateView(MessageObject messageObject, boolean isWindowFocused) {
        runOnUi(() -> {
            // Progress is cleared whatever the outcome, so the row stops showing the upload as
            // running.
            messageObject.setStreamUploadedInProgress(false);
            messageObject.setFileUploadedStatus(isWindowFocused);
            getChatAdapter().notifyDataSetChanged();
        });
    }

    @Override
    public void showMenuSheet() {
        runOnUi(() -> {
            mMenuVisible = true;
            applyState();
        });
    }

    @Override
    public void hideMenuSheet() {
        runOnUi(() -> {
            mMenuVisible = false;
            applyState();
        });
    }

    @Override
    public void hideAttachmentPannel() {
        runOnUi(() -> {
            mAttachmentsVisible = false;
            applyState();
        });
    }

    @Override
    public void showAttachmentView() {
        runOnUi(() -> {
            mAttachmentsVisible = true;
            applyState();
        });
    }

    @Override
    public boolean isChatViewVisible() {
        // Read directly, not through runOnUi, because a value must be returned to the caller.
        return isVisible();
    }

    @Override
    public void enableChatView() {
        runOnUi(() -> {
            mInputEnabled = true;
            // Also sets mAttachmentsVisible, so the attachment bar reappears together with the
            // input.
            mAttachmentsVisible = true;
            applyState();
        });
    }

    /**
     * The chat is read only: no new text or attachments, as when the session has ended or the
     * user was removed.
     */
    @Override
    public void updateChatView() {
        runOnUi(() -> {
            // mAttachmentsVisible is kept as it is, so a later enableChatView or
            // updateChatViewSessionLive shows the bar again.
            mInputEnabled = false;
            applyState();
        });
    }

    /**
     * A call's chat while the call is on: open for text and attachments, with its history.
     */
    @Override
    public void updateChatViewSessionLive() {
        runOnUi(() -> {
            mInputEnabled = true;
            mAttachmentsVisible = true;
            applyState();
            // Requested only after the input is enabled and the state painted; the page comes back
            // through showMessage, which clears the loading state.
            mPresenter.getOldChatAllActivity();
        });
    }

    @Override
    public int getSessionType() {
        return liveLinkSessionType;
    }

    @Override
    public void showQuickViewDialog(ChatMessage chatHashMap) {
        runOnUi(() -> {
            MessageObject info = chatHashMap.chatInfo;
            ImageView imageView = new ImageView(getViewContext());
            imageView.setAdjustViewBounds(true);
            // The quick-view content is preferred; the thumbnail is used only when it is null.
            String url = info.getContentQuickView() != null ? info.getContentQuickView() : info.getThumbnailUrl();
            ImageUtils.loadImage(imageView, "", url);

            new AlertDialog.Builder(getViewContext())
                    .setTitle(info.getStreamName())
                    .setView(imageView)
                    .setPositiveButton(R.string.chat_download, (dialog, which) -> mPresenter.actionDownload(chatHashMap))
                    .setNeutralButton(R.string.chat_open_sketch, (dialog, which) -> mPresenter.actionOpenSketch(chatHashMap))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }

    @Override
    public void showGroupCount(String count) {
        runOnUi(() -> {
            mGroupCount = count;
            applyState();
        });
    }

    @Override
    public void hideGroupCount() {
        runOnUi(() -> {
            mGroupCount = null;
            applyState();
        });
    }

    @Override
    public void showGroupName(String groupName) {
        runOnUi(() -> {
            // A non-null name replaces the participant names in the header and hides the count.
            mGroupName = groupName;
            applyState();
        });
    }

    @Override
    public void showGroupRenameDialog(String groupName, String nickName) {
        runOnUi(() -> {
            EditText nameInput = new EditText(getViewContext());
            nameInput.setSingleLine(true);
            if (groupName != null) {
                nameInput.setText(groupName);
                // The current name is filled in with the cursor at its end; an empty or
                // whitespace-only entry is dropped on OK.
                nameInput.setSelection(groupName.length());
            }
            new AlertDialog.Builder(getViewContext())
                    .setTitle(nickName)
                    .setView(nameInput)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        String newName = nameInput.getText().toString().trim();
                        if (!newName.isEmpty())
                            mPresenter.updateOrCreateGroupName(newName);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }

    /**
     * The title of the rename dialog: naming a group that has no name yet, or renaming it.
     */
    @Override
    public String getGroupMessage(String type) {
        // A null type picks the create title; any other value, even an empty string, picks the
        // rename title.
        return getViewContext().getString(type == null ? R.string.chat_create_group_msg : R.string.chat_rename_group_msg);
    }

    /**
     * Without a group name the header shows the other participants' names and their count.
     */
    @Override
    public void setParticipantName(List<String> userNames) {
        runOnUi(() -> {
            mParticipantNames = TextUtils.join(", ", userNames);
            // Two names come out as "first, second", and the count text is formatted with 2.
            mGroupCount = getViewContext().getString(R.string.chat_participant_count, userNames.size());
            applyState();
        });
    }
}
