/*
 * A side-panel menu for a live call. It inflates its layout, wires each button to a listener,
 * restyles the buttons from the local audio, camera and screen-share state it reads from the
 * presenter, and forwards every choice through onLiveLinkMenuOptionSelected. The participant list
 * and the optional invitee list are child fragments that share the same presenter, and refresh
 * calls such as updateLiveLinkMenu and updateParticipantsView push fresh lists into them. The
 * presenter must be injected through setPresenter before onCreateView runs, because building the
 * view reads agenda, schedule and organizer data from it. Screen-capture consent runs in two
 * steps: getPermissionForScreenCapture stores a callback, and onActivityResult later completes it.
 */
package com.weltavia.livelink.ui.menu.livelinkmenu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.utils.imageutils.AvatarView;
import com.weltavia.livelink.utils.imageutils.ImageUtils;

import java.util.List;
import java.util.Objects;

public class LiveLinkRightMenuFragment extends Fragment implements LiveLinkMenuContract.View {
    /**
     * The tag that hideLiveLinkMenu searches for in the activity's fragment manager, so the host
     * must add this fragment under this tag for the removal to find it.
     */
    public static String TAG = LiveLinkRightMenuFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult when the system screen-capture consent screen
     * is opened.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 201;
    
    /**
     * Injected through setPresenter and used without null checks from onCreateView onward, so it
     * has to be set before the view is created.
     */
    private LiveLinkMenuContract.Presenter mPresenter;
    private AvatarView av_current_user_img;
    private FrameLayout current_user_stream_view_container;
    /**
     * These are kept as fields because the listeners and the update methods restyle them long
     * after onCreateView has returned.
     */
    private ImageButton ib_moderator_audio, ib_option_audio, ib_option_camera, ib_option_disconnect, ib_option_screen;
    private LiveLinkParticipantFragment liveLinkParticipantFragment;
    /**
     * A null value means the invitee panel is hidden. showInviteesFragmentView creates the
     * fragment when the field is null and removes it otherwise, and updateParticipantsView skips
     * it while it is null.
     */
    private LiveLinkInviteesFragment liveLinkInviteesFragment;
    private View v_current_user_company_color;
    private FrameLayout invitees_rv_container;
    /**
     * These stay null until onCreateView assigns them, which is why the count updates check for
     * null first.
     */
    TextView tv_invitees_count, tv_attendees_count, tv_not_attending_participants_count;

    /**
     * Holds the callback between the consent request and its answer. It stays null until
     * getPermissionForScreenCapture runs on a device with API 21 or higher.
     */
    private LiveLinkMenuPresenter.MediaProjectionCallback mediaProjectionCallback;
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view =  inflater.inflate(R.layout.livelink_right_menu, container, false);
        v_current_user_company_color = view.findViewById(R.id.v_current_user_company_color);
        av_current_user_img = view.findViewById(R.id.av_current_user_img);

        current_user_stream_view_container = view.findViewById(R.id.currentuser_stream_view_container);
        // Tapping the user's own video or avatar area asks the presenter to toggle the current
        // user view.
        current_user_stream_view_container.setOnClickListener(mUserToggleListener);

        ib_option_audio = view.findViewById(R.id.ib_option_audio);
        ib_option_camera = view.findViewById(R.id.ib_option_camera);
        ib_option_screen = view.findViewById(R.id.ib_option_screen);
        ImageButton ib_addparticipants_option = view.findViewById(R.id.ib_addparticipants_option);
        ImageButton ib_option_session = view.findViewById(R.id.ib_option_session);
        ImageButton ib_chat_option = view.findViewById(R.id.ib_chat_option);
        ImageButton ib_streams_option = view.findViewById(R.id.ib_streams_option);
        ib_option_disconnect = view.findViewById(R.id.ib_disconnect_option);
        ImageButton ib_close_menu = view.findViewById(R.id.ib_close_menu);
        ImageButton ib_option_copy_to_clip_board = view.findViewById(R.id.ib_option_copy_to_clip_board);

        // The audio, camera, screen and close buttons share one listener, which picks the action
        // by view id.
        ib_option_audio.setOnClickListener(mCurrentUserOptionsEventListener);
        ib_option_camera.setOnClickListener(mCurrentUserOptionsEventListener);
        ib_option_screen.setOnClickListener(mCurrentUserOptionsEventListener);
        ib_close_menu.setOnClickListener(mCurrentUserOptionsEventListener);

        Button btn_agenda = view.findViewById(R.id.btn_agenda);
        btn_agenda.setOnClickListener(agendaViewClickListener);
        // The agenda button's label comes from the presenter, so mPresenter must already be set at
        // this point.
        btn_agenda.setText(mPresenter.getAgendaType());
    
        // The schedule block and the copy button are shown only for scheduled sessions. Otherwise
        // the copy button keeps its layout visibility and gets no click listener.
        if(mPresenter.isScheduled()){
            ((LinearLayout)view.findViewById(R.id.schedule_layout)).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.tv_schedule_group_name)).setText(mPresenter.getScheduledGroupName());
            ib_option_copy_to_clip_board.setVisibility(View.VISIBLE);
            ib_option_copy_to_clip_board.setOnClickListener(copyToClipBoardClickListener);
        }

        invitees_rv_container = view.findViewById(R.id.invitees_rv_container);
        tv_invitees_count = view.findViewById(R.id.tv_invitees_count);
        tv_attendees_count = view.findViewById(R.id.tv_attendees_count);
        tv_not_attending_participants_count = view.findViewById(R.id.tv_not_attending_participants_count);
        
        LinearLayout ll_moderator = view.findViewById(R.id.ll_moderator_audio);
        ib_moderator_audio = ll_moderator.findViewById(R.id.ib_moderator_audio);
        // The moderator audio button starts disabled, and setUpUI enables it and attaches its
        // listener only when the user is the organizer.
        ib_moderator_audio.setEnabled(false);
        
        // The five header buttons share one listener that maps each view id to a menu option;
        // disconnect may open a popup instead.
        ib_addparticipants_option.setOnClickListener(mTopHeaderOptionsClickListener);
        ib_option_session.setOnClickListener(mTopHeaderOptionsClickListener);
        ib_chat_option.setOnClickListener(mTopHeaderOptionsClickListener);
        ib_streams_option.setOnClickListener(mTopHeaderOptionsClickListener);
        ib_option_disconnect.setOnClickListener(mTopHeaderOptionsClickListener);
     
        TextView tv_load_invitees = view.findViewById(R.id.tv_invitees);
        tv_load_invitees.setOnClickListener(showInviteesViewClickListener);
        // setUpUI has to run after every findViewById above, because it touches the moderator
        // button, the current-user views and the count labels.
        setUpUI();
        return view;
    }
    
    
    /**
     * Sets the initial state from the presenter: the organizer's moderator control, the current
     * user's tile for the camera and screen state, the three counts, and the participant list.
     */
    private void setUpUI(){
        if(mPresenter.isOrganizer()) {
            ib_moderator_audio.setEnabled(true);
            ib_moderator_audio.setClickable(true);
            ib_moderator_audio.setOnClickListener(mModeratorMuteClickListener);
            updateModeratorMuteOptionsView();
        }
        updateCurrentUserView(mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA),
                mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN));
        // The size passed here is ignored, because updateAttendeesCount re-reads all three lists
        // from the presenter.
        updateAttendeesCount(mPresenter.getAllAttendeesList().size());
        setUpParticipantsView();
    }
    
    /**
     * Adds a new participant fragment to participants_rv_container under its own TAG. It is given
     * the same presenter so that it can read the attendee data.
     */
    private void setUpParticipantsView() {
        FragmentManager fragmentManager = getChildFragmentManager();
        liveLinkParticipantFragment = new LiveLinkParticipantFragment();
        liveLinkParticipantFragment.setPresenter(mPresenter);
        fragmentManager
                .beginTransaction()
                .add(R.id.participants_rv_container,
                        liveLinkParticipantFragment, LiveLinkParticipantFragment.TAG)
                .commit();
    }
    
    /**
     * Works as a toggle. The first tap adds the invitee fragment, shows its container and fills it
     * at once; the next tap removes it, clears the field and hides the container again.
     */
    private void showInviteesFragmentView() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (liveLinkInviteesFragment == null) {
            liveLinkInviteesFragment = new LiveLinkInviteesFragment(mPresenter);
            fragmentManager
                    .beginTransaction()
                    .add(R.id.invitees_rv_container,
                            liveLinkInviteesFragment, LiveLinkInviteesFragment.TAG)
                    .commit();
            invitees_rv_container.setVisibility(View.VISIBLE);
            // Pushes the current attendee and not-attending lists into the new child right away,
            // instead of waiting for the next refresh from the presenter.
            updateParticipantsView(mPresenter.getAllAttendeesList());
        } else {
            fragmentManager
                    .beginTransaction()
                    .remove(liveLinkInviteesFragment)
                    .commit();
            // Clearing the field is what makes the next tap add the panel again, and it also makes
            // updateParticipantsView skip the invitee list while the panel is closed.
            liveLinkInviteesFragment = null;
            invitees_rv_container.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Asks the presenter to subscribe each time the fragment resumes, not only the first time.
        mPresenter.subscribeData();
    }
    
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void updateLiveLinkMenu(List<RTCParticipantInfo> participants) {
        updateMenuOptionsView();
        updateParticipantsView(participants);
    }
    
    @Override
    public void hideLiveLinkMenu() {

        // The shared static flag is set to true on every call, whether or not the fragment is
        // found below.
        LiveLinkMenuPresenter.showLiveLinkMenu = true;

        // Uses the global context and casts it to AppCompatActivity, which throws a
        // ClassCastException if it is any other kind of context. When no fragment carries TAG,
        // nothing is removed.
        FragmentManager manager = ((AppCompatActivity) LiveLink.liveLinkCtx).getSupportFragmentManager();
        if (manager.findFragmentByTag(TAG) != null) {
            //if the fragment exists, remove it.
            manager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .remove(Objects.requireNonNull(manager.findFragmentByTag(TAG))).commit();
        }
    }
    
    
    @Override
    public void updateLiveLinkMsgCount() {
    }
    
    @Override
    public void updateLiveLinkMenuOptions(List<LiveLinkMenuOptions.LiveLinkMenuEntity> menuEntities, int position) {
    }
    
    @Override
    public void updateMenuSheet(List<LiveLinkMenuOptions.LiveLinkMenuEntity> menuList, List<RTCParticipantInfo> participants, int attendeesCount, boolean isAttendeesSelected) {
    }
    
    @Override
    public void updateParticipantsView(List<RTCParticipantInfo> participants) {
        if(liveLinkParticipantFragment != null){
            liveLinkParticipantFragment.updateParticipantView(mPresenter.getAllAttendeesList());
        }
        if(liveLinkInviteesFragment != null){
            liveLinkInviteesFragment.updateParticipantView(mPresenter.getAllAttendeesList(), mPresenter.getNotAttendingParticipantsList());
        }
    }
    
    @Override
    public void updateAttendeesCount(int count){
        // Guards against calls that arrive before onCreateView. Only tv_invitees_count is checked
        // because all three labels are assigned together there. Each label shows a list size as a
        // decimal string, so three invitees shows "3".
        if( tv_invitees_count != null){
            tv_invitees_count.setText(String.format("%d",mPresenter.getAllInviteesList().size()));
            tv_attendees_count.setText(String.format("%d",mPresenter.getAllAttendeesList().size()));
            tv_not_attending_participants_count.setText(String.format("%d",mPresenter.getNotAttendingParticipantsList().size()));
        }
    }
    
    @Override
    public void updateInviteesCount(int count){
        // Does the same work as updateAttendeesCount: the count argument is ignored and all three
        // labels are recomputed from the presenter.
        if( tv_invitees_count != null){
            tv_invitees_count.setText(String.format("%d",mPresenter.getAllInviteesList().size()));
            tv_attendees_count.setText(String.format("%d",mPresenter.getAllAttendeesList().size()));
            tv_not_attending_participants_count.setText(String.format("%d",mPresenter.getNotAttendingParticipantsList().size()));
        }
    }
    
    @Override
    public void updateScreenShareOptionView(boolean isScreenShareEnabled){
        // When sharing is on, the camera button is dimmed and the screen button is highlighted.
        // When sharing is off, only the screen button is reset and the camera button keeps
        // whatever style it had.
        if(isScreenShareEnabled){
            ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_option_camera.setImageTintList(getResources().getColorStateList(R.color.shade_black));
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        }else{
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
        }
    }
    
    @Override
    public void resetLiveLinkMsgCount() {
    }
    
    @Override
    public void hideInviteesView() {
    }
    
    @Override
    public void setLabelTextColor(boolean visible) {
    }
    
    @Override
    public void showInviteesView() {
    }
    
    @Override
    public void setPresenter(LiveLinkMenuContract.Presenter presenter) {
        // Must be called before the fragment's view is created, because onCreateView and setUpUI
        // use the presenter straight away.
        mPresenter = presenter;
    }
    
    
    @Override
    public void getPermissionForScreenCapture(LiveLinkMenuPresenter.MediaProjectionCallback callback) {
        // MediaProjection needs API 21. On older devices nothing happens, and the callback is
        // neither stored nor called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaProjectionCallback = callback;
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getContext().getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
            // Opens the system consent screen, whose answer comes back through onActivityResult.
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only resultCode is checked, not requestCode. RESULT_OK passes the returned intent to
        // onSuccess, and any other result, such as the user cancelling, calls onFailure. The
        // stored callback is used without a null check, so getPermissionForScreenCapture must have
        // run first.
        if (resultCode == Activity.RESULT_OK) {
             mediaProjectionCallback.onSuccess(intent);
        }else{
             mediaProjectionCallback.onFailure();
        }
    }
    
    
    /**
     * Anchors a popup to the disconnect button. One item leaves the call with DISCONNECT, and the
     * other ends it for everyone with MODERATOR_DISCONNECT.
     */
    public void showDisconnectPopupMenu() {
        PopupMenu popup = new PopupMenu(LiveLink.liveLinkCtx, ib_option_disconnect);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.disconnect_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.end_call) {
                    mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.DISCONNECT);
                } else if (item.getItemId() == R.id.end_call_for_all) {
                    mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.MODERATOR_DISCONNECT);
                }
                // Returns true for every item, including ids that match neither branch, so every
                // click counts as handled.
                return true;
            }
        });
        popup.show();
    }
    
    
    View.OnClickListener mCurrentUserOptionsEventListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ib_option_audio) {
                // Reads the state before the toggle and styles the button for the opposite state
                // before the presenter acts. For example, if audio is on now, the button turns
                // grey with the disabled icon and then AUDIO_MUTE is sent.
                boolean audioEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO, null);
                //change state and show correct visual feedback.
                if (!audioEnabled) {
                    ib_option_audio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
                    ib_option_audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_enabled));
                    ib_option_audio.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
                } else {
                    ib_option_audio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
                    ib_option_audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_disabled));
                    ib_option_audio.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
                    
                }
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.AUDIO_MUTE);
            } else if (v.getId() == R.id.ib_option_camera) {
                boolean videoEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA);
                boolean screenShareEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN);
                // The tile is redrawn with the camera flag flipped and the screen flag unchanged.
                // Then the camera button is styled for its new state.
                updateCurrentUserView(!videoEnabled, screenShareEnabled);
                
                if (!videoEnabled) {
                    ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
                    ib_option_camera.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_enabled));
                    ib_option_camera.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
                } else {
                    ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
                    ib_option_camera.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_disabled));
                    ib_option_camera.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
                }

                // If screen sharing was on, the screen button is restyled as off, whichever way
                // the camera is toggled.
                if (screenShareEnabled) {
                    ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
                    ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
                }

                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.VIDEO);
            } else if (v.getId() == R.id.ib_option_screen) {
                boolean videoEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA);
                boolean screenShareEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN);
    
                // Mirrors the camera branch: the screen flag is flipped, the screen button is
                // styled for its new state, and if the camera was on, the camera button is
                // restyled as off.
                updateCurrentUserView(videoEnabled, !screenShareEnabled);
                if (!screenShareEnabled) {
                    ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
                    ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
                } else {
                    ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
                    ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
                }

                if (videoEnabled) {
                    ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
                    ib_option_camera.setImageTintList(getResources().getColorStateList(R.color.shade_black));
                }
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.SCREEN_SHARE);
            } else if (v.getId() == R.id.ib_close_menu) {
                // Close hides the sheet first and then reports that the menu was minimized.
                mPresenter.hideSheet();
                mPresenter.onLiveLinkMenuMinimized();
            }
        }
    };
    
    
    View.OnClickListener mUserToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.toggleCurrentUserView();
        }
    };
    
    
    View.OnClickListener agendaViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The agenda opens in three steps: the menu is reported as minimized, the agenda is
            // shown, and then the sheet is hidden.
            mPresenter.onLiveLinkMenuMinimized();
            mPresenter.showAgendaView();
            mPresenter.hideSheet();
        }
    };
    
    View.OnClickListener copyToClipBoardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.onCopyToClipBoard();
        }
    };
    
    View.OnClickListener mTopHeaderOptionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ib_addparticipants_option) {
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.ADD_PARTICIPANTS);
            } else if (v.getId() == R.id.ib_option_session) {
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.SESSIONS);
            } else if (v.getId() == R.id.ib_chat_option) {
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.CHAT);
            } else if (v.getId() == R.id.ib_streams_option) {
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.STREAMS);
            } else if (v.getId() == R.id.ib_disconnect_option) {
                // The popup offering to end the call for everyone appears only when the call
                // status equals INITIATED_CALL. In any other status the button sends a plain
                // DISCONNECT.
                if (LiveLink.mCallStatus == LiveLinkConstants.INITIATED_CALL)
                    showDisconnectPopupMenu();
                else
                    mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.DISCONNECT);
            }
        }
    };
    
    View.OnClickListener mModeratorMuteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The shared static flag is flipped first, so the restyle below shows the new value
            // before the presenter is told about the change.
            LiveLinkMenuPresenter.isModeratorMuted = !LiveLinkMenuPresenter.isModeratorMuted;
            updateModeratorMuteOptionsView();
            mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.MODERATOR_AUDIO);
        }
    };
    
    
    View.OnClickListener showInviteesViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showInviteesFragmentView();
        }
    };
    
    
    /**
     * If neither the camera nor screen sharing is on, the avatar shows the logged-in user's name
     * and profile image above a green bar. Otherwise the presenter's stream view replaces the
     * avatar.
     */
    public void updateCurrentUserView(boolean videoEnabled, boolean screenShareEnabled) {
        if (!videoEnabled && !screenShareEnabled) {
            av_current_user_img.setVisibility(View.VISIBLE);
            current_user_stream_view_container.setVisibility(View.GONE);
            ImageUtils.loadImage(av_current_user_img,
                    com.weltavia.livelink.Configuration.getLoggedInUserInfo().getDisplayName(),
                    com.weltavia.livelink.Configuration.getLoggedInUserInfo().getProfileImgUrl());
            v_current_user_company_color.setBackgroundColor(getResources().getColor(R.color.green));
        } else {
            View currentUserStreamView = mPresenter.getCurrentUserStreamView();
            // If the presenter returns no stream view, nothing changes here and the avatar and
            // container keep their current visibility.
            if (currentUserStreamView != null) {
                // A View can have only one parent, and addView throws IllegalStateException if the
                // view is still attached elsewhere, so it is detached from its old parent first.
                if (currentUserStreamView.getParent() != null)
                    ((ViewGroup) currentUserStreamView.getParent()).removeView(currentUserStreamView);
                
                current_user_stream_view_container.addView(currentUserStreamView);
                current_user_stream_view_container.setVisibility(View.VISIBLE);
                av_current_user_img.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void updateMenuOptionsView() {
        // Every refresh puts the avatar back to full opacity and enabled.
        av_current_user_img.setImageAlpha(255);
        av_current_user_img.setEnabled(true);
        // Each button here is styled from the presenter's actual state, whereas the click
        // listeners style the state they expect after a toggle; this refresh settles any
        // difference between the two.
        boolean audioEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO, null);
        if (audioEnabled) {
            ib_option_audio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_enabled));
            ib_option_audio.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_audio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_option_audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_disabled));
            ib_option_audio.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
        }
        
        boolean videoEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA);
        if (videoEnabled) {
            ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_camera.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_enabled));
            ib_option_camera.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_option_camera.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_disabled));
            ib_option_camera.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
        }
        
        boolean screenShareEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN);
        if (screenShareEnabled) {
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
        }
        // The tile is updated last, using the same camera and screen flags that were read for the
        // buttons.
        updateCurrentUserView(videoEnabled, screenShareEnabled);
    }
    
    /**
     * Reads the shared static isModeratorMuted flag and shows the enabled style when it is false
     * and the disabled style when it is true.
     */
    public void updateModeratorMuteOptionsView() {
        if (!LiveLinkMenuPresenter.isModeratorMuted) {
            ib_moderator_audio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_moderator_audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_enabled));
            ib_moderator_audio.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_moderator_audio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_moderator_audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_disabled));
            ib_moderator_audio.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
        }
    }
}
