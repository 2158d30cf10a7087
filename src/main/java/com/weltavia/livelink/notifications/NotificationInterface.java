/*
 * Callbacks that react to parsed pushes: an incoming call, a text message with its JSON body, a
 * removed call, and a LiveChat notification.
 */
package com.weltavia.livelink.notifications;

import org.json.JSONException;
import org.json.JSONObject;

public interface NotificationInterface
{
    void onCallReceived(LiveLinkSessionInfo call) throws Exception;
    void onTextMessageReceived(LiveLinkSessionInfo call, JSONObject textMessage) throws Exception;
    void onRemoveCall(LiveLinkSessionInfo call) throws Exception;

    void onLiveChatNotificationReceived(LiveChatSessionInfo callObj,JSONObject textMessage) throws JSONException, ClassNotFoundException;
}
