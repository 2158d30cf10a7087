/*
 * Callback contract receiving named events with JSON payloads, or a callback-listener action.
 */
package com.weltavia.livelink;

import org.json.JSONObject;

public interface LiveLinkMessageHandler {
    public void handleAction(String event, JSONObject data);
    public void handleActionWithCallBack(LiveLink.GenericCallBackListener callBackListener);
}
