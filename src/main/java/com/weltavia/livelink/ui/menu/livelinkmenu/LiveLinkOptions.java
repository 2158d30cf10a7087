/*
 * Lists the menu actions and maps display labels to them; UNDEFINED is the fallback and has no
 * entry in the menu list.
 */
package com.weltavia.livelink.ui.menu.livelinkmenu;

public enum LiveLinkOptions {

    SCREEN_SHARE,
    VIDEO ,
    CHAT,
    AUDIO_MUTE,
    SCREEN_CAPTURE,
    DISCONNECT,
    UNDEFINED;

    /**
     * Matching is exact and case-sensitive, so "chat" yields UNDEFINED, and the label "Audio" maps
     * to AUDIO_MUTE. A null name throws NullPointerException from the string switch.
     */
    public static LiveLinkOptions fromString(final String optionName) {
        switch (optionName) {
            case "Screen Share":
                return SCREEN_SHARE;
            case "Chat":
                return CHAT;
            case "Audio":
                return AUDIO_MUTE;
            case "Video":
                return VIDEO;
            case "Screen Capture":
                return SCREEN_CAPTURE;
            case "Disconnect":
                return DISCONNECT;
            default:
                return UNDEFINED;
        }
    }
}
