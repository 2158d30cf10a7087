/*
 * Pairs a MessageObject with a SENT, RECEIVED or NOTIFICATION role and orders messages by that
 * object's dateTime, so both messages need a dateTime set before sorting.
 */
package com.weltavia.livelink.ui.menu.chatView.models;

public class ChatMessage implements Comparable<ChatMessage> {

    public enum Type {
        SENT,RECEIVED,NOTIFICATION
    }

    public MessageObject chatInfo;
    private Type type;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public ChatMessage(MessageObject info, Type type) {
        this.chatInfo = info;
        this.type = type;
    }

    @Override
    public int compareTo(ChatMessage o) {
        return this.chatInfo.getDateTime().compareTo(o.chatInfo.getDateTime());
    }
}
