package com.weltavia.livelink.data.model;

import com.weltavia.livelink.LiveLinkConstants;

/**
 * What is needed to connect to one RTC session: the session id, the user's token for it, the API
 * key, and the role the user joins in.
 */
public class RTCConfig
{
    private final String sessionId;
    private final String tokenId;
    private final String apiKey;
    private final LiveLinkConstants.RTCRole rtcRole;

    public RTCConfig(String sessionId, String tokenId, String apiKey, LiveLinkConstants.RTCRole rtcRole) {
        this.sessionId = sessionId;
        this.tokenId = tokenId;
        this.apiKey = apiKey;
        this.rtcRole = rtcRole;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getApiKey() {
        return apiKey;
    }
}
