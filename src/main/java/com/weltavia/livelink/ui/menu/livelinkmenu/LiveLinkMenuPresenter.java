/*
 * Drives the LiveLink call menu by turning menu taps into media changes, screen projection flows,
 * signals and host messages. Option taps arrive either by list position, which indexes the shared
 * LiveLinkMenuOptions list, or by option enum, and the position path ends by calling the enum
 * path. Both paths change local audio, camera or screen video through the RTC service. Following a
 * participant is kept in the data source and then copied to the RTC service as remote video
 * subscribe and unsubscribe calls, plus follow and unfollow signals. Shared state includes the
 * static menu and moderator-mute flags, isUserMutedHimself and the stored MediaProjection. A
 * server version of 18.6 chooses between the older and newer menu and subscription behaviour.
 */
package com.weltavia.livelink.ui.menu.livelinkmenu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.weltavia.livelink.Configuration;
import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.LiveLinkDataSource;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.livelink.services.livelinkservice.LiveLinkServiceCoordinator;
import com.weltavia.livelink.services.rtcservice.IQOTScreenCapturer;
import com.weltavia.livelink.services.rtcservice.IQRTCServiceInterface;
import com.weltavia.livelink.services.rtcservice.IQScreenCaptureService;
import com.weltavia.livelink.ui.followedviewplayer.FollowedViewPlayerFragment;
import com.weltavia.livelink.ui.followedviewplayer.FollowedViewPlayerPresenter;
import com.weltavia.livelink.ui.menu.chatView.ChatConfig;
import com.weltavia.livelink.ui.menu.chatView.ChatViewFragment;
import com.weltavia.livelink.ui.menu.chatView.ChatViewPresenter;
import com.weltavia.livelink.utils.LiveLinkCallBackHandler;
import com.weltavia.livelink.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter to facilitate LiveLink menu display and options operations.
 */
public class LiveLinkMenuPresenter implements LiveLinkMenuContract.Presenter {
    /**
     * Log tag for the error logs in addParticipant and sendFollowedSignal.
     */
    private static final String TAG = LiveLinkMenuPresenter.class.getSimpleName();

    /**
     * Source of participants, subscription ids, schedule info, RTC config and attendee counts that
     * the methods below read and update.
     */
    private final LiveLinkDataSource mliveLinkDataSource;
    /**
     * RTC service used to query and toggle local audio and video, to swap screen capturers and to
     * subscribe to or unsubscribe from remote video streams.
     */
    private final IQRTCServiceInterface mRTCService;
    /**
     * Outbound channel for signals and host messages, and holder of the attendees-view flag that
     * decides how participant lists are filtered.
     */
    private final LiveLink.LiveLinkEventHandler mLiveLinkEventHandler;
    private final LiveLinkMenuContract.View mliveLinkMenuView;
    /**
     * Coordinator used here for the captured-image upload and the meeting-link lookup, and passed
     * on to the chat and player presenters.
     */
    private final LiveLinkServiceCoordinator mLiveLinkService;
    /**
     * Singleton options list shared with the view; the positions received in onOptionItemSelected
     * and enableVedioIconCallInitiated index into it.
     */
    private final LiveLinkMenuOptions mLiveLinkMenuOptions;
    /**
     * Static flag read by the moderator mute and unmute handlers: the menu options view is
     * refreshed only while this is false.
     */
    public static boolean showLiveLinkMenu = true;
    private FrameLayout mLiveLinkContainer;
    /**
     * Set only by the position-based screen share path; recreateVirtualDisplay acts only while it
     * is non-null.
     */
    private MediaProjection mMediaProjection;
    /**
     * Static value sent as the "state" field of the moderator audio signal; this class reads it
     * but never assigns it.
     */
    public static boolean isModeratorMuted = false;
    /**
     * Holds the audio state read just before the last menu audio toggle. It is true when that
     * toggle muted the user, and it then blocks moderatorUnMuteEvent from turning audio back on.
     */
    public boolean isUserMutedHimself = false;
    /**
     * Replaced with a new instance each time updateFollowedVideoView shows the player fragment,
     * and null until then; onParticipantInfoUpdated checks for null before using it.
     */
    public FollowedViewPlayerPresenter mFollowedViewPlayerPresenter;
    /**
     * Replaced each time showChatView opens a chat dialog.
     */
    public ChatViewPresenter mChatViewPresenter;

    /**
     * Stores the collaborators, takes the shared options singleton, and registers itself with the
     * view last, so the view is handed a presenter whose fields are already set.
     */
    public LiveLinkMenuPresenter(LiveLinkDataSource liveLinkDataSource,
                                 IQRTCServiceInterface rtcService,
                                 LiveLinkServiceCoordinator liveLinkService,
                                 LiveLink.LiveLinkEventHandler liveLinkEventHandler,
                                 FrameLayout liveLinkContainer,
                                 LiveLinkMenuContract.View mliveLinkMenuView) {
        this.mliveLinkDataSource = liveLinkDataSource;
        this.mRTCService = rtcService;
        this.mLiveLinkEventHandler = liveLinkEventHandler;
        this.mliveLinkMenuView = mliveLinkMenuView;
        this.mLiveLinkContainer = liveLinkContainer;
        this.mLiveLinkService = liveLinkService;
        mLiveLinkMenuOptions = LiveLinkMenuOptions.getInstance();
        this.mliveLinkMenuView.setPresenter(this);
    }

    @Override
    public void unSubscribeData() {

    }

    @Override
    public void subscribeData() {
        // Example: a server version of 18.5 takes the else branch, which passes the option list
        // and attendee count; 18.6 or higher passes only the participants.
        if (Utils.GetServerVersionAsDouble() >= 18.6) {
            setMenuData(mliveLinkDataSource.getParticipants());
        } else{
            setMenuData(mLiveLinkMenuOptions.getLiveLinkMenuOptions(),
                    mliveLinkDataSource.getParticipants(), mliveLinkDataSource.getAttendeesCount());
        }
    }

    @Override
    public void setMenuData(List<LiveLinkMenuOptions.LiveLinkMenuEntity> menuOptions,
                            List<RTCParticipantInfo> participants,
                            int attendeesCount) {

        // Passes the event handler's attendees-view flag so the sheet knows which participant list
        // to show.
        mliveLinkMenuView.updateMenuSheet(menuOptions, participants, attendeesCount, mLiveLinkEventHandler.mIsVedioAttendeesViewVisible);
    }
    @Override
    public void setMenuData(List<RTCParticipantInfo> participants) {
        mliveLinkMenuView.updateLiveLinkMenu(participants);
    }

    @Override
    public void onOptionItemSelected(int position) {
        // Taps made while not connected are ignored, and no entity state changes.
        if(!LiveLink.IsConnected) {
            return;
        }
        List<LiveLinkMenuOptions.LiveLinkMenuEntity> menuOptions = mLiveLinkMenuOptions.getLiveLinkMenuOptions();
        // The position must be a valid index into the shared options list; otherwise List.get
        // throws IndexOutOfBoundsException.
        LiveLinkMenuOptions.LiveLinkMenuEntity entity = menuOptions.get(position);
        switch ((entity).getOption()) {
            case AUDIO_MUTE:
                // The entity's enabled flag is set to the audio state before the toggle, and then
                // the enum path flips the audio. Example: with audio on the entry becomes enabled
                // and audio is turned off.
                boolean hasAudio = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO,
                        null);
                entity.setEnabled(hasAudio);
                mliveLinkMenuView.updateLiveLinkMenuOptions(menuOptions, position);
                onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.AUDIO_MUTE);
                break;

            case VIDEO:
                boolean hasCameraVideo = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO,
                        LiveLinkConstants.StreamType.CAMERA);
                //disable screen sharing while cam sharing
                menuOptions.get(LiveLinkOptions.fromString("Screen Share").ordinal()).setEnabled(false);
                // The screen-share entry is found by the LiveLinkOptions ordinal and disabled
                // first, so this relies on each ordinal matching that entry's list index. The
                // video entry then shows the state after the toggle: with the camera off it
                // becomes enabled, and the enum path turns the camera on.
                entity.setEnabled(!hasCameraVideo);
                mliveLinkMenuView.updateLiveLinkMenuOptions(menuOptions, position);
                onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.VIDEO);
                break;
            case SCREEN_CAPTURE:
                onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.SCREEN_CAPTURE);
                break;
            case DISCONNECT:
                onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.DISCONNECT);
                // Resetting after the disconnect is sent means the next use of the singleton
                // starts from its default option states.
                mLiveLinkMenuOptions.reset();
                break;
            case SCREEN_SHARE:
                // Screen and audio state are read before any change; the entry is set to the state
                // after the toggle, and the audio flag is passed on so screen sharing keeps the
                // current mic state.
                boolean hasScreenVideo = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO,
                        LiveLinkConstants.StreamType.SCREEN);
                boolean isAudioEnabled = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO,
                        null);

                entity.setEnabled(!hasScreenVideo);
                mliveLinkMenuView.updateLiveLinkMenuOptions(menuOptions, position);
                // When not yet sharing, the view asks for projection permission. A grant builds
                // the projection directly from the result intent, installs a screen-share capturer
                // and publishes screen video; a refusal sets the entry back to disabled.
                if (!hasScreenVideo) {
                    mliveLinkMenuView.getPermissionForScreenCapture(new MediaProjectionCallback() {
                        @Override
                        public void onSuccess(Intent data) {
                            MediaProjectionManager mManager =
                                    (MediaProjectionManager) LiveLink.liveLinkCtx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                            // Stored in the field so that recreateVirtualDisplay can later act on
                            // this capturer.
                            mMediaProjection = mManager.getMediaProjection(Activity.RESULT_OK,
                                    data);
                            mRTCService.setScreenCapturer(new IQOTScreenCapturer(LiveLink.liveLinkCtx,
                                    IQOTScreenCapturer.CaptureMode.SCREEN_SHARE,
                                    LiveLink.getInstance().getMainAppView(),
                                    mMediaProjection,
                                    null));
                            mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN,
                                    isAudioEnabled, true);
                            // Once screen video is on, the video entry is disabled so both sources
                            // are not shown as active.
                            menuOptions.get(LiveLinkOptions.fromString("Video").ordinal()).setEnabled(false);
                        }

                        @Override
                        public void onFailure() {
                            entity.setEnabled(false);
                            mliveLinkMenuView.updateLiveLinkMenuOptions(menuOptions, position);
                        }
                    });
                } else {
                    // Already sharing: screen video is switched off with the audio state kept. No
                    // permission is requested on this branch.
                    mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN,
                            isAudioEnabled, false);
                }
                break;
            case CHAT:
                // Chat opens directly; the entry's enabled state is not changed.
                showChatView();
                break;
            default:
                //Nothing to do
                break;
        }
    }

    @Override
    public void onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions option) {
        // Enum entry point, reached from onOptionItemSelected and used on its own by callers
        // holding an option.
        switch (option) {
            case AUDIO_MUTE:
                // The audio toggle records the prior state and then passes its negation, on
                // whichever stream type is currently published. Example: audio on sets
                // isUserMutedHimself to true and enables audio with false.
                isUserMutedHimself = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO,
                        null);
                mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.AUDIO, mRTCService.getCurrentPublishedStreamType(),
                        !isUserMutedHimself, false);
                break;
            case VIDEO:
                // Any running screen capture service is stopped before the camera toggles, so
                // switching to the camera ends screen capture.
                IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                boolean hasVideo = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO,
                        LiveLinkConstants.StreamType.CAMERA);
                boolean hasAudio = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO,
                        null);
                // Flips the camera while passing the current audio state, so the mic is neither
                // muted nor unmuted by this step.
                mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA,
                        hasAudio, !hasVideo);
                break;

            case SCREEN_SHARE:
                boolean hasScreenVideo = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO,
                        LiveLinkConstants.StreamType.SCREEN);
                boolean isAudioEnabled = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO,
                        null);

                // Starting a share takes two asynchronous steps: permission yields an intent, and
                // the capture service then yields a MediaProjection. Only after both succeed is
                // the capturer installed, screen video enabled and the view marked as sharing. A
                // failure at either step stops the service.
                if (!hasScreenVideo) {
                    mliveLinkMenuView.getPermissionForScreenCapture(new MediaProjectionCallback() {
                        @Override
                        public void onSuccess(Intent data) {
                            IQScreenCaptureService.startScreenCaptureService(LiveLink.liveLinkCtx, data,
                                    new IQScreenCaptureService.MediaProjectionCallback() {
                                        @Override
                                        public void onSuccess(MediaProjection mediaProjection) {
                                            mRTCService.setScreenCapturer(new IQOTScreenCapturer(LiveLink.liveLinkCtx,
                                                    IQOTScreenCapturer.CaptureMode.SCREEN_SHARE,
                                                    LiveLink.getInstance().getMainAppView(),
                                                    mediaProjection,
                                                    null));
                                            mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN,
                                                    isAudioEnabled, true);
                                            mliveLinkMenuView.updateScreenShareOptionView(true);
                                        }

                                        @Override
                                        public void onFailure() {
                                            IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                                        }
                                    });

                        }

                        @Override
                        public void onFailure() {
                            // A permission refusal also resets the view's screen-share indicator
                            // to off.
                            mliveLinkMenuView.updateScreenShareOptionView(false);
                            IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                        }
                    });
                } else {
                    // Stopping a share disables screen video first and then stops the capture
                    // service.
                    mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN,
                            isAudioEnabled, false);
                    IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);

                }

                break;

            case SCREEN_CAPTURE:
                // Still capture chain: permission, then capture service, then one frame as a
                // bitmap, then upload, then a confirmation dialog. Only Yes sends the result; either
                // answer stops the service.
                mliveLinkMenuView.getPermissionForScreenCapture(new MediaProjectionCallback() {
                    @Override
                    public void onSuccess(Intent data) {
                        // The menu is hidden as soon as permission is granted, before the service
                        // starts and before any frame is taken.
                        mliveLinkMenuView.hideLiveLinkMenu();
                        IQScreenCaptureService.startScreenCaptureService(LiveLink.liveLinkCtx, data, new IQScreenCaptureService.MediaProjectionCallback() {
                            @Override
                            public void onSuccess(MediaProjection mediaProjection) {
                                // Receives exactly one of a captured bitmap or an error. A bitmap
                                // is uploaded; an error shows a toast and stops the service.
                                IQOTScreenCapturer.CaptureHandler mCapturerHandler =
                                        new IQOTScreenCapturer.CaptureHandler() {
                                            @Override
                                            public void onSuccess(Bitmap bitmap) {
                                                // The upload result JSON is what is sent with the
                                                // "screenCapture" action if the user confirms in the
                                                // dialog.
                                                new UploadCapturedImageTask(new LiveLinkCallBackHandler() {
                                                    @Override
                                                    public void onSuccess(JSONObject data) {
                                                        new AlertDialog.Builder(LiveLink.liveLinkCtx)
                                                                .setTitle(R.string.screen_capture_title)
                                                                .setMessage(R.string.screen_capture_message)
                                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        mLiveLinkEventHandler.sendMessageForAction("screenCapture", data);
                                                                        IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                                                                    }
                                                                })
                                                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                                                                    }
                                                                })
                                                                .setIcon(R.drawable.livelink_logo)
                                                                .show();
                                                    }

                                                    @Override
                                                    public void onFailed(String error) {
                                                        // An upload failure shows a toast and stops the
                                                        // service, so no capture service is left running
                                                        // after a failed capture.
                                                        Utils.showToast(LiveLink.liveLinkCtx.getString(R.string.screen_capture_progress_message));
                                                        IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);

                                                    }
                                                }, bitmap).execute();
                                            }

                                            @Override
                                            public void onError(Throwable th) {
                                                Utils.showToast(LiveLink.liveLinkCtx.getString(R.string.screen_capture_progress_message));
                                                IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                                            }
                                        };
                                // Capture mode SCREEN_CAPTURE is given the handler, unlike the
                                // screen-share capturers, which are built with a null handler.
                                IQOTScreenCapturer stillCaptureDriver = new IQOTScreenCapturer(LiveLink.liveLinkCtx,
                                        IQOTScreenCapturer.CaptureMode.SCREEN_CAPTURE,
                                        LiveLink.getInstance().getMainAppView(),
                                        mediaProjection,
                                        mCapturerHandler);
                                // Starting the capture triggers the handler above once the frame
                                // or error arrives.
                                stillCaptureDriver.startCapture();
                            }

                            @Override
                            public void onFailure() {
                                IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        // A permission refusal only shows a toast; the service was never started,
                        // so there is nothing to stop.
                        Utils.showToast(LiveLink.liveLinkCtx.getString(R.string.permissions_denied_msg));
                    }
                });

                break;
            case ADD_PARTICIPANTS:
                addParticipant();
                break;

            case DISCONNECT:
                // The "left" notification is sent before disconnecting, while the session is still
                // open to carry it.
                mLiveLinkEventHandler.sendEventSignal(LiveLink.liveLinkCtx.getResources().getString(R.string.left_msg), LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(),
                        LiveLinkConstants.NotificationType.LEFT.getValue(), null);
                mLiveLinkEventHandler.disConnected();
                break;
            case MODERATOR_AUDIO:
                // Sends the static isModeratorMuted value as "state"; a JSONException from put is
                // only printed, and then no signal is sent.
                try {
                    JSONObject modData = new JSONObject();
                    modData.put("state", isModeratorMuted);
                    mLiveLinkEventHandler.sendSignalForAction(LiveLinkConstants.SignalTypes.MODERATOR_ACTION,
                            LiveLinkConstants.ActionType.MODERATOR_MUTE_ACTION, modData);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            case MODERATOR_DISCONNECT:
                // The end-call moderator action carries no payload.
                mLiveLinkEventHandler.sendSignalForAction(LiveLinkConstants.SignalTypes.MODERATOR_ACTION,
                        LiveLinkConstants.ActionType.MODERATOR_END_CALL_ACTION, null);
                break;
            case SESSIONS:
                // SESSIONS sends the host message, then the minimized-state payload, then hides
                // the sheet, in that order.
                mLiveLinkEventHandler.sendMessageForAction("LiveLinkSessions", new JSONObject());
                onLiveLinkMenuMinimized();
                hideSheet();
                break;
            case CHAT:
                showChatView();
                break;
            default: //Nothing to do
                break;
        }
    }

    @Override
    public void onBoltOptionSelected(RTCParticipantInfo entity) {
        // The participant's bolt data is forwarded, stored in the data source, and cleared on the
        // participant by passing null. The sheet is then hidden and the followed view removed. Any
        // exception skips the remaining steps and is only logged.
        try {
            mLiveLinkEventHandler.sendMessageForAction("bolt", entity.getBoltData());
            mliveLinkDataSource.setBoltData(entity.getBoltData());
            mliveLinkDataSource.updateParticipantBoltData(entity.getUserId(), null);
            hideSheet();
            closeFollowedVideoView();
        } catch (Exception e){
            Log.d("Excep in bolt", e.getMessage());
        }
    }

    @Override
    public void toggleMenu(boolean show){
        // Showing goes through the event handler, while hiding goes straight to the view.
        if(show){
            mLiveLinkEventHandler.showMenu();
        } else {
            mliveLinkMenuView.hideLiveLinkMenu();
        }
    }

    @Override
    public void recreateVirtualDisplay() {
        //Restore any screen share virtual display/projection
        if (mRTCService.getScreenCapturer() != null) {
            // The projection field is set only by the position-based screen share path, so a
            // capturer set up through the capture service is not recreated here.
            if (mMediaProjection != null) {
                mRTCService.getScreenCapturer().recreateVirtualDisplay();
            }
        }
    }

    @Override
    public void addParticipant() {
        // Hides the menu and sends a JoinSession message with the session id, the current user id,
        // the participant id array and the schedule info as "agenda". A JSON error is logged and
        // nothing is sent.
        mliveLinkMenuView.hideLiveLinkMenu();
        JSONArray participants = mliveLinkDataSource.getParticipantIdList();
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("sessionId", mliveLinkDataSource.getRTCConfig().getSessionId());
            jobj.put("userId", Configuration.getLoggedInUserInfo().getUniqueId());
            jobj.put("participantIds", participants);
            jobj.put("agenda", mliveLinkDataSource.getScheduleInfo());

            mLiveLinkEventHandler.sendMessageForAction("JoinSession", jobj);
        } catch (JSONException e) {
            Log.e(TAG, "Error adding participant");
        }
    }

    @Override
    public void updateSubscriptionStatus(int index) {
        // The index refers to the data source's participant list; an out-of-range index throws
        // before any subscription work.
        RTCParticipantInfo entity = mliveLinkDataSource.getParticipants().get(index);
        updateSubscriptionStatus(entity);

    }

    @Override
    public void updateSubscriptionStatus(RTCParticipantInfo entity){
        RTCParticipantInfo rtcEntity = entity;

        // The current user's own screen-share stream is never followed, so the method returns with
        // no change.
        if (Utils.isCurrentUser(rtcEntity.getUserId()) &&
                (rtcEntity).getOtStreamInfo() != null && (rtcEntity).getOtStreamInfo().getStreamType() == LiveLinkConstants.StreamType.SCREEN) {
            return;
        }
        // Copies the subscribed ids before any change; the copy is separate, so removeAll below
        // does not touch the data source's list.
        List<String> subscribers = new LinkedList<>(mliveLinkDataSource.getSubscribedParticipantsIds());

        // Below 18.6, tapping a participant follows them when their stream has video and unfollows
        // them otherwise. On 18.6 and later this method leaves that participant's status as the
        // data source already holds it and only reconciles the lists.
        if(Utils.GetServerVersionAsDouble() < 18.6) {
            if (rtcEntity.getOtStreamInfo() != null && rtcEntity.getOtStreamInfo().hasVideo())
                mliveLinkDataSource.subscribeParticipant(rtcEntity.getUserId(), true);
            else {
                mliveLinkDataSource.subscribeParticipant(rtcEntity.getUserId(), false);
            }
        }
        List<String> latestSubs = mliveLinkDataSource.getSubscribedParticipantsIds();
        //find out unsubscribers
        subscribers.removeAll(latestSubs);
        if (subscribers.size() > 0) {
            //Do unsubscription
            for (String uId : subscribers) {
                mliveLinkDataSource.subscribeParticipant(uId, false);
            }
            // Each dropped id is marked unsubscribed, and then their streams are unsubscribed in
            // one call.
            mRTCService.unSubscribeRemoteVideo(mliveLinkDataSource.getSubscriberStreamIds(subscribers));
        }
        if (latestSubs.size() > 0) {
            // Subscribes every currently followed stream, not only new ones. On phones the sheet
            // is then hidden; on tablets it stays open.
            mRTCService.subscribeRemoteVideo(mliveLinkDataSource.getSubscriberStreamIds(latestSubs));
            if(!Utils.isTablet()){
                hideSheet();
            }
        }
        // Sends the signals and then refreshes the participant list and the followed player from
        // the updated data source.
        sendFollowedSignal(latestSubs, subscribers);
        mliveLinkMenuView.updateParticipantsView(mliveLinkDataSource.getParticipants());
        updateFollowedVideoView();
    }

    @Override
    public void hideSheet() {
        this.mliveLinkMenuView.hideLiveLinkMenu();
    }

    @Override
    public void onParticipantInfoUpdated() {
        // The attendee count is shown on every update, whichever view follows.
        mliveLinkMenuView.updateAttendeesCount(mliveLinkDataSource.getAttendeesCount());

        // Equal counts mean every invitee is attending, so the invitees view is hidden and the
        // attendees view chosen. Example: 3 attending out of 5 invited shows the invitees view
        // with the count 5.
        if (mliveLinkDataSource.getAttendeesCount() == mliveLinkDataSource.getParticipantCount()){
            mliveLinkMenuView.hideInviteesView();
            mLiveLinkEventHandler.setVedioAttendeesViewVisibile(true);
        } else {
            mliveLinkMenuView.showInviteesView();
            mliveLinkMenuView.updateInviteesCount(mliveLinkDataSource.getParticipantCount());
        }
        mliveLinkMenuView.updateParticipantsView(mliveLinkDataSource.getParticipants());
        // The player presenter exists only after updateFollowedVideoView has shown a player.
        if (mFollowedViewPlayerPresenter != null) {
            mFollowedViewPlayerPresenter.updateAttendeesListViewFragment();
        }
    }

    @Override
    public void enableBolt(boolean enableBolt) {
        // Only true does anything; false leaves the views as they are.
        if(enableBolt){
            updateFollowedVideoView();
            if(Utils.GetServerVersionAsDouble() >= 18.6)
                mliveLinkMenuView.updateParticipantsView(mliveLinkDataSource.getParticipants());
        }
    }

    @Override
    public void updateMsgCount() {
        mliveLinkMenuView.updateLiveLinkMsgCount();
    }

    private void sendFollowedSignal(List<String> followed, List<String> unFollowed) {
        // Each followed id gets a FOLLOW_SUBSCRIBER signal and each dropped id an
        // UNFOLLOW_SUBSCRIBER signal, both stamped with createdOn. A JSONException ends both loops
        // early, because they share one try.
        try {
            for (String userId : followed) {
                JSONObject sigData = new JSONObject();
                sigData.put("createdOn", Utils.getCurrentDateTime());
                sigData.put("participantId", userId);
                mLiveLinkEventHandler.sendSignalForAction(LiveLinkConstants.SignalTypes.FOLLOW_ACTION, LiveLinkConstants.ActionType.FOLLOW_SUBSCRIBER, sigData);
            }
            for (String userId : unFollowed) {
                JSONObject sigData = new JSONObject();
                sigData.put("createdOn", Utils.getCurrentDateTime());
                sigData.put("participantId", userId);
                mLiveLinkEventHandler.sendSignalForAction(LiveLinkConstants.SignalTypes.FOLLOW_ACTION, LiveLinkConstants.ActionType.UNFOLLOW_SUBSCRIBER, sigData);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public List<RTCParticipantInfo> getSubscribedParticipantsList() {
        return mliveLinkDataSource.getSubscribedParticipantInfo();
    }

    @Override
    public void moderatorMuteEvent() {
        // The moderator mute disables audio on the published stream whatever the user chose; the
        // options view is refreshed only while the static menu flag is false.
        mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.AUDIO, mRTCService.getCurrentPublishedStreamType(),
                false, false);
        if(!showLiveLinkMenu){
            mliveLinkMenuView.updateMenuOptionsView();
        }

    }

    @Override
    public void moderatorUnMuteEvent() {
        // When the user muted himself through the menu, a moderator unmute is ignored, so the
        // user's own mute takes priority.
        if(!isUserMutedHimself) {
            mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.AUDIO, mRTCService.getCurrentPublishedStreamType(),
                    true, false);
            if (!showLiveLinkMenu) {
                mliveLinkMenuView.updateMenuOptionsView();
            }
        }
    }

    @Override
    public void moderatorEndCallEvent() {
        mLiveLinkEventHandler.disConnected();
    }

    public void updateFollowedVideoView() {
        // The player is shown when at least one participant is followed and the first of them is
        // not the current user's own screen stream. Only the first entry is checked. Otherwise the
        // connection view is shown, and servers below 18.6 also remove the player.
        if ((mliveLinkDataSource.getSubscribedParticipantInfo().size() != 0) &&
                (!(Utils.isCurrentUser(mliveLinkDataSource.getSubscribedParticipantInfo().get(0).getUserId())) ||
                        mliveLinkDataSource.getSubscribedParticipantInfo().get(0).getOtStreamInfo().getStreamType() != LiveLinkConstants.StreamType.SCREEN)) {
            // The LiveLink context must be an AppCompatActivity; any other context makes this cast
            // throw ClassCastException.
            FragmentManager fragmentManager = ((AppCompatActivity) (LiveLink.liveLinkCtx)).getSupportFragmentManager();
            fragmentManager.findFragmentByTag(FollowedViewPlayerFragment.TAG);
            // Each call replaces the container's content with a new player fragment and a new
            // presenter bound to it.
            FollowedViewPlayerFragment playerView = new FollowedViewPlayerFragment();
            fragmentManager.beginTransaction()
                    .replace(mLiveLinkContainer.getId(), playerView, FollowedViewPlayerFragment.TAG)
                    .commit();
            mFollowedViewPlayerPresenter = new FollowedViewPlayerPresenter(playerView,
                    mRTCService, this, mliveLinkDataSource, mLiveLinkEventHandler, mLiveLinkService);
            mLiveLinkEventHandler.hideConnectionViewFragment();
        } else {
            if(Utils.GetServerVersionAsDouble() < 18.6) {
                closeFollowedVideoView();
                mLiveLinkEventHandler.showConnectionViewFragment();
            } else {
                mLiveLinkEventHandler.showConnectionViewFragment();
            }
        }
    }

    @Override
    public void closeFollowedVideoView(){
        // Removes the player fragment found by its tag, and does nothing when none is attached.
        FragmentManager fragmentManager = ((AppCompatActivity) (LiveLink.liveLinkCtx)).getSupportFragmentManager();
        Fragment playerFragment = fragmentManager.findFragmentByTag(FollowedViewPlayerFragment.TAG);
        if (null != playerFragment) {
            fragmentManager.beginTransaction()
                    .remove(playerFragment)
                    .commit();
        }
    }

    public void updateCurrentUserStreamView(final boolean isCallInitiated) {
        // Both camera and screen state are read once and passed to the bottom and right menu
        // fragments found by tag. Fragments that are absent are skipped. Before a call starts,
        // both are told false whatever the media state.
        final boolean hasCameraVideo = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO,
                LiveLinkConstants.StreamType.CAMERA);

        final boolean hasScreenVideo = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO,
                LiveLinkConstants.StreamType.SCREEN);

        FragmentManager fragmentManager = ((AppCompatActivity) (LiveLink.liveLinkCtx)).getSupportFragmentManager();
        LiveLinkBottomMenuFragment liveLinkBottomMenu = (LiveLinkBottomMenuFragment) (fragmentManager.findFragmentByTag(LiveLinkBottomMenuFragment.TAG));
        if (liveLinkBottomMenu != null) {
            if(isCallInitiated){
                liveLinkBottomMenu.updateCurrentUserView(hasCameraVideo, hasScreenVideo);
            } else {
                liveLinkBottomMenu.updateCurrentUserView(false,false);
            }
        }

        LiveLinkRightMenuFragment liveLinkRightMenu = (LiveLinkRightMenuFragment) (fragmentManager.findFragmentByTag(LiveLinkRightMenuFragment.TAG));
        if (liveLinkRightMenu != null) {
            if(isCallInitiated){
                liveLinkRightMenu.updateCurrentUserView(hasCameraVideo, hasScreenVideo);
            } else {
                liveLinkRightMenu.updateCurrentUserView(false , false);
            }
        }
    }

    private void showChatView() {
        // The chat config gets an empty zone URL, the current session id, the CALL session type,
        // chat type 0 and a live-session flag.
        ChatConfig config = new ChatConfig(mliveLinkDataSource, mLiveLinkService, mLiveLinkEventHandler);
        config.mZoneUrl = "";
        config.mSessionId = mliveLinkDataSource.getRTCConfig().getSessionId();
        config.mLiveLinkSessionType = LiveLinkSessionInfo.Types.CALL.getValue();
        config.mLiveLinkChatType = 0;
        config.mRTCService = mRTCService;
        config.mIsSessionLive = true;

        Bundle bundle = new Bundle();
        // The same CALL session type is also passed to the fragment in its arguments bundle under
        // "liveLinkSessionType".
        bundle.putInt("liveLinkSessionType", LiveLinkSessionInfo.Types.CALL.getValue());
        ChatViewFragment chatViewFragment = new ChatViewFragment();
        chatViewFragment.setArguments(bundle);
        // Shown through the activity's framework getFragmentManager, not the support manager used
        // for the player fragment.
        chatViewFragment.show(((AppCompatActivity)(LiveLink.liveLinkCtx)).getFragmentManager(),ChatViewFragment.getTAG());
        // The presenter is created after the dialog is shown, and the unread message count is then
        // reset.
        mChatViewPresenter = new ChatViewPresenter(config, chatViewFragment);
        mliveLinkMenuView.resetLiveLinkMsgCount();
    }

    /**
     * Uploads one captured bitmap. The progress dialog is built in the constructor and shown in
     * onPreExecute; the background step encodes the image and hands it to the coordinator, and the
     * callback's outcome cancels the dialog and is then forwarded.
     */
    private class UploadCapturedImageTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private LiveLinkCallBackHandler callback;
        private Bitmap uploadBitmap;

        public UploadCapturedImageTask(LiveLinkCallBackHandler callBackHandler, Bitmap bitmap){
            this.callback = callBackHandler;
            this.uploadBitmap = bitmap;
            progressDialog = Utils.getProgressDialog(LiveLink.liveLinkCtx,
                    LiveLink.liveLinkCtx.getString(R.string.screen_capture_progress_message));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void...voids){
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect. With Base64.DEFAULT the
            // encoded text contains line breaks.
            uploadBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            String imageString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

            mLiveLinkService.getContentIdForStream(imageString, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject data) {
                    progressDialog.cancel();
                    callback.onSuccess(data);
                }

                @Override
                public void onFailed(String error) {
                    progressDialog.cancel();
                    callback.onFailed("");

                }
            });
            // The result reaches the caller through the callback, not through onPostExecute.
            return null;
        }
    }

    public void enableVedioIconCallInitiated(){
        // Enables the entry at fixed index 1 of the shared list, so this relies on that list
        // order.
        LiveLinkMenuOptions.LiveLinkMenuEntity entity = mLiveLinkMenuOptions.getLiveLinkMenuOptions().get(1);
        entity.setEnabled(true);
    }

    public void resetOptionMenu(){
        // Restores the shared options singleton to its defaults.
        mLiveLinkMenuOptions.reset();
    }

    @Override
    public void showAttendeesView() {
        // The flag is set before the list is built, so getParticipentUpdatedList already filters
        // to active participants.
        mLiveLinkEventHandler.setVedioAttendeesViewVisibile(true);
        mliveLinkMenuView.updateParticipantsView(getParticipentUpdatedList(mliveLinkDataSource.getParticipants()));
    }

    @Override
    public void showInviteesView() {
        // Clearing the flag first means the full, unfiltered participant list is shown.
        mLiveLinkEventHandler.setVedioAttendeesViewVisibile(false);
        mliveLinkMenuView.updateParticipantsView(mliveLinkDataSource.getParticipants());
    }

    @Override
    public List<RTCParticipantInfo> getParticipentUpdatedList(List<RTCParticipantInfo> data) {
        // With the attendees flag set, only active participants are kept, in their original order;
        // otherwise the same list object is returned unchanged. Example: 4 participants with 2
        // active return those 2.
        List<RTCParticipantInfo> participantsList = data;
        if (mLiveLinkEventHandler.mIsVedioAttendeesViewVisible) {
            List<RTCParticipantInfo> visibleParticipents = new ArrayList<>();
            for (int i = 0; i < participantsList.size(); i++) {
                RTCParticipantInfo obj = participantsList.get(i);
                if (obj.isActive()) {
                    visibleParticipents.add(obj);
                }
            }
            participantsList = visibleParticipents;
        }
        return participantsList;
    }

    /**
     * Computes the dialog menu height from the display height.
     * @param orientation 1 (portrait) for the reduced height variant.
     * @return Computed menu height.
     */
    @Override
    public int getUpdatedDialogMenuHeight(int orientation) {
        // Uses the full display height. Example with 2000 px: tablet gives 1000 for orientation 1
        // and 1300 otherwise; phone gives 1600 for orientation 1 and the full 2000 otherwise.
        if (Utils.isTablet()) {
            // The int cast truncates toward zero. Example: a tablet with 1999 px gives 699.65 cut
            // to 699, so the landscape result is 1300.
            if (orientation == 1) {
                return Resources.getSystem().getDisplayMetrics().heightPixels - (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.5f);
            } else {
                return Resources.getSystem().getDisplayMetrics().heightPixels - (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.35f);
            }
        } else {
            if (orientation == 1) {
                return Resources.getSystem().getDisplayMetrics().heightPixels - (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.2f);
            } else {
                return Resources.getSystem().getDisplayMetrics().heightPixels;
            }
        }
    }

    @Override
    public boolean isLocalMediaEnabled(LiveLinkConstants.MediaType mediaType, LiveLinkConstants.StreamType streamType) {
        // Passes the call straight to the RTC service, so the result can change between calls
        // while media toggles.
        return mRTCService.isLocalMediaEnabled(mediaType, streamType);
    }

    @Override
    public List<RTCParticipantInfo> getAllAttendeesList() {
        // Builds a new list of the active participants in data-source order, so changing it does
        // not change the source.
        List<RTCParticipantInfo> allAttendeesList = new ArrayList<RTCParticipantInfo>();
        List<RTCParticipantInfo> allParticipantsList = mliveLinkDataSource.getParticipants();
        for (int i = 0; i < allParticipantsList.size(); i++) {
            RTCParticipantInfo obj = allParticipantsList.get(i);
            if(obj.isActive()) {
                allAttendeesList.add(obj);
            }
        }
        return allAttendeesList;
    }

    @Override
    public List<RTCParticipantInfo> getAttendeesSharedUsersList(List<RTCParticipantInfo> data) {
        // The data argument is not used: sharers are the active attendees other than the current
        // user whose stream info reports video.
        List<RTCParticipantInfo> allAttendeesList = getAllAttendeesList();
        List<RTCParticipantInfo> sharedUsers = new ArrayList<RTCParticipantInfo>();
        for (int i = 0; i < allAttendeesList.size(); i++) {
            RTCParticipantInfo obj = allAttendeesList.get(i);
            if (obj.isActive() && !(Utils.isCurrentUser(obj.getUserId())) && obj.getOtStreamInfo() != null) {
                if (obj.getOtStreamInfo().hasVideo()) {
                    sharedUsers.add(obj);
                }
            }
        }
        return sharedUsers;
    }

    @Override
    public List<RTCParticipantInfo> getAttendeesNonSharedUsersList(List<RTCParticipantInfo> data) {
        // Active attendees other than the current user, minus the sharers. Example: active a, b
        // and c, with only b sharing, return a and c.
        List<RTCParticipantInfo> allAttendeesList = getAllAttendeesList();
        List<RTCParticipantInfo> notSharedUsers = new ArrayList<RTCParticipantInfo>();
        for (int i = 0; i < allAttendeesList.size(); i++) {
            RTCParticipantInfo obj = allAttendeesList.get(i);
            if (obj.isActive() && !(Utils.isCurrentUser(obj.getUserId()))) {
                notSharedUsers.add(obj);
            }
        }
        notSharedUsers.removeAll(getAttendeesSharedUsersList(mliveLinkDataSource.getParticipants()));
        return notSharedUsers;
    }

    @Override
    public List<RTCParticipantInfo> getInviteesSharedUsersList(List<RTCParticipantInfo> data) {
        // Unlike the attendee version, this uses the given list and does not require participants
        // to be active.
        List<RTCParticipantInfo> sharedUsers = new ArrayList<RTCParticipantInfo>();
        for (int i = 0; i < data.size(); i++) {
            RTCParticipantInfo obj = data.get(i);
            if (!(Utils.isCurrentUser(obj.getUserId())) && obj.getOtStreamInfo() != null) {
                if (obj.getOtStreamInfo().hasVideo()) {
                    sharedUsers.add(obj);
                }
            }
        }
        return sharedUsers;
    }

    @Override
    public List<RTCParticipantInfo> getInviteesNonSharedUsersList(List<RTCParticipantInfo> data) {
        // Removes only the active sharers computed from the data source. Example: an inactive
        // invitee with video stays in this result, while an active one is removed.
        List<RTCParticipantInfo> notSharedUsers = new ArrayList<RTCParticipantInfo>();
        for (int i = 0; i < data.size(); i++) {
            RTCParticipantInfo obj = data.get(i);
            if ( !(Utils.isCurrentUser(obj.getUserId()))) {
                notSharedUsers.add(obj);
            }
        }
        notSharedUsers.removeAll(getAttendeesSharedUsersList(mliveLinkDataSource.getParticipants()));
        return notSharedUsers;
    }
    @Override
    public void showAgendaView() {
        // Sends the schedule info, which may be null, as the agenda message payload.
        mLiveLinkEventHandler.sendMessageForAction("LiveLinkAgenda", mliveLinkDataSource.getScheduleInfo());
    }

    @Override
    public List<RTCParticipantInfo>getAllInviteesList() {
        // A new list holding every participant, so the removeAll in
        // getNotAttendingParticipantsList leaves the data source unchanged.
        List<RTCParticipantInfo> allInviteesList = new ArrayList<RTCParticipantInfo>();
        List<RTCParticipantInfo> allParticipantsList = mliveLinkDataSource.getParticipants();
        for (int i = 0; i < allParticipantsList.size(); i++) {
            RTCParticipantInfo obj = allParticipantsList.get(i);
            allInviteesList.add(obj);
        }
        return allInviteesList;
    }

    @Override
    public List<RTCParticipantInfo> getNotAttendingParticipantsList(){
        // All participants minus active ones, matched by equals, leaves the participants who are
        // not active.
        List<RTCParticipantInfo> allInviteesList = getAllInviteesList();
        allInviteesList.removeAll(getAllAttendeesList());
        return allInviteesList;
    }

    @Override
    public void setParticipantSubscribedStatus(String userId, boolean isSubscribed) {
        mliveLinkDataSource.subscribeParticipant(userId, isSubscribed);
    }

    @Override
    public View getCurrentUserStreamView() {
        // The current user must be present in the data source, since the result is used without a
        // null check. With no stream info the result is null; a screen stream gives the screen
        // publisher view, video gives the camera publisher view, and anything else gives null.
        RTCParticipantInfo currentUserInfo = mliveLinkDataSource.getParticipant(Configuration.getLoggedInUserInfo().getUniqueId());
        if(currentUserInfo.getOtStreamInfo() != null){
            if(currentUserInfo.getOtStreamInfo().getStreamType() == LiveLinkConstants.StreamType.SCREEN){
                return mRTCService.getScreenPublisherView();
            } else if(currentUserInfo.getOtStreamInfo().hasVideo()){
                return mRTCService.getPublisherView();
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public void toggleCurrentUserView() {
        // Switches the local publisher to the next available camera.
        mRTCService.cycleCamera();
    }

    @Override
    public boolean isScheduled() {
        return mliveLinkDataSource.isScheduled();
    }

    @Override
    public void onLiveLinkMenuMinimized() {
        try {
            // The minimized payload reports session, initiator and user ids, the current camera,
            // screen and audio state, and whether the user is the organizer.
            JSONObject data = new JSONObject();
            data.put("sessionId", mliveLinkDataSource.getRTCConfig().getSessionId());
            data.put("initiatorId", mliveLinkDataSource.getSessionCreaterInfo());
            data.put("userId", Configuration.getLoggedInUserInfo().getUniqueId());
            data.put("videoSharing", isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO,
                    LiveLinkConstants.StreamType.CAMERA));
            data.put("screenSharing", isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO,
                    LiveLinkConstants.StreamType.SCREEN));
            data.put("hasAudio", isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO, null));
            // Organizer status is a case-insensitive match of the user's unique id against the
            // session creator.
            data.put("isOrganizer",Configuration.getLoggedInUserInfo().getUniqueId().equalsIgnoreCase(mliveLinkDataSource.getSessionCreaterInfo()));

            mLiveLinkEventHandler.sendMessageForAction("LiveLinkMinimized", data);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public String getScheduledGroupName() {
        // Null when there is no schedule info or it has no "scheduleName" key.
        if(mliveLinkDataSource.getScheduleInfo() != null && mliveLinkDataSource.getScheduleInfo().has("scheduleName"))
            return mliveLinkDataSource.getScheduleInfo().optString("scheduleName");
        else
            return null;
    }

    @Override
    public String getAgendaType(){
        // optInt returns 0 for a missing agendaId, so only a positive id gives "View Agenda".
        if(mliveLinkDataSource.getScheduleInfo() != null && mliveLinkDataSource.getScheduleInfo().optInt("agendaId") > 0)
            return "View Agenda";
        else
            return "Agenda";
    }

    @Override
    public boolean isOrganizer() {
        // Same case-insensitive creator comparison as the minimized payload uses.
        return (Configuration.getLoggedInUserInfo().getUniqueId().equalsIgnoreCase(mliveLinkDataSource.getSessionCreaterInfo()));
    }

    @Override
    public void onCopyToClipBoard() {
        // Does nothing without schedule info. A missing or non-numeric scheduleId makes
        // Integer.parseInt throw NumberFormatException before the request is sent.
        if(mliveLinkDataSource.getScheduleInfo() != null) {
            mLiveLinkService.getMeetingLink(Integer.parseInt(mliveLinkDataSource.getScheduleInfo().optString("scheduleId")), new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject data) {
                    ClipboardManager clipboard = (ClipboardManager) LiveLink.liveLinkCtx.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the response's launchUrl as plain text labelled "launchUrl"; failures
                    // are only logged.
                    ClipData clip = ClipData.newPlainText("launchUrl", data.optString("launchUrl"));
                    clipboard.setPrimaryClip(clip);
                    Utils.showToast("Successfully copied to clipboard.");
                }

                @Override
                public void onFailed(String error) {
                    Log.d("failed : ", error);
                }
            });
        }
    }

    @Override
    public String getSessionCreatorId(){
        // Returns the stored session creator value, the same one isOrganizer compares against.
        return mliveLinkDataSource.getSessionCreaterInfo();
    }

    /**
     * Lets the view report the permission outcome: onSuccess with the projection result intent, or
     * onFailure.
     */
    public interface MediaProjectionCallback {
        void onSuccess(Intent data);
        void onFailure();
    }

}
