/*
 * Bundles the state of one chat session with the services it uses. The constructor sets only the
 * data source, coordinator and event handler; all other fields keep Java defaults (null, false,
 * zero) until callers assign the public fields or use the setters.
 */
package com.weltavia.livelink.ui.menu.chatView;

import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.data.LiveLinkDataSource;
import com.weltavia.livelink.services.livelinkservice.LiveLinkServiceCoordinator;
import com.weltavia.livelink.services.rtcservice.IQRTCServiceInterface;

public class ChatConfig {


    public String mSessionId;
    public String mZoneUrl;
    public boolean mIsSessionLive; // is session live or not
    public boolean mIsNewSesion; // is this a new session or re-connected session
    public int mLiveLinkChatType; // is this an async or vedio chat?
    public int mLiveLinkSessionType;
    public IQRTCServiceInterface mRTCService;
    /**
     * Package-private, so only classes in this package reach the coordinator and data source
     * directly.
     */
    LiveLinkServiceCoordinator liveLinkService;
    LiveLinkDataSource liveLinkDataSource;
    public LiveLink.LiveLinkEventHandler liveLinkEventHandler;

    public static int CHAT_TYPE_MESSAGE = 1;
    /**
     * An unset int is 0, so a fresh config's chat type equals CHAT_TYPE_VEDIO until something
     * assigns it.
     */
    public static int CHAT_TYPE_VEDIO = 0;

    public ChatConfig(LiveLinkDataSource dataSource, LiveLinkServiceCoordinator serviceCoordinator, LiveLink.LiveLinkEventHandler liveLinkEventHandler) {
        liveLinkDataSource = dataSource;
        liveLinkService = serviceCoordinator;
        this.liveLinkEventHandler = liveLinkEventHandler;

    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }

    public String getZoneUrl() {
        return mZoneUrl;
    }

    public void setZoneUrl(String mZoneUrl) {
        this.mZoneUrl = mZoneUrl;
    }
}
