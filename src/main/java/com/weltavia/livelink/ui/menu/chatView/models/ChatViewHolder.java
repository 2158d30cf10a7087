/*
 * Holds one static list of chat messages shared across the whole process.
 */
package com.weltavia.livelink.ui.menu.chatView.models;

import java.util.ArrayList;

public class ChatViewHolder {

    public static ArrayList<ChatMessage> chatMessages = new ArrayList<>();
}
