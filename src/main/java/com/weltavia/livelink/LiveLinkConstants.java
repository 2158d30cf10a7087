/*
 * Holds the module's shared constants: event, action and notification names, call-type ints, a
 * server-version threshold, and enums that map between names, ints and strings. Most enums carry
 * an explicit int from getValue, and several static helpers translate ints or strings back into
 * constants. Callers should use these values rather than ordinal, since Types declares its
 * constants out of value order. A few fields are mutable statics that other code can change at run
 * time.
 */
package com.weltavia.livelink;

/**
 * class will contain all constants
 */
public class LiveLinkConstants {
    /**
     * Math.nextDown puts the threshold just below 18.6f, so a version parsed as the double 18.6
     * compares greater or equal; 18.6f widened to double is about 18.6000004, and 18.6 would fall
     * short of it.
     */
    public static final float SERVER_VERSION_186 = Math.nextDown(18.6f);
    public static final int INITIATED_CALL = 1;
    public static final int ACCEPT_CALL = 2;
    public static final int JOIN_CALL = 3;
    /**
     * Public and not final, like the next string and noiceLevel, so any code can reassign them;
     * both strings start empty.
     */
    public static String LIVE_CHAT_SESSION_ID = "";
    public static String REMOVE_INCOMING_CALL = "";
    public static double noiceLevel = 0.1;

    public static final int TAKE_PICTURE = 0xb;
    public static final int SELECT_IMAGE = 0x16;
    public static final int BROWSE_DOCUMENTS = 0x21;
    public static final String EVENT__ZONE_VALIDATION = "zoneValidation";
    public static final String EVENT_LIVE_CHAT = "LiveChat";
    public static final String EVENT_SCREEN_CAPTURE = "screenCapture";
    public static final String EVENT_BOLT = "bolt";
    public static final String EVENT_SESSION_STARTED = "LiveLinkSessionStarted";
    public static final String EVENT_SESSION_TERMINATED = "LiveLinkSessionTerminated";
    public static final String EVENT_RECORD_STARTED = "LiveLinkRecordStarted";
    public static final String EVENT_RECORD_TERMINATED = "LiveLinkRecordEnded";
    public static final String EVENT_LIVELINK_AGENDA = "LiveLinkAgenda";
    public static final String EVENT_LIVELINK_SESSIONS = "LiveLinkSessions";

    /**
     * These texts are also returned by ActionType.fromType, so changing them changes that mapping
     * too.
     */
    public static final String ACTION_FOLLOW_SUBSCRIBER = "followsubscriber";
    public static final String ACTION_UNFOLLOW_SUBSCRIBER = "unfollowsubscriber";
    public static final String MODERATOR_MUTE_EVENT = "iqlmuteaction";
    public static final String MODERATOR_END_CALL_EVENT = "iqlendcallaction";

    public static final String EVENT_LIVELINK_MINIMIZED = "LiveLinkMinimized";

    public static final String EVENT_SESSION_JOIN = "JoinSession";

    /**
     * Same value as Types.LIVECHAT.getValue().
     */
    public static final int EVENT_LIVE_CHAT_TYPE = 1;

    public static final String EVENT_CHAT_NOTIFICATION = "pushNotification";
    public static final String EVENT_CHAT_CLEARMESSAGECOUNT = "clearMessageCount";
    public static final String EVENT_CHAT_UPDATESESSIONUSERS = "updateSessionUsers";
    public static final String EVENT_CHAT_CLOSE = "onChatClose";

    public static final String ATTENDEES = "attendees";
    public static final String ATTENDEES_TAB = "attendees_tab";

    // Livelink events
    public static final String EVENT_CLOSE_LIVELINKVIEW = "closeLivelinkView";

    public static final String NOTIFICATION_TYPE_CALL = "iql-join";
    public static final String NOTIFICATION_TYPE_MESSAGE = "iql-message";
    public static final String LIVE_LINK_NOTIFICATION = "LiveLink";

    public enum AppState {
        UNDEFINED,
        ZONE_CENTRAL,
        APP_ZONE
    }


    public enum RTCRole {
        PUBLISHER,
        SUBSCRIBER,
        MODERATOR
    }

    public enum CameraType {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    public enum StreamType {
        /**
         * getValue gives 0 for UNDEFINED, 1 for CAMERA and 2 for SCREEN, matching declaration
         * order.
         */
        UNDEFINED(0),
        CAMERA(1),
        SCREEN(2);

        private final int value;

        StreamType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MediaType {
        AUDIO(0),
        VIDEO(1);

        private final int value;

        MediaType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SubscriberStreamStatus {

    }

    public enum NetworkQuality {
        GOOD,
        MEDIUM,
        POOR
    }

    /**
     * Values 0 to 10 follow declaration order, so each value equals the ordinal; inserting a
     * constant mid-list would shift ordinals but not these values.
     */
    public enum LiveLinkMenuOptions {
        AUDIO_MUTE(0),
        VIDEO(1),
        SCREEN_SHARE(2),
        SCREEN_CAPTURE(3),
        ADD_PARTICIPANTS(4),
        CHAT(5),
        STREAMS(6),
        DISCONNECT(7),
        MODERATOR_AUDIO(8),
        MODERATOR_DISCONNECT(9),
        SESSIONS(10);

        private final int livelinkeventType;

        LiveLinkMenuOptions(int eventType) {
            livelinkeventType = eventType;
        }

        public int getValue() {
            return livelinkeventType;
        }
    }

    public enum NotificationType {
        CREATE(0),
        START(1),
        JOIN(2),
        END(3),
        LEFT(4),
        ADD(5),
        REMOVE(6);

        private final int notificationType;

        NotificationType(int eventType) {
            notificationType = eventType;
        }

        public int getValue() {
            return notificationType;
        }
    }

    public enum PublishedStreamStatus {

    }

    public enum ParticipantType {
        LOCAL,
        REMOTE
    }

    public enum DeviceType {
        UNDEFINED,
        MOBILE,
        DESKTOP
    }

    public enum UserStatus {
        /**
         * Invited to Removed carry 0 to 3 in declaration order.
         */
        Invited(0),
        Joined(1),
        Left(2),
        Removed(3);

        private final int userStatus;

        UserStatus(int status) {
            userStatus = status;
        }

        public int getValue() {
            return userStatus;
        }
    }

    public enum ChatTypes {

        /**
         * Values 0 to 6 match SignalTypes.fromInt, so getValue of a ChatTypes constant maps back
         * to the SignalTypes constant with the matching name, e.g. BOLT 2 to SignalTypes.BOLT.
         */
        MESSAGE(0),
        FILEUPLOAD(1),
        BOLT(2),
        SCREENCAPTURE(3),
        SPEAKERDETECTION(4),
        NOTIFICATION(5),
        FOLLOWACTIONS(6);

        private final int chatTypes;

        ChatTypes(int eventType) {
            chatTypes = eventType;
        }

        public int getValue() {
            return chatTypes;
        }
    }

    public enum ProjectPlanType {
        NONE,
        PLANNER,
        FIELD,
        PRO,
        ENTERPRISE,
        EMPTY;

        /**
         * Maps 0 to 5 in declaration order; any other int falls back to NONE rather than failing.
         */
        public static ProjectPlanType fromInt(int type) {
            switch (type) {
                case 0:
                    return NONE;
                case 1:
                    return PLANNER;
                case 2:
                    return FIELD;
                case 3:
                    return PRO;
                case 4:
                    return ENTERPRISE;
                case 5:
                    return EMPTY;
            }
            return NONE;
        }

        public static String fromPlanType(ProjectPlanType type) {
            // default shares the NONE branch, so any constant without its own case returns none; a
            // null type throws NullPointerException from the switch.
            switch (type) {
                default:
                case NONE:
                    return "none";
                case PLANNER:
                    return "planner";
                case FIELD:
                    return "field";
                case PRO:
                    return "pro";
                case ENTERPRISE:
                    return "enterprise";
                case EMPTY:
                    return "empty";
            }
        }
    }

    public enum Types {
        UNDEFINED(-1),
        CALL(0),
        MESSAGE(2),
        /**
         * LIVECHAT is 1 and MESSAGE is 2 though declared the other way round, so ordinal and
         * getValue disagree for both.
         */
        LIVECHAT(1);

        private int type;

        Types(int callType) {
            type = callType;
        }

        public int getValue() {
            return type;
        }

        /**
         * Exact, case-sensitive match on the three names; any other text gives UNDEFINED with
         * value -1, and null throws NullPointerException.
         */
        public static Types fromString(String type) {
            switch (type) {
                case "Call":
                    return CALL;
                case "TextMessage":
                    return MESSAGE;
                case "LiveChat":
                    return LIVECHAT;
                default:
                    return UNDEFINED;
            }
        }

    }

    public enum SignalTypes {
        MESSAGE,
        FILE_UPLOAD,
        BOLT,
        SCREEN_CAPTURE,
        SPEAKER_DETECTION,
        NOTIFICATION,
        FOLLOW_ACTION,
        INVITE,
        USER_TYPING,
        MODERATOR_ACTION;

        /**
         * 0 to 9 map in declaration order; any other int returns null, so callers must check the
         * result.
         */
        public static SignalTypes fromInt(int type) {
            switch (type) {
                case 0:
                    return MESSAGE;
                case 1:
                    return FILE_UPLOAD;
                case 2:
                    return BOLT;
                case 3:
                    return SCREEN_CAPTURE;
                case 4:
                    return SPEAKER_DETECTION;
                case 5:
                    return NOTIFICATION;
                case 6:
                    return FOLLOW_ACTION;
                case 7:
                    return INVITE;
                case 8:
                    return USER_TYPING;
                case 9:
                    return MODERATOR_ACTION;
            }
            return null;
        }

        /**
         * Returns null for any constant with no case below; USER_TYPING gives usertyping, the same
         * text as ActionType.ACTION_USER_TYPING.
         */
        public static String fromType(SignalTypes type) {
            switch (type) {
                case MESSAGE:
                    return "Message";
                case FILE_UPLOAD:
                    return "File_Upload";
                case BOLT:
                    return "Bolt";
                case SCREEN_CAPTURE:
                    return "Screen_Capture";
                case SPEAKER_DETECTION:
                    return "Speaker_Detection";
                case NOTIFICATION:
                    return "Notification";
                case FOLLOW_ACTION:
                    return "Follow_Action";
                case USER_TYPING:
                    return "usertyping";
                case MODERATOR_ACTION:
                    return "Moderator_Action";
            }
            return null;
        }
    }

    public enum ActionType {
        FOLLOW_SUBSCRIBER, UNFOLLOW_SUBSCRIBER, ACTION_PARTICIPANTSTOPSPEAKING,
        ACTION_PARTICIPANTSPEAKING, ACTION_USER_TYPING, MODERATOR_MUTE_ACTION,
        MODERATOR_END_CALL_ACTION;

        public static String fromType(ActionType type) {
            // Follow, unfollow and both moderator actions return the string fields above, so the
            // texts stay in step with those constants; every constant has a case, so the final
            // null is reached by none of them.
            switch (type) {
                case FOLLOW_SUBSCRIBER:
                    return ACTION_FOLLOW_SUBSCRIBER;
                case UNFOLLOW_SUBSCRIBER:
                    return ACTION_UNFOLLOW_SUBSCRIBER;
                case ACTION_PARTICIPANTSTOPSPEAKING:
                    return "participantstopspeaking";
                case ACTION_PARTICIPANTSPEAKING:
                    return "participantspeaking";
                case ACTION_USER_TYPING:
                    return "usertyping";
                case MODERATOR_MUTE_ACTION:
                    return MODERATOR_MUTE_EVENT;
                case MODERATOR_END_CALL_ACTION:
                    return MODERATOR_END_CALL_EVENT;
            }
            return null;
        }
    }
}
