/*
 * Pairs the view and presenter interfaces for the followed-user player screen, so each side
 * depends only on the other's method set.
 */
package com.weltavia.livelink.ui.followedviewplayer;

import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.ui.base.BasePresenter;
import com.weltavia.livelink.ui.base.BaseView;
import com.weltavia.livelink.ui.menu.livelinkmenu.LiveLinkMenuPresenter;

import java.util.ArrayList;
import java.util.List;

public class FollowedViewPlayerContract {

    /**
     * This nested interface named View shadows android.view.View inside the class, which is why
     * playCurrentUserView spells out the Android type in full.
     */
    public interface View extends BaseView<FollowedViewPlayerContract.Presenter> {

        void playCurrentUserView(android.view.View playerView, boolean isScreenSharingView);

        void playFollowedUserView(boolean isScreenSharingView);

        void showUserOptionsFragmentView();

        void hideUserOptionsFragmentView();

        void showAttendeesListViewFragment();

        void hideAttendeesListViewFragment();

        void updateAttendeesListViewFragment();

        void onToggleUpdateFollowedViewContainer();

        void closePlayer();

        void updateScreenShareOptionView(boolean enabled);

        void updateCurrentUserMenuOptionsView();

        void getPermissionForScreenCapture(LiveLinkMenuPresenter.MediaProjectionCallback mediaProjectionCallback);
    }

    /**
     * Package-private, so only classes in this package can refer to the presenter type.
     */
    interface Presenter extends BasePresenter {

        void cycleCamera();

        void showMenu();

        void showCurrentUserView(boolean isScreenSharingTypeView);

        void updateFollowedUsers();

        void onBoltSelected(int participantPageViewIndex);

        void onCurrentUserMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions liveLinkMenuOptions);

        /**
         * The attendee adapter pairs this with updateSubscriptionStatus on each tap, and later
         * reads isSubscribed while binding to choose the row tints.
         */
        void setParticipantSubscribedStatus(String userId, boolean isUserSubscribed);

        void updateSubscriptionStatus(RTCParticipantInfo updateParticipant);

        ArrayList<FollowedViewPlayerPresenter.FollowedUserInfo> getFollowedUsersDataList();

        void onScreenCaptureOptionSelected();

        void moderatorMuteEvent();

        void moderatorUnMuteEvent();

        boolean isLocalMediaEnabled(LiveLinkConstants.MediaType mediaType, LiveLinkConstants.StreamType streamType);

        /**
         * Called by the fragment's close button and by the adapter when the last subscribed
         * participant is removed.
         */
        void closeAttendeesListViewFragment();

        void closeFollowedPlayer();

        List<RTCParticipantInfo> getAttendeesList();

        /**
         * The adapter branches on whether this list has one or two entries and reads the entries
         * at index 0 and 1, so their order decides who gets unsubscribed.
         */
        List<RTCParticipantInfo> getSubscribedParticipantsList();

    }
}
