/*
 * Connects the participant data source and the session event handler to the connection-progress
 * view. The constructor registers itself on the view through setPresenter, and this is what lets
 * the view's button callbacks and onResume reach this object. subscribeData reads the current
 * participants and pushes them to the view. showMenu and disconnectSession are forwarded to the
 * event handler, and the remaining calls go straight to the view.
 */
package com.weltavia.livelink.ui.connectionprogress;

import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.data.LiveLinkDataSource;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.services.rtcservice.IQRTCServiceInterface;

import java.util.List;

/**
 * Connection Progress Controls Actions.
 */
public class ConnectionProgressPresenter implements ConnectionProgressContract.Presenter {

    private final IQRTCServiceInterface mRTCService;
    private final ConnectionProgressContract.View mQuickControlsMenuView;
    private final LiveLink.LiveLinkEventHandler mLiveLinkEventHandler;
    private final LiveLinkDataSource mliveLinkDataSource;

    /**
     * Creates a Presenter.
     *
     * @param liveLinkDataSource The livelink data source
     * @param rtcService The RTC service
     * @param quickControlsMenuView The QuickControlsMenu view
     * @param liveLinkEventHandler The livelink action event handler
     */
    public ConnectionProgressPresenter(LiveLinkDataSource liveLinkDataSource, IQRTCServiceInterface rtcService, ConnectionProgressContract.View quickControlsMenuView,
                                       LiveLink.LiveLinkEventHandler liveLinkEventHandler) {
        mliveLinkDataSource = liveLinkDataSource;
        mQuickControlsMenuView = quickControlsMenuView;
        mRTCService = rtcService;
        mLiveLinkEventHandler = liveLinkEventHandler;

        // Done last, so every field is already set by the time the view holds this presenter.
        mQuickControlsMenuView.setPresenter(this);
    }

    @Override
    public void subscribeData() {
        // Participants are read from the data source on each subscribe rather than cached here.
        loadParticipants(mliveLinkDataSource.getParticipants());
    }

    @Override
    public void unSubscribeData() {}

    @Override
    public void loadParticipants(List<RTCParticipantInfo> participants) {
        // An empty list is pushed to the view as well, so participants who left are cleared.
        if (participants != null) {
            mQuickControlsMenuView.updateParticipantsList(participants);
        }
    }

    /**
     * Leaves the status text unchanged when connected; when not connected, refreshTime is 0 at the
     * check (0 % 500 == 0), so the text set is "Connecting...".
     */
    @Override
    public void updateConnectionStatus(boolean connected) {
        long refreshTime = 0;
        if(!connected) {
            if(refreshTime%500 == 0) {
                mQuickControlsMenuView.setConnectionStatus("Connecting...");
            } else {
                mQuickControlsMenuView.setConnectionStatus("Connecting..");
            }
            refreshTime = 100;
        }

    }

    @Override
    public void hideSheet(){
        // Dismissal is left to the view, which also stops the logo animation.
        mQuickControlsMenuView.hideSheet();
    }

    @Override
    public void showMenu(){
        mLiveLinkEventHandler.showMenu();
    }

    @Override
    public void showParticipantsList(boolean show) {
        mQuickControlsMenuView.showParticipantsList(show);
    }

    @Override
    public void disconnectSession(){
        // Only reports the disconnect to the event handler; the dialog itself closes only through
        // hideSheet.
        mLiveLinkEventHandler.disConnected();
    }
}
