/*
 * Hosts the attendee list: it inflates the list layout, builds a fresh adapter over the
 * participant list and presenter it was given, and forwards the close button to the presenter.
 * setData must run before onCreateView, because onCreateView hands the stored list and presenter
 * to the new adapter.
 */
package com.weltavia.livelink.ui.followedviewplayer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.RTCParticipantInfo;

import java.util.List;

public class AttendeesListViewFragment extends Fragment implements View.OnClickListener{

    //Models
    private List<RTCParticipantInfo> mAttendeesList;
    public static final String TAG = AttendeesListViewFragment.class.getSimpleName();

    //Objects
    private FollowedViewPlayerContract.Presenter mPresenter;

    /**
     * Public and null until onCreateView runs; setData checks for null before notifying it.
     */
    public AttendeesListViewAdapter attendeesListViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.attendees_list_view,
                container, false);
        ImageButton ib_attendees_list_view_close_btn =
                (ImageButton) rootView.findViewById(R.id.ib_attendees_list_view_close_btn);
        final RecyclerView attendeesRecyclerView =
                (RecyclerView) rootView.findViewById(R.id.rv_attendees_list);
        // A new adapter is built each time the view is created, so it binds whatever list
        // mAttendeesList holds at that moment.
        attendeesListViewAdapter = new AttendeesListViewAdapter();
        attendeesListViewAdapter.setData(
                mAttendeesList,
                mPresenter
        );
        // LinearLayoutManager's default orientation gives a vertical list.
        attendeesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        attendeesRecyclerView.setAdapter(attendeesListViewAdapter);

        // Listeners
        ib_attendees_list_view_close_btn.setOnClickListener(this);
        return rootView;
    }

    public static String getTAG() {
        return TAG;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.ib_attendees_list_view_close_btn) {
            // Closing is left to the presenter; the fragment does not remove itself.
            mPresenter.closeAttendeesListViewFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the references for the next onCreateView; if a view already exists, the current
     * adapter rebinds all rows from the list it was given.
     */
    public void setData(List<RTCParticipantInfo> attendeesList, FollowedViewPlayerContract.Presenter presenter) {
        this.mAttendeesList = attendeesList;
        this.mPresenter = presenter;
        if(attendeesListViewAdapter != null) {
            attendeesListViewAdapter.notifyDataSetChanged();
        }
    }
}
