package com.weltavia.livelink.ui.menu.chatView.views;

import android.content.Context;

/**
 * Returns inflated message view objects, whether it's a received
 * message, a sent message, or a notification message.
 */
public class ViewBuilder implements ViewBuilderInterface {
    @Override
    public MessageView buildRecvView(Context context) {
        return new ItemRecvView(context);
    }

    @Override
    public MessageView buildSentView(Context context) {
        return new ItemSentView(context);
    }

    @Override
    public MessageView buildNotificationView(Context context) {
        return new ChatNotificationView(context);
    }
}
