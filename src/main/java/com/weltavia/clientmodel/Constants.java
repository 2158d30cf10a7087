/*
 * Holds the client's shared constants: string keys and operation names, numeric codes, date
 * patterns, job ids, download caps and server version thresholds, plus nested enums that convert
 * between stored numbers, text and enum constants. Every converter is a static function of its
 * argument alone and reads no shared state, so no call order matters. Unknown input is handled
 * differently from enum to enum: some converters return null, some a fallback constant, some -1,
 * "Undefined" or an empty string, so each caller must check for the right sentinel. Each converter
 * that switches on a String throws NullPointerException when given null, because a String switch
 * calls hashCode on its argument.
 */
package com.weltavia.clientmodel;

public final class Constants {

    /**
     * The SmartApp pair differs only in letter case, and String.equals is case-sensitive, so
     * "SmartApp" never equals "smartapp". A comparison must use the spelling the other side
     * carries, or equalsIgnoreCase. The AEC pair differs in more than case: "AECSmartApp" against
     * "aec".
     */
    public static final String SmartApp_Flavor = "SmartApp";
    public static final String SMARTAPP_FLAVOR = "smartapp";
    public static final String AECSmartApp_Flavor = "AECSmartApp";
    public static final String AEC_FLAVOR = "aec";
    public static final String NGRID_FLAVOR = "ngrid";
    public static final String CONED_FLAVOR = "conedison";
    public static final String PLATFORM_ANDROID = "drd";

    /**
     * Three distinct location-update codes, 1, 2 and 3; code that compares against them depends on
     * the three staying different.
     */
    public static final int kLocationUpdateStarted = 1;
    public static final int kLocationUpdateCompleted = 2;
    public static final int kLocationUpdateInProgress = 3;
    public static final int OFFLINE_DATA_COUNT = 100;
    public static final int ONLINE_FAILED_COUNT = 15;
    public static final String ACTION_PARAMNAME = "mobileaction";
    public static final String ACTION_LOADZONE = "LoadZone";
    public static final String ACTION_VIEWIQ360 = "viewiq360";
    public static final String ACTION_URLSCHEMECOMMAND = "urlschemacommand";
    /**
     * This text is the same as the Android platform's connectivity-change broadcast action string,
     * so it can be used to register for that broadcast by name.
     */
    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String HANDLER_FILESMODE = "FilesModeHandler";
    public static final String TAG_LIVELINK_PROGRESS = "livelinkprogress";
    public static final String SMART_ACCESS_AUTHENTICATION = "SmartAccess_Authentication";
    public static final String WAYPOINT_OPERATION = "Waypoint";
    public static final int WAYPOINT_UNKNOWN = -1;
    public static final String EXECUTE_ACTION = "ExecuteScript";
    public static final String ADD_STA_LOG = "AddSTALog";
    /**
     * A fixed GUID-shaped identifier that is compared as plain text, so letter case and hyphens
     * must match exactly for String.equals to succeed.
     */
    public static final String DEFAULT_MAP_TILE_ID = "0b52fb2b-b3d5-e711-a546-065cdbb7dfd5";
    public static final String DELTA_DEPENDENTFIELD_DEFAULT_KEY = "InitialDependentDB";

    /**
     * These three keys all start with "is"; each value is the stored key text, not a setting.
     */
    public static final String APP_SETTINGS_DATABASE_BACKUP = "isAppSettingsDatabaseBackup";
    public static final String APP_SETTINGS_DEVICE_BACKUP = "isAppSettingsDeviceBackup";
    public static final String APP_SETTINGS_REINITIALIZATION = "isAppSettingsReinitialize";

    /**
     * The DailyReport values are the base name "DailyReport" and that name followed by an
     * underscore and a status word.
     */
    public static final String DAILY_REPORT = "DailyReport";
    public static final String DAILY_REPORT_SENTBACK = "DailyReport_SentBack";
    public static final String DAILY_REPORT_VERIFY = "DailyReport_Verify";
    public static final String DAILY_REPORT_REVIEWED = "DailyReport_Reviewed";

    public static final String APS_TAG_CREATE = "APS_Tag_Created";

    /**
     * The Manpower operation names use the "Manpower_" prefix, but the draft value is
     * "Manpower_SavedDraft" rather than "Manpower_Draft", so compare against the constant and not
     * against a spelling taken from its name.
     */
    public static final String MANPOWER_DELETE = "Manpower_Delete";
    public static final String MANPOWER_DRAFT = "Manpower_SavedDraft";
    public static final String MANPOWER_SENTBACK = "Manpower_SentBack";
    public static final String MANPOWER_SUBMIT = "Manpower_Submit";
    public static final String MANPOWER_VERIFY = "Manpower_Verify";
    public static final String MANPOWER_OPERATIONS = "Manpower";
    public static final String APP_SETTINGS_UPLOAD_LOGS = "isAppSettingsUploadLogs";
    public static final String REINITIALIZING_MSG = "Reinitializing this device...";

    public static final String COMMENT = "Comment";
    /**
     * "Comment_Created" differs by one letter from ITEM_COMMENT_CREATE's "Comment_Create", so the
     * two constants never compare equal and cannot stand in for each other.
     */
    public static final String COMMENT_CREATED = "Comment_Created";
    public static final String COMMENT_DELETED = "Comment_Deleted";
    public static final String COMMENT_RESOLVED = "Comment_Resolved";
    public static final String REPLY = "Reply";
    public static final String REPLY_ADDED = "Reply_Added";
    public static final String REPLY_DELETED = "Reply_Deleted";

    /**
     * The time-log and collaboration names are mixed-case words joined by underscores; the server
     * side of any comparison must match that spelling exactly.
     */
    public static final String TIME_LOG = "TimeLog";
    public static final String TIME_LOG_CREATED = "TimeLog_Created";
    public static final String TIME_LOG_UPDATED = "TimeLog_Updated";
    public static final String TIME_LOG_DELETED = "TimeLog_Deleted";
    public static final String REQUEST_MORE_TIME = "Request_More_Time";
    public static final String JOURNAL_ENTRY_CREATED = "Journal_Entry_Created";
    public static final String DAILY_IMPACT_CREATED = "Daily_Impact_Created";
    public static final String CONSTRAINT_OR_ISSUE = "Constraint_Or_Issue";
    public static final String CONSTRAINT_OR_ISSUE_CREATED = "Constraint_Or_Issue_Created";
    public static final String CONSTRAINT_OR_ISSUE_DELETED = "Constraint_Or_Issue_Deleted";
    public static final String CONSTRAINT_OR_ISSUE_RESOLVED = "Constraint_Or_Issue_Resolved";
    /**
     * The field name ITEM_WORKFLOW_ACTION does not match its value, which is "Workflow_Action".
     */
    public static final String ITEM_WORKFLOW_ACTION = "Workflow_Action";


    /**
     * The constant name says STREAM but the value is "File_Uploaded"; matching is done on the
     * value.
     */
    public static final String STREAM_UPLOADED = "File_Uploaded";

    /**
     * The field names do not follow the values: ADM_NAME holds "tablename" and ADM_TABLENAME holds
     * "lastsyncedtables". Choose the key by its value.
     */
    public static final String ADM_NAME = "tablename";
    public static final String ADM_SYNCDATE = "syncdate";
    public static final String ADM_TABLENAME = "lastsyncedtables";
    public static final String ADM_ID = "id";
    public static final String SMARTITEM_DB_UUID_REQUEST = "smartitems";
    /**
     * DELTA_DB_API_Supported holds a key name that begins with "is", while DELTA_DB_REQUEST is an
     * all-lower-case request name.
     */
    public static final String DELTA_DB_API_Supported = "isDeltaDBAPISupported";
    public static final String DELTA_DB_REQUEST = "deltadatabaserequest";

    public static final String TAG_UPLOAD_DATA = "UploadDataLog";
    public static final String LOG_FILE = "logData.txt";
    /**
     * The item operation names follow an Entity_Action pattern such as "SmartItem_Create". Lookups
     * are case-sensitive, so "SmartItem_create" would not match.
     */
    public static final String ITEM_OPERATION_CREATE = "SmartItem_Create";
    public static final String ITEM_OPERATION_UPDATE = "SmartItem_Update";
    public static final String ITEM_OPERATION_DELETE = "SmartItem_Delete";
    /**
     * These two values start with a lower-case letter, "pinnedItem_", unlike the SmartItem ones
     * above, and must be matched with that exact case.
     */
    public static final String ITEM_OPERATION_PINNEDITEM_CREATE = "pinnedItem_Create";
    public static final String ITEM_OPERATION_PINNEDITEM_DELETE = "pinnedItem_Delete";
    public static final String SYNC_MARKUPS = "Sync_Markups";

    public static final String ITEM_ATTACHMENT_CREATE = "Attachment_Create";
    public static final String ITEM_ATTACHMENT_UPDATE = "Attachment_Update";
    /**
     * ITEM_OPERATION_CLIPPEDITEM_UPDATE and the two comment-create names keep the Entity_Action
     * form; "CommentThread_Create" is a separate value from "Comment_Create".
     */
    public static final String ITEM_OPERATION_CLIPPEDITEM_UPDATE = "ClippedItem_Update";
    public static final String ITEM_COMMENT_CREATE = "Comment_Create";
    public static final String ITEM_COMMENTTHREAD_CREATE = "CommentThread_Create";

    /**
     * Saved-timeline operations come as a create/delete pair, with no update value here.
     */
    public static final String WAYPOINTSAVEDTIMELINE_CREATE = "WaypointSavedTimeline_Create";
    public static final String WAYPOINTSAVEDTIMELINE_DELETE = "WaypointSavedTimeline_Delete";

    public static final String SKETCHPREFERENCES_UPDATE = "SketchPreferences_Update";

    public static final String SKETCH_LINK_CREATE = "SketchLink_Create";
    public static final String SKETCH_LINK_DELETE = "SketchLink_Delete";
    public static final String ITEM_LINK_CREATE = "Link_Create";
    public static final String ITEM_LINK_DELETE = "Link_Delete";

    /**
     * The transmitter pair uses "Upsert" rather than separate create and update names, so one
     * value covers both.
     */
    public static final String SKETCH_TRANSMITTER_UPSERT = "SketchTransmitter_Upsert";
    public static final String SKETCH_TRANSMITTER_DELETE = "SketchTransmitter_Delete";

    /**
     * The constant name mentions SKETCH, but the value is "ContentPage_Update" with no sketch
     * prefix.
     */
    public static final String SKETCH_CONTNENTPAGE_UPDATE = "ContentPage_Update";

    /**
     * The four patterns use SimpleDateFormat letters. MM is the month and mm is the minute, and HH
     * is a 24-hour clock, so 2 PM prints as 14. The upload pattern puts the month before the day.
     */
    public static final String DATE_FORMATE_UPLOAD_FILE = "MM/dd/yyyy HH:mm:ss";
    /**
     * The pattern letter E gives an abbreviated weekday name, and MMM a month name, whose text
     * depends on the formatter's locale. Parsing with a locale other than the one used to format
     * can therefore fail.
     */
    public static final String DATE_FORMATE_DEVICE_CLIENT_TIME = "E, dd MMM yyyy HH:mm:ss";
    public static final String DATE_FORMATE_PROJECT_DETAILS = "MM/dd/yyyy";
    /**
     * The EXIF pattern separates the date fields with colons rather than slashes or dashes, giving
     * year, month and day first.
     */
    public static final String DATE_FORMATE_EXIF_FILE = "yyyy:MM:dd HH:mm:ss";
    /**
     * Unlike the constants around them, these two ints are not final. Any code can reassign them
     * at run time, and every later reader sees the new value; both are 2048 by 1024 until that
     * happens.
     */
    public static int IQ360_IMAGE_WIDTH = 2048;
    public static int IQ360_IMAGE_HEIGHT = 1024;
    public static final String ITEM_MARKUPS_SAVE = "Markups_Save";
    /**
     * The SAVE constants map to values ending in "_Updated" and the DELETE ones to values ending
     * in "_Deleted", so the names and the text do not use the same verbs.
     */
    public static final String IQ3D_SAVE_GEOMETRIC_MARKUP = "GeometricMarkup_Updated";
    public static final String IQ3D_DELETE_GEOMETRIC_MARKUP = "GeometricMarkup_Deleted";
    public static final String IQ3D_DELETE_GEOMETRIC_LINK = "GeometricLink_Deleted";
    public static final String IQ3D_SAVE_GEOMETRIC_LINK = "GeometricLink_Updated";

    public static final String PERSONALSYMBOL_CREATE = "PersonalSymbol_Create";
    public static final String PERSONALSYMBOL_DELETE = "PersonalSymbol_Delete";

    /**
     * Both download values are camelCase, unlike the underscore-joined operation names around
     * them.
     */
    public static final String IQBIM_DOWNLOAD_PROPERTIES = "downloadIQBIMProperties";
    public static final String IQBIM_DOWNLOAD_GEOMETRY = "downloadIQBIMFile";


    /**
     * The PrivateSymbol trio covers create, update and delete, while the PersonalSymbol pair above
     * has only create and delete.
     */
    public static final String PRIVATE_SYMBOL_CREATE = "PrivateSymbol_Create";
    public static final String PRIVATE_SYMBOL_UPDATE = "PrivateSymbol_Update";
    public static final String PRIVATE_SYMBOL_DELETE = "PrivateSymbol_Delete";

    //Editor web API

    public static final String IQSketch_EditorRTCSecretKey = "EditorRTCSecretKey";

    /**
     * These are the workspace operation names for create, update and delete; EDITOR_WORKSPACE
     * holds the bare entity name without an action suffix.
     */
    public static final String EDITOR_WORKSPACE_CREATE = "EditorWorkspace_Create";
    public static final String EDITOR_WORKSPACE_UPDATE = "EditorWorkspace_Update";
    public static final String EDITOR_WORKSPACE_DELETE = "EditorWorkspace_Delete";

    /**
     * The constant name says EDITOR_PREFERENCES, but the value includes "User":
     * "EditorUserPreferences_Update".
     */
    public static final String EDITOR_PREFERENCES_UPDATE = "EditorUserPreferences_Update";
    public static final String EDITOR_WORKSPACE = "EditorWorkspace";

    public static final String SKETCH_RECENT_ITEM_ADDED = "SketchRecentItem_Added";
    public static final String SKETCH_REFERENCE_CREATE = "SketchReference_Create";
    public static final String SKETCH_REFERENCE_DELETE = "SketchReference_Delete";

    /**
     * The MapLink, Symbol and MappedEntity values have only an update form here, while the SubItem
     * operations have create, update and delete.
     */
    public static final String MAP_LINK_UPDATE = "MapLink_Update";
    public static final String SYMBOL_UPDATE = "Symbol_Update";
    public static final String MAPPEDENTITY_UPDATE = "MappedEntity_Update";
    public static final String SUBITEM_OPERATION_CREATE = "SubItem_Create";
    public static final String SUBITEM_OPERATION_UPDATE = "SubItem_Update";
    public static final String SUBITEM_OPERATION_DELETE = "SubItem_Delete";

    public static final String SKETCHCUSTOMPAGE_UPDATE = "SketchCustomPage_Update";
    public static final String SKETCHCUSTOMPAGE_CREATE = "SketchCustomPage_Create";
    public static final String SKETCHCUSTOMPAGE_DELETE = "SketchCustomPage_Delete";


    /**
     * In the files-mode operation names the FILES_MODE prefix does not appear in the values, which
     * are just "Album_", "Folder_" and "File_" plus an action.
     */
    public static final String FILES_MODE_ALBUM_CREATE = "Album_Create";
    public static final String FILES_MODE_ALBUM_UPDATE = "Album_Update";
    public static final String FILES_MODE_ALBUM_DELETE = "Album_Delete";
    public static final String FILES_MODE_FOLDER_CREATE = "Folder_Create";
    public static final String FILES_MODE_FOLDER_UPDATE = "Folder_Update";
    public static final String FILES_MODE_FOLDER_DELETE = "Folder_Delete";
    public static final String FILES_MODE_FILE_CREATE = "File_Create";
    public static final String FILES_MODE_FILE_UPDATE = "File_Update";
    public static final String FILES_MODE_FILE_DELETE = "File_Delete";

    /**
     * The extensions include the leading dot, so endsWith(".ifc") matches a name like "model.ifc"
     * without adding a separator.
     */
    public static final String IQ360FileType = ".iq360";
    public static final String IQBIMFileType = ".ifc";

    public static final String SMART_CONTRACT_APPROVE = "SmartContract_Approve";

    public static final String SMART_CONTRACT_USER_REGISTER = "SmartContract_UserRegister";

    /**
     * An upper-case GUID string. Equality is case-sensitive, so a lower-case copy of the same GUID
     * would not match.
     */
    public static final String CONTENT_TYPE_WAYPONT_VALUE = "9817FF12-5EF3-423C-B62E-4E4EA9D0E1D9";

    /**
     * The type codes run from 1 to 4, one above each ordinal: WATCH has ordinal 2 and stores 3.
     */
    public enum DeviceType {
        PHONE(1),
        TABLET(2),
        WATCH(3),
        GATEWAY(4);

        private int type;

        DeviceType(int type) {
            this.type = type;
        }
    }

    public enum UserPermissionType {
        None,
        Admin,
        AdminWithBilling,
        CompanyManager;

        /**
         * Codes 0 to 3 return text equal to the constant names, so fromInt(2) gives
         * "AdminWithBilling". Any other code, such as 7 or -1, gives "Undefined". The last case
         * has no break, but it is the final case, so nothing falls through after it.
         */
        public static String fromInt(int i) {
            String string = "Undefined";

            switch (i) {
                case 0:
                    string = "None";
                    break;
                case 1:
                    string = "Admin";
                    break;
                case 2:
                    string = "AdminWithBilling";
                    break;
                case 3:
                    string = "CompanyManager";
            }

            return string;
        }
    }

    public enum UserStatus {
        Disabled,
        Active;

        /**
         * Code 0 gives "Disabled" and 1 gives "Active", matching the two ordinals. Any other code,
         * for example 2, gives "Undefined".
         */
        public static String fromInt(int i) {
            String string = "Undefined";

            switch (i) {
                case 0:
                    string = "Disabled";
                    break;
                case 1:
                    string = "Active";
            }

            return string;
        }
    }

    /**
     * UNDEFINED is declared last, so its ordinal is 10, after the ten real states with ordinals 0
     * to 9.
     */
    public enum ProjectStatus {
        DraftPendingSetup,
        Active,
        Deleted,
        Draft,
        MigrationInProgress,
        MigrationErrored,
        Archived,
        SetupFailed,
        HandedOverToPurger,
        AwaitingVerification,
        UNDEFINED;

        /**
         * Codes 0 to 9 equal the ordinals and return the constant names. Code 10, UNDEFINED's own
         * ordinal, falls to default and returns "Undefined", which is spelled differently from the
         * constant name "UNDEFINED".
         */
        public static String fromInt(int i) {
            String string = "Undefined";

            switch (i) {
                case 0:
                    string = "DraftPendingSetup";
                    break;
                case 1:
                    string = "Active";
                    break;
                case 2:
                    string = "Deleted";
                    break;
                case 3:
                    string = "Draft";
                    break;
                case 4:
                    string = "MigrationInProgress";
                    break;
                case 5:
                    string = "MigrationErrored";
                    break;
                case 6:
                    string = "Archived";
                    break;
                case 7:
                    string = "SetupFailed";
                    break;
                case 8:
                    string = "HandedOverToPurger";
                    break;
                case 9:
                    string = "AwaitingVerification";
                    break;
                default:
                    break;
            }

            return string;
        }

        /**
         * This is the inverse of fromInt but returns the enum constant: "Archived" gives Archived.
         * Unknown text, and the "Undefined" that fromInt returns for unknown codes, both give
         * UNDEFINED.
         */
        public static ProjectStatus fromString(String string) {
            ProjectStatus projectStatus = UNDEFINED;

            switch (string) {
                case "DraftPendingSetup":
                    projectStatus = DraftPendingSetup;
                    break;
                case "Active":
                    projectStatus = Active;
                    break;
                case "Deleted":
                    projectStatus = Deleted;
                    break;
                case "Draft":
                    projectStatus = Draft;
                    break;
                case "MigrationInProgress":
                    projectStatus = MigrationInProgress;
                    break;
                // Two spellings lead to the same constant: "MigrationError" falls through to the
                // "MigrationErrored" case, so both give MigrationErrored.
                case "MigrationError":
                case "MigrationErrored":
                    projectStatus = MigrationErrored;
                    break;
                case "Archived":
                    projectStatus = Archived;
                    break;
                case "SetupFailed":
                    projectStatus = SetupFailed;
                    break;
                case "HandedOverToPurger":
                    projectStatus = HandedOverToPurger;
                    break;
                case "AwaitingVerification":
                    projectStatus = AwaitingVerification;
                    break;
                default:
                    break;
            }

            return projectStatus;
        }

    }

    /**
     * The stored values sit one below the ordinals: OFFLINE_FILES has ordinal 2 and getValue 1.
     */
    public enum DriveSetItemType {
        UNDEFINED(-1),
        DRAWINGS(0),
        OFFLINE_FILES(1);

        /**
         * This field named ordinal is separate from Enum.ordinal(); getValue returns the field,
         * while ordinal() still gives the declaration position.
         */
        private int ordinal;

        DriveSetItemType(int value) {
            ordinal = value;
        }

        public int getValue() {
            return ordinal;
        }
    }

    /*
    Enum start from -1 instead of 0
     */
    public enum ProgressStatus {
        PROGRESS_UNDEFINED(-1),
        PROGRESS_FAILURE(0),
        PROGRESS_SUCCESS(1);

        /**
         * This field is public and not final, so any code can overwrite a constant's value, and
         * getValue and direct reads will then both see the new number. PROGRESS_SUCCESS starts at
         * 1 even though its ordinal() is 2.
         */
        public int ordinal;

        ProgressStatus(int value) {
            ordinal = value;
        }

        public int getValue() {
            return ordinal;
        }
    }

    /**
     * UNDEFINED is declared last with ordinal 17, and none of the three converters below ever
     * returns it.
     */
    public enum FilesModeFolderType {
        FOLDER,
        ALBUM,
        DRAWINGS,
        SKETCH,
        SCHEDULES,
        BIM,
        WAYPOINT_360,
        VIDEO,
        FILES,
        APP_FILES,
        USERSPACE,
        SAFETY_POLICIES,
        CERTIFICATIONS,
        LIVELINKVIDEOS,
        MEETINGMINUTES,
        DAILYPHOTOS,
        LIVELINKMEETINGS,
        UNDEFINED;


        /**
         * Codes 0 to 16 equal the ordinals of FOLDER through LIVELINKMEETINGS. Any other code,
         * including 17 and -1, leaves the variable null and returns null rather than UNDEFINED.
         */
        public static FilesModeFolderType getFileModeFrolderType(int value) {
            FilesModeFolderType filesModeFolderType = null;

            switch (value) {
                case 0:
                    filesModeFolderType = FOLDER;
                    break;
                case 1:
                    filesModeFolderType = ALBUM;
                    break;
                case 2:
                    filesModeFolderType = DRAWINGS;
                    break;
                case 3:
                    filesModeFolderType = SKETCH;
                    break;
                case 4:
                    filesModeFolderType = SCHEDULES;
                    break;
                case 5:
                    filesModeFolderType = BIM;
                    break;
                case 6:
                    filesModeFolderType = WAYPOINT_360;
                    break;
                case 7:
                    filesModeFolderType = VIDEO;
                    break;
                case 8:
                    filesModeFolderType = FILES;
                    break;
                case 9:
                    filesModeFolderType = APP_FILES;
                    break;
                case 10:
                    filesModeFolderType = USERSPACE;
                    break;
                case 11:
                    filesModeFolderType = SAFETY_POLICIES;
                    break;
                case 12:
                    filesModeFolderType = CERTIFICATIONS;
                    break;
                case 13:
                    filesModeFolderType = LIVELINKVIDEOS;
                    break;
                case 14:
                    filesModeFolderType = MEETINGMINUTES;
                    break;
                case 15:
                    filesModeFolderType = DAILYPHOTOS;
                    break;
                case 16:
                    filesModeFolderType = LIVELINKMEETINGS;
                    break;
            }

            return filesModeFolderType;
        }

        /**
         * Only the exact text "360" is recognised and gives WAYPOINT_360; every other string,
         * including the "Folder" that fromInt produces, returns null.
         */
        public static FilesModeFolderType fromString(String string) {
            FilesModeFolderType type = null;

            switch (string) {
                case "360":
                    type = WAYPOINT_360;
                    break;

            }

            return type;
        }

        /**
         * This maps the same 0 to 16 codes to display text that does not always match the constant
         * names: 8 gives "File" for FILES, 9 gives "AppFile", and 6 gives "360". Passing
         * fromInt(6) to fromString returns WAYPOINT_360, but no other code round-trips that way.
         * Codes outside 0 to 16 return null.
         */
        public static String fromInt(int val) {
            String filesModeFolderType = null;

            switch (val) {
                case 0:
                    filesModeFolderType = "Folder";
                    break;
                case 1:
                    filesModeFolderType = "Album";
                    break;
                case 2:
                    filesModeFolderType = "Drawings";
                    break;
                case 3:
                    filesModeFolderType = "Sketch";
                    break;
                case 4:
                    filesModeFolderType = "Schedules";
                    break;
                case 5:
                    filesModeFolderType = "BIM";
                    break;
                case 6:
                    filesModeFolderType = "360";
                    break;
                case 7:
                    filesModeFolderType = "Video";
                    break;
                case 8:
                    filesModeFolderType = "File";
                    break;
                case 9:
                    filesModeFolderType = "AppFile";
                    break;
                case 10:
                    filesModeFolderType = "UserSpace";
                    break;
                case 11:
                    filesModeFolderType = "SafetyPolicies";
                    break;
                case 12:
                    filesModeFolderType = "Certifications";
                    break;
                case 13:
                    filesModeFolderType = "LiveLinkVideos";
                    break;
                case 14:
                    filesModeFolderType = "MeetingMinutes";
                    break;
                case 15:
                    filesModeFolderType = "DailyPhotos";
                    break;
                case 16:
                    filesModeFolderType = "LiveLinkMeetings";
                    break;
            }

            return filesModeFolderType;
        }


    }

    public enum TimeLogSourceType {
        NONE,
        GPS,
        MANUAL,
        TIMER;

        /**
         * The method returns the ordinal as an int, not the enum. It matches only the exact
         * upper-case constant names, so "GPS" gives 1 while "Gps" gives -1.
         */
        public static int fromString(String val) {
            int timeLogSourceType = -1;//undefined

            switch (val) {
                case "NONE":
                    timeLogSourceType = NONE.ordinal();
                    break;
                case "GPS":
                    timeLogSourceType = GPS.ordinal();
                    break;
                case "MANUAL":
                    timeLogSourceType = MANUAL.ordinal();
                    break;
                case "TIMER":
                    timeLogSourceType = TIMER.ordinal();
                    break;
            }

            return timeLogSourceType;
        }

        /**
         * Codes 0 to 3 give mixed-case text such as "Gps" for 1. Any other code gives an empty
         * string, not null.
         */
        public static String fromInt(int val) {
            String timeLogSourceType = "";

            switch (val) {
                case 0:
                    timeLogSourceType = "None";
                    break;
                case 1:
                    timeLogSourceType = "Gps";
                    break;
                case 2:
                    timeLogSourceType = "Manual";
                    break;
                case 3:
                    timeLogSourceType = "Timer";
                    break;
            }

            return timeLogSourceType;
        }
    }


    public enum ManPowerType {
        NOT_APPLICABLE,
        LONG,
        SHORT;

        /**
         * The text must match exactly, including the space and capitals in "Not Applicable". Any
         * other text gives -1, and the result is the ordinal: "Short" gives 2.
         */
        public static int fromString(String val) {
            int manPowerType = -1;//undefined

            switch (val) {
                case "Not Applicable":
                    manPowerType = NOT_APPLICABLE.ordinal();
                    break;
                case "Long":
                    manPowerType = LONG.ordinal();
                    break;
                case "Short":
                    manPowerType = SHORT.ordinal();
                    break;
            }

            return manPowerType;
        }

        /**
         * This is the inverse of fromString with the same spellings, so fromString(fromInt(1))
         * gives back 1. Codes outside 0 to 2 give null.
         */
        public static String fromInt(int val) {
            String manPowerType = null;

            switch (val) {
                case 0:
                    manPowerType = "Not Applicable";
                    break;
                case 1:
                    manPowerType = "Long";
                    break;
                case 2:
                    manPowerType = "Short";
                    break;
            }

            return manPowerType;
        }
    }

    public enum MarkupType {
        UNDEFINED,
        PINNED;

        /**
         * Codes 0 and 1 match the ordinals of UNDEFINED and PINNED. Any other code returns null,
         * not UNDEFINED.
         */
        public static MarkupType fromInt(int val) {
            MarkupType markupType = null;

            switch (val) {
                case 0:
                    markupType = UNDEFINED;
                    break;
                case 1:
                    markupType = PINNED;
                    break;
            }

            return markupType;
        }
    }

    public enum MediaSource {
        UNDEFINED,
        CAMERA,
        GALLERY,
        AUDIO;

        /**
         * Only codes 1 to 3 have cases. Code 0 and every unknown code return UNDEFINED through the
         * initial value, so 9 and 0 give the same result.
         */
        public static MediaSource fromInt(int val) {
            MediaSource mediaSource = UNDEFINED;
            switch (val) {
                case 1:
                    mediaSource = CAMERA;
                    break;
                case 2:
                    mediaSource = GALLERY;
                    break;
                case 3:
                    mediaSource = AUDIO;
                    break;
            }
            return mediaSource;
        }
    }

    public enum MediaType {
        UNDEFINED,
        IMAGE,
        RECORDING,
        ALL_MEDIA;

        /**
         * This follows the same scheme as MediaSource: 1 to 3 match the ordinals, and anything
         * else, 0 included, gives UNDEFINED.
         */
        public static MediaType fromInt(int val) {
            MediaType mediaType = UNDEFINED;

            switch (val) {
                case 1:
                    mediaType = IMAGE;
                    break;
                case 2:
                    mediaType = RECORDING;
                    break;
                case 3:
                    mediaType = ALL_MEDIA;
                    break;
            }

            return mediaType;
        }
    }

    /**
     * There is no converter here, so ordinal() is the only numeric form. Inserting or reordering
     * constants shifts the ordinals of every constant after the change.
     */
    public enum ManPowerStatus {
        DRAFT,
        SUBMITTED,
        SENTBACK,
        VERIFIED,
        DELETED,
        UPDATED
    }

    public enum ActivityType {
        WORK_ACTIVITY,
        MAN_POWER,
        VERIFY_ACTIVITY,
        SCHEDULED_ITEM,
        DAILY_VIEW_REPORT,
        APPROVAL,
        INSPECT_WORK;

        /**
         * The codes follow the ordinals, but only 0, 1, 2, 4, 5 and 6 have text. Every other code,
         * including 3, returns null. The text is not the constant name: 2 gives
         * "WorkReviewActivity" for VERIFY_ACTIVITY.
         */
        public static String fromInt(int val) {
            String expandedParameter = null;
            switch (val) {
                case 0:
                    expandedParameter = "WorkActivity";
                    break;
                case 1:
                    expandedParameter = "ManPower";
                    break;
                case 2:
                    expandedParameter = "WorkReviewActivity";
                    break;
                case 4:
                    expandedParameter = "DailyViewReport";
                    break;
                case 5:
                    expandedParameter = "Approval";
                    break;
                case 6:
                    expandedParameter = "InspectWork";
                    break;
            }

            return expandedParameter;
        }

        /**
         * This is the inverse of fromInt over the same six strings, so fromString(fromInt(5))
         * returns 5. Unmatched text gives -1.
         */
        public static int fromString(String string) {
            int expandedParameter = -1;
            switch (string) {
                case "WorkActivity":
                    expandedParameter = 0;
                    break;
                case "ManPower":
                    expandedParameter = 1;
                    break;
                case "WorkReviewActivity":
                    expandedParameter = 2;
                    break;
                case "DailyViewReport":
                    expandedParameter = 4;
                    break;
                case "Approval":
                    expandedParameter = 5;
                    break;
                case "InspectWork":
                    expandedParameter = 6;
                    break;
            }

            return expandedParameter;
        }
    }

    /**
     * Each status code is one below the ordinal: ALL has ordinal 7 and status 6, and UNDEFINED has
     * ordinal 0 and status -1.
     */
    public enum DailyViewReportStatus {
        UNDEFINED(-1),
        AWAITING_VERIFICATION(0),
        VERIFIED(1),
        SENT_BACK(2),
        REVIEWED(3),
        DELETED(4),
        ACTIVE(5),
        ALL(6);

        private int status;

        DailyViewReportStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

    }

    public enum SmartGateAccessType {
        UNDEFINED,
        ACCESS_IN,
        ACCESS_OUT,
        ACCESS_IN_OUT;


        /**
         * Codes 1 to 3 give the access constants. Code 0 and any unknown code give UNDEFINED.
         */
        public static SmartGateAccessType fromInt(int val) {
            SmartGateAccessType gateAccessType = UNDEFINED;

            switch (val) {
                case 1:
                    gateAccessType = ACCESS_IN;
                    break;
                case 2:
                    gateAccessType = ACCESS_OUT;
                    break;
                case 3:
                    gateAccessType = ACCESS_IN_OUT;
                    break;
            }

            return gateAccessType;
        }
    }

    /**
     * This enum carries no codes or converter; only the declaration order and names are available.
     */
    public enum ForegroundServiceType {
        LOCATION,
        CAMERA,
        MICRO_PHONE,
        BLE;
    }

    public enum BLEType {
        NONE,
        BLE_ES,
        BLE_IB,
        BLE_RFID,
        BLE_SPOTR;

        /**
         * Codes 1 to 4 give the matching types. Code 0 and any unknown value give NONE, because
         * NONE is the starting value.
         */
        public static BLEType fromInt(int val) {
            BLEType type = NONE;
            switch (val) {
                case 1:
                    type = BLE_ES;
                    break;
                case 2:
                    type = BLE_IB;
                    break;
                case 3:
                    type = BLE_RFID;
                    break;
                case 4:
                    type = BLE_SPOTR;
                    break;
            }

            return type;
        }
    }

    public enum ExternalSupportedGPS {
        NONE,
        TRIMBLE,
        EOS,
        SXBLUE;
        /**
         * Codes 0 to 3 give the constant names in lower case, so 1 gives "trimble". Any other code
         * returns null.
         */
        public static String fromInt(int val) {
            String externalSupportedGPS = null;
            switch (val) {
                case 0:
                    externalSupportedGPS = "none";
                    break;
                case 1:
                    externalSupportedGPS = "trimble";
                    break;
                case 2:
                    externalSupportedGPS = "eos";
                    break;
                case 3:
                    externalSupportedGPS = "sxblue";
                    break;
            }

            return externalSupportedGPS;
        }
    }

    public enum GeoEvent {
        EVENT_UNKNOWN(-1),
        EVENT_EXIT(0),
        EVENT_ENTRY(1);

        /**
         * The field is public and not final, so any code can change a constant's event code. It
         * starts one below the ordinal: EVENT_ENTRY stores 1.
         */
        public int geoLocationEvent;

        GeoEvent(int value) {
            geoLocationEvent = value;
        }

        public int getGeoLocationEvent() {
            return geoLocationEvent;
        }
    }

    public enum TimeLogStatus {
        ACTIVE(1),
        COMPLETED(2);

        /**
         * The -1 initializer runs before the constructor body, which always replaces it, so every
         * constant ends with its declared value: ACTIVE is 1 and COMPLETED is 2.
         */
        int timeLogStatus = -1;

        TimeLogStatus(int value) {
            timeLogStatus = value;
        }

        public int getTimeLogStatus() {
            return timeLogStatus;
        }
    }

    public enum TimeLogUserType {
        UNDEFINED(-1),
        SELF(0),
        ZONE_USER(1),
        AD_HOC_USER(2);

        /**
         * The 0 initializer is always overwritten by the constructor argument, so UNDEFINED still
         * ends with -1.
         */
        int userType = 0;

        TimeLogUserType(int type) {
            userType = type;
        }

        public int getUserType() {
            return userType;
        }

        /**
         * The accepted text is "Self", "ZoneUser" and "Adhoc", not the constant names, and it is
         * case-sensitive. Anything else gives UNDEFINED.
         */
        public static TimeLogUserType fromString(String string) {
            TimeLogUserType userType = UNDEFINED;
            switch (string) {
                case "Self":
                    userType = SELF;
                    break;
                case "ZoneUser":
                    userType = ZONE_USER;
                    break;
                case "Adhoc":
                    userType = AD_HOC_USER;
                    break;
            }
            return userType;
        }

        /**
         * Codes 0 to 2 match the stored user types. Any other code, -1 included, reaches UNDEFINED
         * through the initial value rather than through a case.
         */
        public static TimeLogUserType fromInt(int val) {
            TimeLogUserType timeLogUserType = UNDEFINED;
            switch (val) {
                case 0:
                    timeLogUserType = SELF;
                    break;
                case 1:
                    timeLogUserType = ZONE_USER;
                    break;
                case 2:
                    timeLogUserType = AD_HOC_USER;
                    break;
            }

            return timeLogUserType;
        }
    }

    public enum AppReinitializeState {
        STATE_NEW_INSTALLATION(0),
        STATE_APP_UPDATE(1),
        STATE_REINITIALIZATION(2),
        STATE_VALIDATION(3);

        /**
         * The field is public and not final, and the constructor always replaces its -1
         * initializer, so each stored value equals the ordinal, from 0 to 3.
         */
        public int reinitializeDeviceState = -1;

        AppReinitializeState(int value) {
            reinitializeDeviceState = value;
        }

        public int getReinitializeDeviceState() {
            return reinitializeDeviceState;
        }
    }

    public enum FileErrorStatus {
        UNKNOWN,
        INVALID_SIZE,
        FILE_NOT_FOUND;
    }

    public enum DeltaDBSupportedStatus {
        UNKNOWN,
        SUPPORTED,
        NOTSUPPORTED
    }

    /**
     * The stored states run from 1 to 4, one above each ordinal: APP_APPZONE_STATE has ordinal 3
     * and stores 4.
     */
    public enum DeviceState {
        APP_FORCEDCLOSED_STATE(1),
        APP_BACKGROUND_STATE(2),
        APP_ZONECENTRAL_STATE(3),
        APP_APPZONE_STATE(4);

        private int deviceState;

        DeviceState(int value) {
            deviceState = value;
        }

        public int getDeviceState() {
            return deviceState;
        }

    }

    public enum WorkFlowStatus {
        WORKFLOW_ACTIVE,
        WORKFLOW_COMPLETED
    }

    public enum WorkPlannerWorkflowAction {
        HIDE,
        SHOW,
        DISABLE
    }

    public enum DeviceMode {
        ONLINE,
        OFFLINE,
        EXPRESS;

        /**
         * Codes 0 to 2 give capitalised names such as "Offline". Any other code returns null.
         */
        public static String fromInt(int val) {
            String deviceMode = null;

            switch (val) {
                case 0:
                    deviceMode = "Online";
                    break;
                case 1:
                    deviceMode = "Offline";
                    break;
                case 2:
                    deviceMode = "Express";
                    break;
            }

            return deviceMode;
        }
    }

    /**
     * The request ids run from 1 to 7, one above each ordinal: DEPENDANTDB has ordinal 6 and id 7.
     */
    public enum DeviceSyncRequest {
        APPZONE_DATA(1),
        SKETCH_DATA(2),
        GRIDVIEW_DATA(3),
        PROJECTTEAM_DATA(4),
        USERCOMPANYDATA(5),
        SMARTITEMDB(6),
        DEPENDANTDB(7);

        private int requestId;

        DeviceSyncRequest(int request) {
            requestId = request;
        }

        public int getRequestId() {
            return requestId;
        }
    }

    /**
     * Each HIDDEN variant's code is its visible counterpart's code plus 50: POLYGON is 4 and
     * HIDDENPOLYGON is 54.
     */
    public enum MapEntityType {
        POINT(1),
        LINE(2),
        POLYLINE(3),
        POLYGON(4),
        HIDDENPOINT(51),
        HIDDENLINE(52),
        HIDDENPOLYLINE(53),
        HIDDENPOLYGON(54);

        private int type;

        MapEntityType(int value) {
            type = value;
        }

        public int getValue() {
            return type;
        }

        /**
         * Only the eight declared codes are matched. A code in the gap, such as 5 or 50, returns
         * null.
         */
        public static MapEntityType fromInt(int val) {
            MapEntityType mapEntityType = null;

            switch (val) {
                case 1:
                    mapEntityType = POINT;
                    break;
                case 2:
                    mapEntityType = LINE;
                    break;
                case 3:
                    mapEntityType = POLYLINE;
                    break;
                case 4:
                    mapEntityType = POLYGON;
                    break;
                case 51:
                    mapEntityType = HIDDENPOINT;
                    break;
                case 52:
                    mapEntityType = HIDDENLINE;
                    break;
                case 53:
                    mapEntityType = HIDDENPOLYLINE;
                    break;
                case 54:
                    mapEntityType = HIDDENPOLYGON;
                    break;
            }

            return mapEntityType;
        }

    }

    public enum OperationDeleteStatus {
        IS_NOT_DELETED,
        IS_DELETED,
        IS_SOFT_DELETED;
    }

    /**
     * The trailing comma after the last constant is legal Java and adds nothing; the ordinals run
     * from 0 to 3.
     */
    public enum AppInstallState {
        INSTALL_STATE_UNKNOWN,
        INSTALL_STATE_STARTED,
        INSTALL_STATE_INCOMPLETE,
        INSTALL_STATE_COMPLETE,
    }

    public enum AppCacheState {
        CACHE_STOPPED,
        CACHE_STARTED,
        /**
         * The constant is spelled with a lower-case l, so name() and Enum.valueOf use
         * "ZONE_lOAD_STARTED" exactly, and "ZONE_LOAD_STARTED" would throw
         * IllegalArgumentException.
         */
        ZONE_lOAD_STARTED,
        ZONE_LOAD_CANCELLED,
    }

    /**
     * Each stored value equals the ordinal, 0 and 1.
     */
    public enum CropMode {
        CropMode_0(0),
        CropMode_1(1);

        private int ord;

        CropMode(int i) {
            ord = i;
        }

        public int getValue() {
            return ord;
        }
    }

    /**
     * The stored values equal the ordinals: LOGIN is 0, ZONECENTRAL is 1 and APPZONE is 2.
     */
    public enum AppState {
        LOGIN(0),
        ZONECENTRAL(1),
        APPZONE(2);

        private int ord;

        AppState(int i) {
            ord = i;
        }

        public int getValue() {
            return ord;
        }
    }

    /**
     * Ordinals 1 to 7 equal the codes of the like-named SyncOperationStatus constants, for example
     * SYNC_COMPLETED with ordinal 6 and SyncCompleted with code 6. Ordinal 0 is ALL here, while
     * code 0 there is IsDirty.
     */
    public enum DataFilter {
        ALL,
        PENDING,
        SYNCING,
        NO_LONGER_VALID,
        REQUIRES_RESOLUTION,
        PENDING_RESOLUTION,
        SYNC_COMPLETED,
        SYNC_INCOMPLETE
    }

    /**
     * Each value is one below the ordinal: CONVERSIONREQUESTED has ordinal 3 and value 2.
     */
    public enum ConversionStatus {
        NOCONVERSION(-1),
        CONVERSIONFAILED(0),
        CONVERSIONCOMPLETE(1),
        CONVERSIONREQUESTED(2);
        private int ord;

        ConversionStatus(int i) {
            ord = i;
        }

        public int getValue() {
            return ord;
        }
    }

    public enum ItemType {
        MAINITEM,
        SUBITEM,
        ATTACHMENT,
        Sketch_Media_Main,
        Sketch_Subsketch_Main,
        Sketch_Crop_Main,
        Sketch_Waypoint,
        FileMD,
        ClippedItem,
        DrawingLog,
        Link,
        CONTENT;


        /**
         * Codes 0 to 10 equal the ordinals. CONTENT is the starting value, so code 11 (its own
         * ordinal) and any unknown code, -1 included, both return CONTENT.
         */
        public static ItemType fromInt(int i) {
            ItemType itemType = CONTENT;
            switch (i) {
                case 0:
                    itemType = MAINITEM;
                    break;
                case 1:
                    itemType = SUBITEM;
                    break;
                case 2:
                    itemType = ATTACHMENT;
                    break;
                case 3:
                    itemType = Sketch_Media_Main;
                    break;
                case 4:
                    itemType = Sketch_Subsketch_Main;
                    break;
                case 5:
                    itemType = Sketch_Crop_Main;
                    break;
                case 6:
                    itemType = Sketch_Waypoint;
                    break;
                case 7:
                    itemType = FileMD;
                    break;
                case 8:
                    itemType = ClippedItem;
                    break;
                case 9:
                    itemType = DrawingLog;
                    break;
                case 10:
                    itemType = Link;
                    break;
            }

            return itemType;
        }
    }

    /**
     * The trailing comma after the last constant is legal and leaves five constants with ordinals
     * 0 to 4.
     */
    public enum ViewMode {
        CANEDIT,
        READONLY_NOACCESS,
        READONLY_LOCKEDBYUSER,
        READONLY_WFEDITED,
        READONLY_CONFLICT,

    }

    /**
     * The declaration order does not follow the codes: Pause has ordinal 1 but code 11, and
     * IsDirty has ordinal 3 but code 0. Always use getValue or fromInt, not ordinal(), when a code
     * is stored or compared.
     */
    public enum SyncOperationStatus {
        UNDEFINED(-100),
        Pause(11),
        PendingMainItem(10),
        IsDirty(0),
        Pending(1),
        Syncing(2),
        NoLongerValid(3),
        RequiresResolution(4),
        PendingResolution(5),
        SyncCompleted(6),
        SyncIncomplete(7),
        Pending_Stream(12),
        Syncing_Stream(13);


        private int ord;

        SyncOperationStatus(int i) {
            ord = i;
        }

        public int getValue() {
            return ord;
        }


        /**
         * The lookup goes by code, not ordinal. Every listed code returns its constant, and any
         * unlisted code, such as 8 or -100, returns UNDEFINED through the initial value, so
         * UNDEFINED's own code needs no case.
         */
        public static SyncOperationStatus fromInt(int i) {

            SyncOperationStatus syncOperationStatus = UNDEFINED;
            switch (i) {
                case 0:
                    syncOperationStatus = IsDirty;
                    break;
                case 1:
                    syncOperationStatus = Pending;
                    break;
                case 2:
                    syncOperationStatus = Syncing;
                    break;
                case 12:
                    syncOperationStatus = Pending_Stream;
                    break;
                case 13:
                    syncOperationStatus = Syncing_Stream;
                    break;
                case 3:
                    syncOperationStatus = NoLongerValid;
                    break;
                case 4:
                    syncOperationStatus = RequiresResolution;
                    break;
                case 5:
                    syncOperationStatus = PendingResolution;
                    break;
                case 6:
                    syncOperationStatus = SyncCompleted;
                    break;
                case 7:
                    syncOperationStatus = SyncIncomplete;
                    break;
                case 10:
                    syncOperationStatus = PendingMainItem;
                    break;
                case 11:
                    syncOperationStatus = Pause;
                    break;
            }

            return syncOperationStatus;
        }
    }

    public enum SyncOperationType{
        UNDEFINED,
        STREAM_INDEPENDENT,
        STREAM_DEPENDENT,
        STREAMS;

        /**
         * Codes 0 to 3 equal the ordinals, with 0 giving UNDEFINED explicitly. Any other code
         * returns null rather than UNDEFINED.
         */
        public static SyncOperationType fromInt(int val) {
            SyncOperationType syncOperationType = null;
            switch (val) {
                case 0:
                    syncOperationType = UNDEFINED;
                    break;
                case 1:
                    syncOperationType = STREAM_INDEPENDENT;
                    break;
                case 2:
                    syncOperationType =  STREAM_DEPENDENT;
                    break;
                case 3:
                    syncOperationType= STREAMS;
                    break;
            }

           return syncOperationType;
        }
    }


    public enum Source {
        LOCAL,
        EXTERNAL;

        /**
         * An enum constructor is always private, so this explicit empty one changes nothing.
         */
        private Source() {
        }
    }

    /**
     * Each stored code equals the ordinal, from Draft at 0 to PendingOwnerSubmit at 5.
     */
    public enum InstanceStatus {
        Draft(0),
        New(1),
        Submitted(2),
        Deleted(3),
        None(4),
        PendingOwnerSubmit(5);

        private int status;

        InstanceStatus(int id){
            status = id;
        }
    }

    public enum OCRTemplateTokenSearchType {
        ALL(1),
        SEARCH_BY_PATTERN(2);

        int templateTokenSearchType;

        OCRTemplateTokenSearchType(int value) {
            templateTokenSearchType = value;
        }

        /**
         * forInt matches the raw codes 1 and 2, the same numbers the constructor stores, and
         * returns lower-case text. Any other code returns null.
         */
        public static String forInt(int val) {
            String searchType = null;
            switch (val) {
                case 1:
                    searchType = "all";
                    break;
                case 2:
                    searchType = "searchbypattern";
                    break;
            }

            return searchType;
        }
    }

    public enum OCRTemplateTokenZoneType {
        ENTIRE_ZONE(1),
        USER_DEFINED(2);

        int templateTokenZoneType;

        OCRTemplateTokenZoneType(int value) {
            templateTokenZoneType = value;
        }

        /**
         * This follows the same scheme as the search-type enum: 1 gives "entirezone", 2 gives
         * "userdefined", and anything else gives null.
         */
        public static String forInt(int val) {
            String zoneType = null;
            switch (val) {
                case 1:
                    zoneType = "entirezone";
                    break;
                case 2:
                    zoneType = "userdefined";
                    break;
            }

            return zoneType;
        }
    }

    public enum OCRTemplateTokenType {
        ALPANUMERIC(1),
        NUMERIC(2),
        ALPHA(3);

        int templateTokenType;

        OCRTemplateTokenType(int value) {
            templateTokenType = value;
        }

        /**
         * The starting value is "alphanumeric", so code 1 and every unknown code, 0 included,
         * return it. Only 2 and 3 change the result.
         */
        public static String forInt(int val) {
            String tokenType = "alphanumeric";
            switch (val) {
                case 2:
                    tokenType = "numeric";
                    break;
                case 3:
                    tokenType = "alpha";
                    break;
            }

            return tokenType;
        }
    }

    public enum OCRTemplateType {
        WITH_FILE(1),
        WITHOUT_FILE(2);

        int templateType;

        OCRTemplateType(int value) {
            templateType = value;
        }

        /**
         * Code 1 gives "withfile", 2 gives "withoutfile", and any other code gives null.
         */
        public static String forInt(int val) {
            String type = null;
            switch (val) {
                case 1:
                    type = "withfile";
                    break;
                case 2:
                    type = "withoutfile";
                    break;
            }

            return type;
        }
    }

    public enum ProjectTagTypes{
        NOT_APPLICABLE,
        LOCATION,
        FILE,
        IMAGE;

        /**
         * NOT_APPLICABLE is both the case for 0 and the starting value, so 0 and every unknown
         * code give the same result.
         */
        public static ProjectTagTypes fromInt(int i) {
            ProjectTagTypes projectTagTypes = NOT_APPLICABLE;
            switch (i) {
                case 0:
                    projectTagTypes = NOT_APPLICABLE;
                    break;
                case 1:
                    projectTagTypes = LOCATION;
                    break;
                case 2:
                    projectTagTypes = FILE;
                    break;
                case 3:
                    projectTagTypes = IMAGE;
                    break;
            }
            return projectTagTypes;
        }
    }

    public enum CanvasType {
        UNDEFINED(0),
        IQ_SKETCH(1),
        IQ_360(2),
        IQ_BIM(3);

        public int canvasType;

        CanvasType(int value) {
            this.canvasType = value;
        }

        public int getValue() {
            return canvasType;
        }

        /**
         * Codes 0 to 3 equal the stored canvas types. Any other code returns null, not UNDEFINED.
         */
        public static CanvasType fromInt(int i) {
            CanvasType canvasType = null;
            switch (i) {
                case 0:
                    canvasType = UNDEFINED;
                    break;
                case 1:
                    canvasType = IQ_SKETCH;
                    break;
                case 2:
                    canvasType = IQ_360;
                    break;
                case 3:
                    canvasType = IQ_BIM;
                    break;
            }
            return canvasType;
        }
    }

    public enum CollaborativeType {
        CollaborativeType_All,
        CollaborativeType_Comment,
        CollaborativeType_Constraint,
        CollaborativeType_Issue;

        /**
         * The method returns the ordinal for lower-case text, so "issue" gives 3, and unmatched
         * text gives -1. Because fromInt returns upper case, fromString(fromInt(1)) gives -1.
         */
        public static int fromString(String string) {
            int type = -1;
            switch (string) {
                case "all":
                    type = CollaborativeType_All.ordinal();
                    break;
                case "comment":
                    type = CollaborativeType_Comment.ordinal();
                    break;
                case "constraint":
                    type = CollaborativeType_Constraint.ordinal();
                    break;
                case "issue":
                    type = CollaborativeType_Issue.ordinal();
                    break;
            }

            return type;
        }

        /**
         * Codes 0 to 3 give upper-case text such as "COMMENT". Any other code gives an empty
         * string.
         */
        public static String fromInt(int val) {
            String collaborativeType = "";

            switch (val) {
                case 0:
                    collaborativeType = "ALL";
                    break;
                case 1:
                    collaborativeType = "COMMENT";
                    break;
                case 2:
                    collaborativeType = "CONSTRAINT";
                    break;
                case 3:
                    collaborativeType = "ISSUE";
                    break;
            }
            return collaborativeType;
        }
    }

    public enum OrganizationType {
        COMPANY,
        WORK_TEAM;


        /**
         * 0 gives COMPANY and 1 gives WORK_TEAM; any other code returns null.
         */
        public static OrganizationType forInt(int i) {
            OrganizationType type = null;
            switch (i) {
                case 0:
                    type = COMPANY;
                    break;
                case 1:
                    type = WORK_TEAM;
                    break;
            }

            return type;
        }
    }

    public enum EditorUserPreferences {
        Undefined,
        IQ_Sketch_Preferences,
        IQ_360_Preference,
        IQ_BIM_Preference;


        /**
         * Codes 1 to 3 give lower-case preference keys. Code 0, the Undefined constant's ordinal,
         * and any unknown code both return "Undefined".
         */
        public static String fromInt(int i) {
            String type = "Undefined";
            switch (i) {
                case 1:
                    type = "preferences";
                    break;
                case 2:
                    type = "iq360preferences";
                    break;
                case 3:
                    type = "iqbimpreferences";
                    break;

            }

            return type;
        }
    }

    public enum ItemMode {
        NEW,
        EXISTING;

        /**
         * 0 gives NEW and 1 gives EXISTING; any other code returns null.
         */
        public static ItemMode fromInt(int val) {
            ItemMode itemMode = null;

            switch (val) {
                case 0:
                    itemMode = NEW;
                    break;
                case 1:
                    itemMode = EXISTING;
                    break;
            }

            return itemMode;
        }
    }

    /**
     * The thirteen job ids run from 1001 to 1013, each one different.
     */
    public static final int JOB_ID_DEVICEEVENT = 1001;
    public static final int JOB_ID_PULL_DEPENDANTDATA = 1002;
    public static final int JOB_ID_PULL_DATASOURCE = 1003;
    public static final int JOB_ID_PULL_STREAMS = 1004;
    public static final int JOB_ID_PULL_TRANSACTIONSTATUS = 1005;
    public static final int JOB_ID_PUSHSERVICE = 1006;
    public static final int JOB_ID_DEVICESYNCSMARTITEMSDATABASE = 1007;
    public static final int JOB_ID_EVENTAUDITS = 1008;
    public static final int JOB_ID_UPLOAD_FILE = 1009;
    public static final int JOB_ID_UPLOAD_DEVICE_BACKUP = 1010;
    public static final int JOB_ID_PULLSERVICEUSERS = 1011;
    public static final int JOB_ID_PULL_CHECKLISTTEMPLATE = 1012;
    public static final int JOB_ID_PULLERVICE = 1013;

    public static final int DEFAULT_FILE_SIZE=0;


    /**
     * These three type values are lower-case words compared as exact text.
     */
    public static final String SMARTAPPDETAILS_TYPE_APP="app";
    public static final String SMARTAPPDETAILS_TYPE_INSTANCE="instance";
    public static final String SMARTAPPDETAILS_TYPE_ITEM="item";

    public static final int GROUP_ID_MY_APPS=3245;

    /**
     * The three caps are floats and add up to 99.
     */
    public static final float MAX_DB_DOWNLOAD_PERCENTAGE=40;
    public static final float MAX_HIL_DOWNLOAD_PERCENTAGE=50;
    public static final float MAX_CHECKLIST_DOWNLOAD_PERCENTAGE=9;

    /**
     * The version thresholds are floats whose names drop the decimal point: SERVER_VERSION_152 is
     * 15.2f. A float cannot hold 15.2 exactly, so 15.2f widened to double is 15.199999809265137,
     * and comparing it with the double literal 15.2 gives false. Compare float to float.
     */
    public static final float SERVER_VERSION_150 = 15f;
    public static final float SERVER_VERSION_152 = 15.2f;
    public static final float SERVER_VERSION_153 = 15.3f;
    public static final float SERVER_VERSION_166 = 16.6f;
    public static final float SERVER_VERSION_169 = 16.9f;
    public static final float SERVER_VERSION_173 = 17.3f;
    public static final float SERVER_VERSION_176 = 17.6f;
    public static final float SERVER_VERSION_181 = 18.1f;
    public static final float SERVER_VERSION_184 = 18.4f;
    public static final float SERVER_VERSION_186 = 18.6f;
    /**
     * SERVER_VERSION_20 is 20.0f, and its name has two digits rather than three like the others.
     */
    public static final float SERVER_VERSION_20 = 20.0f;
}
