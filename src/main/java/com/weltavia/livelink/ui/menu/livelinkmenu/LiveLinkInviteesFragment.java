/*
 * Shows the call's participants as two lists, attending and not attending, each in its own
 * RecyclerView under a header label. On every onResume the fragment asks the presenter for both
 * lists and passes them to updateParticipantView, which creates the adapters on first use and
 * later swaps their data. setUpUI runs in onCreateView, before the first onResume, so on a first
 * start it attaches adapters that are still null, and updateParticipantView attaches the real ones
 * afterwards. Each row shows an avatar and a name, and the session creator is marked as organizer
 * unless that creator is the current user.
 */
package com.weltavia.livelink.ui.menu.livelinkmenu;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.utils.Utils;
import com.weltavia.livelink.utils.imageutils.AvatarView;
import com.weltavia.livelink.utils.imageutils.ImageUtils;

import java.util.List;

public class LiveLinkInviteesFragment extends Fragment {
    public static final String TAG = LiveLinkInviteesFragment.class.getSimpleName();

    private RecyclerView mAttendingParticipantsRecyclerView;
    private RecyclerView mNotAttendingParticipantsRecyclerView;
    private TextView tv_attending, tv_not_attending;
    private final LiveLinkMenuContract.Presenter mPresenter;
    /**
     * Null until the first updateParticipantView call. After that each adapter keeps a reference
     * to the list it was given, not a copy.
     */
    private LiveLinkInviteesAdapter mAttendingParticipantsAdapter;
    private LiveLinkInviteesAdapter mNotAttendingParticipantsAdapter;


    public LiveLinkInviteesFragment(final LiveLinkMenuContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.livelink_invitees_fragment_view, container, false);
        mAttendingParticipantsRecyclerView = rootView.findViewById(R.id.rv_attending_participants);
        mNotAttendingParticipantsRecyclerView = rootView.findViewById(R.id.rv_not_attending_participants);
        tv_attending = rootView.findViewById(R.id.tv_attending);
        tv_not_attending = rootView.findViewById(R.id.tv_not_attending);

        setUpUI();
        return rootView;
    }

    /**
     * On a first start both adapters are still null, so null is attached here; when the view is
     * created again later, the existing adapters are attached. Fixed size is off because the list
     * lengths change. Nested scrolling is off, so the lists do not scroll separately inside a
     * scrolling parent.
     */
    private void setUpUI() {
        mAttendingParticipantsRecyclerView.setAdapter(mAttendingParticipantsAdapter);
        mAttendingParticipantsRecyclerView.setHasFixedSize(false);
        mAttendingParticipantsRecyclerView.setNestedScrollingEnabled(false);

        mNotAttendingParticipantsRecyclerView.setAdapter(mNotAttendingParticipantsAdapter);
        mNotAttendingParticipantsRecyclerView.setHasFixedSize(false);
        mNotAttendingParticipantsRecyclerView.setNestedScrollingEnabled(false);

        mAttendingParticipantsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mNotAttendingParticipantsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }


    /**
     * On the first call each adapter is created and its list and label are made visible, even when
     * the data is empty or null. On later calls an empty list hides both and a non-empty list
     * shows them. For example, an empty attending list gives VISIBLE the first time and GONE the
     * next. A null list on a later call changes nothing. If the RecyclerView does not exist yet,
     * the new adapter still stores the data, and setUpUI attaches it later.
     */
    public void updateParticipantView(List<RTCParticipantInfo> allAttendingParticipantsList, List<RTCParticipantInfo> notAttendingParticipantsList) {
        if (mAttendingParticipantsAdapter == null) {
            mAttendingParticipantsAdapter = new LiveLinkInviteesAdapter();
            mAttendingParticipantsAdapter.setData(allAttendingParticipantsList);
            if (mAttendingParticipantsRecyclerView != null) {
                mAttendingParticipantsRecyclerView.setAdapter(mAttendingParticipantsAdapter);
                mAttendingParticipantsRecyclerView.setVisibility(View.VISIBLE);
                tv_attending.setVisibility(View.VISIBLE);
                mAttendingParticipantsAdapter.notifyDataSetChanged();
            }
        } else {
            if (mAttendingParticipantsRecyclerView != null && allAttendingParticipantsList != null) {
                LiveLinkInviteesAdapter adapter = (LiveLinkInviteesAdapter) mAttendingParticipantsRecyclerView.getAdapter();
                // When the RecyclerView has no adapter yet, this call only attaches the existing
                // one; the new list is not passed on and visibility stays as it was.
                if (adapter == null) {
                    mAttendingParticipantsRecyclerView.setAdapter(mAttendingParticipantsAdapter);
                } else {
                    if (allAttendingParticipantsList.size() == 0) {
                        mAttendingParticipantsRecyclerView.setVisibility(View.GONE);
                        tv_attending.setVisibility(View.GONE);
                    } else {
                        mAttendingParticipantsRecyclerView.setVisibility(View.VISIBLE);
                        tv_attending.setVisibility(View.VISIBLE);
                    }
                    mAttendingParticipantsAdapter.setData(allAttendingParticipantsList);
                    mAttendingParticipantsAdapter.notifyDataSetChanged();
                }
            }
        }

        // Same steps for the not-attending list, which is handled independently of the attending
        // one.
        if (mNotAttendingParticipantsAdapter == null) {
            mNotAttendingParticipantsAdapter = new LiveLinkInviteesAdapter();
            mNotAttendingParticipantsAdapter.setData(notAttendingParticipantsList);
            if (mNotAttendingParticipantsRecyclerView != null) {
                mNotAttendingParticipantsRecyclerView.setAdapter(mNotAttendingParticipantsAdapter);
                mNotAttendingParticipantsRecyclerView.setVisibility(View.VISIBLE);
                tv_not_attending.setVisibility(View.VISIBLE);
                mNotAttendingParticipantsAdapter.notifyDataSetChanged();
            }
        } else {
            if (mNotAttendingParticipantsRecyclerView != null && notAttendingParticipantsList != null) {
                LiveLinkInviteesAdapter adapter = (LiveLinkInviteesAdapter) mNotAttendingParticipantsRecyclerView.getAdapter();
                if (adapter == null) {
                    mNotAttendingParticipantsRecyclerView.setAdapter(mNotAttendingParticipantsAdapter);
                } else {
                    if (notAttendingParticipantsList.size() == 0) {
                        mNotAttendingParticipantsRecyclerView.setVisibility(View.GONE);
                        tv_not_attending.setVisibility(View.GONE);
                    } else {
                        mNotAttendingParticipantsRecyclerView.setVisibility(View.VISIBLE);
                        tv_not_attending.setVisibility(View.VISIBLE);
                    }
                    mNotAttendingParticipantsAdapter.setData(notAttendingParticipantsList);
                    mNotAttendingParticipantsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes both lists from the presenter each time the fragment becomes visible again.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateParticipantView(mPresenter.getAllAttendeesList(), mPresenter.getNotAttendingParticipantsList());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adapter with a single view type that binds a participant list to avatar-and-name rows.
     */
    private class LiveLinkInviteesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<RTCParticipantInfo> mParticipantList;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.livelink_invitees_item_view, parent, false);
            return new ParticipantViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ParticipantViewHolder) {
                final ParticipantViewHolder participantHolder = (ParticipantViewHolder) holder;
                // The position indexes the adapter's current list; getItemCount reports 0 for a
                // null list, so no row is bound without data.
                final RTCParticipantInfo participantInfo = mParticipantList.get(position);

                ImageUtils.loadImage(participantHolder.mAvatarView, participantInfo.getDisplayName(), participantInfo.getProfileImgUrl());
                // User ids are compared without regard to case. A creator shown as "Host" who is
                // not the current user appears as "Host - Organizer". If the creator is the
                // current user, the logged-in display name is shown with no suffix.
                if (participantInfo.getUserId().equalsIgnoreCase(mPresenter.getSessionCreatorId())) {
                    String name = Utils.isCurrentUser(participantInfo.getUserId()) ? com.weltavia.livelink.Configuration.getLoggedInUserInfo().getDisplayName() : participantInfo.getDisplayName() + " - Organizer";
                    participantHolder.mInviteeName.setText(name);
                } else {
                    participantHolder.mInviteeName.setText(Utils.isCurrentUser(participantInfo.getUserId()) ? com.weltavia.livelink.Configuration.getLoggedInUserInfo().getDisplayName() : participantInfo.getDisplayName());
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the RecyclerView shows no rows.
            return mParticipantList != null ? mParticipantList.size() : 0;
        }

        /**
         * Only stores the reference; the caller must call notifyDataSetChanged for the change to
         * appear.
         */
        public void setData(List<RTCParticipantInfo> participantList) {
            mParticipantList = participantList;
        }

        private class ParticipantViewHolder extends RecyclerView.ViewHolder {
            private final AvatarView mAvatarView;
            private final TextView mInviteeName;

            ParticipantViewHolder(View itemView) {
                super(itemView);
                mAvatarView = itemView.findViewById(R.id.av_invitee_img);
                mInviteeName = itemView.findViewById(R.id.tv_invitee_name);
            }
        }
    }
}
