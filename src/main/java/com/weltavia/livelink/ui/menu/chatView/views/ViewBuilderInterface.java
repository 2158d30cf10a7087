package com.weltavia.livelink.ui.menu.chatView.views;

import android.content.Context;

/**
 * Factory for single-message views.
 */
public interface ViewBuilderInterface {
    /**
     * Returns an inflated view for a received message.
     */
    MessageView buildRecvView(Context context);

    /**
     * Returns an inflated view for a sent message.
     */
    MessageView buildSentView(Context context);

    /**
     * Returns an inflated view for a notification message.
     */
    MessageView buildNotificationView(Context context);
}
