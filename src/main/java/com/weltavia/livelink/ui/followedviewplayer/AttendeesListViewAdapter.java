/*
 * Shows one row per participant, with a company colour strip, avatar, name, company and a media
 * button. The button's icon and tints follow the participant's stream type and subscription state.
 * The fragment supplies the list and the presenter through setData before the adapter is attached,
 * and rows are then bound from that list on demand. Tapping a media button reads the participant
 * back from the button's tag and asks the presenter for the current subscribed set. It then
 * changes subscriptions through the presenter and rebinds every row.
 */
package com.weltavia.livelink.ui.followedviewplayer;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.OTStreamInfo;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.utils.imageutils.AvatarView;
import com.weltavia.livelink.utils.imageutils.ImageUtils;

import java.util.List;

class AttendeesListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied; getItemCount reads its size, so setData must supply a
     * non-null list before the RecyclerView asks for items.
     */
    private List<RTCParticipantInfo> mAttendeesList;
    /**
     * Used only by the holder's click handler to read and change subscription state.
     */
    private FollowedViewPlayerContract.Presenter mPresenter;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.attendees_list_view_item, parent, false
        );
        return new AttendeesListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttendeesListViewHolder attendeesListViewHolder =
                (AttendeesListViewHolder) holder;
        RTCParticipantInfo rtcParticipantInfo = mAttendeesList.get(position);
        OTStreamInfo otStreamInfo =rtcParticipantInfo.getOtStreamInfo();

        if(rtcParticipantInfo.getCompanyColor() != null) {
            // The stored colour gets a leading '#' so Color.parseColor can read it, for example
            // "1A2B3C" becomes "#1A2B3C"; parseColor throws on a string it cannot parse.
            String color = String.format("#%s", rtcParticipantInfo.getCompanyColor());
            attendeesListViewHolder.v_attendees_company_color.setBackgroundColor(Color.parseColor(color));
        } else {
            // Participants with no company colour get the light grey resource instead.
            attendeesListViewHolder.v_attendees_company_color.setBackgroundColor(LiveLink.liveLinkCtx.getResources().getColor(R.color.light_grey));
        }

        ImageUtils.loadImage(
                attendeesListViewHolder.av_attendees_img,
                rtcParticipantInfo.getDisplayName(),
                rtcParticipantInfo.getProfileImgUrl());

        attendeesListViewHolder.tv_attendees_name.setText(rtcParticipantInfo.getDisplayName());
        attendeesListViewHolder.tv_attendees_company.setText(
                rtcParticipantInfo.getCompany() != null ?
                        rtcParticipantInfo.getCompany() :
                        ""
        );

        // Rows with no stream info or no video hide the button and return before the tag and tints
        // are set; INVISIBLE keeps the button's layout space, and a hidden button takes no clicks,
        // so the click handler only reads tags from rows that got past this point.
        if(otStreamInfo == null || !otStreamInfo.hasVideo()) {
            attendeesListViewHolder.ib_attendees_media_source.setVisibility(View.INVISIBLE);
            return;
        }

        // The click handler recovers the tapped participant from this tag, since the holder keeps
        // no position or participant field.
        attendeesListViewHolder.ib_attendees_media_source.setTag(rtcParticipantInfo);
        attendeesListViewHolder.ib_attendees_media_source.setVisibility(View.VISIBLE);
        // Screen and camera streams differ only in the icon; in both, subscribed rows get cyan and
        // sky-blue tints with a cyan row background, and unsubscribed rows get grey tints with a
        // light grey background.
        if(otStreamInfo.getStreamType() == LiveLinkConstants.StreamType.SCREEN) {
           if(rtcParticipantInfo.isSubscribed()){
                attendeesListViewHolder.ib_attendees_media_source.setImageResource(R.drawable.ic_screen_share);
               attendeesListViewHolder.ib_attendees_media_source.setImageTintList(ColorStateList.valueOf(LiveLink.liveLinkCtx.getResources().getColor(R.color.cyan_light_blue)));
               attendeesListViewHolder.ib_attendees_media_source.setBackgroundTintList(ColorStateList.valueOf(LiveLink.liveLinkCtx.getResources().getColor(R.color.sky_light_blue)));
               attendeesListViewHolder.rl_attendees_list_view_item_bg_color.setBackgroundColor(LiveLink.liveLinkCtx.getResources().getColor(R.color.cyan_light_blue));
               }
           else {
               attendeesListViewHolder.ib_attendees_media_source.setImageResource(R.drawable.ic_screen_share);
               attendeesListViewHolder.ib_attendees_media_source.setImageTintList(ColorStateList.valueOf(LiveLink.liveLinkCtx.getResources().getColor(R.color.grey)));
               attendeesListViewHolder.ib_attendees_media_source.setBackgroundTintList(ColorStateList.valueOf(LiveLink.liveLinkCtx.getResources().getColor(R.color.light_grey_white)));
               attendeesListViewHolder.rl_attendees_list_view_item_bg_color.setBackgroundColor(LiveLink.liveLinkCtx.getResources().getColor(R.color.light_grey));
           }

        } else if(otStreamInfo.getStreamType() == LiveLinkConstants.StreamType.CAMERA) {
            if(rtcParticipantInfo.isSubscribed()){
                attendeesListViewHolder.ib_attendees_media_source.setImageResource(R.drawable.ic_video_enabled);
                attendeesListViewHolder.ib_attendees_media_source.setImageTintList(ColorStateList.valueOf(LiveLink.liveLinkCtx.getResources().getColor(R.color.cyan_light_blue)));
                attendeesListViewHolder.ib_attendees_media_source.setBackgroundTintList(ColorStateList.valueOf(LiveLink.liveLinkCtx.getResources().getColor(R.color.sky_light_blue)));
                attendeesListViewHolder.rl_attendees_list_view_item_bg_color.setBackgroundColor(LiveLink.liveLinkCtx.getResources().getColor(R.color.cyan_light_blue));
            }
            else{
                attendeesListViewHolder.ib_attendees_media_source.setImageResource(R.drawable.ic_video_enabled);
                attendeesListViewHolder.ib_attendees_media_source.setImageTintList(ColorStateList.valueOf(LiveLink.liveLinkCtx.getResources().getColor(R.color.grey)));
                attendeesListViewHolder.ib_attendees_media_source.setBackgroundTintList(ColorStateList.valueOf(LiveLink.liveLinkCtx.getResources().getColor(R.color.light_grey_white)));
                attendeesListViewHolder.rl_attendees_list_view_item_bg_color.setBackgroundColor(LiveLink.liveLinkCtx.getResources().getColor(R.color.light_grey));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mAttendeesList.size();
    }

    /**
     * Only stores both references and does not notify observers, so a caller that changes data
     * after attachment must trigger the rebind itself, as the fragment's setData does.
     */
    public void setData(List<RTCParticipantInfo> attendeesList, FollowedViewPlayerContract.Presenter presenter) {
        this.mAttendeesList = attendeesList;
        this.mPresenter = presenter;
    }

    /**
     * Looks up the row's child views once at creation and handles taps on the media button.
     */
    private class AttendeesListViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView tv_attendees_name, tv_attendees_company;
        private View v_attendees_company_color;
        private AvatarView av_attendees_img;
        private RelativeLayout rl_attendees_list_view_item_bg_color;
        private ImageButton ib_attendees_media_source;

        AttendeesListViewHolder(View itemView) {
            super(itemView);

            v_attendees_company_color = itemView.findViewById(R.id.v_attendees_company_color);
            av_attendees_img = (AvatarView) itemView.findViewById(R.id.av_attendees_img);
            tv_attendees_name = (TextView) itemView.findViewById(R.id.tv_attendees_name);
            tv_attendees_company = (TextView) itemView.findViewById(R.id.tv_attendees_company);
            ib_attendees_media_source = (ImageButton) itemView.findViewById(R.id.ib_attendees_media_source);
            rl_attendees_list_view_item_bg_color=(RelativeLayout) itemView.findViewById(R.id.rl_attendees_list_view_item);
            // The holder listens only on the media button, so the id check in onClick always
            // matches for clicks it receives.
            ib_attendees_media_source.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.ib_attendees_media_source) {
                // Fetched before this tap changes anything; its size picks the branch below.
                List<RTCParticipantInfo> subscribedParticipants = mPresenter.getSubscribedParticipantsList();
                RTCParticipantInfo tagParticipant = (RTCParticipantInfo) v.getTag();
                // With two subscribed, tapping one of them unsubscribes it and passes the entry at
                // index 1 to updateSubscriptionStatus. Tapping anyone else unsubscribes the entry
                // at index 0 and falls through to subscribe the tapped one, so [A, B] plus a tap
                // on C leaves B and C.
                if(subscribedParticipants.size() == 2) {
                    if (tagParticipant.isSubscribed()) {
                        mPresenter.setParticipantSubscribedStatus(tagParticipant.getUserId(), false);
                        mPresenter.updateSubscriptionStatus(subscribedParticipants.get(1));
                        notifyDataSetChanged();
                        return;
                    } else {
                        mPresenter.setParticipantSubscribedStatus(subscribedParticipants.get(0).getUserId(), false);
                    }
                }
                else if (subscribedParticipants.size() == 1 && tagParticipant.isSubscribed()){
                        mPresenter.setParticipantSubscribedStatus(tagParticipant.getUserId(), false);
                        mPresenter.updateSubscriptionStatus(subscribedParticipants.get(0));
                        notifyDataSetChanged();
                        mPresenter.closeAttendeesListViewFragment();
                        mPresenter.closeFollowedPlayer();
                        return;
                }
                // Every path that did not return above ends here: the tapped participant is marked
                // subscribed, passed to updateSubscriptionStatus, and all rows are rebound to show
                // the new tints.
                mPresenter.setParticipantSubscribedStatus(tagParticipant.getUserId(), true);
                mPresenter.updateSubscriptionStatus(tagParticipant);
                notifyDataSetChanged();
            }
        }
    }
}
