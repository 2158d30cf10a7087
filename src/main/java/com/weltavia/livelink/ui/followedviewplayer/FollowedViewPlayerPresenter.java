/*
 * Drives the followed-view player screen by linking its view to the RTC service, the data source,
 * the menu presenter and the event handler. subscribeData shows the local publisher view and then
 * asks the view to play followed users. The view pulls rows from getFollowedUsersDataList, which
 * also refreshes the cached subscribed list that onBoltSelected and getSubscribedParticipantsList
 * read, so that list must be built before those calls. Menu options toggle local audio, camera and
 * screen share through the RTC service, and screen sharing waits on a permission callback and a
 * screen capture service. StartScreenCapturingTask grabs a frame, asks whether to save it to the
 * gallery or upload it as a sketch, and stops the capture service once the user answers or a step
 * fails.
 */
package com.weltavia.livelink.ui.followedviewplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.LiveLinkDataSource;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.services.livelinkservice.LiveLinkServiceCoordinator;
import com.weltavia.livelink.services.rtcservice.IQOTScreenCapturer;
import com.weltavia.livelink.services.rtcservice.IQRTCServiceInterface;
import com.weltavia.livelink.services.rtcservice.IQScreenCaptureService;
import com.weltavia.livelink.ui.menu.livelinkmenu.LiveLinkMenuPresenter;
import com.weltavia.livelink.utils.LiveLinkCallBackHandler;
import com.weltavia.livelink.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowedViewPlayerPresenter implements FollowedViewPlayerContract.Presenter {
    private FollowedViewPlayerContract.View mFollowedViewPlayer;
    private List<RTCParticipantInfo> mSubscribedUsersList;
    private IQRTCServiceInterface mRTCService;
    private LiveLinkMenuPresenter mLiveLinkMenuPresenter;
    private final LiveLinkDataSource mliveLinkDataSource;
    private final LiveLink.LiveLinkEventHandler mLiveLinkEventHandler;
    /**
     * Holds the audio-enabled state read just before the user's own audio toggle, so true means
     * the user has just muted himself; moderatorUnMuteEvent leaves audio off while this is true.
     */
    public boolean isUserMutedHimself = false;
    /**
     * Reset to false at the start of each capture and set to true in the result dialog when the
     * frame should go to the gallery; the YES handler reads it to choose between saving and
     * uploading.
     */
    public boolean fSaveToAlbum = false;
    /**
     * Latest captured frame, cleared to null when a new capture starts and filled by the capture
     * handler before the dialog is built.
     */
    public Bitmap capturedBitMap = null;
    /**
     * Read only when the capture dialog is built; when false, the frame is offered for the gallery
     * rather than for sketch upload.
     */
    public boolean fHasAccessToSketch = false;
    private MediaProjection mMediaProjection;
    /**
     * Backend service that receives the base64 uploads from both upload paths.
     */
    final private LiveLinkServiceCoordinator liveLinkService;


    /**
     * Stores the collaborators and registers itself with the view through setPresenter, so the
     * view can call back into this presenter once construction ends.
     */
    public FollowedViewPlayerPresenter(FollowedViewPlayerContract.View followedViewPlayer,
                                       IQRTCServiceInterface mRTCservice,
                                       LiveLinkMenuPresenter liveLinkMenuPresenter,
                                       LiveLinkDataSource liveLinkDataSource, LiveLink.LiveLinkEventHandler liveLinkEventHandler, LiveLinkServiceCoordinator liveLinkService) {
        mFollowedViewPlayer = followedViewPlayer;
        mRTCService = mRTCservice;
        mLiveLinkMenuPresenter = liveLinkMenuPresenter;
        mliveLinkDataSource = liveLinkDataSource;
        mLiveLinkEventHandler = liveLinkEventHandler;
        this.liveLinkService = liveLinkService;
        followedViewPlayer.setPresenter(this);
    }

    @Override
    public void subscribeData() {
        playViews();
    }

    @Override
    public void unSubscribeData() {

    }

    /**
     * Plays the local publisher view first and then asks the view to play followed users without
     * replacing the current user view.
     */
    private void playViews() {
        showCurrentUserView(true);
        updateFollowedUsers();
    }

    public void updateAttendeesListViewFragment() {
        mFollowedViewPlayer.updateAttendeesListViewFragment();
    }

    @Override
    public ArrayList<FollowedUserInfo> getFollowedUsersDataList() {
        RTCParticipantInfo rtcParticipantInfo;
        FollowedUserInfo FUI;
        ArrayList<FollowedUserInfo> followedUsersList = new ArrayList<>();
        mSubscribedUsersList = mliveLinkDataSource.getSubscribedParticipantInfo();
        for (int i = 0; i < mSubscribedUsersList.size(); i++) {
            rtcParticipantInfo = mSubscribedUsersList.get(i);
            FUI = new FollowedUserInfo();
            FUI.followedView = mRTCService.getSubscriberView(rtcParticipantInfo.getOtStreamInfo().getStreamId());
            FUI.name = rtcParticipantInfo.getDisplayName();
            FUI.displayUrl = rtcParticipantInfo.getProfileImgUrl();
            FUI.enableBolt = rtcParticipantInfo.isEnableBolt();
            FUI.position = i;
            followedUsersList.add(FUI);
        }
        return followedUsersList;
    }

    @Override
    public void onScreenCaptureOptionSelected() {
        mLiveLinkEventHandler.sendMessageForAction("zoneValidation", null);
    }

    @Override
    public void updateFollowedUsers() {
        mFollowedViewPlayer.playFollowedUserView(false);
    }

    @Override
    public void cycleCamera() {
        mRTCService.cycleCamera();
    }

    @Override
    public void onBoltSelected(int position) {
        RTCParticipantInfo rtcParticipantInfo = mSubscribedUsersList.get(position);
        // Each unsubscribe goes through setParticipantSubscribedStatus, so one unfollow signal is
        // sent for every subscribed participant, including the chosen one.
        for (int i = 0; i < mSubscribedUsersList.size(); i++) {
            setParticipantSubscribedStatus(mSubscribedUsersList.get(i).getUserId(), false);
        }
        mLiveLinkMenuPresenter.updateSubscriptionStatus(rtcParticipantInfo);
        mLiveLinkEventHandler.sendMessageForAction("bolt", rtcParticipantInfo.getBoltData());
        mliveLinkDataSource.setBoltData(rtcParticipantInfo.getBoltData());
        mliveLinkDataSource.updateParticipantBoltData(rtcParticipantInfo.getUserId(), null);
        mLiveLinkMenuPresenter.enableBolt(false);
        closeFollowedPlayer();
    }

    @Override
    public void showCurrentUserView(boolean addOnly) {
        if (addOnly) {
            View screenSharedView = mRTCService.getPublisherView();
            mFollowedViewPlayer.playCurrentUserView(screenSharedView, false);
        } else {
            mFollowedViewPlayer.playCurrentUserView(null, false);
            List<FollowedUserInfo> followedUserInfoList = getFollowedUsersDataList();
            if(followedUserInfoList.size() >= 1) {
                mFollowedViewPlayer.onToggleUpdateFollowedViewContainer();
            }
        }
    }

    @Override
    public void showMenu() {
        mLiveLinkMenuPresenter.toggleMenu(true);
    }

    @Override
    public void closeFollowedPlayer() {
        mFollowedViewPlayer.closePlayer();
    }

    @Override
    public List<RTCParticipantInfo> getAttendeesList() {
        return mLiveLinkMenuPresenter.getAllAttendeesList();
    }

    @Override
    public void updateSubscriptionStatus(RTCParticipantInfo rtcParticipantInfo) {
        mLiveLinkMenuPresenter.updateSubscriptionStatus(rtcParticipantInfo);
    }

    @Override
    public void setParticipantSubscribedStatus(String participantId, boolean subscribe) {
        mliveLinkDataSource.subscribeParticipant(participantId, subscribe);
        if(!subscribe) {
            sendFollowedStatusSignal(participantId);
        }
    }

    @Override
    public void closeAttendeesListViewFragment() {
        mFollowedViewPlayer.hideAttendeesListViewFragment();
    }

    @Override
    public List<RTCParticipantInfo> getSubscribedParticipantsList() {
        return mSubscribedUsersList;
    }

    @Override
    public boolean isLocalMediaEnabled(LiveLinkConstants.MediaType mediaType, LiveLinkConstants.StreamType streamType) {
        return mRTCService.isLocalMediaEnabled(mediaType, streamType);
    }

    @Override
    public void onCurrentUserMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions menuOption) {
        switch (menuOption) {
            case AUDIO_MUTE:
                // Example: if audio is on, the flag becomes true and the next call passes !true,
                // which turns audio off; if audio is off, the flag becomes false and audio turns
                // back on.
                isUserMutedHimself = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO, null);
                mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.AUDIO, mRTCService.getCurrentPublishedStreamType(), !isUserMutedHimself, false);
                break;
            case VIDEO: {
                // Stops any running screen capture service before the camera is toggled, so the
                // camera and screen capture are not left running together.
                IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);

                boolean isVideoEnabled = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA);
                boolean isAudioMuted = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO, null);
                // The audio state read just above is passed through unchanged, so toggling the
                // camera keeps audio as it was; the last argument inverts the current camera
                // state.
                mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA, isAudioMuted, !isVideoEnabled);
                break;
            }
            case SCREEN_SHARE: {
                // Both states are read when the option is picked, and the audio value is captured
                // by the asynchronous callbacks below, so screen sharing later starts with the
                // audio state from that moment.
                boolean isVideoEnabled = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN);
                boolean isAudioMuted = mRTCService.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO, null);
                if (!isVideoEnabled) {
                    // Screen video is off, so sharing starts only after the view grants capture
                    // permission and the capture service hands back a MediaProjection.
                    mFollowedViewPlayer.getPermissionForScreenCapture(new LiveLinkMenuPresenter.MediaProjectionCallback() {
                        @Override
                        public void onSuccess(Intent data) {
                            IQScreenCaptureService.startScreenCaptureService(LiveLink.liveLinkCtx, data, new IQScreenCaptureService.MediaProjectionCallback() {
                                @Override
                                public void onSuccess(MediaProjection mediaProjection) {
                                    // Share mode builds a capturer over the main app view with no
                                    // capture handler; it must be installed on the RTC service
                                    // before screen video is enabled.
                                    IQOTScreenCapturer screenCapturer = new IQOTScreenCapturer(LiveLink.liveLinkCtx, IQOTScreenCapturer.CaptureMode.SCREEN_SHARE, LiveLink.getInstance().getMainAppView(), mediaProjection, null);
                                    mRTCService.setScreenCapturer(screenCapturer);
                                    mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN, isAudioMuted, true);
                                    mFollowedViewPlayer.updateScreenShareOptionView(true);
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            // If permission is denied, the share option view is reset to off and
                            // the capture service is stopped.
                            mFollowedViewPlayer.updateScreenShareOptionView(false);
                            IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                        }
                    });
                } else {
                    // Screen video is already on, so this path turns it off and stops the capture
                    // service without asking for permission.
                    mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN, isAudioMuted, false);
                    IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void moderatorMuteEvent() {
        mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.AUDIO, mRTCService.getCurrentPublishedStreamType(), false, false);
        mFollowedViewPlayer.updateCurrentUserMenuOptionsView();
    }

    @Override
    public void moderatorUnMuteEvent() {
        if (!isUserMutedHimself) {
            mRTCService.enableLocalMedia(LiveLinkConstants.MediaType.AUDIO, mRTCService.getCurrentPublishedStreamType(), true, false);
            mFollowedViewPlayer.updateCurrentUserMenuOptionsView();
        }
    }

    /**
     * Builds a payload with the current time and the unfollowed participant id and sends it as a
     * FOLLOW_ACTION signal of type UNFOLLOW_SUBSCRIBER. If building the JSON throws, the stack
     * trace is printed and no signal is sent.
     */
    private void sendFollowedStatusSignal(String unFollowedParticipant) {
        JSONObject data = new JSONObject();
        try {
            data.put("createdOn", Utils.getCurrentDateTime());
            data.put("participantId", unFollowedParticipant);
            mLiveLinkEventHandler.sendSignalForAction(LiveLinkConstants.SignalTypes.FOLLOW_ACTION, LiveLinkConstants.ActionType.UNFOLLOW_SUBSCRIBER, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs four asynchronous steps in order: permission from the view, the capture service
     * yielding a MediaProjection, a capturer yielding a bitmap, and the user's answer in a dialog.
     * Each failure branch shows a toast where one exists and stops the capture service.
     */
    public void StartScreenCapturingTask() {
        mFollowedViewPlayer.getPermissionForScreenCapture(new LiveLinkMenuPresenter.MediaProjectionCallback() {
            @Override
            public void onSuccess(Intent data) {
                // The menu sheet is hidden as soon as permission is granted, before the capture
                // service starts.
                mLiveLinkMenuPresenter.hideSheet();
                IQScreenCaptureService.startScreenCaptureService(LiveLink.liveLinkCtx, data, new IQScreenCaptureService.MediaProjectionCallback() {
                    @Override
                    public void onSuccess(MediaProjection mediaProjection) {
                        // Clears the previous capture's bitmap and save flag so that one capture's
                        // choice does not carry into the next.
                        capturedBitMap = null;
                        fSaveToAlbum = false;
                        // Capture mode differs from share mode by passing a handler, which
                        // receives either the captured bitmap or an error.
                        IQOTScreenCapturer screenCapturer = new IQOTScreenCapturer(LiveLink.liveLinkCtx, IQOTScreenCapturer.CaptureMode.SCREEN_CAPTURE, LiveLink.getInstance().getMainAppView(), mediaProjection, new IQOTScreenCapturer.CaptureHandler() {
                            @Override
                            public void onSuccess(Bitmap capturedBitmap) {
                                capturedBitMap = capturedBitmap;
                                String projectPlanType = Utils.getProjectPlanType();
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LiveLink.liveLinkCtx);
                                alertDialogBuilder.setTitle(LiveLink.liveLinkCtx.getResources().getString(R.string.screen_capture_success_title));
                                // Planner projects, or users without sketch access, save the capture to the gallery instead
                                if (projectPlanType.equalsIgnoreCase(LiveLinkConstants.ProjectPlanType.fromPlanType(LiveLinkConstants.ProjectPlanType.PLANNER)) || !fHasAccessToSketch) {
                                    alertDialogBuilder.setMessage(LiveLink.liveLinkCtx.getResources().getString(R.string.screen_capture_success_grabbed_message));
                                    fSaveToAlbum = true;
                                } else {
                                    alertDialogBuilder.setMessage(LiveLink.liveLinkCtx.getResources().getString(R.string.screen_capture_open_sketch_message));
                                }
                                // Not cancelable, so the dialog can only close through YES or NO,
                                // and both of them stop the capture service.
                                alertDialogBuilder.setCancelable(false);
                                // YES either saves the frame to the gallery or uploads it,
                                // depending on fSaveToAlbum as set above.
                                alertDialogBuilder.setPositiveButton("YES",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                if (fSaveToAlbum) {
                                                    String timeStamp = String.valueOf(System.currentTimeMillis());
                                                    // The name is ScreenCapture followed by the current
                                                    // epoch milliseconds and .jpg, for example
                                                    // ScreenCapture123456.jpg.
                                                    String filename = "ScreenCapture" + timeStamp + ".jpg";
                                                    try {
                                                        // Failures while saving to the gallery are printed
                                                        // and ignored; the capture service is stopped either
                                                        // way.
                                                        MediaStore.Images.Media.insertImage(LiveLink.liveLinkCtx.getContentResolver(), capturedBitMap, filename, "");
                                                    } catch (Exception ignored) {
                                                        ignored.printStackTrace();
                                                    }
                                                    IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);

                                                } else {
                                                    // The progress dialog is shown here and handed to
                                                    // the upload, whose callbacks cancel it on both
                                                    // success and failure.
                                                    ProgressDialog progressDialog = Utils.getProgressDialog(LiveLink.liveLinkCtx, LiveLink.liveLinkCtx.getString(R.string.screen_capture_progress_message));
                                                    progressDialog.show();
                                                    UploadCapturedImage(new LiveLinkCallBackHandler() {
                                                        @Override
                                                        public void onSuccess(JSONObject jsonObject) {
                                                            // On success, the server response is forwarded as a
                                                            // screenCapture action. Every participant subscribed
                                                            // in the menu presenter is then unsubscribed and has
                                                            // its status refreshed, the player closes, and the
                                                            // capture service stops.
                                                            mLiveLinkEventHandler.sendMessageForAction("screenCapture", jsonObject);
                                                            List<RTCParticipantInfo> participantList = mLiveLinkMenuPresenter.getSubscribedParticipantsList();
                                                            for (int i = 0; i < participantList.size(); i++) {
                                                                RTCParticipantInfo rtcParticipantInfo = participantList.get(i);
                                                                mLiveLinkMenuPresenter.setParticipantSubscribedStatus(rtcParticipantInfo.getUserId(), false);
                                                                mLiveLinkMenuPresenter.updateSubscriptionStatus(rtcParticipantInfo);
                                                            }
                                                            closeFollowedPlayer();
                                                            IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                                                        }

                                                        @Override
                                                        public void onFailed(String errorMessage) {
                                                            Utils.showToast(LiveLink.liveLinkCtx.getString(R.string.screen_capture_progress_message));
                                                            IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                                                        }
                                                    }, capturedBitMap, progressDialog);
                                                }
                                            }
                                        });

                                // NO discards the frame and only stops the capture service.
                                alertDialogBuilder.setNegativeButton("NO",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                                            }
                                        });
                                alertDialogBuilder.show();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                Utils.showToast(LiveLink.liveLinkCtx.getString(R.string.screen_capture_progress_message));
                                IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                            }
                        });
                        // Capture starts only after the handler has been wired into the capturer.
                        screenCapturer.startCapture();
                    }

                    @Override
                    public void onFailure() {
                        IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
                    }
                });
            }

            @Override
            public void onFailure() {
                Utils.showToast(LiveLink.liveLinkCtx.getString(R.string.permissions_denied_msg));
                IQScreenCaptureService.stopScreenCaptureService(LiveLink.liveLinkCtx);
            }
        });
    }

    // Encodes the bitmap as base64 PNG on a worker thread and uploads it as a sketch image
    private void UploadCapturedImage(LiveLinkCallBackHandler callback, Bitmap uploadBitmap, ProgressDialog progressDialog) {
        final Bitmap mUploadBitmap = uploadBitmap;
        final LiveLinkCallBackHandler mCallback = callback;
        // Encoding and the upload call run on a new thread rather than the caller's thread. The
        // callbacks below run on whatever thread the service uses to report back.
        Thread uploadThread = new Thread(new Runnable() {
            public void run() {
                String encodedContent = null;
                long projectId = 0;
                // If compressing, encoding or reading the project id throws, the dialog is
                // cancelled and the upload below still runs. Values set before the failing step
                // are kept, and the rest keep their defaults of null content and project id 0.
                try {
                    ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 is ignored by Bitmap.compress.
                    mUploadBitmap.compress(Bitmap.CompressFormat.PNG, 100, outPutStream);
                    byte[] byteFormat = outPutStream.toByteArray();
                    // Base64.DEFAULT output includes line breaks, so the sent string is
                    // multi-line.
                    encodedContent = Base64.encodeToString(byteFormat, Base64.DEFAULT);
                    projectId = Utils.getProjectId();
                } catch (Exception e) {
                    progressDialog.cancel();
                    e.printStackTrace();
                }
                // Saves the image under the Sketch label. Both results cancel the progress dialog
                // before reaching the caller, and any failure reaches the caller as an empty
                // message.
                liveLinkService.saveCapturedBase64Image(projectId, "Sketch", encodedContent, new LiveLinkCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        progressDialog.cancel();
                        mCallback.onSuccess(jsonObject);
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        progressDialog.cancel();
                        mCallback.onFailed("");
                    }
                });
            }
        });
        uploadThread.start();
    }

    /**
     * AsyncTask form of the upload: it shows its own progress dialog and sends the encoded image
     * through getContentIdForStream instead of saveCapturedBase64Image.
     */
    private class UploadCapturedImageTask extends AsyncTask<Void, Void, Void> {
        private Bitmap uploadBitmap;
        private LiveLinkCallBackHandler callback;
        private ProgressDialog progressDialog;

        /**
         * The progress dialog is built here but shown only in onPreExecute, which AsyncTask runs
         * on the UI thread before the background step.
         */
        public UploadCapturedImageTask(LiveLinkCallBackHandler callback, Bitmap uploadBitmap) {
            this.callback = callback;
            this.uploadBitmap = uploadBitmap;
            progressDialog = Utils.getProgressDialog(LiveLink.liveLinkCtx, LiveLink.liveLinkCtx.getString(R.string.screen_capture_progress_message));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();
            uploadBitmap.compress(Bitmap.CompressFormat.PNG, 100, outPutStream);
            byte[] byteFormat = outPutStream.toByteArray();
            String encodedContent = Base64.encodeToString(byteFormat, Base64.DEFAULT);
            liveLinkService.getContentIdForStream(encodedContent, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    progressDialog.cancel();
                    callback.onSuccess(jsonObject);
                }

                @Override
                public void onFailed(String errorMessage) {
                    progressDialog.cancel();
                    callback.onFailed("");
                }
            });
            return null;
        }
    }

    /**
     * One row per followed participant, built by getFollowedUsersDataList; position is the index
     * into the cached subscribed list that onBoltSelected expects.
     */
    public class FollowedUserInfo {
        public View followedView;
        public String name;
        public String displayUrl;
        public int position;
        public boolean enableBolt;
    }
}
