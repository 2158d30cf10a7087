/*
 * Pairs an event type with a JSON payload for UI messages. EventType maps each type to a callback
 * name string, with SYNC_QUEUE giving an empty string.
 */
package com.weltavia.iqmobile;

import org.json.JSONObject;

public class UIMessageEvent {

    public EventType type;
    public JSONObject data;

    public UIMessageEvent(EventType type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    public static enum EventType {
        UNDEFINED,
        SYNC_QUEUE,
        DATA_SYNC_MANAGER,
        SMART_GATE,
        LANGUAGE_CHANGED;

        /**
         * UNDEFINED reaches the default branch and returns null; a null argument throws
         * NullPointerException at the switch.
         */
        public static String fromEventType(EventType eventType) {
            switch (eventType) {
                case SYNC_QUEUE:
                    return "";
                case DATA_SYNC_MANAGER:
                    return "notifyUIProgress";
                case SMART_GATE:
                    return "onUserAuthenticated";
                case LANGUAGE_CHANGED:
                    return "onLanguageChanged";
                default:
                    return null;
            }
        }
    }
}
