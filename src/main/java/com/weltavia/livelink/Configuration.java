/*
 * Finds the signed-in user and zone for a LiveLink zone from files stored earlier on external
 * storage, and keeps them in static fields for the rest of the module. initializeLiveLinkForZone
 * takes the zone id from the base URL's host and the user id from lastloggedin.txt. It then reads
 * <user>_<zone>/www/cache/session.json and fills UserInfo and ZoneInfo from its data object. The
 * folder getters use loggedInUserId and appZoneId, so they give the zone's path only after that
 * call has set them. The path methods cast the Context to AppCompatActivity, so callers must pass
 * an activity.
 */
package com.weltavia.livelink;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.weltavia.livelink.data.model.UserInfo;
import com.weltavia.livelink.data.model.ZoneInfo;
import com.weltavia.livelink.utils.Utils;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    public static final int MaxConnectionAttempts = 3;
    /**
     * Read only inside setLoggedInUserInfo, so it must be set before the session is loaded to
     * become the user's profile image URL.
     */
    public static String userProfileImage;
    private static String loggedInUserId;
    private static UserInfo loggedInUserInfo;
    private static ZoneInfo activeZoneInfo;
    private static final String TAG = Configuration.class.getSimpleName();
    private static String appZoneId;


    public static void initializeLiveLinkForZone(Context context, String baseUrl){

        String zoneName = null;
        try {
            zoneName = new URL(baseUrl).getHost();
            loggedInUserId = getLoggedInUserId(context);
            appZoneId = zoneName;

            // User 42 on zone.example.org gives <external files dir>/42_zone.example.org; without
            // that folder no session was stored for this zone on the device.
            File zoneDir = new File(getZoneFolderPath(context));
            if (zoneDir.exists()) {
                String sessionString = getAppZoneSession(context);
                JSONObject sessionObject = new JSONObject(sessionString).optJSONObject("data");
                JSONObject serverConfigObject = sessionObject.getJSONObject("serverconfig");

                if(sessionObject != null && serverConfigObject != null){

                    //set user's info
                    setLoggedInUserInfo(sessionObject);
                    //set zone info
                    setActiveZoneInfo(sessionObject);

                }else{
                    raiseErrorAndExist(context);
                }

            } else{
                raiseErrorAndExist(context);
            }

        } catch (Exception e) {
            // Any failure, such as a malformed URL, an unreadable file or a missing JSON key, ends
            // in the same alert, and the static info fields may be left as before or partly
            // filled.
            raiseErrorAndExist(context);
        }
    }

    /**
     * Only shows the alert; the caller returns normally afterwards.
     */
    private static void raiseErrorAndExist(Context context){
        Utils.showAlert(context, "Oops!!! You have never logged into this zone on this device.");
    }

    public static  String getLoggedInTextPath(Context context) {
        return String.format("%s%s%s", ((AppCompatActivity)context).getApplication().getExternalFilesDir(null).getAbsolutePath(), File.separator, "lastloggedin.txt");
    }

    public static  String getLoggedInUserId(Context context) throws Exception {
        String loggedInTextPath = getLoggedInTextPath(context);
        String loggedInText = Utils.readFile(new File(loggedInTextPath)).toString();
        List<String> lastLoggedInZoneParts = null;
        if(!Utils.empty(loggedInText)) {
            // The text before the first underscore is the user id, e.g. 42_zone.example.org gives
            // 42.
            lastLoggedInZoneParts = Arrays.asList(loggedInText.split("_"));
        } else {
            Log.e(TAG, "last logged in zone file does not exist");
        }

        return lastLoggedInZoneParts.get(0);
    }

    public static  String getAppZoneSession(Context context) throws Exception {
        String session =  Utils.readFile(new File(getZoneSessionFile(context))).toString();
        return session;
    }

    public static String getZoneSessionFile(Context context) {
        return String.format("%s%s", getCurrentAppZoneCacheFolder(context), "/session.json");
    }

    private static String getZoneFolderPath(Context context){
        return String.format("%s%s%s%s%s", ((AppCompatActivity) context).getApplication().getExternalFilesDir(null).getAbsolutePath(), File.separator, loggedInUserId, "_", appZoneId);
    }

    public static String getCurrentZoneCodeDir(Context context){
        return String.format("%s%s",getZoneFolderPath(context), "/www");
    }

    public static String getCurrentAppZoneCacheFolder(Context context){
        return String.format("%s%s",getCurrentZoneCodeDir(context), "/cache");
    }

    public static ZoneInfo getActiveZoneInfo() {
        return activeZoneInfo;
    }

    public static void setActiveZoneInfo(JSONObject object) throws JSONException {
        JSONObject serverConfig = object.getJSONObject("serverconfig");
        activeZoneInfo = new ZoneInfo();
        activeZoneInfo.setName(appZoneId.split("\\.")[0]);
        // optLong and optString give 0 and empty for a missing AppZoneObjectId or Version, while
        // each getString key here throws JSONException when absent.
        activeZoneInfo.setId(serverConfig.optLong("AppZoneObjectId"));
        activeZoneInfo.setUuid(serverConfig.getString("AppZoneId"));
        activeZoneInfo.setUrl(serverConfig.getString("ServerUrl"));
        activeZoneInfo.setSessionId(serverConfig.getString("SessionId"));
        activeZoneInfo.setApiKey(serverConfig.getString("LivelinkApiKey"));
        activeZoneInfo.setOfflineUrl(serverConfig.getString("AnyConnectBaseUrl"));
        activeZoneInfo.setVersion(serverConfig.optString("Version"));

        //set project id
        JSONObject project = new JSONObject(object.getString("projectId"));
        // projectId holds JSON text, parsed here a second time; a missing Id or Name becomes 0 or
        // empty.
        activeZoneInfo.setProjectId(project.optLong("Id"));
        activeZoneInfo.setProjectName(project.optString("Name"));
    }

    public static UserInfo getLoggedInUserInfo() {
        return loggedInUserInfo;
    }

    public static void setLoggedInUserInfo(JSONObject object) throws JSONException {
        loggedInUserInfo= new UserInfo();
        JSONObject serverConfig = object.getJSONObject("serverconfig");
        // Only the first four characters of Version count: 18.6.2 gives 18.6, which passes the
        // threshold, while 18.5.9 gives 18.5 and takes the userUId branch; a shorter or
        // non-numeric prefix throws.
        if(Double.valueOf(serverConfig.optString("Version").substring(0,4)) >= LiveLinkConstants.SERVER_VERSION_186){
            String globalId = object.getString("globalid");
            // Regroups a 32-character globalid as 8-4-4-4-12, e.g.
            // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef; a
            // shorter id throws.
            String uniqueId = String.format("%s-%s-%s-%s-%s",
                    globalId.substring(0,8), globalId.substring(8,12), globalId.substring(12,16),
                    globalId.substring(16,20), globalId.substring(20,32));
            loggedInUserInfo.setUniqueId(uniqueId);
        }else{
            loggedInUserInfo.setUniqueId(object.getString("userUId"));
        }

        loggedInUserInfo.setDisplayName(object.getString("displayname"));
        String displayName = object.optString("displayname");
        if(displayName.length() > 0) {
            // Display names are Last, First: Doe, John gives last name Doe and, after leading
            // spaces are dropped, first name John; a name without a comma throws.
            String fName = displayName.split(",")[1];
            loggedInUserInfo.setFirstName(fName.replaceFirst("^\\s+",""));
            loggedInUserInfo.setLastName(displayName.split(",")[0]);
        }
        loggedInUserInfo.setUserId(Integer.parseInt(object.getString("userid")));
        loggedInUserInfo.setCompanyName(object.getString("companyname"));
        loggedInUserInfo.setEmail(object.getString("username"));
        if(userProfileImage != null)
        loggedInUserInfo.setProfileImgUrl(userProfileImage);
        loggedInUserInfo.setPhone("");
        loggedInUserInfo.setCompanyColor("00954c");
    }

    /**
     * Needs setLoggedInUserInfo to have run first; a JSONException from put is swallowed,
     * returning the fields added before it.
     */
    public static JSONObject getCurrentUserInfo(){
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("id", loggedInUserInfo.getUniqueId());
            userInfo.put("firstName", loggedInUserInfo.getFirstName());
            userInfo.put("lastName", loggedInUserInfo.getLastName());
            userInfo.put("displayName", loggedInUserInfo.getDisplayName());
            userInfo.put("displayPicture", loggedInUserInfo.getProfileImgUrl());
            userInfo.put("isMobile", true);
        } catch (JSONException e) {
        }
        return userInfo;
    }

    public static String getCurrentTime(){
        // 12-hour time with an AM/PM marker, e.g. 03:07 PM.
        return (String) DateFormat.format("hh:mm aaa", Calendar.getInstance().getTime());
    }
}
