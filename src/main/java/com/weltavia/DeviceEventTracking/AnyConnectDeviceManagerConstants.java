package com.weltavia.DeviceEventTracking;

/**
 * Shared state and server paths of the device event tracking that reports to the AnyConnect
 * server.
 */
public class AnyConnectDeviceManagerConstants {

    /**
     * What the current install run is, as set by its starters: 1 first initialise, 2 automatic
     * update, 3 server-forced re-initialise, 4 manual re-initialise; 0 before any of them. It picks
     * the "... Complete" device event once the zone web app has loaded.
     */
    public static int mApplicationInstallState = 0;

    /**
     * Device event upload, appended to the zone prefix on the AnyConnect base URL. The server API
     * defines no such path in Configuration.ApiEndPoints; this one is this app's choice.
     */
    public static final String DEVICE_EVENT_PATH = "/deviceevent";

    /**
     * Event audit upload on the zone URL, followed by the session id.
     */
    public static final String EVENT_AUDITS_PATH = "iqmobile/eventaudits/add?sessionid=";
}
