/*
 * Callback that hands a ChatMessage back to a listener once a task finishes.
 */
package com.weltavia.livelink.ui.menu.chatView.views;

import com.weltavia.livelink.ui.menu.chatView.models.ChatMessage;

public interface OnTaskCompleted {
    void onTaskCompleted(ChatMessage chatMessage);
}
