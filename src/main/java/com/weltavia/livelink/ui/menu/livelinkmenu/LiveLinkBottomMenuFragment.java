/*
 * Shows the in-call menu as a bottom sheet dialog and acts as the view side of a presenter
 * contract. Button presses go to the presenter as menu options, and the presenter pushes state
 * back through the update methods. setPresenter must run before the view is created, because
 * onCreateView reads presenter state to build the controls and attach a participant list child
 * fragment; an invitee child fragment is added and removed on demand. Audio, camera and screen
 * buttons are tinted blue when on and grey when off. Two static flags on the presenter class are
 * shared with it: moderator mute and whether the menu may be shown again.
 */
package com.weltavia.livelink.ui.menu.livelinkmenu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.utils.Utils;
import com.weltavia.livelink.utils.imageutils.AvatarView;
import com.weltavia.livelink.utils.imageutils.ImageUtils;

import java.util.List;

public class LiveLinkBottomMenuFragment extends BottomSheetDialogFragment implements LiveLinkMenuContract.View {

    /**
     * Class simple name, usable as a fragment tag when the sheet is shown.
     */
    public final static String TAG = LiveLinkBottomMenuFragment.class.getSimpleName();

    /**
     * Material's internal sheet container, found once the dialog is shown; its height is set per
     * orientation, and it stays null until the first show.
     */
    private View bottomSheetView;
    /**
     * Behavior of the sheet container, created in the show listener and used to force the expanded
     * state; it is null before the first show, which is why onResume checks it.
     */
    private BottomSheetBehavior mBottomBehavior;
    private ImageButton ib_option_camera, ib_option_audio, ib_option_screen, ib_option_disconnect, ib_moderator_audio;
    private TextView tv_invitees_count, tv_attendees_count, tv_not_attending_participants_count;
    private LinearLayout ll_bottom_options_view;
    /**
     * Callback held between the screen capture permission request and its result in
     * onActivityResult.
     */
    private LiveLinkMenuPresenter.MediaProjectionCallback mediaProjectionCallback;
    private FrameLayout invitees_rv_container, current_user_stream_view_container;
    private View v_current_user_company_color;
    private AvatarView av_current_user_img;
    private LiveLinkMenuContract.Presenter mPresenter;

    /**
     * Request code passed to startActivityForResult for the screen capture consent screen.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 201;
    public static LiveLinkBottomMenuFragment newInstance() {
        return new LiveLinkBottomMenuFragment();
    }

    /**
     * Child showing the participant list, created anew on each onCreateView and refreshed by
     * updateParticipantsView.
     */
    private LiveLinkParticipantFragment liveLinkParticipantFragment;
    /**
     * Null while the invitee list is hidden; showInviteesFragmentView uses this to decide whether
     * to add or remove the child.
     */
    private LiveLinkInviteesFragment liveLinkInviteesFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.livelink_bottom_menu, null);
        ll_bottom_options_view = view.findViewById(R.id.ll_bottom_options_view);
        invitees_rv_container = view.findViewById(R.id.invitees_rv_container);

        v_current_user_company_color = view.findViewById(R.id.v_current_user_company_color);
        av_current_user_img = view.findViewById(R.id.av_current_user_img);
        current_user_stream_view_container = view.findViewById(R.id.currentuser_stream_view_container);

        // Tapping the current user's tile asks the presenter to toggle that view.
        current_user_stream_view_container.setOnClickListener(mUserToggleListener);

        /*Button options*/
        ib_option_audio = view.findViewById(R.id.ib_option_audio);
        ib_option_camera = view.findViewById(R.id.ib_option_camera);
        ib_option_screen = view.findViewById(R.id.ib_option_screen);
        ImageButton ib_option_addparticipants = view.findViewById(R.id.ib_option_addparticipants);
        ImageButton ib_option_chat = view.findViewById(R.id.ib_option_chat);
        ImageButton ib_option_streams = view.findViewById(R.id.ib_option_streams);
        ib_option_disconnect = view.findViewById(R.id.ib_option_disconnect);
        /*Close icon view*/
        ImageButton ib_close_menu_dialog = view.findViewById(R.id.ib_close_menu_dialog);

        /*Schedule options*/
        ImageButton ib_option_session = view.findViewById(R.id.ib_option_session);
        ImageButton ib_option_copy_to_clipboard = view.findViewById(R.id.ib_option_copy_to_clip_board);
        LinearLayout ll_moderator_audio = view.findViewById(R.id.ll_moderator_audio);
        ib_moderator_audio = ll_moderator_audio.findViewById(R.id.ib_moderator_audio);
        // Disabled by default; setUpUI enables it and gives it a listener only when the local user
        // is the organizer.
        ib_moderator_audio.setEnabled(false);

        // Audio, camera, screen and close share one listener that switches on the view id.
        ib_option_audio.setOnClickListener(mCurrentUserOptionsListener);
        ib_option_camera.setOnClickListener(mCurrentUserOptionsListener);
        ib_option_screen.setOnClickListener(mCurrentUserOptionsListener);
        ib_close_menu_dialog.setOnClickListener(mCurrentUserOptionsListener);

        // Call-level actions share a second listener that maps each id to a presenter menu option.
        ib_option_addparticipants.setOnClickListener(mBottomBarOptionsClickListener);
        ib_option_session.setOnClickListener(mBottomBarOptionsClickListener);
        ib_option_chat.setOnClickListener(mBottomBarOptionsClickListener);
        ib_option_streams.setOnClickListener(mBottomBarOptionsClickListener);
        ib_option_disconnect.setOnClickListener(mBottomBarOptionsClickListener);
        Button btn_agenda = view.findViewById(R.id.btn_agenda);
        btn_agenda.setOnClickListener(agendaViewClickListener);
        // mPresenter is read here, so setPresenter must have been called before the view is
        // created.
        btn_agenda.setText(mPresenter.getAgendaType());
        // The schedule block and the copy button's listener are set up only for scheduled calls.
        if (mPresenter.isScheduled()) {
            LinearLayout schedule_layout = view.findViewById(R.id.schedule_layout);
            schedule_layout.setVisibility(View.VISIBLE);
            TextView tv_schedule_group_name = view.findViewById(R.id.tv_schedule_group_name);
            tv_schedule_group_name.setText(mPresenter.getScheduledGroupName());
            ib_option_copy_to_clipboard.setVisibility(View.VISIBLE);
            ib_option_copy_to_clipboard.setOnClickListener(copyToClipBoardClickListener);
        }

        tv_invitees_count = view.findViewById(R.id.tv_invitees_count);
        tv_attendees_count = view.findViewById(R.id.tv_attendees_count);
        tv_not_attending_participants_count = view.findViewById(R.id.tv_not_attending_participants_count);
        TextView tv_invitees = view.findViewById(R.id.tv_invitees);
        tv_invitees.setOnClickListener(showInviteesViewClickListener);
        // Runs after every view field above is assigned, since setUpUI and its callees use them.
        setUpUI();
        // The sheet container exists only once the dialog is shown, so sizing and expansion are
        // deferred to this listener.
        getDialog().setOnShowListener(onDialogShowListener);
        return view;
    }

    /**
     * Applies the starting state: moderator controls for the organizer only, the current user's
     * tile from the present camera and screen state, the counts, and the participant child
     * fragment.
     */
    private void setUpUI() {
        if (mPresenter.isOrganizer()) {
            ib_moderator_audio.setEnabled(true);
            ib_moderator_audio.setClickable(true);
            ib_moderator_audio.setOnClickListener(mModeratorMuteClickListener);
            updateModeratorMuteOptionsView();
        }
        // First argument is the camera state, second the screen share state; if both are off the
        // avatar is shown instead of a stream.
        updateCurrentUserView(mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA), mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN));
        updateAttendeesCount(mPresenter.getAllAttendeesList().size());
        setUpParticipantsView();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Subscribes to presenter data on every resume, then reapplies orientation sizing. Any
            // exception is printed and swallowed so resume carries on.
            mPresenter.subscribeData();
            updateMenuSheetOnScreenOrientation(getContext().getResources().getConfiguration().orientation);
            if (mBottomBehavior != null) {
                mBottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Sets the presenter's shared static flag back to true on every dismissal, whatever closed
        // the sheet.
        LiveLinkMenuPresenter.showLiveLinkMenu = true;
    }

    DialogInterface.OnShowListener onDialogShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            // The dialog behind a BottomSheetDialogFragment is a BottomSheetDialog, so the cast
            // holds here.
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            bottomSheetView = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // Sizing runs before the behavior is assigned, so it uses the container found on the
            // line above.
            LiveLinkBottomMenuFragment.this.updateMenuSheetOnScreenOrientation(LiveLinkBottomMenuFragment.this.getContext().getResources().getConfiguration().orientation);
            mBottomBehavior = BottomSheetBehavior.from(bottomSheetView);
            // Expands fully so the sheet does not open at its default peek height.
            mBottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is read from the current resources rather than newConfig, then the sheet is
        // expanded again after resizing.
        LiveLinkBottomMenuFragment.this.updateMenuSheetOnScreenOrientation(LiveLinkBottomMenuFragment.this.getContext().getResources().getConfiguration().orientation);
        mBottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Adds a fresh participant child into its container and hands it the same presenter, so both
     * views share presenter state.
     */
    private void setUpParticipantsView() {

        FragmentManager childFragmentManager = getChildFragmentManager();
        liveLinkParticipantFragment = new LiveLinkParticipantFragment();
        liveLinkParticipantFragment.setPresenter(mPresenter);
        childFragmentManager.beginTransaction().add(R.id.participants_rv_container, liveLinkParticipantFragment, LiveLinkParticipantFragment.TAG).commit();
    }

    /**
     * Toggles the invitee list. When the field is null, a new child is added, its container shown
     * and its lists filled. Otherwise the child is removed, the field cleared and the container
     * hidden.
     */
    private void showInviteesFragmentView() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (liveLinkInviteesFragment == null) {
            liveLinkInviteesFragment = new LiveLinkInviteesFragment(mPresenter);
            childFragmentManager.beginTransaction().add(R.id.invitees_rv_container, liveLinkInviteesFragment, LiveLinkInviteesFragment.TAG).commit();
            invitees_rv_container.setVisibility(View.VISIBLE);
            // Pushes the presenter's current lists into the newly added child so it does not start
            // empty.
            updateParticipantsView(mPresenter.getAllAttendeesList());
        } else {
            childFragmentManager.beginTransaction().remove(liveLinkInviteesFragment).commit();
            liveLinkInviteesFragment = null;
            invitees_rv_container.setVisibility(View.GONE);
        }
    }

    /**
     * Portrait clears the options bar margins. Landscape on phones gives it a 40 px bottom margin,
     * and tablets keep their margins. In both cases the sheet height comes from the presenter for
     * that orientation. Nothing happens without a dialog, and exceptions are printed and
     * swallowed.
     */
    private void updateMenuSheetOnScreenOrientation(int orientation) {
        try {
            if (getDialog() != null) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // The cast requires the options bar to sit directly in a RelativeLayout.
                    RelativeLayout.LayoutParams ll_params = (RelativeLayout.LayoutParams) ll_bottom_options_view.getLayoutParams();
                    ll_params.setMargins(0, 0, 0, 0);
                    ll_bottom_options_view.setLayoutParams(ll_params);
                    if (bottomSheetView != null) {
                        // Changing height on the existing params needs no setLayoutParams call
                        // here; it takes effect on the next layout pass.
                        bottomSheetView.getLayoutParams().height = mPresenter.getUpdatedDialogMenuHeight(orientation);
                    }

                } else {
                    if (!Utils.isTablet()) {
                        RelativeLayout.LayoutParams ll_params = (RelativeLayout.LayoutParams) ll_bottom_options_view.getLayoutParams();
                        ll_params.setMargins(0, 0, 0, 40);
                        ll_bottom_options_view.setLayoutParams(ll_params);
                    }
                    if (bottomSheetView != null) {
                        bottomSheetView.getLayoutParams().height = mPresenter.getUpdatedDialogMenuHeight(orientation);
                        mBottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPresenter(final LiveLinkMenuContract.Presenter presenter) {
        mPresenter = presenter;
    }


    @Override
    public void updateLiveLinkMenu(List<RTCParticipantInfo> participantList) {
        updateMenuOptionsView();
        updateParticipantsView(participantList);
    }

    @Override
    public void updateMenuSheet(List<LiveLinkMenuOptions.LiveLinkMenuEntity> liveLinkMenuEntityList, List<RTCParticipantInfo> participantList, int attendeesCount, boolean isAttendeesSelected) {

    }

    @Override
    public void hideLiveLinkMenu() {
        // getDialog is null when no dialog exists, so dismiss is called only when there is a
        // dialog.
        if (getDialog() != null)
            dismiss();
    }

    @Override
    public void updateLiveLinkMenuOptions(List<LiveLinkMenuOptions.LiveLinkMenuEntity> liveLinkMenuEntityList, int position) {

    }

    @Override
    public void updateParticipantsView(List<RTCParticipantInfo> participantList) {

        // Both children are refreshed from the presenter's lists rather than from the argument. A
        // child whose field is null is skipped.
        if (liveLinkParticipantFragment != null)
            liveLinkParticipantFragment.updateParticipantView(mPresenter.getAllAttendeesList());
        if (liveLinkInviteesFragment != null)
            liveLinkInviteesFragment.updateParticipantView(mPresenter.getAllAttendeesList(), mPresenter.getNotAttendingParticipantsList());
    }

    @Override
    public void updateAttendeesCount(int count) {
        /**Update invitees and attendees count*/
        if (tv_invitees_count != null) {
            // Formats the size as a plain decimal; an empty list shows 0.
            tv_invitees_count.setText(String.format("%d", mPresenter.getAllInviteesList().size()));
            tv_attendees_count.setText(String.format("%d", mPresenter.getAllAttendeesList().size()));
            tv_not_attending_participants_count.setText(String.format("%d", mPresenter.getNotAttendingParticipantsList().size()));
        }
    }

    @Override
    public void updateInviteesCount(int count) {
        /**Update invitees and attendees count*/
        if (tv_invitees_count != null) {
            tv_invitees_count.setText(String.format("%d", mPresenter.getAllInviteesList().size()));
            tv_attendees_count.setText(String.format("%d", mPresenter.getAllAttendeesList().size()));
            tv_not_attending_participants_count.setText(String.format("%d", mPresenter.getNotAttendingParticipantsList().size()));
        }
    }

    @Override
    public void showInviteesView() {

    }

    @Override
    public void hideInviteesView() {

    }

    @Override
    public void updateLiveLinkMsgCount() {

    }

    @Override
    public void resetLiveLinkMsgCount() {
    }

    @Override
    public void setLabelTextColor(boolean enabled) {

    }

    /**
     * Paints the moderator audio button from the static flag shared with the presenter: unmuted
     * gives a blue background with the enabled icon, muted gives a grey background with the
     * disabled icon.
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

    /**
     * When enabled, greys the camera button and highlights the screen button. When disabled, only
     * the screen button is greyed and the camera button keeps its look.
     */
    @Override
    public void updateScreenShareOptionView(boolean enabled) {
        if (enabled) {
            ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_option_camera.setImageTintList(getResources().getColorStateList(R.color.shade_black));
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
        }
    }

    @Override
    public void getPermissionForScreenCapture(LiveLinkMenuPresenter.MediaProjectionCallback mediaProjectionCallback) {
        // The callback is stored and the consent screen is launched only on API 21 or higher, the
        // level that introduced MediaProjectionManager.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.mediaProjectionCallback = mediaProjectionCallback;
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The user's answer comes back in onActivityResult, which passes it on through the
            // stored callback.
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }

    /**
     * Offers two ways to end the call, anchored to the disconnect button: end_call sends
     * DISCONNECT and end_call_for_all sends MODERATOR_DISCONNECT.
     */
    public void showDisconnectPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(LiveLink.liveLinkCtx, ib_option_disconnect);
        popupMenu.getMenuInflater().inflate(R.menu.disconnect_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.end_call) {
                    mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.DISCONNECT);
                } else if (item.getItemId() == R.id.end_call_for_all) {
                    mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.MODERATOR_DISCONNECT);
                }
                // Returns true for any item, including ones that match neither id, so the click
                // counts as handled.
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK passes the consent Intent on to the callback. Any other result, such as a
        // cancel, reports failure.
        if (resultCode == Activity.RESULT_OK) {
            mediaProjectionCallback.onSuccess(data);
        } else {
            mediaProjectionCallback.onFailure();
        }
    }

    /**
     * Click callback that carries an item position along with the clicked view.
     */
    public interface OnClickListener {
        void onClick(View view, int position);
    }

    /**
     * With camera and screen both off, shows the logged-in user's avatar with a green bar and
     * hides the stream container. Otherwise it moves the presenter's stream view into the
     * container and shows it instead. For example, camera on and screen off takes the second
     * branch. If the stream view is null, nothing changes.
     */
    public void updateCurrentUserView(boolean isCameraEnabled, boolean isScreenSharing) {
        if (!isCameraEnabled && !isScreenSharing) {
            av_current_user_img.setVisibility(View.VISIBLE);
            current_user_stream_view_container.setVisibility(View.GONE);
            ImageUtils.loadImage(av_current_user_img, com.weltavia.livelink.Configuration.getLoggedInUserInfo().getDisplayName(), com.weltavia.livelink.Configuration.getLoggedInUserInfo().getProfileImgUrl());
            v_current_user_company_color.setBackgroundColor(getResources().getColor(R.color.green));
        } else {
            View currentUserView = mPresenter.getCurrentUserStreamView();
            if (currentUserView != null) {
                // A View can have only one parent, and addView throws if it is still attached
                // elsewhere, so it is detached first.
                if (currentUserView.getParent() != null)
                    ((ViewGroup) currentUserView.getParent()).removeView(currentUserView);
                current_user_stream_view_container.addView(currentUserView);
                current_user_stream_view_container.setVisibility(View.VISIBLE);
                av_current_user_img.setVisibility(View.GONE);
            }
        }
    }

    View.OnClickListener mUserToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.toggleCurrentUserView();
        }
    };

    View.OnClickListener mCurrentUserOptionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The button is repainted from the state read before the presenter toggles it. If
            // audio is off now, it is painted as on, and then the presenter is told.
            if (v.getId() == R.id.ib_option_audio) {
                if (!mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO, null)) {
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
                // Both states are read before the toggle. The camera state is negated to predict
                // the result, so camera off and screen on gives updateCurrentUserView(true, true),
                // which shows the stream.
                boolean isCameraEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA);
                boolean isScreenEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN);
                updateCurrentUserView(!isCameraEnabled, isScreenEnabled);
                if (!isCameraEnabled) {
                    ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
                    ib_option_camera.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_enabled));
                    ib_option_camera.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
                } else {
                    ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
                    ib_option_camera.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_disabled));
                    ib_option_camera.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
                }
                // Turning the camera on or off greys the screen button if screen sharing was on.
                if (isScreenEnabled) {
                    ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
                    ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
                }
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.VIDEO);
            } else if (v.getId() == R.id.ib_option_screen) {
                boolean isCameraEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA);
                boolean isScreenEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN);
                // Same approach as the camera branch: the screen state is negated to predict the
                // result, and the camera button is greyed if the camera was on.
                updateCurrentUserView(isCameraEnabled, !isScreenEnabled);
                if (!isScreenEnabled) {
                    ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
                    ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
                } else {
                    ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
                    ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
                }
                if (isCameraEnabled) {
                    ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
                    ib_option_camera.setImageTintList((getResources().getColorStateList(R.color.shade_black)));
                }
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.SCREEN_SHARE);
            } else if (v.getId() == R.id.ib_close_menu_dialog) {
                // Hides the sheet, then reports the menu as minimized.
                mPresenter.hideSheet();
                mPresenter.onLiveLinkMenuMinimized();
            }
        }
    };

    /**
     * Repaints all three media buttons from the presenter's actual state, with no prediction, then
     * updates the current user's tile to match.
     */
    @Override
    public void updateMenuOptionsView() {
        // 255 is full opacity, so the avatar is reset to fully visible and enabled.
        av_current_user_img.setImageAlpha(255);
        av_current_user_img.setEnabled(true);
        /***********updating audio view options*********/
        if (mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO, null)) {
            ib_option_audio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_enabled));
            ib_option_audio.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_audio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_option_audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_disabled));
            ib_option_audio.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
        }
        /***********updating video view options*********/
        boolean isCameraEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA);
        if (isCameraEnabled) {
            ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_camera.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_enabled));
            ib_option_camera.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_option_camera.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_disabled));
            ib_option_camera.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
        }

        /***********updating screen share view options*********/
        boolean isScreenEnabled = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN);

        if (isScreenEnabled) {
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_grey_white)));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.shade_black)));
        }
        updateCurrentUserView(isCameraEnabled, isScreenEnabled);
    }

    /**
     * Bottom bar options view
     */
    View.OnClickListener mBottomBarOptionsClickListener = new View.OnClickListener() {
        // Each id maps to one presenter menu option, except disconnect, where the call status can
        // add a popup.
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ib_option_addparticipants) {
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.ADD_PARTICIPANTS);
            } else if (v.getId() == R.id.ib_option_session) {
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.SESSIONS);
            } else if (v.getId() == R.id.ib_option_chat) {
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.CHAT);
            } else if (v.getId() == R.id.ib_option_streams) {
                mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.STREAMS);
            } else if (v.getId() == R.id.ib_option_disconnect) {
                // with call status 1 the user may choose to end the call for everyone
                if (LiveLink.mCallStatus == LiveLinkConstants.INITIATED_CALL) {
                    showDisconnectPopupMenu();
                } else {
                    // In any other call state, the presenter gets a plain disconnect with no
                    // popup.
                    mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.DISCONNECT);
                }
            }
        }
    };

    View.OnClickListener agendaViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Order: report the menu as minimized, open the agenda, then hide the sheet.
            mPresenter.onLiveLinkMenuMinimized();
            mPresenter.showAgendaView();
            mPresenter.hideSheet();
        }
    };
    View.OnClickListener copyToClipBoardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The copy action is left to the presenter; this button gets the listener only for
            // scheduled calls.
            mPresenter.onCopyToClipBoard();
        }
    };
    View.OnClickListener mModeratorMuteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The shared static flag is flipped first, so the repaint and the presenter call both
            // come after the new value is in place.
            LiveLinkMenuPresenter.isModeratorMuted = !LiveLinkMenuPresenter.isModeratorMuted;
            updateModeratorMuteOptionsView();
            mPresenter.onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.MODERATOR_AUDIO);
        }
    };
    View.OnClickListener showInviteesViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap on the invitees label shows the list if it is hidden and hides it if it is
            // shown.
            showInviteesFragmentView();
        }
    };

}
