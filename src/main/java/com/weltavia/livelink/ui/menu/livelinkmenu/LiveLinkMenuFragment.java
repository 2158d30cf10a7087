/*
 * Shows a bottom-sheet menu for a live session with a grid of option buttons, a horizontal strip
 * of participant avatars, and attendee and invitee counters whose labels change color with the
 * selected section. A presenter, injected through setPresenter, pushes data in through
 * updateMenuSheet and the other update methods, and receives user actions through the click
 * listeners defined at the end of the class. setupDialog inflates and binds the views and then
 * calls setUpUI, which builds the layout managers and spacing decorations; onConfigurationChanged
 * runs setUpUI again. setPresenter must be called before the dialog is set up, because setUpUI,
 * onResume and the click handlers all dereference the presenter. Screen capture permission goes
 * out through startActivityForResult, and the answer comes back to a callback stored on the
 * request.
 */
package com.weltavia.livelink.ui.menu.livelinkmenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.OTStreamInfo;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.ui.EqualSpacingItemDecoration;
import com.weltavia.livelink.utils.imageutils.AvatarView;
import com.weltavia.livelink.utils.imageutils.ImageUtils;
import com.weltavia.livelink.utils.imageutils.RippleBackground;

import java.util.List;

/**
 * Bottom sheet view half of the menu contract; it also acts as the click listener for the
 * attendees and invitees headers.
 */
public class LiveLinkMenuFragment extends BottomSheetDialogFragment
        implements LiveLinkMenuContract.View, View.OnClickListener {

    public static final String TAG = LiveLinkMenuFragment.class.getSimpleName();
    /**
     * Request code passed with the screen capture intent; onActivityResult does not compare
     * against it and handles whatever result arrives.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 201;

    /**
     * Span count of the options grid in every layout except phone portrait, and the decoration
     * count used in landscape before any options are known.
     */
    private static final int DISPLAY_HORIZONTAL_COUNT = 7;
    /**
     * Default decoration count, and the span count for the phone portrait grid.
     */
    private static final int DISPLAY_GRID_COUNT = 4;
    /**
     * Column count last computed by the options layout builders, rebuilt on every setUpUI call
     * before it is passed to the spacing decoration.
     */
    private int count;

    private LiveLinkMenuContract.Presenter mPresenter;
    private RecyclerView mParticipantsRecyclerView;
    private RecyclerView mLiveLinkOptionsRecyclerView;
    private LiveLinkOptionsAdapter mOptionsAdapter;
    private ParticipantsAdapter mParticipantsAdapter;
    private EqualSpacingItemDecoration mOptionsItemDecoration;
    private EqualSpacingItemDecoration mParticipantsDecoration;
    private FrameLayout mVideoContainer;
    private TextView mInviteesCount;
    private TextView mInviteeslable;
    private TextView mAttendeesCount;
    private TextView mAttendeesLabel;
    private LinearLayout mInviteesView;
    private LinearLayout mAttendeesView;
    private BottomSheetBehavior mBottomBehavior;
    /**
     * Set by getPermissionForScreenCapture and invoked from onActivityResult, so a permission
     * result can only be delivered after that method has stored it.
     */
    private LiveLinkMenuPresenter.MediaProjectionCallback mediaProjectionCallback;
    /**
     * Last non-empty options list received by updateMenuSheet; it stays null until the first such
     * update, and its size drives the landscape decoration count.
     */
    private List<LiveLinkMenuOptions.LiveLinkMenuEntity> mLiveLinkOptions;

    public static LiveLinkMenuFragment newInstance() {
        return new LiveLinkMenuFragment();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The layout is inflated with no parent and made the dialog content, so the sheet
        // container is only reachable through the view's parent afterwards.
        View view = View.inflate(getContext(), R.layout.livelink_menu, null);
        dialog.setContentView(view);
        mAttendeesView = view.findViewById(R.id.ll_attendees_view);
        mAttendeesCount = view.findViewById(R.id.tv_attendees_sub_header);
        mAttendeesLabel = view.findViewById(R.id.tv_attendees_header);
        mAttendeesView.setOnClickListener(this);
        mInviteesCount = view.findViewById(R.id.tv_invitees_sub_header);
        mInviteesView = view.findViewById(R.id.ll_invitees_view);
        mInviteeslable = view.findViewById(R.id.tv_invitees_header);
        mInviteesView.setOnClickListener(this);
        // Looked up through getDialog() rather than the inflated view; this finds the view because
        // the content was set on this same dialog just above.
        mLiveLinkOptionsRecyclerView = getDialog().findViewById(R.id.rv_options);
        mLiveLinkOptionsRecyclerView.setHasFixedSize(false);

        LinearLayout addView = view.findViewById(R.id.ll_add_view);
        AvatarView avatarView = addView.findViewById(R.id.av_image);
        // The fixed add-participant tile in the header reuses the avatar layout with a static
        // icon, a white border and a cyan tint.
        avatarView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.menu_add_participant));
        avatarView.setBorderColor(getResources().getColor(R.color.white));
        avatarView.setImageTintList(getResources().getColorStateList(R.color.cyan_blue));
        TextView nameView = addView.findViewById(R.id.tv_name);
        nameView.setPadding(0, 2, 0, 0);
        nameView.setText(getContext().getResources().getString(R.string.add_participant));
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.addParticipant();
            }
        });

        mParticipantsRecyclerView = getDialog().findViewById(R.id.rv_participants);
        mParticipantsRecyclerView.setHasFixedSize(false);
        // The parent of the content view is the bottom sheet container; its behavior is kept so
        // onResume can force the expanded state.
        mBottomBehavior = BottomSheetBehavior.from((View) view.getParent());
        // setUpUI calls into the presenter, so the presenter has to be injected before the dialog
        // is set up.
        setUpUI();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the presenter re-subscribes to its data, and the sheet is opened fully
        // instead of resting at its peek height.
        mPresenter.subscribeData();
        mBottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Puts the presenter's static flag back to true when the sheet goes away; because the flag
        // is static, it outlives this fragment instance.
        LiveLinkMenuPresenter.showLiveLinkMenu = true;
    }

    public static String getTAG() {
        return TAG;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Spans and spacing depend on orientation, so the whole layout is rebuilt whenever the
        // configuration changes.
        setUpUI();
    }

    private void setUpUI() {
        // Orientation is read from the host activity's current configuration, which makes the call
        // depend on the fragment being attached.
        int orientation = this.getActivity().getResources().getConfiguration().orientation;
        createOptionsView(orientation);
        createParticipantsView();
        // The presenter is asked to recreate its virtual display after every layout rebuild,
        // including those caused by rotation.
        mPresenter.recreateVirtualDisplay();
    }

    private void createOptionsView(int orientation) {
        mLiveLinkOptionsRecyclerView.setHasFixedSize(false);
        // The previous decoration is removed before a new one is added, so repeated rebuilds do
        // not stack their spacing.
        mLiveLinkOptionsRecyclerView.removeItemDecoration(mOptionsItemDecoration);
        // The boolean isTablet resource chooses which layout rules apply.
        if (getResources().getBoolean(R.bool.isTablet)) {
            tabletOptionsView(orientation);
        } else {
            mobileOptionsView(orientation);
        }
    }

    /**
     * On tablets the grid always has 7 spans. In landscape the decoration count is the option list
     * size, or 7 before options arrive; in portrait it stays at 4. For example, tablet landscape
     * with 6 options gives 7 columns, with the decoration built for 6.
     */
    private void tabletOptionsView(int orientation) {
        count = DISPLAY_GRID_COUNT;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mLiveLinkOptions != null) {
                count = mLiveLinkOptions.size();
            } else {
                count = DISPLAY_HORIZONTAL_COUNT;
            }
            // The landscape and portrait tablet decorations differ in their spacing dimension and
            // in the third argument: 1 here and 0 in portrait, the reverse of the phone layout.
            mLiveLinkOptionsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), DISPLAY_HORIZONTAL_COUNT));
            mOptionsItemDecoration = new EqualSpacingItemDecoration(count,
                    LiveLink.liveLinkCtx.getResources().getDimensionPixelSize(R.dimen.rv_landscape_menu_spacing), 1);
            mLiveLinkOptionsRecyclerView.addItemDecoration(mOptionsItemDecoration);

        } else {
            mLiveLinkOptionsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), DISPLAY_HORIZONTAL_COUNT));
            mOptionsItemDecoration = new EqualSpacingItemDecoration(count,
                    LiveLink.liveLinkCtx.getResources().getDimensionPixelSize(R.dimen.rv_potrait_menu_spacing), 0);
            mLiveLinkOptionsRecyclerView.addItemDecoration(mOptionsItemDecoration);
        }
    }

    /**
     * Phone layout. Landscape uses 7 spans with a decoration count taken from the options;
     * portrait uses 4 spans that match count, so 8 options wrap into two rows of four.
     */
    private void mobileOptionsView(int orientation) {
        // Default count
        count = DISPLAY_GRID_COUNT;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mLiveLinkOptions != null) {
                count = mLiveLinkOptions.size();
            } else {
                count = DISPLAY_HORIZONTAL_COUNT;
            }
            mLiveLinkOptionsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), DISPLAY_HORIZONTAL_COUNT));
            mOptionsItemDecoration = new EqualSpacingItemDecoration(count,
                    LiveLink.liveLinkCtx.getResources().getDimensionPixelSize(R.dimen.rv_landscape_menu_spacing), 0);
            mLiveLinkOptionsRecyclerView.addItemDecoration(mOptionsItemDecoration);
        } else {
            // Only phone portrait sizes the grid by count; every other branch uses the fixed
            // horizontal span count.
            mLiveLinkOptionsRecyclerView.setLayoutManager
                    (new GridLayoutManager(getDialog().getContext(), count));
            mOptionsItemDecoration = new EqualSpacingItemDecoration(count,
                    LiveLink.liveLinkCtx.getResources().getDimensionPixelSize(R.dimen.rv_potrait_menu_spacing), 1);
            mLiveLinkOptionsRecyclerView.addItemDecoration(mOptionsItemDecoration);
        }
    }

    /**
     * Participants appear in a single horizontally scrolling row; the old spacing decoration is
     * removed first so rotation does not double the gaps.
     */
    private void createParticipantsView() {
        mParticipantsRecyclerView.removeItemDecoration(mParticipantsDecoration);
        mParticipantsRecyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getDialog().getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mParticipantsRecyclerView.setLayoutManager(linearLayoutManager);
        mParticipantsDecoration = new EqualSpacingItemDecoration(0,
                LiveLink.liveLinkCtx.getResources().getDimensionPixelSize(R.dimen.rv_participant_spacing), 0);
        mParticipantsRecyclerView.addItemDecoration(mParticipantsDecoration);
    }

    @Override
    public void setPresenter(LiveLinkMenuContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void updateMenuSheet(List<LiveLinkMenuOptions.LiveLinkMenuEntity> liveLinkOptions, List<RTCParticipantInfo> participantInfo, int count, boolean isAttendeesSelected) {

        // Update the menu options view
        if (liveLinkOptions.size() > 0) {
            mLiveLinkOptions = liveLinkOptions;
            if (mOptionsAdapter == null) {
                mOptionsAdapter = new LiveLinkOptionsAdapter(liveLinkOptions, mOnOptionClickListener);
                mLiveLinkOptionsRecyclerView.setAdapter(mOptionsAdapter);
            } else {
                mOptionsAdapter.notifyDataSetChanged();
            }
        }
        // Header colors are set from the presenter's selection state, so they match the section
        // the presenter is showing.
        setLabelTextColor(isAttendeesSelected);

        // Update the participants view
        updateParticipantsView(participantInfo);

        // When the attendee count equals the participant list size, the invitees header is hidden.
        // Otherwise it shows the full list size, not the difference: count 3 with 5 participants
        // shows attendees (3) and invitees (5).
        updateAttendeesCount(count);
        if (count == participantInfo.size()) {
            hideInviteesView();
        } else {
            showInviteesView();
            updateInviteesCount(participantInfo.size());
        }

    }

    @Override
    public void updateMenuOptionsView() {
    }

    @Override
    public void hideLiveLinkMenu() {
        // getDialog() is non-null only after the dialog has been created, so calling this before
        // the sheet is shown does nothing.
        if (this.getDialog() != null) {
            dismiss();
        }
    }

    @Override
    public void updateLiveLinkMenu(List<RTCParticipantInfo> data) {

    }


    @Override
    public void updateAttendeesCount(int count) {
        if (mAttendeesCount != null) {
            // Renders the count in parentheses, for example 3 becomes "(3)"; nothing happens
            // before setupDialog has bound the view.
            mAttendeesCount.setText(String.format("(%d)", count));

        }
    }

    @Override
    public void updateInviteesCount(int count) {
        if (mInviteesCount != null) {
            mInviteesCount.setText(String.format("(%d)", count));

        }
    }

    @Override
    public void updateParticipantsView(List<RTCParticipantInfo> data) {

        // The strip shows the presenter's transformed list rather than the raw argument.
        List<RTCParticipantInfo> participantsUpdatedList = mPresenter.getParticipentUpdatedList(data);

        // The first call creates the adapter and attaches it when the recycler exists. Later calls
        // reattach the adapter if the recycler has none yet, and otherwise swap the data and
        // refresh everything. A null transformed list is ignored after the first call.
        if (mParticipantsAdapter == null) {
            mParticipantsAdapter = new ParticipantsAdapter(participantsUpdatedList, mOnParticipantClickListener, mAddParticipantClickListener);
            if (mParticipantsRecyclerView != null) {
                mParticipantsRecyclerView.setAdapter(mParticipantsAdapter);
            }
        } else {
            if (mParticipantsRecyclerView != null && participantsUpdatedList != null) {
                if (((ParticipantsAdapter) mParticipantsRecyclerView.getAdapter()) == null) {
                    mParticipantsRecyclerView.setAdapter(mParticipantsAdapter);
                } else {
                    mParticipantsAdapter.setData(participantsUpdatedList);
                    mParticipantsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void updateScreenShareOptionView(boolean isScreenShareStarted) {

    }

    @Override
    public void updateLiveLinkMenuOptions(List<LiveLinkMenuOptions.LiveLinkMenuEntity> options, int position) {
        // Replaces the adapter's list and redraws all options; the position argument is not used,
        // and the adapter is expected to already exist from updateMenuSheet.
        mOptionsAdapter.setData(options);
        mOptionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateLiveLinkMsgCount() {
        if (mOptionsAdapter != null) {
            // Each call adds one unread message to the adapter's counter, which appears only on
            // the chat option and only while that option is disabled.
            mOptionsAdapter.mMsgCount++;
            mOptionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void resetLiveLinkMsgCount() {
        // Clearing the counter and rebinding hides the chat badge on the next bind.
        mOptionsAdapter.mMsgCount = 0;
        mOptionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void getPermissionForScreenCapture(LiveLinkMenuPresenter.MediaProjectionCallback mediaProjectionCallback) {
        // Only on API 21 and above; on older devices nothing happens and the stored callback is
        // never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mediaProjectionCallback = mediaProjectionCallback;
            // This initiates a prompt dialog for the user to confirm screen projection.
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getContext().getSystemService
                            (Context.MEDIA_PROJECTION_SERVICE);
            // The system shows its own consent dialog, and the user's choice arrives in
            // onActivityResult.
            startActivityForResult(
                    projectionManager.createScreenCaptureIntent(),
                    REQUEST_MEDIA_PROJECTION);
        }
    }

    @Override
    public void hideInviteesView() {
        if (mInviteesView != null) {
            mInviteesView.setVisibility(View.GONE);
        }

    }

    @Override
    public void showInviteesView() {
        if (mInviteesView != null) {
            mInviteesView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including the user cancelling, is reported as a
        // failure, and the capture intent data is only passed on success.
        if (resultCode == Activity.RESULT_OK) {
            mediaProjectionCallback.onSuccess(data);
        } else {
            mediaProjectionCallback.onFailure();
        }
    }

    @Override
    public void onClick(View view) {
        // A click on the attendees header marks that section as selected; the invitees header, or
        // any other view, leaves the flag false.
        boolean isAttendeesView = false;
        if (view.getId() == R.id.ll_invitees_view) {
            mPresenter.showInviteesView();
        } else if (view.getId() == R.id.ll_attendees_view) {
            isAttendeesView = true;
            mPresenter.showAttendeesView();
        }
        setLabelTextColor(isAttendeesView);

    }

    @Override
    public void setLabelTextColor(boolean isAttendeesView) {
        // When the flag is true, the attendee label and count turn grey and the invitee ones take
        // invitees_attendees_txt_color; a false flag applies the reverse, so the two headers
        // always contrast.
        if (isAttendeesView) {
            mAttendeesLabel.setTextColor(getResources().getColor(R.color.grey));
            mAttendeesCount.setTextColor(getResources().getColor(R.color.grey));
            mInviteeslable.setTextColor(getResources().getColor(R.color.invitees_attendees_txt_color));
            mInviteesCount.setTextColor(getResources().getColor(R.color.invitees_attendees_txt_color));

        } else {
            mInviteeslable.setTextColor(getResources().getColor(R.color.grey));
            mInviteesCount.setTextColor(getResources().getColor(R.color.grey));
            mAttendeesLabel.setTextColor(getResources().getColor(R.color.invitees_attendees_txt_color));
            mAttendeesCount.setTextColor(getResources().getColor(R.color.invitees_attendees_txt_color));

        }
    }

    /**
     * The options grid adapter. It has a single row type whose value is the layout id itself, so
     * onCreateViewHolder can inflate the viewType directly.
     */
    private class LiveLinkOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<LiveLinkMenuOptions.LiveLinkMenuEntity> mLiveLinkOptions;
        private OnClickListener mClickListner;
        /**
         * Unread message counter, written directly by the fragment's update and reset methods and
         * read while binding the chat option.
         */
        private int mMsgCount;

        public LiveLinkOptionsAdapter(List<LiveLinkMenuOptions.LiveLinkMenuEntity> liveLinkOptions, OnClickListener clickListner) {
            this.mLiveLinkOptions = liveLinkOptions;
            this.mClickListner = clickListner;
        }

        public void setData(List<LiveLinkMenuOptions.LiveLinkMenuEntity> liveLinkOptions) {
            this.mLiveLinkOptions = liveLinkOptions;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.livelink_option;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new OptionViewHolder(itemView, mClickListner);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof OptionViewHolder) {
                OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
                LiveLinkMenuOptions.LiveLinkMenuEntity menuEntity = mLiveLinkOptions.get(position);
                // The disconnect option always gets a red background, an untinted icon and no
                // badge, whatever its enabled state. Its background must be a GradientDrawable for
                // the cast to work.
                if (menuEntity.getOption() == LiveLinkOptions.DISCONNECT) {
                    optionViewHolder.mMsgBadgeCount.setVisibility(View.GONE);
                    optionViewHolder.mOptionButton.setImageDrawable(menuEntity.getMenuIcon());
                    ((GradientDrawable) optionViewHolder.mOptionButton.getBackground()).setColor(getResources().getColor(R.color.red));

                } else {
                    // The badge is hidden first on every bind, so a recycled holder never keeps a
                    // badge from another option.
                    optionViewHolder.mMsgBadgeCount.setVisibility(View.GONE);
                    Drawable buttonIcon = menuEntity.getMenuIcon();
                    // An enabled option shows a white icon on cyan, and a disabled one shows a
                    // grey icon on white. Tinting changes the drawable object returned by the menu
                    // entity.
                    if (menuEntity.isEnabled()) {
                        buttonIcon.setTint(getResources().getColor(R.color.white));
                        optionViewHolder.mOptionButton.setImageDrawable(buttonIcon);
                        ((GradientDrawable) optionViewHolder.mOptionButton.getBackground()).setColor(getResources().getColor(R.color.cyan_blue));
                    } else {
                        buttonIcon.setTint(getResources().getColor(R.color.grey));
                        optionViewHolder.mOptionButton.setImageDrawable(buttonIcon);
                        ((GradientDrawable) optionViewHolder.mOptionButton.getBackground()).setColor(getResources().getColor(R.color.white));
                        // A disabled chat option with unread messages gets a green icon and a
                        // visible badge; a count of 3 shows "3".
                        if (menuEntity.getOption() == LiveLinkOptions.CHAT && mMsgCount > 0) {
                            buttonIcon.setTint(getResources().getColor(R.color.green));
                            optionViewHolder.mMsgBadgeCount.setVisibility(View.VISIBLE);
                            optionViewHolder.mMsgBadgeCount.setText(Integer.toString(mMsgCount));
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return mLiveLinkOptions != null ? mLiveLinkOptions.size() : 0;
        }

        private class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            protected ImageButton mOptionButton;
            protected OnClickListener mOptionClickListener;
            protected TextView mMsgBadgeCount;

            public OptionViewHolder(@NonNull View itemView, OnClickListener mClickListener) {
                super(itemView);
                mOptionButton = itemView.findViewById(R.id.ib_livelink_option);
                mMsgBadgeCount = itemView.findViewById(R.id.msg_badge_notification);
                mOptionButton.setOnClickListener(this);
                this.mOptionClickListener = mClickListener;
            }

            @Override
            public void onClick(View v) {
                // Reports the adapter position, which indexes the options list, to the fragment
                // listener; that listener forwards it to the presenter's onOptionItemSelected.
                mOptionClickListener.onClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * The participant strip adapter. It has two view type constants, but getItemViewType returns
     * PARTICIPANT_INFO for every position.
     */
    private class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int ADD_PARTICIPANT = 0;
        private static final int PARTICIPANT_INFO = 1;

        private List<RTCParticipantInfo> mParticipantList;
        protected OnClickListener mParticipantClickListener;
        protected OnClickListener mAddParticipantClickListener;


        public ParticipantsAdapter(List<RTCParticipantInfo> participantList, OnClickListener clickListener, OnClickListener addParticipantClick) {
            this.mParticipantList = participantList;
            this.mParticipantClickListener = clickListener;
            this.mAddParticipantClickListener = addParticipantClick;
        }

        public void setData(List<RTCParticipantInfo> participantList) {
            this.mParticipantList = participantList;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.livelink_participant_details, parent, false);
            return new ParticipantViewHolder(itemView, mParticipantClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ParticipantViewHolder) {
                ParticipantViewHolder resultViewHolder = (ParticipantViewHolder) holder;
                if (holder.getItemViewType() == ADD_PARTICIPANT) {
                    resultViewHolder.mAvatarView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.menu_add_participant));
                    resultViewHolder.mAvatarView.setBorderColor(getResources().getColor(R.color.white));

                    resultViewHolder.mAvatarView.setImageTintList(getResources().getColorStateList(R.color.cyan_blue));

                    resultViewHolder.mParticipantName.setText(getContext().getResources().getString(R.string.add_participant));


                } else if (holder.getItemViewType() == PARTICIPANT_INFO) {
                    // The bind position indexes the participant list directly, with no offset.
                    RTCParticipantInfo participantInfo = mParticipantList.get(position);
                    OTStreamInfo otStreamInfo = participantInfo.getOtStreamInfo();
                    // A disconnected participant is drawn at alpha 128 out of 255 and disabled; a
                    // connected one is fully opaque and enabled.
                    if (participantInfo.isConnected()) {
                        resultViewHolder.mAvatarView.setAlpha(255);
                        resultViewHolder.mAvatarView.setEnabled(true);
                    } else {
                        resultViewHolder.mAvatarView.setAlpha(128);
                        resultViewHolder.mAvatarView.setEnabled(false);
                    }
                    // The mute icon and dark mask appear only when a stream exists and has no
                    // audio; a participant with no stream is drawn as unmuted.
                    if (otStreamInfo != null &&
                            !otStreamInfo.hasAudio()) {
                        resultViewHolder.mAudioStatusView.setVisibility(View.VISIBLE);
                        resultViewHolder.mAvatarView.setColorFilter(getResources().getColor(R.color.background_mask_color_on_mute));
                    } else {
                        resultViewHolder.mAudioStatusView.setVisibility(View.INVISIBLE);
                        resultViewHolder.mAvatarView.setColorFilter(getResources().getColor(R.color.transparent));
                    }
                    ImageUtils.loadImage(resultViewHolder.mAvatarView, participantInfo.getDisplayName(),
                            participantInfo.getProfileImgUrl());
                    // The device icon is reset on every bind and shown again only for MOBILE, so
                    // recycled views never show a stale device badge.
                    resultViewHolder.mCurrentDevice.setVisibility(View.INVISIBLE);
                    if (participantInfo.getDeviceType() != null)
                        if (participantInfo.getDeviceType() == LiveLinkConstants.DeviceType.MOBILE) {
                            resultViewHolder.mCurrentDevice.setVisibility(View.VISIBLE);
                            resultViewHolder.mCurrentDevice.setImageResource(R.drawable.device_type_mobile);
                        }
                    // A cyan border requires the participant to be both connected and subscribed;
                    // any other combination gets light grey.
                    if (participantInfo.isConnected() && participantInfo.isSubscribed()){
                        resultViewHolder.mAvatarView.setBorderColor(getResources().getColor(R.color.cyan_blue));
                    }else{
                        resultViewHolder.mAvatarView.setBorderColor(getResources().getColor(R.color.light_grey));
                    }
                    // A dot is drawn left of the name only for a connected participant who is also
                    // followed; otherwise compound drawables are cleared.
                    if (participantInfo.isConnected() && participantInfo.isFollowed())
                        resultViewHolder.mParticipantName.setCompoundDrawablesWithIntrinsicBounds
                                (R.drawable.dot, 0, 0, 0);
                    else
                        resultViewHolder.mParticipantName.setCompoundDrawablesWithIntrinsicBounds
                                (0, 0, 0, 0);
                    double audioLvl = participantInfo.getAudioLevel();
                    // The ripple starts when the audio level exceeds the noise threshold and is
                    // not already running; this bind never stops it.
                    if(audioLvl > LiveLinkConstants.noiceLevel && ! resultViewHolder.mRippleBackGround.isRippleAnimationRunning()){
                        resultViewHolder.mRippleBackGround.startRippleAnimation();
                    }
                    // The media icon shows video for a camera stream and screen share for a screen
                    // stream, and it is removed from the layout when there is no stream or another
                    // type.
                    if (otStreamInfo != null && otStreamInfo.getStreamType() == LiveLinkConstants.StreamType.CAMERA) {
                        resultViewHolder.mMediaSource.setImageResource(R.drawable.media_type_video);
                        resultViewHolder.mMediaSource.setVisibility(View.VISIBLE);
                    } else if (otStreamInfo != null && otStreamInfo.getStreamType() == LiveLinkConstants.StreamType.SCREEN) {
                        resultViewHolder.mMediaSource.setImageResource(R.drawable.media_type_screenshare);
                        resultViewHolder.mMediaSource.setVisibility(View.VISIBLE);
                    }
                    else {
                        resultViewHolder.mMediaSource.setVisibility(View.GONE);
                    }
                    resultViewHolder.mParticipantName.setText(participantInfo.getDisplayName());
                    // The participant object is stored on the avatar; the fragment's participant
                    // listener reads this tag instead of relying on the position.
                    resultViewHolder.mAvatarView.setTag(participantInfo);
                }
            }
        }

        @Override
        public int getItemCount() {
            if (mParticipantList != null) {
                return mParticipantList.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getItemViewType(int position) {

            return PARTICIPANT_INFO;
        }

        private class ParticipantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            protected AvatarView mAvatarView;
            protected RippleBackground mRippleBackGround;
            protected ImageView mCurrentDevice;
            protected ImageView mAudioStatusView;
            protected ImageView mMediaSource;
            protected TextView mParticipantName;
            protected OnClickListener mParticipantClickListener;

            public ParticipantViewHolder(@NonNull View itemView, OnClickListener clickListener) {
                super(itemView);
                mRippleBackGround = itemView.findViewById(R.id.bg_ripple);
                mAvatarView = itemView.findViewById(R.id.av_image);
                mCurrentDevice = itemView.findViewById(R.id.iv_current_device);
                mMediaSource = itemView.findViewById(R.id.iv_media_source);
                mParticipantName = itemView.findViewById(R.id.tv_profile_name);
                mAudioStatusView = itemView.findViewById(R.id.iv_audio_status);
                mAvatarView.setOnClickListener(this);
                mParticipantClickListener = clickListener;
            }

            @Override
            public void onClick(View v) {
                // Passes the position minus one; the receiving listener ignores the position and
                // uses the avatar's tag.
                mParticipantClickListener.onClick(v, getAdapterPosition() - 1);
            }
        }
    }

    OnClickListener mOnOptionClickListener = new OnClickListener() {
        @Override
        public void onClick(View view, int position) {
            // The position indexes the presenter's option list, because the adapter renders that
            // list in order.
            mPresenter.onOptionItemSelected(position);
        }
    };
    OnClickListener mOnParticipantClickListener = new OnClickListener() {
        @Override
        public void onClick(View view, int position) {
            RTCParticipantInfo data = (RTCParticipantInfo) view.getTag();
            // The participant comes from the clicked avatar's tag, set during binding, and is
            // handed to the presenter to update its subscription status.
            mPresenter.updateSubscriptionStatus(data);
        }
    };
    OnClickListener mAddParticipantClickListener = new OnClickListener() {
        @Override
        public void onClick(View view, int position) {
            mPresenter.addParticipant();
        }
    };

    /**
     * Click callback carrying both the view and an adapter position, which lets the option and
     * participant adapters share one listener type.
     */
    public interface OnClickListener {
        public void onClick(View view, int position);
    }


}
