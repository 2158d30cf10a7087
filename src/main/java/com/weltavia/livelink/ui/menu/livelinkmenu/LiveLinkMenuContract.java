/*
 * MVP contract for the in-call menu, pairing a View that draws menu state with a Presenter that
 * owns participant lists, menu actions, screen capture and moderator events. The presenter pushes
 * menu options, counts and participant changes to the view through View's update methods. Views
 * such as the invitees fragment pull the lists they show back from the presenter.
 */
package com.weltavia.livelink.ui.menu.livelinkmenu;

import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.ui.base.BasePresenter;
import com.weltavia.livelink.ui.base.BaseView;

import java.util.List;

public class LiveLinkMenuContract {
    /**
     * Implemented by the menu screen; every method here is a display update the presenter
     * triggers.
     */
    public interface View extends BaseView<Presenter> {
        void setLabelTextColor(boolean isShowAttending);

        void showInviteesView();

        void hideInviteesView();

        void updateLiveLinkMenuOptions(List<LiveLinkMenuOptions.LiveLinkMenuEntity> menuOptions, int position);

        /**
         * The presenter's MediaProjectionCallback is passed along with the screen-capture
         * permission request.
         */
        void getPermissionForScreenCapture(LiveLinkMenuPresenter.MediaProjectionCallback mediaProjectionCallback);

        void updateInviteesCount(int count);

        void updateAttendeesCount(int count);

        /**
         * Draws the menu sheet in one call from the options, all participants, the attendee count,
         * and whether the attendees tab is selected.
         */
        void updateMenuSheet(List<LiveLinkMenuOptions.LiveLinkMenuEntity> menuOptions, List<RTCParticipantInfo> mAllParticipantsList, int attendeesCount, boolean isAttendeesSelected);

        void updateLiveLinkMenu(List<RTCParticipantInfo> participants);

        void updateScreenShareOptionView(boolean isScreenSharingOn);

        void updateLiveLinkMsgCount();

        void resetLiveLinkMsgCount();

        void hideLiveLinkMenu();

        void updateMenuOptionsView();

        void updateParticipantsView(final List<RTCParticipantInfo> participants);
    }

    /**
     * Package-private, so only types in this package, such as the invitees fragment, can refer to
     * the presenter.
     */
    interface Presenter extends BasePresenter {

        void showAgendaView();

        void showInviteesView();

        void showAttendeesView();

        void closeFollowedVideoView();

        boolean isScheduled();

        String getScheduledGroupName();

        List<RTCParticipantInfo> getInviteesNonSharedUsersList(List<RTCParticipantInfo> allInviteesList);

        List<RTCParticipantInfo> getInviteesSharedUsersList(List<RTCParticipantInfo> allInviteesList);

        List<RTCParticipantInfo> getAttendeesNonSharedUsersList(List<RTCParticipantInfo> allAttendeesList);

        List<RTCParticipantInfo> getAttendeesSharedUsersList(List<RTCParticipantInfo> allAttendeesList);

        List<RTCParticipantInfo> getAllInviteesList();

        /**
         * Together with getNotAttendingParticipantsList, this supplies the two lists the invitees
         * fragment shows on each resume.
         */
        List<RTCParticipantInfo> getAllAttendeesList();

        void onLiveLinkMenuMinimized();

        void recreateVirtualDisplay();

        void onLiveLinkMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions menuOption);

        void toggleMenu(boolean isInit);

        boolean isLocalMediaEnabled(LiveLinkConstants.MediaType mediaType, LiveLinkConstants.StreamType currentUserAV);

        void enableBolt(boolean isBoltClicked);

        void hideSheet();

        List<RTCParticipantInfo> getNotAttendingParticipantsList();

        /**
         * Compared with each participant's user id, ignoring case, to decide who is labelled
         * organizer.
         */
        String getSessionCreatorId();

        boolean isOrganizer();

        /**
         * This overload takes only participants. The three-argument form adds the menu options and
         * an attendee count.
         */
        void setMenuData(List<RTCParticipantInfo> participantList);

        void setMenuData(List<LiveLinkMenuOptions.LiveLinkMenuEntity> menuOptions, List<RTCParticipantInfo> mParticipantList, int attendeesCount);


        /**
         * Takes the current participant list and returns an updated one.
         */
        List<RTCParticipantInfo> getParticipentUpdatedList(List<RTCParticipantInfo> mParticipantList);

        void setParticipantSubscribedStatus(final String userId, final boolean isVideoShown);

        /**
         * One overload takes a single participant's new info; the other takes a count.
         */
        void updateSubscriptionStatus(final RTCParticipantInfo newParticipantInfo);

        void updateSubscriptionStatus(final int count);

        List<RTCParticipantInfo> getSubscribedParticipantsList();

        /**
         * Written as android.view.View because the name View here refers to the contract's nested
         * interface.
         */
        android.view.View getCurrentUserStreamView();

        void toggleCurrentUserView();

        void updateMsgCount();

        /**
         * Takes a screen orientation and returns the menu dialog height for it.
         */
        int getUpdatedDialogMenuHeight(int orientation);

        void onOptionItemSelected(int position);

        void onCopyToClipBoard();

        void onParticipantInfoUpdated();

        void onBoltOptionSelected(RTCParticipantInfo localParticipantInfo);

        void addParticipant();

        void moderatorMuteEvent();

        void moderatorUnMuteEvent();

        /**
         * Moderator events for mute, unmute and ending the call, which the presenter handles
         * alongside the menu actions.
         */
        void moderatorEndCallEvent();

        String getAgendaType();
    }
}
