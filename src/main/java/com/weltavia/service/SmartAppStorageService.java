/*
 * Stores app-zone data in files under paths supplied by Configuration, and reads some of it back.
 * Most methods pass a serialised string straight to an IQUtils write call.
 * saveEditorUserPreferencesData merges incoming preference blocks into what is already on disk,
 * and updateInitializedOn rewrites one field of the stored session. Icons are not downloaded here:
 * each icon request becomes a getCachedImageAsBase64 message sent to the app's web view, using the
 * guid-to-blob-URL map in cachedSmartAppIconUrls. That map is read by saveCachedSmartAppIcons and
 * getSmartAppIconUrl, but nothing in this class assigns it.
 */
package com.weltavia.service;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.AppShortcut;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.IResult;
import com.weltavia.dal.SmartAppRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SmartApp Storage service
 */
public class SmartAppStorageService {

    public static final String TAG = "SmartAppStorageService";
    /**
     * Value put in the "type" field of every icon request built by saveCachedSmartAppIcons and
     * getSmartAppIconUrl.
     */
    public static final String SmartAppIconType = "smartappicon";
    public final static String TempMarkUpImageType = "tempmarkupimage";
    /**
     * Maps each app shortcut guid to its icon blob URL. getString on a guid absent from it throws
     * JSONException, which getSmartAppIconUrl turns into a null result.
     */
    public static JSONObject cachedSmartAppIconUrls;

    //region Public

    public static void saveAllAppsAsJson() {
        // Any failure, from the repository query to the file write, is logged and swallowed, so
        // callers get no sign that allapps.json was not written.
        try {
            List<AppShortcut> filteredList = new SmartAppRepo().getAllAppShortcuts();
            JSONObject result = new JSONObject();
            result.put("message", ".");
            result.put("status", ExecutionStatus.SUCCESS);
            // A List is always Iterable, so this branch is taken only when the list type also
            // implements IResult. Otherwise the loop below converts each element, using toJson for
            // IResult items and the raw object for the rest.
            if (filteredList instanceof IResult) {
                IResult o = (IResult) filteredList;
                result.put("data", o.toJson());

            } else if (filteredList instanceof Iterable<?>) {
                JSONArray arr = new JSONArray();
                Iterator<?> iter = ((Iterable<?>) filteredList).iterator();
                while (iter != null && iter.hasNext()) {
                    Object item = iter.next();
                    if (item instanceof IResult) {
                        IResult m = (IResult) item;
                        arr.put(m.toJson());
                    } else {
                        arr.put(item);
                    }
                }
                result.put("data", arr);
            } else {
                result.put("data", filteredList);
            }
            // The written object has the shape {message, status, data, total}, where total is the
            // element count; for example, three shortcuts give total 3.
            result.put("total", filteredList.size());

            // The path is the layout folder plus "/allapps.json", so folder "/z/layout" yields
            // "/z/layout/allapps.json".
            String format = "%s/allapps.json";
            format = String.format(format, Configuration.getSmartAppLayoutFolder());


            IQUtils.writeToFile(result.toString(), format);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to save all apps json", ex);
        }

    }

    public static void saveMdSecurity(long zoneId, String permissionString) throws IOException {
        IQUtils.writeToFile(permissionString.toString(), Configuration.getMdSecurityFilePath(zoneId));
    }

    public static void saveSmartAppDetailsJson(JSONObject json, Long appId) throws Exception {
        IQUtils.writeToFile(json.toString(), Configuration.getCurrentAppZoneSmartappCacheJsonFile(appId));
    }

    public static void saveSmartItemDetailsJson(JSONObject json, Long appId) throws Exception {
        IQUtils.writeToFile(json.toString(), Configuration.getCurrentAppZoneSmartItemCacheJsonFile(appId));
    }

    public static void saveAppSettings(String json) throws IOException {
        IQUtils.writeAppSettingFile(json, Configuration.getAppSettingsFile());
    }

    public static void saveSmartAppIcons(JSONObject json, long appId) throws Exception {
        // Expects base64 image text at data.app.img.content; a missing level makes getJSONObject
        // or getString throw JSONException.
        JSONObject content = json.getJSONObject("data").getJSONObject("app").getJSONObject("img");
        byte[] bitmapArray;

        bitmapArray = Base64.decode(content.getString("content").getBytes(), Base64.DEFAULT);
        BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);

    }

    public static void saveRuntimeAnyconnectCss(String AnyconnectCssString) throws Exception {
        IQUtils.writeToFile(AnyconnectCssString, Configuration.getAnyConnectCssFile());
    }


    public static void saveServerConfig(String json) throws Exception {
        IQUtils.writeToFile(json, Configuration.getServerConfigFile());
    }

    public static String getVersionFromServerConfig() throws IOException, JSONException {
        File configFile = new File(Configuration.getServerConfigFile());
        if (configFile.exists()) {
            String config = IQUtils.readFile(configFile);
            return new JSONObject(config).getJSONObject("data").getString("Version");
        } else {
            return "0.0.0.0";
        }
    }

    public static JSONObject getLastLoggedInServerConfig() throws IOException, JSONException {
        File configFile = new File(Configuration.getServerConfigFile());
        // Returns null when the file is absent, so callers must check before use.
        if (configFile.exists()) {
            String config = IQUtils.readFile(new File(Configuration.getServerConfigFile()));
            return new JSONObject(config);
        } else {
            return null;
        }
    }

    public static void saveAppZoneSession(String json) throws Exception {
        IQUtils.writeToFile(json, Configuration.getSessionFile());
    }

    public static String getAppZoneSession() throws IOException {
        String stringBuilder;
        stringBuilder = IQUtils.readFile(new File(Configuration.getSessionFile()));
        return stringBuilder.toString();
    }

    public static void saveLoggedInZone(String guid) throws Exception {
        IQUtils.writeToFile(guid, Configuration.getLastLoggedInZone());
    }

    public static void deleteLoggedInZone() throws Exception {
        File lastLoggedInZoneFile = new File(Configuration.getLastLoggedInZone());
        // Deleting only when the file is present makes the call a no-op on a missing file.
        if(lastLoggedInZoneFile.exists()) {
            lastLoggedInZoneFile.delete();
        }
    }

    public static List<String> getLoggedInZone() throws Exception {
        // The stored text holds zone guids joined by commas, so "g1,g2" becomes [g1, g2].
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        String zoneGuids = IQUtils.readFile(new File(Configuration.getLastLoggedInZone())).toString();
        List<String> loggedInZoneGuidList = null;
        // An empty file yields null rather than an empty list, plus a log line.
        if (!IQUtils.empty(zoneGuids)) {
            loggedInZoneGuidList = Arrays.asList(zoneGuids.split(","));
        } else {
            Log.e(TAG, "last logged in zone file does not exist");
        }

        return loggedInZoneGuidList;
    }

    public static String getSketchData(String sketchpath) throws IOException {
        BufferedReader br;
        StringBuilder text = new StringBuilder();

        try {
            File sketchfile = new File(sketchpath);
            // Lines are appended without their line breaks, so a file with lines "ab" and "cd"
            // returns "abcd". A missing file and an IOException both return null.
            if (sketchfile.exists()) {
                br = new BufferedReader(new FileReader(sketchfile));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                } finally {
                    br.close();
                }
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            return null;
        }
        return text.toString();
    }

    public static JSONArray saveDeviceCacheArray(HashMap deviceMap) {
        // Builds an array of the map's values without writing anything; an empty map gives an
        // empty array. HashMap key order is undefined, so the element order is not stable.
        JSONArray jsonArray = new JSONArray();
        Set deviceKeys = deviceMap.keySet();

        if (!deviceKeys.isEmpty()) {
            for (Object deviceKey : deviceKeys) {
                jsonArray.put(deviceMap.get(deviceKey));
            }
        }
        return jsonArray;
    }

    public static void savePalettesCache(JSONObject json) throws IOException {
        IQUtils.writeToFile(json.toString(), Configuration.getCurrentAppZonePalettesDataCache());
    }

    public static void saveSketchData(JSONObject json, String sketchpath) throws IOException {
        IQUtils.writeToFile(json.toString(), sketchpath);
    }
    public static void saveEditorUserPreferencesData(JSONObject json) throws IOException, JSONException {
        // When the stored file has content, only userId and the three optional preference objects
        // from the input are copied onto it, so any other stored keys survive.
        String sketchFile = IQUtils.readFile(new File(Configuration.getCurrentAppZoneSketchUserPreference()));
        if(sketchFile.trim().length() > 0) {
            JSONObject jsonObj = new JSONObject(sketchFile);
            // userId is mandatory: getString throws JSONException when it is missing, and then
            // nothing is written.
            jsonObj.put("userId",json.getString("userId"));
            // A preference block is replaced only when the input holds it as a JSON object; an
            // absent or non-object value leaves the stored block as it was.
            if (json.optJSONObject("preferences") != null) {
                jsonObj.put("preferences",json.getJSONObject("preferences"));
            }
            if (json.optJSONObject("iq360preferences") != null) {
                jsonObj.put("iq360preferences",json.getJSONObject("iq360preferences"));
            }
            if (json.optJSONObject("iqbimpreferences") != null) {
                jsonObj.put("iqbimpreferences",json.getJSONObject("iqbimpreferences"));
            }
            json = jsonObj;
        }
        // With a blank stored file, the input json is written unchanged.
        IQUtils.writeToFile(json.toString(), Configuration.getCurrentAppZoneSketchUserPreference());
    }

    public static void saveSketchMarkupData(String sketchGuid, String sketchType, int pageNumber, String markupdataString) throws IOException {
        // Configuration derives the target path from the sketch guid, type and page number.
        String sketchMarkupFile = Configuration.getSketchMarkupFilePath(sketchGuid,sketchType, pageNumber);
        IQUtils.writeToFile(markupdataString, sketchMarkupFile);
    }
    //endregion


    public static void saveCachedSmartAppIcons() {
        // Without a URL map there is nothing to request, so the method returns silently.
        if (cachedSmartAppIconUrls != null) {
            try {
                Iterator<String> iter = cachedSmartAppIconUrls.keys();
                if (iter != null) {
                    while (iter.hasNext()) {
                        String guid = iter.next();
                        // Each guid triggers one web-view request. The first JSONException ends
                        // the loop and is discarded, so later guids get no request.
                        getCachedSmartAppIconsAsBase64(guid, SmartAppIconType, cachedSmartAppIconUrls.getString(guid));
                    }
                }
            } catch (JSONException ex) {
                ex.getMessage();
            }
        }
    }


    public static void updateInitializedOn() {
        String session;

        try {
            // Read-modify-write of the session file: data.initializedOn is set to
            // IQUtils.getCurrentUTCLong() and every other field is kept. A missing data object or
            // a read failure is only logged at debug level.
            session = getAppZoneSession();
            JSONObject js = new JSONObject(session);
            JSONObject data = js.getJSONObject("data");
            data.put("initializedOn", IQUtils.getCurrentUTCLong());
            IQUtils.writeToFile(js.toString(), Configuration.getSessionFile());

        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());

        }
    }

    public static String getSmartAppIconUrl(String appShortCutGuid) {
        // The icon path is the zone icon folder, a separator, the guid and ".png"; for example,
        // "/z/icons" and "g1" give "/z/icons/g1.png".
        String iconPath = String.format("%s%s%s%s", Configuration.getCurrentZoneSmartAppIconsFolder(), File.separator, appShortCutGuid, ".png");
        File f = new File(iconPath);
        if (!f.exists()) {
            String defaultIcon = "file://";
            try {
                getCachedSmartAppIconsAsBase64(appShortCutGuid, SmartAppIconType, cachedSmartAppIconUrls.getString(appShortCutGuid));

            } catch (JSONException ex) {
                ex.getMessage();
                return null;
            }
            return String.format("%s%s", defaultIcon, iconPath);
        } else {
            String defaultIcon = "file://";
            return String.format("%s%s", defaultIcon, iconPath);
        }
    }

    public static void getCachedSmartAppIconsAsBase64(String guid, String type, String blobUrl) throws JSONException {
        // A null blob URL sends nothing. Otherwise the message has message "none", status 0,
        // action getCachedImageAsBase64, and data holding guid, blobUrl and type. Nothing is
        // returned to the caller.
        if (blobUrl != null) {
            JSONObject js = new JSONObject();
            js.put("guid", guid);
            js.put("blobUrl", blobUrl);
            js.put("type", type);

            JSONObject responseObj = new JSONObject();
            responseObj.put("message", "none");
            responseObj.put("status", 0);
            responseObj.put("data", js);
            responseObj.put("action", "getCachedImageAsBase64");

            IQMobile.appMobile.callbackWebView(responseObj);
        }
    }
}
