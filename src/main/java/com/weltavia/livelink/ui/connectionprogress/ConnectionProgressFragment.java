/*
 * Full-screen, non-cancelable dialog shown while a session connects: it plays an animated logo,
 * shows a status line, offers disconnect and menu buttons, and can list participants in a
 * horizontal strip. User actions and data loading go through the presenter, which must be set with
 * setPresenter before onResume because onResume calls subscribeData on it. The presenter then
 * pushes participant lists, status text and visibility changes back through the View methods,
 * which touch views created in onCreateView. Whether the participant section starts visible comes
 * from the Boolean that newInstance stores in the argument bundle.
 */
package com.weltavia.livelink.ui.connectionprogress;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltavia.livelink.GifDecoder.GifImageView;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.ui.EqualSpacingItemDecoration;
import com.weltavia.livelink.utils.imageutils.AvatarView;
import com.weltavia.livelink.utils.imageutils.ImageUtils;

import java.util.List;

/**
 * Display the quick control menu.
 */
public class ConnectionProgressFragment extends DialogFragment implements
        ConnectionProgressContract.View {

    private static final String TAG = ConnectionProgressFragment.class.getSimpleName();

    /**
     * Bundle key for the flag that makes the participant section visible when the view is created.
     */
    private static final String ARG_SHOW_PARTICIPANT_STATUS = "showParticipantStaus";

    private ImageButton mDisconnectButton;

    private ImageButton mShowMenuButton;

    /**
     * Set by setPresenter, which the ConnectionProgressPresenter constructor calls; onResume and
     * both button listeners use it without a null check.
     */
    private ConnectionProgressContract.Presenter mPresenter;

    private LinearLayout mParticipantsView;

    private TextView mConnectingTextView;

    private RecyclerView mParticipantRecyclerView;

    /**
     * Created on the first updateParticipantsList call and reused after that.
     */
    private ParticipantsAdapter mParticipantsAdapter;

    private GifImageView mGifImageView;

    /**
     * The Boolean is auto-unboxed for putBoolean, so passing null throws a NullPointerException.
     */
    public static ConnectionProgressFragment newInstance(Boolean showParticipantStatus) {
        ConnectionProgressFragment fragment = new ConnectionProgressFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_PARTICIPANT_STATUS, showParticipantStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancel disabled, a back press or an outside tap does not close the dialog; in this
        // class only hideSheet dismisses it.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.quick_controls_menu, container, false);
        mParticipantsView = root.findViewById(R.id.lyt_participants);
        mConnectingTextView = root.findViewById(R.id.tv_connecting_status);
        mGifImageView = (GifImageView) root.findViewById(R.id.giflogo);

        mDisconnectButton = root.findViewById(R.id.ib_disconnect);
        mDisconnectButton.setOnClickListener(mDisconnectListener);
        mShowMenuButton = root.findViewById(R.id.ib_show_menu);
        mShowMenuButton.setOnClickListener(mShowMenuListener);

        mParticipantRecyclerView = root.findViewById(R.id.rv_participants);
        mParticipantRecyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mParticipantRecyclerView.setLayoutManager(layoutManager);
        // A span count of 0 is accepted because it is read only in GRID mode; each participant
        // gets 15 px on the left, top and bottom, and the last one also gets 15 px on the right.
        mParticipantRecyclerView.addItemDecoration(new EqualSpacingItemDecoration(0,15,
                EqualSpacingItemDecoration.HORIZONTAL));

        if (getArguments() != null) {
            final boolean showParticipantStatus = getArguments().getBoolean
                    (ARG_SHOW_PARTICIPANT_STATUS);
            // Only makes the section visible; when the flag is false, the visibility set in the
            // layout is kept.
            if (showParticipantStatus) {
                mParticipantsView.setVisibility(View.VISIBLE);
            }
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        mGifImageView.startAnimation();
        // Runs on every resume, so the participant list is reloaded each time the dialog returns
        // to the foreground.
        mPresenter.subscribeData();
    }

    /**
     * The listeners are field initializers, so they exist before onCreateView attaches them to the
     * buttons.
     */
    private View.OnClickListener mDisconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.disconnectSession();
        }
    };

    private View.OnClickListener mShowMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.showMenu();
        }
    };

    public static String getTAG() {
        return TAG;
    }

    /**
     * Never hides the section; a false flag, or a call before onCreateView, does nothing.
     */
    public void showParticipantStatusView(boolean show) {
        if (null != mParticipantsView && show) {
            mParticipantsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPresenter(ConnectionProgressContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void hideSheet() {
        // The null check covers a hideSheet call made before onCreateView has created the view.
        if (mGifImageView != null) {
            mGifImageView.stopAnimation();
        }
        this.dismiss();
    }

    @Override
    public void updateParticipantsList(List<RTCParticipantInfo> DataList) {
        // On the first call the adapter is built but attached only if the RecyclerView exists;
        // otherwise it waits, and a later call finds getAdapter() null and attaches it.
        if (mParticipantsAdapter == null) {
            mParticipantsAdapter = new ParticipantsAdapter(DataList);
            if (mParticipantRecyclerView != null) {
                mParticipantRecyclerView.setAdapter(mParticipantsAdapter);
            }
        } else {
            // Later calls ignore a null list, so the list already shown stays on screen.
            if (mParticipantRecyclerView != null && DataList != null) {
                ParticipantsAdapter participantsAdapter = (ParticipantsAdapter)
                        mParticipantRecyclerView.getAdapter();
                // If the RecyclerView has lost its adapter, the existing adapter is attached
                // with the new list. Otherwise its list is replaced and fully redrawn.
                if (participantsAdapter == null) {
                    mParticipantsAdapter.setData(DataList);
                    mParticipantRecyclerView.setAdapter(mParticipantsAdapter);
                } else {
                    mParticipantsAdapter.setData(DataList);
                    mParticipantsAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Requires onCreateView to have run, because mConnectingTextView is not null-checked.
     */
    @Override
    public void setConnectionStatus(String connectionStatus) {
        mConnectingTextView.setText(connectionStatus);
    }

    @Override
    public void showParticipantsList(boolean show) {
        if (show) {
            mParticipantsView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the section's space in the layout.
            mParticipantsView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the list it is given by reference, without copying; updateParticipantsList calls
     * notifyDataSetChanged after replacing it.
     */
    private class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<RTCParticipantInfo> mParticipantList;


        public ParticipantsAdapter(List<RTCParticipantInfo> list) {
            setData(list);
        }

        public void setData(List<RTCParticipantInfo> list) {
            mParticipantList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent,
                    false);
            return new ParticipantViewHolder(view);
        }

        /**
         * Returns the item layout resource id, which onCreateViewHolder passes straight to
         * inflate, so all items share one view type.
         */
        @Override
        public int getItemViewType(int position) {
            return R.layout.livelink_participant;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ParticipantViewHolder) {
                ParticipantViewHolder participantViewHolder = (ParticipantViewHolder) holder;
                RTCParticipantInfo rtcParticipantInfo = mParticipantList.get(position);

                participantViewHolder.participantName.setText(rtcParticipantInfo.getDisplayName());
                AvatarView avatarView = participantViewHolder.avatarView;
                avatarView.setAlpha(128);

                // Any exception from avatar loading is caught, so the name set above still shows
                // and the other items keep binding.
                try {
                    ImageUtils.loadImage(avatarView, rtcParticipantInfo.getDisplayName(),
                            rtcParticipantInfo.getProfileImgUrl());
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list, as from a first update called with null, counts as zero items.
            return (mParticipantList != null) ? mParticipantList.size() : 0;
        }

        private class ParticipantViewHolder extends RecyclerView.ViewHolder {

            protected AvatarView avatarView;
            protected TextView participantName;

            public ParticipantViewHolder(View view) {
                super(view);
                avatarView = view.findViewById(R.id.av_image);
                participantName = view.findViewById(R.id.tv_name);
            }
        }
    }
}
