/*
 * Extends the Cordova file plugin so that, after normal setup, four extra file systems named
 * app-database, app-temp, app-code and app-cache are registered against the current zone's folders
 * taken from Configuration.
 */
package com.weltavia.iqmobile.plugin;

import android.util.Log;

import com.weltavia.service.Configuration;

import java.io.File;
import java.util.HashMap;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.file.FileUtils;

public class IQFileUtils extends FileUtils {

    private static final String TAG = IQFileUtils.class.getSimpleName();


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.registerExtraFileSystems(getCurrentUserFolderPreferences(),getCurrentUserFileSystem());
    }

    /**
     * These names match the keys put in the location map below.
     */
    private String[] getCurrentUserFolderPreferences() {
        String arrayStr = "app-database,app-temp,app-code,app-cache";
        return arrayStr.split(",");
    }


   /**
    * Returns an empty map when the zone root directory does not exist. If a Configuration getter
    * throws NullPointerException, the entries already put stay and the rest are left out.
    */
   private HashMap<String, String> getCurrentUserFileSystem() {
        HashMap<String, String> locations = new HashMap<String, String>();

        File isExternalStorageWriteable = new File(Configuration.getCurrentZoneRootDir());
        if (isExternalStorageWriteable.exists()) {
            try {
            	locations.put("app-database", Configuration.getCurrentZoneDatabaseDir());
                locations.put("app-temp", Configuration.getCurrentZoneTempFolder());
                locations.put("app-code", Configuration.getCurrentZoneCodeDir());
                locations.put("app-cache", Configuration.getCurrentAppZoneCacheFolder());
             } catch (NullPointerException e) {
                Log.d(TAG, "External storage unavailable, check to see if USB Mass Storage Mode is on");
            }
        }
        return locations;
    }

}
