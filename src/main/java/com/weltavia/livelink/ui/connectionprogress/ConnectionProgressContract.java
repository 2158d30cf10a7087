/*
 * Pairs the view and presenter interfaces of the connection-progress dialog: the view shows status
 * text and participants and can dismiss itself, while the presenter takes user actions and data
 * updates and drives the view.
 */
package com.weltavia.livelink.ui.connectionprogress;

import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.ui.base.BasePresenter;
import com.weltavia.livelink.ui.base.BaseView;

import java.util.List;

/**
 * This specifies the contract between the view and the presenter.
 */
public class ConnectionProgressContract {

    public interface View extends BaseView<Presenter> {

        public void hideSheet();

        public void updateParticipantsList(List<RTCParticipantInfo> DataList);

        public void setConnectionStatus(String connectionStatus);

        public void showParticipantsList(boolean show);
    }

    /**
     * Package-private, so presenters implementing it live in this package, and the view reaches
     * its presenter only through setPresenter.
     */
    interface Presenter extends BasePresenter {

        public void showParticipantsList(boolean show);

        public void loadParticipants(List<RTCParticipantInfo> list);

        public void hideSheet();

        public void showMenu();

        public void updateConnectionStatus(boolean connected);

        public void disconnectSession();
    }
}
