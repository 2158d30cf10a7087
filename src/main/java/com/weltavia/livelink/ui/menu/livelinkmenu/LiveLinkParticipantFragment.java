/*
 * Shows the participants of a LiveLink session in two grids: participants who are sharing and
 * participants who are not. Each time the fragment resumes, it asks the presenter for every
 * attendee and has it split them into those two lists, and each list feeds its own
 * ParticipantsAdapter. Tapping a card subscribes to or unsubscribes from that participant's video
 * through the presenter, with at most two subscriptions at once. Tapping the bolt icon hands the
 * participant to the presenter's bolt option. A "no attendees" panel is shown or hidden as the
 * lists change, and the grid column counts follow the device type and orientation.
 */
package com.weltavia.livelink.ui.menu.livelinkmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.OTStreamInfo;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.utils.Utils;
import com.weltavia.livelink.utils.imageutils.AvatarView;
import com.weltavia.livelink.utils.imageutils.ImageUtils;
import com.weltavia.livelink.utils.imageutils.RippleBackground;

import java.util.List;

public class LiveLinkParticipantFragment extends Fragment {

    /**
     * Class simple name, available as a tag for logging or fragment transactions.
     */
    public static final String TAG = LiveLinkParticipantFragment.class.getSimpleName();
    /**
     * Grid column counts. Phones use 2 columns in portrait and 4 in landscape; tablets use 2 in
     * both orientations.
     */
    private static final int PHONE_PORTRAIT_DISPLAY_COUNT = 2;
    private static final int PHONE_LANDSCAPE_DISPLAY_COUNT = 4;
    private static final int TABLET_PORTRAIT_DISPLAY_GRID_COUNT = 2;
    private static final int TABLET_LANDSCAPE_DISPLAY_GRID_COUNT = 2;

    private RecyclerView mSharedParticipantsRecyclerView;
    private RecyclerView mNotSharedParticipantsRecyclerView;
    private ParticipantsAdapter mSharedParticipantsAdapter;
    private ParticipantsAdapter mNotSharedParticipantsAdapter;
    private TextView tv_sharing;
    private TextView tv_not_shared;

    /**
     * Must be set through setPresenter before the view is created, because onCreateView, onResume
     * and showNoAttendeesView all dereference it without a null check.
     */
    private LiveLinkMenuContract.Presenter mPresenter;
    private LinearLayout ll_show_no_attendees_view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates the layout and caches the section views, then wires each RecyclerView to
        // whatever adapter exists now. On a first creation both adapter fields are still null,
        // since they are only built in updateParticipantView, which onResume calls next.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.livelink_participant_view, container, false);

        //find view by id
        mSharedParticipantsRecyclerView = view.findViewById(R.id.rv_shared_participants);
        mNotSharedParticipantsRecyclerView = view.findViewById(R.id.rv_not_shared_participants);
        ll_show_no_attendees_view = view.findViewById(R.id.ll_no_attendees_msg);
        tv_sharing = view.findViewById(R.id.tv_sharing);
        tv_not_shared = view.findViewById(R.id.tv_not_sharing);

        //set adapter on recycler view
        mSharedParticipantsRecyclerView.setAdapter(mSharedParticipantsAdapter);
        // Nested scrolling is turned off so both grids scroll together with their enclosing layout
        // instead of each scrolling on its own.
        mSharedParticipantsRecyclerView.setHasFixedSize(false);
        mSharedParticipantsRecyclerView.setNestedScrollingEnabled(false);

        mNotSharedParticipantsRecyclerView.setAdapter(mNotSharedParticipantsAdapter);
        mNotSharedParticipantsRecyclerView.setHasFixedSize(false);
        mNotSharedParticipantsRecyclerView.setNestedScrollingEnabled(false);

        // setup UI with orientation
        setUpUI();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every attendee from the presenter on each resume, so the grids reflect changes
        // made while the fragment was in the background.
        List<RTCParticipantInfo> mParticipantList = mPresenter.getAllAttendeesList();
        updateParticipantView(mParticipantList);
    }

    public void setPresenter(LiveLinkMenuContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setUpUI();
    }

    /**
     * setData has to run before show, because show triggers the dialog's onCreate, which reads
     * rtcParticipantInfo straight away.
     */
    private void showParticipantContactCardDialog(RTCParticipantInfo mRTCParticipantInfo) {
        ShowParticipantContactCardDialog participantContactCardDialog = new ShowParticipantContactCardDialog(getActivity());
        participantContactCardDialog.setData(mRTCParticipantInfo);
        participantContactCardDialog.show();
    }

    /**
     * Contact card dialog for a single participant: avatar, name, company, phone number and a mail
     * button. It holds the participant given to setData and renders it when the dialog is created.
     */
    private class ShowParticipantContactCardDialog extends Dialog implements View.OnClickListener {

        AvatarView av_participant_contact_img;
        TextView tv_participant_contact_name;
        TextView tv_participant_contact_designation;
        TextView tv_participant_contact_company;
        TextView tv_participant_contact_number;
        ImageButton ib_participant_contact_mail;

        RTCParticipantInfo rtcParticipantInfo;

        ShowParticipantContactCardDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-title window feature has to be requested before setContentView, or Android
            // throws when it is applied afterwards.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.livelink_participant_contact_card_dialog_view);
            av_participant_contact_img = (AvatarView) findViewById(R.id.av_participant_contact_img);
            tv_participant_contact_name = (TextView) findViewById(R.id.tv_participant_contact_name);
            tv_participant_contact_designation = (TextView) findViewById(R.id.tv_participant_contact_designation);
            tv_participant_contact_company = (TextView) findViewById(R.id.tv_participant_contact_company);
            tv_participant_contact_number = (TextView) findViewById(R.id.tv_participant_contact_number);
            ib_participant_contact_mail = (ImageButton) findViewById(R.id.ib_participant_contact_mail);
            ib_participant_contact_mail.setOnClickListener(this);
            updateSelectedParticipantContactDialog();
        }

        public void setData(RTCParticipantInfo rtcParticipantInfo) {
            this.rtcParticipantInfo = rtcParticipantInfo;
        }

        private void updateSelectedParticipantContactDialog() {
            // A null company or phone is shown as an empty string, so a recycled TextView never
            // keeps stale text.
            ImageUtils.loadImage(av_participant_contact_img, rtcParticipantInfo.getDisplayName(), rtcParticipantInfo.getProfileImgUrl());
            tv_participant_contact_name.setText(rtcParticipantInfo.getDisplayName());
            tv_participant_contact_company.setText(rtcParticipantInfo.getCompany() != null ? rtcParticipantInfo.getCompany() : "");
            tv_participant_contact_number.setText(rtcParticipantInfo.getPhone() != null ? rtcParticipantInfo.getPhone() : "");
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ib_participant_contact_mail) {
                showEmailAppChooserIntent();
            }
        }

        /**
         * Builds an ACTION_SEND intent whose EXTRA_EMAIL is a one-element recipient array; a null
         * email becomes an empty address. startActivity resolves to the enclosing fragment's
         * method because Dialog has none, so the fragment must be attached when the button is
         * tapped.
         */
        private void showEmailAppChooserIntent() {
            Intent mEmailIntent = new Intent(Intent.ACTION_SEND);
            mEmailIntent.setType("plain/text");
            mEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{rtcParticipantInfo.getEmail() != null ? rtcParticipantInfo.getEmail() : ""});
            startActivity(Intent.createChooser(mEmailIntent, ""));
        }
    }

    /**
     * Applies the orientation-dependent grid layout, lets the presenter recreate its virtual
     * display, then re-checks the no-attendees message. It needs an attached context and a
     * non-null presenter.
     */
    private void setUpUI() {
        createParticipantsView(getContext().getResources().getConfiguration().orientation);
        mPresenter.recreateVirtualDisplay();
        showNoAttendeesView();
    }

    /**
     * The tablet or phone path is chosen by the isTablet boolean resource, so the decision comes
     * from the resource qualifiers rather than from measured screen size.
     */
    private void createParticipantsView(int orientation) {
        mSharedParticipantsRecyclerView.setHasFixedSize(false);
        mNotSharedParticipantsRecyclerView.setHasFixedSize(false);
        if (getResources().getBoolean(R.bool.isTablet)) {
            tabletOptionsView(orientation);
        } else {
            mobileOptionsView(orientation);
        }
    }

    /**
     * Both grids always get the same column count. On a tablet that is 2 in either orientation.
     */
    private void tabletOptionsView(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSharedParticipantsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    TABLET_LANDSCAPE_DISPLAY_GRID_COUNT));
            mNotSharedParticipantsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    TABLET_LANDSCAPE_DISPLAY_GRID_COUNT));
        } else {
            mSharedParticipantsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    TABLET_PORTRAIT_DISPLAY_GRID_COUNT));
            mNotSharedParticipantsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    TABLET_PORTRAIT_DISPLAY_GRID_COUNT));
        }
    }

    /**
     * On a phone in landscape, each grid row holds 4 participants; in portrait it holds 2.
     */
    private void mobileOptionsView(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSharedParticipantsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    PHONE_LANDSCAPE_DISPLAY_COUNT));
            mNotSharedParticipantsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    PHONE_LANDSCAPE_DISPLAY_COUNT));
        } else {
            mSharedParticipantsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    PHONE_PORTRAIT_DISPLAY_COUNT));
            mNotSharedParticipantsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    PHONE_PORTRAIT_DISPLAY_COUNT));
        }
    }

    /**
     * Grid adapter over a list of participants. The list reference is shared with the caller and
     * swapped wholesale in setData; it is not copied.
     */
    private class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<RTCParticipantInfo> mParticipantList;

        ParticipantsAdapter(List<RTCParticipantInfo> mParticipantList) {
            this.mParticipantList = mParticipantList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.livelink_participants_grid_view_item, parent, false);
            return new ParticipantViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every view holder comes from onCreateViewHolder, so this check always passes. Every
            // branch below sets each visual property explicitly, so a recycled card never keeps
            // state from the previous participant.
            if (holder instanceof ParticipantViewHolder) {
                ParticipantViewHolder participantViewHolder = (ParticipantViewHolder) holder;
                RTCParticipantInfo mRTCParticipantInfo = mParticipantList.get(position);
                OTStreamInfo otStreamInfo = mRTCParticipantInfo.getOtStreamInfo();

                // Connected participants get a fully opaque avatar (alpha 255); disconnected ones
                // are drawn half transparent (alpha 128).
                if (mRTCParticipantInfo.isConnected()) {
                    participantViewHolder.mAvatarView.setImageAlpha(255);
                } else {
                    participantViewHolder.mAvatarView.setImageAlpha(128);
                }

                // The ripple starts only when the audio level is above the noise threshold, no
                // ripple is running, and the stream carries audio. Nothing here stops it, so it
                // runs until RippleBackground ends it itself.
                if (mRTCParticipantInfo.getAudioLevel() > LiveLinkConstants.noiceLevel && !participantViewHolder.mRippleBackGround.isRippleAnimationRunning()) {
                    if (otStreamInfo != null && otStreamInfo.hasAudio()) {
                        participantViewHolder.mRippleBackGround.startRippleAnimation();
                    }
                }


                // A missing stream counts as not muted. Only a present stream without audio gets
                // the mute mask and the audio status icon.
                if (otStreamInfo != null && !otStreamInfo.hasAudio()) {
                    participantViewHolder.mAvatarView.setColorFilter(getResources().getColor(R.color.background_mask_color_on_mute));
                    participantViewHolder.iv_participant_audio_status.setVisibility(View.VISIBLE);
                } else {
                    participantViewHolder.mAvatarView.setColorFilter(getResources().getColor(R.color.transparent));
                    participantViewHolder.iv_participant_audio_status.setVisibility(View.INVISIBLE);
                }
                participantViewHolder.rl_participant_grid_view.setTag(mRTCParticipantInfo);
                participantViewHolder.iv_participant_bolt.setTag(mRTCParticipantInfo);

                // Connected and subscribed participants are highlighted with the user border
                // colour and a light yellow card. Everyone else gets a grey border on white.
                if (mRTCParticipantInfo.isConnected() && mRTCParticipantInfo.isSubscribed()) {
                    participantViewHolder.mAvatarView.setBorderColor(getResources().getColor(R.color.av_user_border_color));
                    participantViewHolder.rl_participant_grid_view.setBackgroundColor(getResources().getColor(R.color.light_yellow));
                } else {
                    participantViewHolder.mAvatarView.setBorderColor(getResources().getColor(R.color.light_grey));
                    participantViewHolder.rl_participant_grid_view.setBackgroundColor(getResources().getColor(R.color.white));
                }
                // Any device type other than MOBILE is shown with the desktop icon, so the device
                // icon is always visible.
                if (mRTCParticipantInfo.getDeviceType() == LiveLinkConstants.DeviceType.MOBILE) {
                    participantViewHolder.iv_participant_device_type.setImageResource(R.drawable.ic_device);
                    participantViewHolder.iv_participant_device_type.setVisibility(View.VISIBLE);
                } else {
                    participantViewHolder.iv_participant_device_type.setImageResource(R.drawable.ic_desktop);
                    participantViewHolder.iv_participant_device_type.setVisibility(View.VISIBLE);

                }
                // The media icon shows a camera or screen-share glyph for those stream types. Any
                // other type, or a missing stream, hides it. The participant is tagged on the icon
                // only when it is shown.
                if (otStreamInfo != null && otStreamInfo.getStreamType() == LiveLinkConstants.StreamType.CAMERA) {
                    participantViewHolder.iv_participant_media.setImageResource(R.drawable.ic_video_enabled);
                    participantViewHolder.iv_participant_media.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
                    participantViewHolder.iv_participant_media.setVisibility(View.VISIBLE);
                    participantViewHolder.iv_participant_media.setTag(mRTCParticipantInfo);
                } else if (otStreamInfo != null && otStreamInfo.getStreamType() == LiveLinkConstants.StreamType.SCREEN) {
                    participantViewHolder.iv_participant_media.setImageResource(R.drawable.ic_screen_share);
                    participantViewHolder.iv_participant_media.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
                    participantViewHolder.iv_participant_media.setVisibility(View.VISIBLE);
                    participantViewHolder.iv_participant_media.setTag(mRTCParticipantInfo);
                } else {
                    participantViewHolder.iv_participant_media.setVisibility(View.INVISIBLE);
                }

                // The avatar loader gets both the display name and the image URL, so a participant
                // without a picture still gets an avatar rendered from the name.
                ImageUtils.loadImage(participantViewHolder.mAvatarView, mRTCParticipantInfo.getDisplayName(), mRTCParticipantInfo.getProfileImgUrl());
                participantViewHolder.mParticipantName.setText(mRTCParticipantInfo.getDisplayName());
                participantViewHolder.mAvatarView.setTag(mRTCParticipantInfo);
                if (mRTCParticipantInfo.getCompany() != null) {
                    participantViewHolder.mParticipantCompany.setText(mRTCParticipantInfo.getCompany());
                } else {
                    participantViewHolder.mParticipantCompany.setText("");
                }

                if (mRTCParticipantInfo.getCompanyColor() != null) {
                    // The company colour is stored without a leading '#'. For example, "FF8800"
                    // becomes "#FF8800" before Color.parseColor. A null colour falls back to light
                    // grey.
                    String color = String.format("#%s", mRTCParticipantInfo.getCompanyColor());
                    participantViewHolder.mParticipantCompanyColor.setBackgroundColor(Color.parseColor(color));
                } else {
                    participantViewHolder.mParticipantCompanyColor.setBackgroundColor(getResources().getColor(R.color.light_grey));
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list is reported as 0 items, so an adapter built before the presenter
            // delivered data draws an empty grid.
            return mParticipantList != null ? mParticipantList.size() : 0;
        }

        /**
         * Replaces the backing list, re-checks the no-attendees message, then redraws the whole
         * grid; no item-level diff is done.
         */
        public void setData(List<RTCParticipantInfo> aAttendeesList) {
            mParticipantList = aAttendeesList;
            showNoAttendeesView();
            notifyDataSetChanged();
        }

        /**
         * Only the card background and the bolt icon get this listener, and both carry the bound
         * participant as their tag. onClick depends on that tag being set in onBindViewHolder.
         */
        private class ParticipantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final AvatarView mAvatarView;
            private final TextView mParticipantName;
            private final TextView mParticipantCompany;
            private final View mParticipantCompanyColor;
            private final ImageView iv_participant_audio_status;
            private final ImageView iv_participant_device_type;
            private final ImageView iv_participant_media;
            private final RippleBackground mRippleBackGround;
            private final RelativeLayout rl_participant_grid_view;
            private final ImageView iv_participant_bolt;
            private final View iv_participant_options_separator;


            ParticipantViewHolder(View itemView) {
                super(itemView);
                mRippleBackGround = itemView.findViewById(R.id.bg_ripple);
                mAvatarView = itemView.findViewById(R.id.av_participant_img);
                mParticipantName = itemView.findViewById(R.id.tv_participant_name);
                mParticipantCompany = itemView.findViewById(R.id.tv_participant_company);
                mParticipantCompanyColor = itemView.findViewById(R.id.participant_company_color_view);
                iv_participant_audio_status = itemView.findViewById(R.id.iv_participant_audio_status);
                iv_participant_device_type = itemView.findViewById(R.id.iv_participant_device_type);
                iv_participant_media = itemView.findViewById(R.id.iv_participant_media);
                rl_participant_grid_view = itemView.findViewById(R.id.rl_participant_grid_view);
                iv_participant_bolt = itemView.findViewById(R.id.iv_participant_bolt);
                iv_participant_options_separator = itemView.findViewById(R.id.iv_participant_options_separator);
                rl_participant_grid_view.setOnClickListener(this);
                // The avatar and the media icon also get tags in onBindViewHolder but no listener
                // here, so tapping them does not reach onClick.
                iv_participant_bolt.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                // The tag is the participant bound most recently, so a recycled card always acts
                // on its current item.
                RTCParticipantInfo mRTCParticipantInfo = (RTCParticipantInfo) v.getTag();
                if (v.getId() == R.id.rl_participant_grid_view) {
                    // Sets the presenter's static flag before any subscription change, so the menu
                    // is requested to show even when the tap is refused below.
                    LiveLinkMenuPresenter.showLiveLinkMenu = true;
                    // Subscription changes apply only to participants whose stream has video. For
                    // anyone else the tap just redraws the grid.
                    if (mRTCParticipantInfo.getOtStreamInfo() != null && mRTCParticipantInfo.getOtStreamInfo().hasVideo()) {
                        List<RTCParticipantInfo> mSubscribeParticipantList = mPresenter.getSubscribedParticipantsList();
                        // With two subscriptions, the limit is reached. Tapping a subscribed
                        // participant unsubscribes it and refreshes the second list entry; tapping
                        // anyone else only shows the split-screen limit toast. For example,
                        // subscribed [A, B] and a tap on C gives the toast and nothing changes.
                        // Both cases return before the grid redraw.
                        if (mSubscribeParticipantList.size() == 2) {
                            if (mRTCParticipantInfo.isSubscribed()) {
                                mPresenter.setParticipantSubscribedStatus(mRTCParticipantInfo.getUserId(), false);
                                mPresenter.updateSubscriptionStatus(mSubscribeParticipantList.get(1));
                            } else {
                                Utils.showToast(getResources().getString(R.string.split_screen_limit_msg));
                            }
                            return;
                        } else if (mSubscribeParticipantList.size() == 1 && mRTCParticipantInfo.isSubscribed()) {
                            mPresenter.setParticipantSubscribedStatus(mRTCParticipantInfo.getUserId(), false);
                            mPresenter.updateSubscriptionStatus(mSubscribeParticipantList.get(0));
                            mPresenter.closeFollowedVideoView();
                            return;
                        } else {
                            // Any other case subscribes the tapped participant and pushes its new
                            // status to the presenter. With zero or one subscriptions this leads
                            // to at most two, and the grid redraw below then shows the highlight.
                            mPresenter.setParticipantSubscribedStatus(mRTCParticipantInfo.getUserId(), true);
                            mPresenter.updateSubscriptionStatus(mRTCParticipantInfo);
                        }
                    }
                    ParticipantsAdapter.this.notifyDataSetChanged();
                } else if (v.getId() != R.id.av_participant_img) {
                    // Refreshes the subscription status only for participants that have a stream.
                    // The bolt option itself runs only when the participant has it enabled, and it
                    // first drops the participant's subscription flag.
                    if (mRTCParticipantInfo.getOtStreamInfo() != null) {
                        mPresenter.updateSubscriptionStatus(mRTCParticipantInfo);
                    }
                    if (mRTCParticipantInfo.isEnableBolt()) {
                        mRTCParticipantInfo.setSubscribed(false);
                        mPresenter.onBoltOptionSelected(mRTCParticipantInfo);
                    }
                }
            }
        }
    }

    /**
     * Counts every attendee minus one and shows the message only when that gives 0, which means
     * exactly one attendee is in the list. An empty list gives -1 and leaves the message as it is.
     * It never hides the panel; hideNoAttendeesView does that.
     */
    private void showNoAttendeesView() {
        int connectedAttendees;
        int total_users = mPresenter.getAllAttendeesList().size();
        connectedAttendees = total_users - 1;
        // The null check covers calls made before onCreateView has found the panel, such as an
        // adapter's setData running ahead of view creation.
        if (connectedAttendees == 0 && ll_show_no_attendees_view != null) {
            ll_show_no_attendees_view.setVisibility(View.VISIBLE);
        }
    }

    public void hideNoAttendeesView() {
        if (ll_show_no_attendees_view != null)
            ll_show_no_attendees_view.setVisibility(View.GONE);
    }

    /**
     * Observer that keeps the no-attendees panel in step with the adapters: after a full change,
     * an insert or a removal, the panel shows only when both grids are empty.
     */
    RecyclerView.AdapterDataObserver mAttendeesListDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            checkAttendeesListSize();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            checkAttendeesListSize();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            checkAttendeesListSize();
        }

        void checkAttendeesListSize() {
            // Dereferences both adapters and the panel without null checks, so it may only run
            // once updateParticipantView has built the adapters and onCreateView has found the
            // panel.
            ll_show_no_attendees_view.setVisibility(mSharedParticipantsAdapter.getItemCount() == 0 && mNotSharedParticipantsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Lets the presenter split the given attendees into sharing and not-sharing lists, then
     * handles each list the same way. On the first call it builds the adapter; on later calls it
     * updates the existing one, hiding a section and its header when its list is empty.
     */
    public void updateParticipantView(List<RTCParticipantInfo> aAttendeesList) {

        List<RTCParticipantInfo> sharedParticipantsList = mPresenter.getAttendeesSharedUsersList(aAttendeesList);
        List<RTCParticipantInfo> notSharedParticipantsList = mPresenter.getAttendeesNonSharedUsersList(aAttendeesList);
        if (mSharedParticipantsAdapter == null) {
            // The first call builds the adapter even when the view does not exist yet.
            // onCreateView then attaches it when the fragment's view is created.
            mSharedParticipantsAdapter = new ParticipantsAdapter(sharedParticipantsList);
            if (this.mSharedParticipantsRecyclerView != null) {
                this.mSharedParticipantsRecyclerView.setAdapter(mSharedParticipantsAdapter);
                mSharedParticipantsRecyclerView.setVisibility(View.VISIBLE);
                tv_sharing.setVisibility(View.VISIBLE);
            }

        } else {
            // A null list or a missing RecyclerView skips the update, and the section keeps its
            // previous contents.
            if (this.mSharedParticipantsRecyclerView != null && sharedParticipantsList != null) {
                ParticipantsAdapter adapter = (ParticipantsAdapter) this.mSharedParticipantsRecyclerView.getAdapter();
                // If the RecyclerView has lost its adapter, the kept adapter is attached again,
                // and its data stays as it was for this call.
                if (adapter == null) {
                    this.mSharedParticipantsRecyclerView.setAdapter(mSharedParticipantsAdapter);
                } else {

                    // An empty sharing list hides both the grid and its "sharing" header. A
                    // non-empty one shows them again.
                    if (sharedParticipantsList.size() == 0) {
                        mSharedParticipantsRecyclerView.setVisibility(View.GONE);
                        tv_sharing.setVisibility(View.GONE);
                    } else {
                        mSharedParticipantsRecyclerView.setVisibility(View.VISIBLE);
                        tv_sharing.setVisibility(View.VISIBLE);
                    }
                    mSharedParticipantsAdapter.setData(sharedParticipantsList);
                    mSharedParticipantsAdapter.notifyDataSetChanged();
                }
            }
        }

        // Same first-build or update sequence as above, applied to the participants who are not
        // sharing.
        if (mNotSharedParticipantsAdapter == null) {
            mNotSharedParticipantsAdapter = new ParticipantsAdapter(notSharedParticipantsList);
            if (this.mNotSharedParticipantsRecyclerView != null) {
                this.mNotSharedParticipantsRecyclerView.setAdapter(mNotSharedParticipantsAdapter);
                mNotSharedParticipantsRecyclerView.setVisibility(View.VISIBLE);
                tv_not_shared.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.mNotSharedParticipantsRecyclerView != null && notSharedParticipantsList != null) {
                ParticipantsAdapter adapter = (ParticipantsAdapter) this.mNotSharedParticipantsRecyclerView.getAdapter();
                if (adapter == null) {
                    this.mNotSharedParticipantsRecyclerView.setAdapter(mNotSharedParticipantsAdapter);
                } else {

                    // When nobody is left in the not-sharing list, its grid and header are
                    // collapsed with GONE so they take no space.
                    if (notSharedParticipantsList.size() == 0) {
                        mNotSharedParticipantsRecyclerView.setVisibility(View.GONE);
                        tv_not_shared.setVisibility(View.GONE);
                    } else {
                        mNotSharedParticipantsRecyclerView.setVisibility(View.VISIBLE);
                        tv_not_shared.setVisibility(View.VISIBLE);
                    }
                    mNotSharedParticipantsAdapter.setData(notSharedParticipantsList);
                    mNotSharedParticipantsAdapter.notifyDataSetChanged();
                }
            }
        }

        // The panel is hidden as soon as either list has at least one participant. When both are
        // empty or null, it is left as it was here.
        if ((sharedParticipantsList != null && sharedParticipantsList.size() > 0) || (notSharedParticipantsList != null && notSharedParticipantsList.size() > 0)) {
            hideNoAttendeesView();
        }
    }

}
