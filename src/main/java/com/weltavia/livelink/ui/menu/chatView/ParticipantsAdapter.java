/*
 * Shows the call's participants in a RecyclerView, one row per RTCParticipantInfo, each with an
 * avatar and a typing indicator. The list is replaced as a whole by setParticipantsListViewData,
 * which copies the given entries into the adapter's own list and redraws every row. When a
 * participant is typing, the indicator pulses in and out; otherwise it is hidden.
 */
package com.weltavia.livelink.ui.menu.chatView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.ui.menu.chatView.models.ChatMessage;
import com.weltavia.livelink.utils.imageutils.AvatarView;
import com.weltavia.livelink.utils.imageutils.ImageUtils;

import java.util.ArrayList;

public class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows are read from this list by index, so it must only be changed through the setters, which
     * call notifyDataSetChanged afterwards.
     */
    public ArrayList<RTCParticipantInfo> chatMessages = new ArrayList<>();


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself when it lays it
        // out.
        View viewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.livelink_participant_details, parent, false);
        return new ParticipantViewHolder(viewHolder);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ParticipantViewHolder) {
            ParticipantViewHolder participantViewHolder = (ParticipantViewHolder) holder;
            RTCParticipantInfo participantInformation = chatMessages.get(position);
            ImageUtils.loadImage(participantViewHolder.mAvatarView, participantInformation.getDisplayName(), participantInformation.getProfileImgUrl());
            ImageView imageView = participantViewHolder.iv_usertyping;
            // Holders are reused for other participants, so the else branch must both hide the
            // icon and stop any animation left over from the previous binding.
            if (participantInformation.isTyping()) {
                // fade in fade out type animation will do when user is  typing
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                // The alpha goes from 1 to 0 in 1000 ms and then back again because of REVERSE
                // mode, so one full pulse takes 2 seconds and repeats until clearAnimation is
                // called.
                alphaAnimation.setDuration(1000);
                alphaAnimation.setInterpolator(new LinearInterpolator());
                alphaAnimation.setRepeatCount(Animation.INFINITE);
                alphaAnimation.setRepeatMode(Animation.REVERSE);
                imageView.startAnimation(alphaAnimation);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
                imageView.clearAnimation();
            }
        }
    }

    @Override
    public int getItemCount() {
        return chatMessages.size();
    }

    public void setParticipantsViewData(ArrayList<ChatMessage> chatMessages) {
        this.chatMessages.clear();
        notifyDataSetChanged();
    }
    public void setParticipantsListViewData(ArrayList<RTCParticipantInfo> chatMessages) {
        this.chatMessages.clear();
        // Only the entries are copied, so later changes to the caller's list do not affect the
        // adapter until this method is called again.
        this.chatMessages.addAll(chatMessages);
        notifyDataSetChanged();
    }
    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so a holder is only reused at
        // the same index.
        return position;
    }

    private class ParticipantViewHolder extends RecyclerView.ViewHolder {

        protected AvatarView mAvatarView;
        protected TextView mParticipantName;
        protected ImageView iv_usertyping;
        public ParticipantViewHolder(View itemView) {
            super(itemView);
            mAvatarView = (AvatarView) itemView.findViewById(R.id.av_image);
            mParticipantName = (TextView) itemView.findViewById(R.id.tv_profile_name);
            iv_usertyping = (ImageView) itemView.findViewById(R.id.iv_usertyping);
        }
    }
}
