/*
 * Lays out the local camera preview and the video views of followed participants inside a
 * draggable panel, driven by a presenter through FollowedViewPlayerContract. The presenter
 * supplies the followed-user and attendee lists, and this fragment moves their GLSurfaceViews into
 * numbered frame slots named "views_container0", "views_container1" and so on. It fills a header
 * strip over each slot with the name, avatar and bolt button. Tapping the local preview swaps
 * which area holds the local view and which holds the followed views, tracked by isViewToggled. A
 * server version of 18.6 selects between two strip and menu layouts, and static flags remember
 * open side panels so a recreated view can reopen them.
 */
package com.weltavia.livelink.ui.followedviewplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.R;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.ui.followedviewplayer.draggableview.DraggableListener;
import com.weltavia.livelink.ui.followedviewplayer.draggableview.DraggableView;
import com.weltavia.livelink.ui.menu.livelinkmenu.LiveLinkMenuPresenter;
import com.weltavia.livelink.utils.Utils;
import com.weltavia.livelink.utils.imageutils.AvatarView;
import com.weltavia.livelink.utils.imageutils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Views and listeners are rebuilt on each onCreateView, while the instance itself is retained, so
 * presenter and list fields survive activity recreation.
 */
public class FollowedViewPlayerFragment extends Fragment implements FollowedViewPlayerContract.View
{
    /**
     * The host activity's fragment manager looks up this tag in closePlayer and
     * onConfigurationChanged, so the fragment must be added under it for either to find it.
     */
    public static final String TAG = FollowedViewPlayerFragment.class.getSimpleName();
    /**
     * Must be set through setPresenter before onViewCreated runs, because that method calls
     * subscribeData on it straight away.
     */
    private FollowedViewPlayerContract.Presenter mPresenter;
    /**
     * Which view this refers to depends on the server version: it is found inside the preview
     * container on 18.6 or later, and in the main container before that.
     */
    private ImageButton mFlipCamera;
    private DraggableView mDraggableView;
    private FrameLayout mCurrentUserContainer;
    private FrameLayout mFollowedUsersContainer;
    private FrameLayout mAttendeesContainer;
    private FrameLayout mCurrentUserOptionsContainer;
    /**
     * Wired and shown only on tablets talking to 18.6 or later servers; elsewhere it is left as
     * the layout inflates it.
     */
    private RelativeLayout current_user_options_action_bar;
    /**
     * When false, the local view sits in the small preview container and followed views fill the
     * followed container; when true the two are swapped. Every new view starts at false.
     */
    private boolean isViewToggled = false;
    /**
     * Tracks only which icon the flip button shows; it flips on every click whatever cycleCamera
     * does.
     */
    private boolean isCameraToggled = false;
    /**
     * The intent action, extra key and extra values that mMessageReceiver understands.
     */
    public static final String INTENT_FOLLOWEDVIEW_ACTION = "followedViewAction";
    public static final String PARAM_ACTION = "action";
    public static final String ACTION_PUBLISHER_ENABLED = "publisherEnabled";
    public static final String ACTION_PUBLISHER_DISABLED = "publisherDisabled";
    /**
     * Refreshed from the presenter by each play call; playToggledViews and the draggable callbacks
     * read whatever list was last fetched.
     */
    private ArrayList<FollowedViewPlayerPresenter.FollowedUserInfo> followedUsersDataList;
    /**
     * Matched by display name in updateFollowedInfo and updateFollowedInfo_18_6 to decide whether
     * to load an avatar.
     */
    private List<RTCParticipantInfo> mparticipantList;
    /**
     * Paused and resumed alongside the draggable view when it is not null.
     */
    private GLSurfaceView mView;
    private AttendeesListViewFragment attendeesListViewFragment;
    public UserOptionsViewFragment userOptionsViewFragment;
    /**
     * Static, so the value outlives both the view and this instance;
     * updateUserOptionsAndAttendeesFragmentView reads it to reopen the panel, and closePlayer
     * clears it.
     */
    private static boolean isAttendeesListViewVisible = false;
    private static boolean isUserOptionsViewVisible = false;
    /**
     * Public, so it can be set from outside; within this class it is only read to reshow the menu
     * and cleared in closePlayer.
     */
    public static boolean isRightPanelMenuVisible = false;
    /**
     * The local preview last passed to playCurrentUserView; it is moved between the preview
     * container and followed slot 0 when the layout is toggled.
     */
    private View currentUserView;
    /**
     * Request code used when starting the screen-capture consent activity.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 201;
    /**
     * Stored before the consent activity starts and invoked from onActivityResult once the result
     * arrives.
     */
    private LiveLinkMenuPresenter.MediaProjectionCallback mediaProjectionCallback;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Nothing extra is saved here; state survives through the retained instance and the static
        // flags.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across activity recreation, so mPresenter, the followed lists and
        // currentUserView persist while the views are inflated afresh.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout and binds the containers. A click on the preview container runs
        // playToggledViews through toggleViewListener.
        View root = inflater.inflate(R.layout.followed_video_player, container, false);
        mDraggableView = root.findViewById(R.id.draggable_view);
        RelativeLayout mainContainer = (RelativeLayout)root.findViewById(R.id.main_container);
        mCurrentUserContainer = root.findViewById(R.id.publishercontainer);
        mCurrentUserContainer.setOnClickListener(toggleViewListener);
        mFollowedUsersContainer = root.findViewById(R.id.followedcontainer);
        mAttendeesContainer = root.findViewById(R.id.attendees_container);
        mCurrentUserOptionsContainer = root.findViewById(R.id.current_user_options_container);
        current_user_options_action_bar = root.findViewById(R.id.current_user_options_top_action_bar);
        // Servers at version 18.6 or later take the newer branch. Every version check in this
        // class uses the same threshold, so change them together.
        if(Utils.GetServerVersionAsDouble() >= 18.6) {
            // Only tablets get the action bar with back and attendees buttons above the preview.
            if(Utils.isTablet())
                updateCurrentUserMenuActionBarOptions(root);
            // Pins the preview to a fixed size at the bottom-left.
            updateCurrentUserPreviewPosition();

            // On newer servers the flip button lives inside the preview container, so it moves and
            // hides together with it.
            mFlipCamera = mCurrentUserContainer.findViewById(R.id.ib_toggle_camera);
        }
        else
            mFlipCamera = mainContainer.findViewById(R.id.ib_toggle_camera);

        // Both branches must find the button, since the listener is set on it unconditionally.
        mFlipCamera.setOnClickListener(toggleCameraListener);
        return root;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Detaching and reattaching destroys and rebuilds the view through onCreateView, so
        // resources for the new configuration are picked up. The retained instance keeps its
        // presenter, and onViewCreated subscribes again. The cast requires LiveLink.liveLinkCtx to
        // be an AppCompatActivity.
        FragmentManager fragmentManager = ((AppCompatActivity) LiveLink.liveLinkCtx).getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.detach(fragment);
            trans.attach(fragment);
            trans.commit();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The drag listener must be hooked before any data arrives. isViewToggled is reset because
        // the new view starts with the untoggled arrangement.
        hookDraggableViewListener();
        isViewToggled = false;
        // The presenter is asked for data again, and only after that are side panels reopened from
        // the static flags.
        mPresenter.subscribeData();
        updateUserOptionsAndAttendeesFragmentView();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Broadcasts are received only while resumed; any sent while paused are missed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(INTENT_FOLLOWEDVIEW_ACTION));
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    /**
     * Maps the action extra to showCurrentUserView(true) or showCurrentUserView(false); any other
     * value is ignored. Senders must include PARAM_ACTION. Nothing happens if no presenter has
     * been set yet.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPresenter != null) {
                String action = intent.getStringExtra(PARAM_ACTION);
                if (action.equalsIgnoreCase(ACTION_PUBLISHER_ENABLED))
                    mPresenter.showCurrentUserView(true);
                else if (action.equalsIgnoreCase(ACTION_PUBLISHER_DISABLED))
                    mPresenter.showCurrentUserView(false);

            }
           }
    };

    @Override
    public void setPresenter(FollowedViewPlayerContract.Presenter presenter)
    {
        // Must be called before the view is created; see mPresenter.
        mPresenter =presenter;
    }

    @Override
    public void onDestroy() {
        // A second unregister after the one in onPause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Alternates the button icon and then always asks the presenter to cycle the camera. The
     * front-camera icon gets a 5 dp inset rounded to pixels; for example, density 3.0 gives 3.0 ×
     * 5 + 0.5 = 15.5, which truncates to 15 px. The other icon gets none.
     */
    View.OnClickListener toggleCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isCameraToggled) {
                mFlipCamera.setImageDrawable(getResources().getDrawable(R.drawable.front_camera));
                int toppadding = (int) (Utils.getDeviceDensity() * 5.0 + 0.5);
                mFlipCamera.setPadding(toppadding, toppadding, toppadding, toppadding);
                isCameraToggled = true;
            } else {
                mFlipCamera.setImageDrawable(getResources().getDrawable(R.drawable.camera_toggle));
                mFlipCamera.setPadding(0, 0, 0, 0);
                isCameraToggled = false;
            }
            mPresenter.cycleCamera();
        }
    };

    /**
     * Translates drag states into visibility. Maximizing restores the panels and videos, and
     * minimizing hides them. The ordering within each callback keeps the action bar, panels and
     * surfaces consistent.
     */
    private void hookDraggableViewListener()
    {
        mDraggableView.setDraggableListener(new DraggableListener() {
            @Override
            public void onMaximized()
            {
                showCurrentUserActionBarOptions(true);

                // The attendees panel comes back only if it was open before the minimize, whereas
                // the options container is always made visible, even if empty.
                if (mAttendeesContainer != null && isAttendeesListViewVisible)
                    mAttendeesContainer.setVisibility(View.VISIBLE);

                if (mCurrentUserOptionsContainer != null)
                    mCurrentUserOptionsContainer.setVisibility(View.VISIBLE);

                if (isRightPanelMenuVisible)
                    mPresenter.showMenu();

                // Flip button and videos come back only once a preview or slot layout has been
                // placed in the preview container.
                if(mCurrentUserContainer.getChildCount() > 0) {
                    mFlipCamera.setEnabled(true);
                    mFlipCamera.setVisibility(View.VISIBLE);
                    if (currentUserView != null) {
                        mCurrentUserContainer.setEnabled(true);
                        mCurrentUserContainer.setVisibility(View.VISIBLE);
                    }

                    // Untoggled, the small container holds the local view. Toggled, it holds the
                    // followed views, so those are the ones shown.
                    if (!isViewToggled) {
                        if (currentUserView != null) {
                            currentUserView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        for (int followedpos = 0; followedpos < followedUsersDataList.size(); followedpos++)
                            followedUsersDataList.get(followedpos).followedView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onClosedToLeft() {

            }

            @Override
            public void onClosedToRight() {

            }

            @Override
            public void onClickEvent() {
                // Older servers open the presenter's menu on tap; newer ones toggle the user
                // options panel.
                if(Utils.GetServerVersionAsDouble() < 18.6)
                    mPresenter.showMenu();
                else {
                    if (!isUserOptionsViewVisible)
                        showUserOptionsFragmentView();
                    else
                        hideUserOptionsFragmentView();
                }
            }

            @Override
            public void onMinimized() {
                // Reverses onMaximized: the flip button, preview container, action bar and both
                // side panels are hidden.
                mFlipCamera.setEnabled(false);
                mFlipCamera.setVisibility(View.INVISIBLE);
                mCurrentUserContainer.setEnabled(false);
                mCurrentUserContainer.setVisibility(View.GONE);
                showCurrentUserActionBarOptions(false);

                if (mAttendeesContainer != null)
                    mAttendeesContainer.setVisibility(View.GONE);

                if (mCurrentUserOptionsContainer != null)
                    mCurrentUserOptionsContainer.setVisibility(View.GONE);

                // The video views are hidden only when a local preview exists, using the same
                // toggled split as onMaximized.
                if (currentUserView != null) {
                    if (!isViewToggled) {
                        currentUserView.setVisibility(View.GONE);
                    }
                    else {
                        for (int followedpos = 0; followedpos < followedUsersDataList.size(); followedpos++)
                            followedUsersDataList.get(followedpos).followedView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPause()
            {
                // Forwards pause and resume to the GLSurfaceView so its render thread follows the
                // panel.
                if (mView != null)
                    mView.onPause();
            }

            @Override
            public void onResume()
            {
                if (mView != null)
                    mView.onResume();
            }
        });
    }

    /**
     * With isRelayout false, puts the local view into slot 0 of the preview container. With
     * isRelayout true, called from playToggledViews, it fills that container's numbered slots with
     * the followed views and scaled header strips instead. A non-null view must be a GLSurfaceView
     * because it is cast.
     */
    @Override
    public void playCurrentUserView(View view, boolean isRelayout) {
        followedUsersDataList = mPresenter.getFollowedUsersDataList();
        //Do not allow client to present publisher view to themselves
        if (followedUsersDataList.size() == 1 && followedUsersDataList.get(0).name.equalsIgnoreCase("Me"))
            return;

        // Stored even when null; in that case the null branch below empties the preview container.
        currentUserView = view;
        mCurrentUserContainer.setVisibility(View.VISIBLE);

        LinearLayout currentUserViewsContainer =  mCurrentUserContainer.findViewById(R.id.views_container);
        if(view != null) {
           if (!isRelayout) {
                // A view can have only one parent, and ViewGroup.addView throws if the child is
                // still attached elsewhere, so it is detached first.
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);

                FrameLayout publisherViewContainer = currentUserViewsContainer.findViewById(R.id.views_container0);
                // Media overlay puts the preview surface above other surface views, and clearing
                // on-top from each followed surface keeps them from covering it.
                publisherViewContainer.addView(view);
                ((GLSurfaceView) view).setZOrderMediaOverlay(true);

                if (followedUsersDataList.size() > 0) {
                    for (int followedpos = 0; followedpos < followedUsersDataList.size(); followedpos++) {
                        GLSurfaceView followedview = (GLSurfaceView) followedUsersDataList.get(followedpos).followedView;
                        if(followedview!=null)
                            followedview.setZOrderOnTop(false);
                    }
                }
                // Raises the container and the flip button above sibling views so the preview is
                // drawn over the followed area.
                mCurrentUserContainer.bringToFront();
                mFlipCamera.setVisibility(View.VISIBLE);
                mFlipCamera.bringToFront();
            }
            else {
                // Followed entry i goes into the slot whose id resource is named "views_container"
                // plus i, looked up at runtime. For example, two followed users use
                // views_container0 and views_container1. The preview container's layout must
                // define one such slot per entry.
                for (int followedpos = 0; followedpos < followedUsersDataList.size(); followedpos++) {
                    String viewContainerName = "views_container";
                    FrameLayout viewContainer = currentUserViewsContainer.findViewById(getResources().getIdentifier(viewContainerName + (new Integer(followedpos)).toString(), "id", getActivity().getBaseContext().getPackageName()));
                    GLSurfaceView followedView = (GLSurfaceView)followedUsersDataList.get(followedpos).followedView;
                    if (followedView != null) {
                        // The followed view must have no parent here; playToggledViews detaches
                        // each one before calling this.
                        viewContainer.addView(followedView);
                        ((GLSurfaceView) view).setZOrderOnTop(false);
                        followedView.setZOrderOnTop(false);
                        followedView.setZOrderMediaOverlay(true);
                    }

                    viewContainer.setVisibility(View.VISIBLE);

                    // The server version picks which strip id in the slot is filled, and each
                    // version has its own scaled strip.
                    if(Utils.GetServerVersionAsDouble() >= 18.6) {
                        RelativeLayout followedInfoContainer = viewContainer.findViewById(R.id.scaled_followed_info_18_6);
                        updateScaledFollowedInfo_18_6(followedInfoContainer, followedUsersDataList.get(followedpos).name,
                            followedUsersDataList.get(followedpos).displayUrl,
                            followedUsersDataList.get(followedpos).enableBolt);
                        followedInfoContainer.setVisibility(View.VISIBLE);
                        followedInfoContainer.bringToFront();
                    }
                    else  {
                        RelativeLayout followedInfoContainer = viewContainer.findViewById(R.id.followed_info);
                        followedInfoContainer.setVisibility(View.VISIBLE);
                        updateScaledFollowedInfo(followedInfoContainer, followedUsersDataList.get(followedpos).name,
                            followedUsersDataList.get(followedpos).displayUrl,
                            followedUsersDataList.get(followedpos).enableBolt,
                                followedUsersDataList.get(followedpos).position);
                        viewContainer.findViewById(R.id.followed_info).bringToFront();
                    }
                    // Each slot is raised after its strip so the slot and its strip sit above
                    // earlier siblings.
                    viewContainer.bringToFront();
                }
            }
        }
        else {
            // Without a view, the preview container is hidden and all of its children are removed,
            // including the slot layout.
            mCurrentUserContainer.setVisibility(View.INVISIBLE);
            mCurrentUserContainer.removeAllViews();
            mFlipCamera.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void playFollowedUserView(boolean isRelayout)
    {
        // Both lists are refreshed together so the header strips below match names against current
        // attendees.
        followedUsersDataList = mPresenter.getFollowedUsersDataList();
        mparticipantList = mPresenter.getAttendeesList();
        String viewContainerName = "views_container";
        LinearLayout followedViewsContainer =  mFollowedUsersContainer.findViewById(R.id.views_container);

        // The normal arrangement places each followed view into its numbered slot of the followed
        // container, using the same naming rule as playCurrentUserView.
        if (!isRelayout) {
            for (int followedpos = 0; followedpos < followedUsersDataList.size(); followedpos++) {
                // Detaching first avoids the exception addView throws for a child that still has a
                // parent.
                if((followedUsersDataList.get(followedpos).followedView != null)
                       && (followedUsersDataList.get(followedpos).followedView.getParent() != null))
                ((ViewGroup)followedUsersDataList.get(followedpos).followedView.getParent()).removeView(followedUsersDataList.get(followedpos).followedView);

                FrameLayout viewContainer = followedViewsContainer.findViewById(getResources().getIdentifier(viewContainerName + (new Integer(followedpos)).toString(), "id", getActivity().getBaseContext().getPackageName()));
                // A null followed view leaves the slot empty, but its header strip is still filled
                // and shown.
                if((followedUsersDataList.get(followedpos).followedView != null))
                    viewContainer.addView(followedUsersDataList.get(followedpos).followedView);

                followedViewsContainer.setVisibility(View.VISIBLE);
                viewContainer.setVisibility(View.VISIBLE);

                // The server version selects between followed_info_18_6, with close, back and
                // capture buttons, and the older followed_info strip.
                if(Utils.GetServerVersionAsDouble() >= 18.6) {
                    RelativeLayout followedInfo = viewContainer.findViewById(R.id.followed_info_18_6);
                    updateFollowedInfo_18_6(followedInfo, followedUsersDataList.get(followedpos).name,
                            followedUsersDataList.get(followedpos).displayUrl,
                            followedUsersDataList.get(followedpos).enableBolt,
                            followedUsersDataList.get(followedpos).position);
                    followedInfo.setVisibility(View.VISIBLE);
                    followedInfo.bringToFront();
                }
                else {
                    RelativeLayout followedInfo = viewContainer.findViewById(R.id.followed_info);
                    updateFollowedInfo(followedInfo, followedUsersDataList.get(followedpos).name,
                            followedUsersDataList.get(followedpos).displayUrl,
                            followedUsersDataList.get(followedpos).enableBolt,
                            followedUsersDataList.get(followedpos).position);
                    followedInfo.setVisibility(View.VISIBLE);
                    followedInfo.bringToFront();
                }
            }
        }
        else
        {
            // Toggled arrangement: on tablets with two or more followed users, slot 1 is hidden so
            // slot 0, holding the local view, takes the area.
            if(Utils.isTablet()) {
                if (followedUsersDataList.size() > 1) {
                    View firstViewContainer = followedViewsContainer.findViewById(R.id.views_container1);
                    firstViewContainer.setVisibility(View.GONE);
                }
            }

            // currentUserView must already be detached, which playToggledViews ensures before
            // calling this.
            FrameLayout viewContainer = (FrameLayout)followedViewsContainer.findViewById(R.id.views_container0);
            viewContainer.addView(currentUserView);
            viewContainer.bringToFront();
        }
    }

    @Override
    public void closePlayer()
    {
        // The commit is scheduled, not immediate, so the fragment leaves the activity after this
        // returns.
        FragmentManager fragmentManager = ((AppCompatActivity)LiveLink.liveLinkCtx).getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if(fragment != null) {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.remove(fragment);
            trans.commit();
        }

        // Clearing the static flags means the next player opens with every side panel closed.
        isAttendeesListViewVisible = false;
        isUserOptionsViewVisible = false;
        isRightPanelMenuVisible = false;
    }


    /**
     * Swaps the local and followed views between the small preview container and the large
     * followed container. All surfaces are detached first so that the relayout calls can add them
     * again without parent conflicts.
     */
    public void playToggledViews()
    {
        if((currentUserView != null) && (currentUserView.getParent() != null)) {
            ((ViewGroup) currentUserView.getParent()).removeView(currentUserView);
            // The preview container is hidden only if the local view was attached;
            // playCurrentUserView(…, true) makes it visible again.
            mCurrentUserContainer.setVisibility(View.GONE);
        }

        for (int followedpos = 0; followedpos < followedUsersDataList.size(); followedpos++)
            if((followedUsersDataList.get(followedpos).followedView!=null) &&
                    (followedUsersDataList.get(followedpos).followedView.getParent() != null))
            ((ViewGroup) followedUsersDataList.get(followedpos).followedView.getParent()).
                    removeView(followedUsersDataList.get(followedpos).followedView);


        LinearLayout followedViewContainer = mFollowedUsersContainer.findViewById(R.id.views_container);
        FrameLayout followedViewContainerZero = followedViewContainer.findViewById(R.id.views_container0);
        // First tap: followed views move into the preview slots and the local view moves into
        // followed slot 0. isViewToggled is set only after both calls.
        if (!isViewToggled) {
            playCurrentUserView(currentUserView, true);
            playFollowedUserView(true);
            isViewToggled = true;

            // The followed surfaces just added to the preview would otherwise cover the flip
            // button.
            mFlipCamera.bringToFront();
        }
        else {
            // Going back: the second preview slot is hidden, slot 0's older strip is reshown, and
            // the presenter is asked to resend data, as onViewCreated does for a fresh view.
            if(followedUsersDataList.size() > 1) {
                LinearLayout currentUserViewContainer = mCurrentUserContainer.findViewById(R.id.views_container);
                // Assumes the second child of the preview's slot layout is a FrameLayout slot.
                FrameLayout currentUserViewContainerOne = (FrameLayout)currentUserViewContainer.getChildAt(1);
                currentUserViewContainerOne.setVisibility(View.GONE);
            }

            followedViewContainerZero.findViewById(R.id.followed_info).setVisibility(View.VISIBLE);
            mPresenter.subscribeData();
            isViewToggled = false;
        }
    }

    @Override
    public void onToggleUpdateFollowedViewContainer() {
        // Undoes a toggle from outside the tap path. In the first two followed slots, any child
        // beyond the first is removed from index 1. Then the flag is reset and data is requested
        // again. The loop is fixed at the two slot indices 0 and 1.
        if (isViewToggled) {
            for (int i = 0; i < 2; i++) {
                if(((FrameLayout) ((LinearLayout) mFollowedUsersContainer.getChildAt(0)).getChildAt(i)).getChildCount() > 1) {
                    ((FrameLayout) ((LinearLayout) mFollowedUsersContainer.getChildAt(0)).getChildAt(i)).removeViewAt(1);
                }
            }
            isViewToggled = false;
            mPresenter.subscribeData();
        }
    }

    /**
     * Attached to the preview container in onCreateView, so tapping the preview swaps the layout.
     */
    View.OnClickListener toggleViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            playToggledViews();
        }
    };

    @Override
    public void getPermissionForScreenCapture(LiveLinkMenuPresenter.MediaProjectionCallback callback) {
        // Screen capture needs API 21. On older devices the callback is neither stored nor called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaProjectionCallback = callback;
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getContext().getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE);
            // Opens the system consent screen. The answer arrives in onActivityResult, which hands
            // it to the stored callback.
            startActivityForResult(
                    projectionManager.createScreenCaptureIntent(),
                    REQUEST_MEDIA_PROJECTION);
        }
    }


    @Override
    public void updateScreenShareOptionView(boolean isSharing) {
        // Only forwarded while the options panel exists; otherwise the update is dropped.
        if (userOptionsViewFragment != null)
            userOptionsViewFragment.updateScreenShareOptionView(isSharing);
    }

    @Override
    public void updateAttendeesListViewFragment() {
        // Refreshes the list only if the panel is currently shown.
        if(attendeesListViewFragment != null)
            attendeesListViewFragment.setData(mPresenter.getAttendeesList(), mPresenter);
    }

    @Override
    public void showAttendeesListViewFragment() {
        // A new panel fragment is built each time, and replace swaps out any panel already in the
        // container. The static flag is set so the panel reopens after the view is recreated.
        attendeesListViewFragment = new AttendeesListViewFragment();
        attendeesListViewFragment.setData(mPresenter.getAttendeesList(), mPresenter);
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in,R.anim.fade_out)
                .replace(mAttendeesContainer.getId(), attendeesListViewFragment, AttendeesListViewFragment.TAG)
                .commit();

        mAttendeesContainer.setVisibility(View.VISIBLE);
        mAttendeesContainer.bringToFront();
        isAttendeesListViewVisible = true;
    }

    @Override
    public void hideAttendeesListViewFragment() {
        // Does nothing unless this instance created the panel; the reference is then cleared so a
        // later show builds a fresh one.
        if(attendeesListViewFragment != null)
        {
            mAttendeesContainer.setVisibility(View.GONE);
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .remove(attendeesListViewFragment)
                    .commit();

            attendeesListViewFragment = null;
            isAttendeesListViewVisible = false;
        }
    }

    @Override
    public void showUserOptionsFragmentView() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        // The tag lookup stops a second options fragment being added while one is already
        // attached.
        if (childFragmentManager.findFragmentByTag(UserOptionsViewFragment.TAG) == null) {
            userOptionsViewFragment = new UserOptionsViewFragment();
            userOptionsViewFragment.setData(mPresenter);
            childFragmentManager.beginTransaction()
                    .replace(mCurrentUserOptionsContainer.getId(), userOptionsViewFragment, UserOptionsViewFragment.TAG)
                    .commit();

            mCurrentUserOptionsContainer.setVisibility(View.VISIBLE);
            mCurrentUserOptionsContainer.bringToFront();
            isUserOptionsViewVisible = true;
        }
    }

    @Override
    public void hideUserOptionsFragmentView() {
        // Mirrors showUserOptionsFragmentView: hides the container, removes the fragment and
        // clears both the reference and the static flag.
        if(userOptionsViewFragment != null)
        {
            mCurrentUserOptionsContainer.setVisibility(View.GONE);

            getChildFragmentManager().beginTransaction()
                    .remove(userOptionsViewFragment)
                    .commit();

            userOptionsViewFragment = null;
            isUserOptionsViewVisible = false;
        }
    }

    @Override
    public void updateCurrentUserMenuOptionsView() {
        if (userOptionsViewFragment != null)
            userOptionsViewFragment.updateCurrentUserOptionsView();
    }

    /**
     * Reopens whatever panels and menu the static flags say were open before the view was rebuilt.
     */
    private void updateUserOptionsAndAttendeesFragmentView()
    {
        if(isAttendeesListViewVisible)
            showAttendeesListViewFragment();

        if(isUserOptionsViewVisible)
            showUserOptionsFragmentView();

        if (isRightPanelMenuVisible)
            mPresenter.showMenu();
    }

    /**
     * Fills a full-size older strip: action-bar height, white background, 16 sp name and 4 px
     * margins. The avatar loads only for attendees whose display name equals the followed name,
     * ignoring case, so no match leaves it unset and duplicates load it again.
     */
    private void updateFollowedInfo(ViewGroup viewGroup, String followedName, String displayURL, boolean enableBolt, int boltOptionIndex) {

        float actionBarHeight = getResources().getDimension(R.dimen.action_bar_size);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)actionBarHeight);

        viewGroup.setBackgroundColor(getResources().getColor(R.color.white));

        TextView followedUserName = (TextView) viewGroup.findViewById(R.id.tv_followed_name);
        updateLayoutParams(followedUserName, 4, 4, 4, 4);
        followedUserName.setText(followedName);
        followedUserName.setTextSize(16);

        AvatarView avatarView = (AvatarView) viewGroup.findViewById(R.id.av_followed_image);
        updateLayoutParams(avatarView, 4, 4, 4, 4);
        for (int i = 0; i < mparticipantList.size(); i++) {
            RTCParticipantInfo rtcParticipantInfo = mparticipantList.get(i);
            if (followedName.equalsIgnoreCase(rtcParticipantInfo.getDisplayName())) {
                rtcParticipantInfo.getOtStreamInfo();
                ImageUtils.loadImage(avatarView, followedName, displayURL);
            }
        }

        ImageButton flashBolt = (ImageButton) viewGroup.findViewById(R.id.ib_bolt);
        flashBolt.setVisibility(View.VISIBLE);
        updateLayoutParams(flashBolt, 4, 4, 4, 4);
        Drawable wrappedDrawable = getActivity().getDrawable(R.drawable.followed_bolt);
        // mutate gives this drawable its own state, so tinting it does not change other users of
        // the same resource.
        wrappedDrawable.mutate();
        // Enabled bolts show white on cyan blue and accept clicks; disabled ones show grey on
        // white.
        if (enableBolt) {
            wrappedDrawable.setTint(getResources().getColor(R.color.white));
            flashBolt.setImageDrawable(wrappedDrawable);
            flashBolt.setBackgroundColor(getResources().getColor(R.color.cyan_blue));
            flashBolt.setEnabled(true);
        } else {
            wrappedDrawable.setTint(getResources().getColor(R.color.grey));
            flashBolt.setImageDrawable(wrappedDrawable);
            flashBolt.setBackgroundColor(getResources().getColor(R.color.white));
            flashBolt.setEnabled(false);
        }

        // Either branch sends boltOptionIndex to the presenter through
        // followedInfoClickListener_184.
        if (boltOptionIndex == 0)
        {
            flashBolt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    followedInfoClickListener_184.onBoltOptionClicked(boltOptionIndex);
                }
            });
        }
        else
        {
            flashBolt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followedInfoClickListener_184.onBoltOptionClicked(boltOptionIndex);
                }
            });
        }

        viewGroup.setPadding(8,8,8,8);
        // The strip's parent must be a FrameLayout. Setting new params also requests a layout,
        // which applies the child margins changed above.
        viewGroup.setLayoutParams(layoutParams);
    }

    /**
     * The bolt callback used by strips built for servers older than 18.6.
     */
    public interface FollowedInfoClickListener_184
    {
        void onBoltOptionClicked(int position);
    }

   /**
    * Passes the strip's position to the presenter as the chosen bolt option.
    */
   private FollowedInfoClickListener_184 followedInfoClickListener_184 = new FollowedInfoClickListener_184
   () {
       @Override
       public void onBoltOptionClicked(int position) {
           mPresenter.onBoltSelected(position);
       }
   };

    /**
     * Fills an 18.6 strip. Unlike the older strip it sets no background, and it hides the bolt
     * entirely when disabled. Back and close both unsubscribe the participant at boltOptionIndex,
     * and on tablets the back and capture buttons are hidden.
     */
    private void updateFollowedInfo_18_6(ViewGroup viewGroup, String followedName, String displayURL, boolean enableBolt, int boltOptionIndex) {

        float actionBarHeight = getResources().getDimension(R.dimen.action_bar_size);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)actionBarHeight);

        TextView followedUserName = (TextView) viewGroup.findViewById(R.id.tv_followed_name);
        updateLayoutParams(followedUserName, 4, 4, 4, 4);
        followedUserName.setText(followedName);
        followedUserName.setTextSize(16);

        AvatarView avatarView = (AvatarView) viewGroup.findViewById(R.id.av_followed_image);
        updateLayoutParams(avatarView, 4, 4, 4, 4);
        for (int i = 0; i < mparticipantList.size(); i++) {
            RTCParticipantInfo rtcParticipantInfo = mparticipantList.get(i);
            if (followedName.equalsIgnoreCase(rtcParticipantInfo.getDisplayName())) {
                rtcParticipantInfo.getOtStreamInfo();
                ImageUtils.loadImage(avatarView, followedName, displayURL);
            }
        }

        ImageButton flashBolt = (ImageButton) viewGroup.findViewById(R.id.ib_bolt);
        if (enableBolt) {
            flashBolt.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
            flashBolt.setEnabled(true);
            flashBolt.setVisibility(View.VISIBLE);
        } else
            flashBolt.setVisibility(View.GONE);

        ImageButton navBackButton = (ImageButton) viewGroup.findViewById(R.id.ib_nav_back_option);
        ImageButton screenCaptureButton = (ImageButton) viewGroup.findViewById(R.id.ib_screen_capture);
        ImageButton closeButton = viewGroup.findViewById(R.id.ib_close_followed_view);

        viewGroup.setPadding(8,8,8,8);
        viewGroup.setLayoutParams(layoutParams);

        navBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followedInfoClickListener_186.onCloseOptionClicked(boltOptionIndex);
            }
        });

        screenCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followedInfoClickListener_186.onScreenCaptureOptionClicked();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followedInfoClickListener_186.onCloseOptionClicked(boltOptionIndex);
            }
        });

        flashBolt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followedInfoClickListener_186.onBoltOptionClicked(boltOptionIndex);
            }
        });

        if(Utils.isTablet()) {
            navBackButton.setVisibility(View.GONE);
            screenCaptureButton.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks for the 18.6 strip buttons, each keyed by the strip's position where it needs one.
     */
    public interface FollowedInfoClickListener_186
    {
        void onCloseOptionClicked(int position);
        void onScreenCaptureOptionClicked();
        void onBoltOptionClicked(int position);
    }

    /**
     * onCloseOptionClicked treats position as an index into the presenter's subscribed
     * participants, so strip order must match that list. For example, position 1 unsubscribes the
     * second subscribed participant, updates its status and closes the player.
     */
    private FollowedInfoClickListener_186 followedInfoClickListener_186 = new FollowedInfoClickListener_186
            () {
           @Override
           public void onCloseOptionClicked(int position)
           {
               RTCParticipantInfo rtcParticipantInfo = mPresenter.getSubscribedParticipantsList().get(position);
               mPresenter.setParticipantSubscribedStatus(rtcParticipantInfo.getUserId(), false);
               mPresenter.updateSubscriptionStatus(rtcParticipantInfo);
               mPresenter.closeFollowedPlayer();
           }

           @Override
           public void onScreenCaptureOptionClicked() {
               mPresenter.onScreenCaptureOptionSelected();
           }

           @Override
           public void onBoltOptionClicked(int position) {
               mPresenter.onBoltSelected(position);
           }
       };

       /**
        * Wired only on tablets for 18.6 or later servers. Back marks every subscribed participant
        * as unsubscribed before closing the player, and the attendees button opens that panel.
        */
       View.OnClickListener mCurrentUserOptionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.ib_back_option) {
                //Close all subscriptions
                List<RTCParticipantInfo> participantsList = mPresenter.getSubscribedParticipantsList();
                for (int i = 0; i < participantsList.size(); i++) {
                    RTCParticipantInfo rtcParticipantInfo = participantsList.get(i);
                    mPresenter.setParticipantSubscribedStatus(rtcParticipantInfo.getUserId(), false);
                }
                mPresenter.closeFollowedPlayer();
            }
            else if(id == R.id.ib_show_attendees_list_view_fragment_option)
                showAttendeesListViewFragment();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including cancellation, is reported as failure to the
        // callback stored by getPermissionForScreenCapture.
        if(resultCode == Activity.RESULT_OK)
            mediaProjectionCallback.onSuccess(data);
        else
            mediaProjectionCallback.onFailure();
    }

    /**
     * Replaces the preview container's params entirely with a fixed size pinned to the parent's
     * bottom, with left and bottom margins from dimension resources; its parent must be a
     * RelativeLayout.
     */
    private void updateCurrentUserPreviewPosition() {
        int previewWidth = (int) getResources().getDimension(R.dimen.publisher_preview_width);
        int previewHeight = (int) getResources().getDimension(R.dimen.publisher_preview_height);
        int previewBottomMargin = (int) getResources().getDimension(R.dimen.publisher_preview_margin_bottom);
        int previewLeftMargin = (int) getResources().getDimension(R.dimen.publisher_preview_margin_left);
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
        previewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        previewParams.setMargins(previewLeftMargin, 0, 0, previewBottomMargin);
        mCurrentUserContainer.setLayoutParams(previewParams);
    }

    /**
     * Hooks the back and attendees buttons to mCurrentUserOptionsClickListener. The RelativeLayout
     * found under root is pushed down by a 100 px top margin (pixels, not dp) so the action bar
     * shown above it does not overlap.
     */
    private void updateCurrentUserMenuActionBarOptions(View root) {
        ImageButton navBackOptionButton = (ImageButton)current_user_options_action_bar.findViewById(R.id.ib_back_option);
        ImageButton showAttendeesListViewFragmentOptionButton = (ImageButton)current_user_options_action_bar.findViewById(R.id.ib_show_attendees_list_view_fragment_option);
        showAttendeesListViewFragmentOptionButton.setOnClickListener(mCurrentUserOptionsClickListener);
        navBackOptionButton.setOnClickListener(mCurrentUserOptionsClickListener);

       //Update current user view layout
        RelativeLayout.LayoutParams viewsContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewsContainerParams.setMargins(0, 100, 0, 0);
        RelativeLayout viewsContainer = root.findViewById(R.id.views_container);
        viewsContainer.setLayoutParams(viewsContainerParams);
        current_user_options_action_bar.setVisibility(View.VISIBLE);
        current_user_options_action_bar.bringToFront();
    }

    /**
     * No effect on phones or older servers. The flag only chooses between visible and gone.
     */
    private void showCurrentUserActionBarOptions(boolean updatePosition)
    {
        if(Utils.GetServerVersionAsDouble() >= 18.6) {
            if(Utils.isTablet()) {
                if (updatePosition)
                    current_user_options_action_bar.setVisibility(View.VISIBLE);
                else
                    current_user_options_action_bar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The scaled older strip used inside the small preview: scaled action-bar height, 10 sp name,
     * tighter margins and no padding. Unlike the full-size strip, it loads the avatar without
     * checking the attendee list.
     */
    private void updateScaledFollowedInfo(ViewGroup viewGroup, String followedName, String displayURL, boolean enableBolt, int boltOptionIndex) {

        float actionBarHeight = getResources().getDimension(R.dimen.scaled_action_bar_size);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (int)actionBarHeight);

        viewGroup.setBackgroundColor(getResources().getColor(R.color.white));

        TextView followedUserName = (TextView) viewGroup.findViewById(R.id.tv_followed_name);
        followedUserName.setText(followedName);
        followedUserName.setTextSize(10);
        updateLayoutParams(followedUserName, 0, 0, 0, 0);

        AvatarView avatarView = (AvatarView) viewGroup.findViewById(R.id.av_followed_image);
        updateLayoutParams(avatarView, 0, 4, 0, 4);
        ImageUtils.loadImage(avatarView, followedName, displayURL);

        ImageButton flashBolt = (ImageButton) viewGroup.findViewById(R.id.ib_bolt);
        flashBolt.setVisibility(View.VISIBLE);
        updateLayoutParams(flashBolt, 0, 4, 0, 4);
        Drawable wrappedDrawable = getActivity().getDrawable(R.drawable.followed_bolt);
        wrappedDrawable.mutate();
        if (enableBolt) {
            wrappedDrawable.setTint(getResources().getColor(R.color.white));
            flashBolt.setImageDrawable(wrappedDrawable);
            flashBolt.setBackgroundColor(getResources().getColor(R.color.cyan_blue));
            flashBolt.setEnabled(true);
        } else {
            wrappedDrawable.setTint(getResources().getColor(R.color.grey));
            flashBolt.setImageDrawable(wrappedDrawable);
            flashBolt.setBackgroundColor(getResources().getColor(R.color.white));
            flashBolt.setEnabled(false);
        }

        if (boltOptionIndex == 0)
        {
            flashBolt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    followedInfoClickListener_184.onBoltOptionClicked(boltOptionIndex);
                }
            });
        }
        else
        {
            flashBolt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followedInfoClickListener_184.onBoltOptionClicked(boltOptionIndex);
                }
            });
        }

        viewGroup.setPadding(0,0,0,0);
        viewGroup.setLayoutParams(layoutParams);
    }

    /**
     * The scaled 18.6 strip only updates the name, avatar and bolt visibility. It sets no
     * listeners or layout params, and on tablets it hides the capture button.
     */
    private void updateScaledFollowedInfo_18_6(ViewGroup viewGroup, String followedName, String displayURL,
                                                    boolean enableBolt) {

        TextView followedUserName = (TextView) viewGroup.findViewById(R.id.tv_followed_name);
        followedUserName.setText(followedName);

        AvatarView avatarView = (AvatarView) viewGroup.findViewById(R.id.av_followed_image);
        ImageUtils.loadImage(avatarView, followedName, displayURL);

        ImageButton flashBolt = (ImageButton) viewGroup.findViewById(R.id.ib_bolt);
        if (enableBolt) {
            flashBolt.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
            flashBolt.setEnabled(true);
            flashBolt.setVisibility(View.VISIBLE);
        } else
            flashBolt.setVisibility(View.GONE);

        if(Utils.isTablet()) {
            ImageButton screenCaptureButton = (ImageButton) viewGroup.findViewById(R.id.ib_screen_capture);
            screenCaptureButton.setVisibility(View.GONE);
        }

    }

    /**
     * The view's params must be MarginLayoutParams or the cast throws. Margins are in pixels and
     * are changed in place without requesting a layout, so they take effect on the next layout
     * pass.
     */
    private void updateLayoutParams(@NonNull View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMargins(left,top ,right , bottom);
    }
}
