/*
 * Holds process-wide static state for the current zone and builds paths from it: the storage base
 * path, the zone folder name, URL and prefix, the device id and the online/express/force-sync
 * flags. setCurrentZoneData fills the zone fields, and initializeStructure or
 * initializeServerDirectory move the base path to the app's external files directory and create
 * the folder tree. Nearly every path getter composes from getBaseDirectory and _appzoneId, so
 * those must be set first, and many getters create missing folders as a side effect. ApiEndPoints
 * and the apiTo* helpers turn the zone prefix into relative REST paths. Other helpers read server
 * settings from the cached session JSON, save bitmaps and bytes, keep an install log and check
 * runtime permissions.
 */
package com.weltavia.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.SmartAppServerRepo;
import com.weltavia.data.anyconnect.IAnyConnectData;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.RefreshZoneDataBase;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.User;
import com.weltavia.servermodel.Zone;
import com.weltavia.service.tasks.ZoneSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {


    // API
    public static AppzoneConnectRestClient AsyncService = new AppzoneConnectRestClient(new AsyncHttpClient());

    public static AppzoneConnectRestClient SyncService = new AppzoneConnectRestClient(new SyncHttpClient());


    // CONSTANTS
    public static final String TAG = "Configuration";


    /**
     * Holds the resource id of a dimension, not a pixel size. Resolve it through
     * getResources().getDimension or getDimensionPixelSize before using it as a length.
     */
    final public static int THUMBNAIL_SIZE = R.dimen.thumbnail_image;

    // 100 - DB Transaction limit
    public static final int TRANSACTION_LIMIT = 100;

    /**
     * Read once at class load from IQMobile.appMobile's external cache directory, so the
     * application object must exist before this class is touched. resetStoragePath later replaces
     * it with the external files directory, which moves every zone path built from
     * getBaseDirectory.
     */
    public static String _databaseBasePath = IQMobile.appMobile.getExternalCacheDir().getAbsolutePath();

    /**
     * Folder name of the current zone under the base directory, replaced by setCurrentZoneData
     * through Zone.generateAppzoneId. Paths requested before a zone is set point into this default
     * folder.
     */
    static String _appzoneId = "sample.zone.example";

    /**
     * Read and written only through get_currentItemId and set_currentItemId, and reported by
     * getConfigString.
     */
    static String _currentItemId = null;

    /**
     * Returned by getCurrentZoneUrl; setCurrentZoneData replaces it with the zone's URL.
     */
    static String _currentZoneUrl = "https://sample.zone.example";

    /**
     * Leading segment of almost every relative API path built below. setCurrentZoneData sets it to
     * the zone name's text before the first dot.
     */
    static String _currentZonePrefix = "sample";

    /**
     * Set to true by initializeStructure when the zone has no appzone.db yet, and by getDbFile
     * after it copies the bundled database. Nothing in this class resets it to false.
     */
    public static boolean IsDatabaseEmpty = false;

    /**
     * Random per process until initializeStructure replaces it, either with the system device id
     * on a zone's first run or with the id stored in deviceId.txt.
     */
    public static String DeviceId = UUID.randomUUID().toString();

    //Page Limit
    public static int PageLimit = 50;

    // package url for updating
    static String packageUrl = null;

    /**
     * Compared with the current zone's version in needsNewZoneVersion. null means no earlier
     * version is known and forces that check to report true.
     */
    static String oldVersion = null;

    // if this has been initialized by the app external to the service

    static boolean _initializedByApp = false;

    /**
     * Replaces the current AppUser with a new one holding the fixed ids 1 and 26, with no lookup.
     * Any user that was current before is dropped.
     */
    public static void initializeDefaultUser(){
        AppUser user = new AppUser();
        user.setId(1L);
        user.setUserId(26L);
        AppUser.setCurrentUser(user);
    }

    /**
     * Only stores the value.
     */
    public static void setPackageUrl(String url) {
        packageUrl = url;
    }

    // REST Invoke Time Out
    static int restCallTimeOut = 1000 * 60 * 5;        //300000

    /**
     * Plain static flag read through isAppZoneReInitialized and set through
     * setAppZoneReInitializationFlag.
     */
    private static boolean mIsAppZoneReInitializeServiceStart;

    /**
     * Written by setDatabaseRefreshExecuting and read by isDatabaseRefreshed.
     */
    private static boolean mIsDatabaseRefreshed;
    // checks whether it is an online, offline purely in offline mode

    static boolean isExpressMode = false;

    // checks whether force sync enabled.

    static boolean forceSyncEnabled = false;

    // Image Server Resolution for thumbnail , normal
    static int imageSererResolution = 150;

    // For checking whether mbtiles downloaded

    static boolean isMbTilesDownloaded = false;

    /**
     * Public mutable setting that other classes read and write directly; it starts at 0.
     */
    public static int dependentRowLimit = 0;

    /**
     * Returned by getLiveLinkApiKey and null until something assigns it.
     */
    public static String liveLinkApiKey = null;

    /**
     * Accessed through setNotifySyncStatus and getNotifySyncStatus further down.
     */
    public static long notifySyncStatus = 0;

    /**
     * Defaults to 1 and is exposed through getSmartGateRelayTime and setSmartGateRelayTime.
     */
    public static int smartGateRelayTime = 1;

    /**
     * Written by setIsKioskMode; being public, it is also read directly.
     */
    public static boolean isKioskMode=false;
    /**
     * Returns the default URL until setCurrentZoneData has run.
     */
    public static String getCurrentZoneUrl()
    {
        return _currentZoneUrl;
    }

    /**
     * null until setCurrentZoneData or a direct write to currentZoneData. needsNewZoneVersion,
     * getCanvasBitmap, the download URL builders and several ApiEndPoints cases dereference it
     * without a null check.
     */
    public static Zone getCurrentZoneData() {

        return currentZoneData;

    }

    /**
     * Switches every derived zone field at once. A direct assignment to the public currentZoneData
     * skips this and leaves the folder, URL, id and prefix pointing at the previous zone.
     */
    public static void setCurrentZoneData(Zone zoneData) {
        currentZoneData = zoneData;
        // This value becomes the folder name, so all getCurrentZone* paths move to the new zone's
        // folder from here on.
        _appzoneId = zoneData.generateAppzoneId();
        _currentZoneUrl = zoneData.getUrl();
        // Integer.parseInt throws NumberFormatException when the ID is not a decimal int. By then
        // the zone data, folder name and URL are already updated, but the prefix is not.
        zoneID=Integer.parseInt(zoneData.getID());
        // determine the zone prefix from the first part of the zone name

        _currentZonePrefix = zoneData.getName().split(Pattern.quote("."))[0];

    }

    /**
     * Reads the express-mode flag from the zone's app settings and stores it. The local variable
     * hides the static field of the same name, which is why the value goes through
     * setIsExpressMode.
     */
    public static void setCurrentZoneSettings() throws IOException, JSONException {
        boolean isExpressMode = ZoneSettings.getExpressModeSettings(ZoneSettings.getAppSettings());
        setIsExpressMode(isExpressMode);
    }

    /**
     * Passes the license key from the string resource, with the application context, to
     * PlugPDF.init. Any failure propagates to the caller.
     */
    public static void initializePlugPdf() throws Exception {
        String plugkey = IQMobile.appMobile.getResources().getString(R.string.Plugpdf_key);
        PlugPDF.init(IQMobile.appMobile.getApplicationContext(),plugkey);
    }

    public static String getCurrentZonePrefix()
    {
        return _currentZonePrefix;
    }

    // Getting the ServerDatabase File Path

    public static String getServerDatabaseFile() {
        // Lives directly in the base directory rather than in a zone folder, so one server
        // database serves all zones.
        return String.format("%s%s%s", getBaseDirectory(), File.separator, "smartapp.db");
    }

    // Getting the Last logged in zone Path
    public static String getLastLoggedInZone() {
        // Like the server database, this file sits in the base directory and is shared across
        // zones.
        return String.format("%s%s%s", getBaseDirectory(), File.separator, "lastloggedin.txt");
    }

    /**
     * Resolves to <base>/<zone>/www/cache/appversion.json; the folder is not created here.
     */
    public static String getAppVersionFile() {
        return String.format("%s%s%s", getCurrentAppZoneCacheFolder(),File.separator,"appversion.json");
    }

    public static String getAppSettingsFile() {
        // Uses a literal "/" where the method above uses File.separator; both are "/" on Android.
        return String.format("%s%s", getCurrentAppZoneCacheFolder(),"/appsettings.json");
    }

    /**
     * Path of the device's last-sync text file in the zone cache folder; nothing is created.
     */
    public static String getDeviceLastSyncDateTimeFile() { return String.format("%s%s", getCurrentAppZoneCacheFolder(),"/devicesync.txt"); }

    public static String getCurrentZoneDatabaseDir() {
        // The database folder is created by initializeStructure, not by this getter.
        return String.format("%s%s", getCurrentZoneRootDir(), "/database");
    }

    public static String getCurrentZoneDataSourceFolder() {
        // Nested under the database folder, so deleteDatabase's per-child deletes do not empty it.
        return String.format("%s%s", getCurrentZoneDatabaseDir(), "/datasource");
    }

    public static String getCurrentZoneDeviceIdFile() {return String.format("%s%s", getCurrentZoneRootDir(), "/deviceId.txt");}

    public static String getCurrentZoneDatabaseFile()
    {
        // The existence of this file is what initializeStructure uses to tell a zone's first run
        // from a later one.
        return String.format("%s%s", getCurrentZoneRootDir(), "/database/appzone.db");
    }

    public static String getCurrentZoneDependentFldDbFile()
    {
        return String.format("%s%s", getCurrentZoneRootDir(), "/database/dependentfld.db");
    }

    public static String getCurrentZoneCompressedDbFile()
    {
        return String.format("%s%s", getCurrentZoneRootDir(), "/database/compressed.db");
    }

    public static String getCurrentZoneListManagerDataDbFile()
    {
        return String.format("%s%s", getCurrentZoneRootDir(), "/database/listmanager.db");
    }

    /**
     * Maps a sync kind to a gzip file in the temp folder: "timeSync" gives appzone_delta.db.gz and
     * "workplanner" gives workplanner.db.gz. Any other key returns null, and a null key throws
     * NullPointerException from the string switch. getCurrentZoneTempFolder creates the temp
     * folder as a side effect.
     */
    public static String getCurrentZoneCompressedDbPath(String deltaDbUrl) {

        switch (deltaDbUrl)
        {
            case "timeSync":
                return String.format("%s%s%s", getCurrentZoneTempFolder(), File.separator, "appzone_delta.db.gz");
            case "workplanner":
                return String.format("%s%s%s", getCurrentZoneTempFolder(), File.separator, "workplanner.db.gz");
        }

       return null;
    }

    /**
     * Counterpart of getCurrentZoneCompressedDbPath: the same keys give the same names without
     * ".gz", so "timeSync" pairs appzone_delta.db.gz with appzone_delta.db. Unknown keys return
     * null.
     */
    public static String getCurrentZoneDeCompressedDbPath(String deltaDbUrl) {

        switch (deltaDbUrl)
        {
            case "timeSync":
                return String.format("%s%s%s", getCurrentZoneTempFolder(), File.separator, "appzone_delta.db");

            case "workplanner":
                return String.format("%s%s%s", getCurrentZoneTempFolder(), File.separator, "workplanner.db");

        }

        return null;
    }

    public static String getCurrentZoneTempDatabaseFile()
    {
        // Sits beside appzone.db in the zone's database folder.
        return String.format("%s%s", getCurrentZoneRootDir(), "/database/tempappzone.db");
    }

    public static String getCurrentZoneCodeDir()
    {
        // The www folder is the root of the cache tree; most cache, thumbnail and markup paths
        // below are built on it.
        return String.format("%s%s", getCurrentZoneRootDir(), "/www");
    }

    public static String getSmartAppLayoutFolder() {
        return String.format("%s%s", getCurrentAppZoneCacheFolder(), "/layout");
    }

    public static String getServerConfigFile() {
        return String.format("%s%s", getCurrentAppZoneCacheFolder(), "/server.json");
    }


    //PackageUrl

    public static String buildPackageUrl(String baseUrl,String apiPrefix) {
        return String.format("%s%s/session/gethilpackage?hiltype=android", baseUrl, apiPrefix);
    }

    public static String getSessionFile()
    {
        return String.format("%s%s", getCurrentAppZoneCacheFolder(), "/session.json");
    }


    public static String getQueuedFilePath(String newFileName) {
        // Nothing is created here; the queuedfiles folder is made by initializeStructure.
        return String.format("%s/%s", getQueuedFilesFolder(), newFileName);
    }

    /**
     * Value in milliseconds. The default 1000 * 60 * 5 is 300000, which is five minutes.
     */
    public static int getRestCallTimeOut() {
        return restCallTimeOut;
    }

    public static void setRestCallTimeOut(int restCallTimeOut) {
        Configuration.restCallTimeOut = restCallTimeOut;
    }

    public static int getSmartGateRelayTime() { return smartGateRelayTime;}

    /**
     * Stores any value; no range check is applied.
     */
    public static void setSmartGateRelayTime(int smartGateRelayTime) { Configuration.smartGateRelayTime = smartGateRelayTime;}


    /*get file Path from streams folder */
    public static String getFileStream(String FilePath)
    {
        // Returns the first existing copy of FilePath, looking in the queued folder and then in
        // the smartapp streams folder, or null when neither exists. Looking up the second location
        // creates the smartapp images folder if it is missing.
        String filePath = null;
       // checking file in Queued folder
        File queuedFile = new File(String.format("%s/%s", getQueuedFilesFolder(),FilePath));

       // When both copies exist, the queued copy is returned.
       if (queuedFile.exists())
           filePath = queuedFile.getAbsolutePath();
       else
       {
           // checking file in Streams folder
           File streamImage = new File(String.format("%s/streams/%s", getCurrentZoneSmartAppImagesFolder(),FilePath));

           if (streamImage.exists())
            filePath = streamImage.getAbsolutePath();
       }
        return filePath;
    }

    /* getQueuedFilePathForNewItem
     * this method used to get queued path for new Item
     * */
    public static String getQueuedFilePathForNewItem() {
        // A fresh random UUID gives a different path on each call. Nothing is created on disk.
        final UUID uuid = UUID.randomUUID();
        return String.format("%s/%s", getQueuedFilesFolder(), uuid.toString());
    }

    public static String getMdSecurityFilePath(long formId) {
        // The long id is formatted with %s, so formId 42 gives <cache>/mdsecurity/42.json.
        return String.format("%s/%s.json", getMdSecurityCacheFolder(), formId);
    }

    public static String getMdSecurityCacheFolder()
    {
        return String.format("%s%s", getCurrentAppZoneCacheFolder(), "/mdsecurity");
    }

    public static String getQueuedFilesFolder()
    {
        return String.format("%s%s", getCurrentAppZoneCacheFolder(), "/queuedfiles");
    }

    public static String getBackupQueuedFilesFolder()
    {
        // The backup tree is a sibling of the zone folder with "_backup" appended, e.g.
        // <base>/<zone>_backup/www/cache/queuedfiles.
        return String.format("%s%s", getCurrentAppBackUpFolder(), "/www/cache/queuedfiles");
    }

    public static String getCurrentZoneAppInstallStateFile() {
        return String.format("%s%s", getCurrentAppZoneCacheFolder(), "/installstate.json");
    }

    public static String getCurrentAppZoneCacheFolder() {
        // Resolves to <base>/<zone>/www/cache, the parent of most cache subfolders.
        return String.format("%s%s", getCurrentZoneCodeDir(), "/cache");
    }

    public static String getCurrentAppZoneSmartappCacheFolder() {
        return String.format("%s%s", getCurrentZoneCodeDir(), "/cache/smartapp");
    }

    public static String getCurrentAppZoneSmartappCacheJsonFile(long appId) {
        // appId 7 gives <base>/<zone>/www/cache/smartapp/7.json; the smartapp folder is made by
        // initializeStructure.
        return String.format("%s%s%s.json", getCurrentZoneCodeDir(), "/cache/smartapp/", appId);
    }

    public static String getCurrentAppZoneSmartItemCacheFolder() {
        return String.format("%s%s", getCurrentZoneCodeDir(), "/cache/smartitem");
    }

    public static String getCurrentAppZoneSmartItemCacheJsonFile(long itemId) {
        // itemId 7 gives .../cache/smartitem/7.json. Nothing here creates the smartitem folder.
        return String.format("%s%s%s.json", getCurrentZoneCodeDir(), "/cache/smartitem/", itemId);
    }

    public static String getCurrentAppZoneSketchCacheFolder() {
        return String.format("%s%s", getCurrentZoneCodeDir(), "/cache/sketch");
    }

    public static String getCurrentZoneMBTilesFolder() {
        return String.format("%s%s", getCurrentAppZoneCacheFolder(), "/mbtiles");
    }

    public static String getCurrentZoneDefaultRegionTilesPath() {

        // A fixed, hard-coded folder name under the mbtiles folder; the path is not created.
        return String.format("%s%s%s", getCurrentAppZoneCacheFolder(), "/mbtiles", "/0b52fb2b-b3d5-e711-a546-065cdbb7dfd5");
    }

    public static String getCurrentAppZoneMarkupsCacheFolder() {
        return String.format("%s%s", getCurrentZoneCodeDir(), "/cache/sketch/markups");
    }

    public static String getCurrentAppZoneCheckListFolder() {
        return String.format("%s%s",getCurrentZoneCodeDir(), "/cache/checklist"); }

    public static String getCurrentAppZoneCheckListTemplateFolder() {
        return String.format("%s%s", getCurrentAppZoneCheckListFolder(), "/templates");
    }

    /**
     * With a non-null currentSketchMarkupFileName the file is that name plus ".json". Otherwise it
     * is entityName + "_P" + page, so "Floor" and page 3 give "Floor_P3.json". The names are part
     * of the format string and must not contain '%'.
     */
    public static String getSketchMarkupFilePath(String entityName,String currentSketchMarkupFileName, int pageNumber) {

        String folderPath = getCurrentAppZoneMarkupsCacheFolder() ;
        String fileName;
        if (currentSketchMarkupFileName != null) {
            fileName = String.format(currentSketchMarkupFileName + ".json");
        } else {
            fileName = String.format(entityName + "_P%d.json", pageNumber);
        }
        File dir = new File(folderPath);

        if (!dir.exists()) {
            // mkdir makes only the markups folder, not its parents, and its result is not checked.
            // initializeStructure creates the sketch folder that must hold it.
            dir.mkdir();
        }

        File file = new File(dir, fileName);

        return file.getAbsolutePath();
    }

    /**
     * Creates a folder named after the data source under the templates folder and returns the
     * template file's path there. The file itself is not created.
     */
    public static String getCheckListTemplateFilePath(String dataSourceName, String templateName) {

        File dir = new File(getCurrentAppZoneCheckListTemplateFolder(), dataSourceName);

        if (!dir.exists()) {
            // mkdir creates only the data-source level, so the templates folder must already
            // exist. initializeStructure creates checklist but not checklist/templates.
            dir.mkdir();
        }

        File file = new File(dir, templateName);

        return file.getAbsolutePath();
    }

    // palettesdata

    public static String getCurrentAppZonePalettesDataCache( ) {
        // Fixed JSON file beside the sketch cache entries; nothing is created.
        return String.format("%s%s%s.json", getCurrentZoneCodeDir(), "/cache/sketch/", "palettesdata");
    }

    // symbolsdata
    public static String getCurrentAppZoneSymbolsDataCache( ) {
        return String.format("%s%s%s.json", getCurrentZoneCodeDir(), "/cache/sketch/", "symbolsdata");
    }

    public static String getCurrentZoneRootDir() {
        // Root of all per-zone paths. With a base ".../files" and the default id this is
        // ".../files/sample.zone.example", so it changes whenever setCurrentZoneData or
        // resetStoragePath runs.
        return String.format("%s%s%s",getBaseDirectory(), File.separator, _appzoneId);
    }

    public static String getCurrentZoneFolderName() {
        // Returns the folder name alone, without the base directory.
        return _appzoneId;
    }

    // Returns the index.html from Web developer Folder
    public static String getCurrentZoneIndexFile() {
        // The result carries a query string with the app version name and code, so it is a URL for
        // loading the page rather than a file on disk. getCurrentZoneIndexFilePath gives the plain
        // file path.
        return String.format("%s%s", getCurrentZoneRootDir(), "/www/index.html?appVersion=" + IQUtils.getAppVersionName() + "&buildVersion=" + IQUtils.getAppVersionCode());
    }

    public static String getCurrentZoneIndexFilePath() {
        return String.format("%s%s", getCurrentZoneRootDir(), "/www/index.html");
    }

    public static String getCurrentZoneImagesFolder() {
        // This folder and the others below that call mkdirs are created on demand. The path is
        // returned even when creation fails.
        String currentZoneImagesFolderPath = String.format("%s%s", getCurrentZoneRootDir(), "/www/resources/images");
        File file = new File(currentZoneImagesFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();

    }

    public static String getMBTilesPath(String fileName) {
        // ".mbtiles" is appended, so pass the name without an extension: "region1" gives
        // .../mbtiles/region1.mbtiles.
        return String.format("%s%s%s%s", getCurrentZoneMBTilesFolder(),File.separator, fileName, ".mbtiles");
    }

    public static String getAnyConnectCssFile() {

        String currentZoneCssFolderPath = String.format("%s%s", getCurrentZoneRootDir(), "/www/css");

        File file = new File(currentZoneCssFolderPath);

        if (!file.exists()) {
            file.mkdirs();
        }

        // Only the css folder is created; the stylesheet file itself may not exist yet.
        return file.getAbsolutePath() + File.separator + "anyconnectruntime.css";
    }

    // returns smartapp images folder
    public static String getCurrentZoneSmartAppImagesFolder()
    {
        // getFileStream relies on this folder: it looks for stream files in its "streams"
        // subfolder.
        String currentZoneImagesFolderPath = String.format("%s%s", getCurrentZoneRootDir(), "/www/iqthumbnail/smartapp");
        File file = new File(currentZoneImagesFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    //get UploadFolder
    public static String getCurrentUploadFolder() {

        // Sits inside the temp folder, which getCurrentZoneTempFolder creates first.
        String currentZoneTempFolderPath = String.format("%s%s", getCurrentZoneTempFolder(), "/upload");

        File file = new File(currentZoneTempFolderPath);

        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    // returns the sketch tiles folder of the form
    public static String getCurrentZoneImageTilesFolder(String formId)
    {
        // The format yields ".../sketchtiles//<formId>/"; File collapses the duplicate and
        // trailing separators, so the returned absolute path is clean.
        String currentZoneImagesFolderPath = String.format("%s%s/%s/", getCurrentZoneRootDir(), "/www/iqthumbnail/sketchtiles/",formId);
        File file = new File(currentZoneImagesFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getCurrentZoneSmartAppIconsFolder()
    {
        // Unlike the app files folder below, this icons folder is created on demand.
        String currentZoneSmartAppImagesFolderPath = String.format("%s%s",getCurrentZoneRootDir(), "/www/iqthumbnail/smartapp/appicons");
        File file = new File(currentZoneSmartAppImagesFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getCurrentZoneSmartAppFilesFolder()
    {
        // Not created here; getCurrentZoneDefaultMdFile builds on it as is.
        return String.format("%s%s",getCurrentZoneRootDir(), "/www/iqthumbnail/smartapp/appfiles");
    }

    public static String getCurrentZoneDefaultMdFile(String mdFileName)
    {
        return String.format("%s/%s", getCurrentZoneSmartAppFilesFolder(),mdFileName);
    }

    public static String getCurrentZoneTempFolder() {
        String currentZoneTempFolderPath = String.format("%s%s", getCurrentZoneRootDir(), "/temp");
        File file = new File(currentZoneTempFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    //Saving of QRcode,Barcode images
    public static String getCurrentZoneBarcodeImageFolder(String FolderName, String fileName) {

        // FolderName and fileName are joined with no separator, and the whole path is made into a
        // directory holding icon.png. FolderName "qr/" and fileName "item1" give
        // .../barcodeimg/qr/item1/icon.png, so the caller supplies the slash.
        String currentZoneSmartAppBarcodeImagesFolderPath = String.format("%s%s%s%s", getCurrentZoneRootDir(), "/www/iqthumbnail/smartapp/barcodeimg/", FolderName,fileName);

        File file = new File(currentZoneSmartAppBarcodeImagesFolderPath);

        if (!file.exists()) {
            file.mkdirs();

        }

        return file.getAbsolutePath() + File.separator + "icon.png";

    }

    public static String getCurrentZoneSmartItemStreamPath(String fileName) {

        // Calling the streams-folder getter creates the folder first; the file itself is not
        // created.
        return (new File(getCurrentZoneSmartItemStreamsFolder())).getAbsolutePath() + File.separator + fileName;
    }

    public static String getCurrentZoneSmartItemStreamsFolder() {

        // Same location as the "streams" folder that getFileStream searches under the smartapp
        // images folder.
        String currentZoneSmartItemStreamImagesFolderPath = String.format("%s%s", getCurrentZoneCodeDir(), "/iqthumbnail/smartapp/streams/");

        File file = new File(currentZoneSmartItemStreamImagesFolderPath);

        if (!file.exists()) {
            file.mkdirs();

        }

        return file.getAbsolutePath();

    }

    public static String getCurrentZoneBIMFldPath(String fileName) {

        // The name is lowercased and used whole as a folder, so "Model.IFC" and "model.ifc" share
        // .../cache/bim/model.ifc. The four BIM file getters below place their files inside it.
        String currentZoneBIMFolderPath = String.format("%s%s%s%s%s", getCurrentAppZoneCacheFolder(), File.separator ,"bim",File.separator, fileName.toLowerCase());

        File file = new File(currentZoneBIMFolderPath);

        if (!file.exists()) {
            file.mkdirs();

        }

        return file.getAbsolutePath();

    }

    public static String getCurrentZoneSymbolMarkupFolder() {
        // Same path as getCurrentZoneMarkUpImageFolder, but this getter does not create it.
        return String.format("%s%s", getCurrentZoneCodeDir(), "/iqthumbnail/smartapp/markup");
    }

    public static String getCurrentZoneSymbolMarkupPath(String symbolName) {
        return String.format("%s/%s.json", getCurrentZoneSymbolMarkupFolder(), symbolName);
    }

    public static String getCurrentZoneBIMPropertiesDBPath(String fileName) {
        return String.format("%s%s%s", getCurrentZoneBIMFldPath(fileName), File.separator, "properties.db");
    }

    public static String getCurrentZoneBIMPropertiesFilePath(String fileName) {
        return String.format("%s%s%s", getCurrentZoneBIMFldPath(fileName), File.separator, "properties");
    }

    public static String getCurrentZoneBIMGeometryFilePath(String fileName) {
        return String.format("%s%s%s", getCurrentZoneBIMFldPath(fileName), File.separator, "geometry");
    }

    public static String getCurrentZoneBIMTempFilePath(String fileName) {
        return String.format("%s%s%s", getCurrentZoneBIMFldPath(fileName), File.separator, "temp.zip");
    }

    public static String writeBarcodeImgToFile(Bitmap bitmap, String folderName,String fileName)
    {
        // This method's fileName is passed as the first path segment and folderName as the second.
        // storeImage writes JPEG data, so the file named icon.png holds a JPEG.
        String path=getCurrentZoneBarcodeImageFolder(fileName,folderName);

        Configuration.storeImage(bitmap,path );
        return path;
    }

    public static String getCurrentZoneSmartGateCache(String fileName) {

        String currentZoneThumbnailImagesFolderPath = String.format("%s%s%s", getCurrentZoneRootDir(), "/www/iqthumbnail/smartapp/thumbnail/smartgate/", fileName);

        File file = new File(currentZoneThumbnailImagesFolderPath);

        // mkdirs is called without an existence check; it just returns false when the folder is
        // already there.
        file.mkdirs();

        return file.getAbsolutePath() + File.separator + "icon.png";

    }

    // temp for mobiles img

    public static String getMobileClientImgFolder(String path) {

        // Unlike most getters here, a missing folder yields null instead of being created.
        String currentZoneImgFolderPath = String.format("%s%s%s", getCurrentZoneRootDir(), "/www/MobileClientUI/img/", path);

        File file = new File(currentZoneImgFolderPath);

        if (!file.exists()) {
            return null;
        }

        return file.getAbsolutePath();

    }

    public static String getSyncedTablesFilePath() {

        // The path is not created or checked.
        return getCurrentZoneRootDir() + File.separator + "syncedtables";

    }

    // thumbnail cache path of the entity
    public static String getCurrentZoneThumbnailCache(String entityid) {

        // Each entity gets its own folder holding a single icon.png thumbnail.
        String currentZoneThumbnailImagesFolderPath = String.format("%s%s%s", getCurrentZoneRootDir(), "/www/iqthumbnail/smartapp/thumbnail/", entityid);

        File file = new File(currentZoneThumbnailImagesFolderPath);

        file.mkdirs();

        return file.getAbsolutePath() + File.separator + "icon.png";
    }

    public static String getCurrentZoneThumbnailCacheFolderPath() {

        String currentZoneThumbnailImagesFolderPath = String.format("%s%s", getCurrentZoneRootDir(), "/www/iqthumbnail/smartapp/thumbnail/");

        File file = new File(currentZoneThumbnailImagesFolderPath);

        file.mkdirs();

        return file.getAbsolutePath();
    }

    public static String getBackupThumbnailCacheFolderPath() {

        String currentZoneThumbnailImagesFolderPath = String.format("%s%s", getCurrentAppBackUpFolder(), "/www/iqthumbnail/smartapp/thumbnail/");

        File file = new File(currentZoneThumbnailImagesFolderPath);

        file.mkdirs();

        return file.getAbsolutePath();
    }

    // contentpages image cache

    public static String getCurrentZoneContentPageThumbnailCache(String entityName, String formid) {

        // entityName "Forms" and formid "12" give .../contentpages/Forms/12.png; only the folder
        // is created.
        String currentZoneImagesFolderPath = String.format("%s%s%s", getCurrentZoneRootDir(), "/www/iqthumbnail/smartapp/contentpages/", entityName);

        File file = new File(currentZoneImagesFolderPath);
        file.mkdirs();

        return file.getAbsolutePath() + File.separator + String.format("%s%s", formid, ".png");

    }

    // for caching reports

    public static String getCurrentZoneReportCache(String docNumber) {

        // A report is cached as <docNumber>.pdf in www/cache/reports, which is created on demand.
        String currentZoneImagesFolderPath = String.format("%s%s", getCurrentZoneRootDir(), "/www/cache/reports/");

        File file = new File(currentZoneImagesFolderPath);

        file.mkdirs();

        return file.getAbsolutePath() + File.separator + docNumber + ".pdf";

    }

    public static String getCurrentZoneTempImagesZipFile() {

        String currentZoneTempFolderPath = getCurrentZoneTempFolder();

        // A new random name on each call, so concurrent callers get distinct zip paths; the file
        // is not created.
        UUID uuid = UUID.randomUUID();

        return currentZoneTempFolderPath + File.separator + uuid.toString() + ".zip";

    }

    public static String getCurrentZoneTempDataSourceZipFile() {

        // This first call only ensures the temp folder exists; the next line calls the getter
        // again for the path.
        getCurrentZoneTempFolder();

        return String.format("%s%s%s", getCurrentZoneTempFolder(), File.separator, "datasource.zip");

    }

    public static String getCurrentZoneTempCheckListTemplateZipFile() {

        getCurrentZoneTempFolder();

        return String.format("%s%s%s", getCurrentZoneTempFolder(), File.separator, "templates.zip");

    }

    public static String get_currentItemId() {
        return _currentItemId;
    }

    public static void set_currentItemId(String _currentItemId) {
        Configuration._currentItemId = _currentItemId;
    }

    public static String getOldVersion() {
        return oldVersion;
    }

    public static void setOldVersion(String oldVersion) {
        Configuration.oldVersion = oldVersion;
    }

    /**
     * Set by setCurrentZoneData from the zone's ID string, or directly by setZonId.
     */
    static int zoneID = 0;

    /**
     * Public, so it can be written directly, but only setCurrentZoneData also updates the folder,
     * URL, id and prefix derived from it.
     */
    public static Zone currentZoneData = null;

    public static void initializeServerDirectory(AssetManager assetManager, Activity context) throws IOException {


        // The base path must be reset before getServerDatabaseFile is read, or the server database
        // would open under the old base directory.
        resetStoragePath(context);
        SmartAppServerRepo.initiate(context, getServerDatabaseFile());
    }


    /**
     * Marks the configuration as set by the app, which makes loadFromConfigString return early.
     * getExternalFilesDir(null) can return null when shared storage is unavailable, in which case
     * this throws NullPointerException.
     */
    private static void resetStoragePath(Activity c ) {
        _initializedByApp = true;
        _databaseBasePath = c.getApplication().getExternalFilesDir(null).getAbsolutePath();

        new File(_databaseBasePath).mkdirs();
    }

    /**
     * Read the device Id from Text file
     */
    public static String getCurrentDeviceId() throws IOException {
        // trim removes surrounding whitespace, such as a trailing newline, from the stored id.
        String deviceId = IQUtils.readFile(new File(getCurrentZoneDeviceIdFile())).trim();
        return deviceId;
    }

    /**
     * Resets the base path, creates the zone's folder tree, then settles the device id. On a first
     * run, when appzone.db is missing, it records an empty database and stores the system device
     * id. Otherwise it opens the existing database and reads the stored id. The order matters
     * because every path depends on the reset base.
     */
    public static void initializeStructure(AssetManager assetManager, Activity context) throws IOException {

        resetStoragePath(context);

        File currentZoneCodeFolder = new File(getCurrentZoneCodeDir());

        File index = new File(getCurrentZoneIndexFile());

        File databaseFolder = new File(getCurrentZoneDatabaseDir());

        File smartappCacheFolder = new File(getCurrentAppZoneSmartappCacheFolder());

        // For Checking "cache/sketch" folder
        File sketchCacheFolder = new File(getCurrentAppZoneSketchCacheFolder());

        // for making security cache folder
        File mdSecurityCacheDir = new File(getMdSecurityCacheFolder());

        //For Checking "cache/queueuedfiles" folder
        File currentQueuedFoldrPath = new File(getQueuedFilesFolder());

        // checking markups cache folder
        File markupsCacheFolder = new File(getCurrentAppZoneMarkupsCacheFolder());

        // datasource folder
        File datasourceFolderPath = new File(getCurrentZoneDataSourceFolder());

        // Check "checklist" guideline templates folder
        File checkListFolder = new File(getCurrentAppZoneCheckListFolder());

        File databaseFile = new File(getCurrentZoneDatabaseFile());

        File deviceFile = new File(getCurrentZoneDeviceIdFile());

        // Folders whose parents may be missing use mkdirs.
        if (!databaseFolder.exists()) {
            databaseFolder.mkdirs();
        }

        // Creating a smartapp cache folder
        if (!smartappCacheFolder.exists())
            smartappCacheFolder.mkdirs();

        if (!sketchCacheFolder.exists())
            sketchCacheFolder.mkdirs();

        if (!mdSecurityCacheDir.exists())
            mdSecurityCacheDir.mkdirs();

        if (!currentZoneCodeFolder.exists())
            currentZoneCodeFolder.mkdirs();

        if (!currentQueuedFoldrPath.exists())
            currentQueuedFoldrPath.mkdirs();

        // mkdir suffices here because the sketch cache folder, its parent, was created just above.
        if (!markupsCacheFolder.exists()) {
            markupsCacheFolder.mkdir();
        }

        if (!datasourceFolderPath.exists()) {
            datasourceFolderPath.mkdirs();
        }

        // Its parent www/cache already exists, since mkdirs on cache/smartapp created it.
        if (!checkListFolder.exists()) {
            checkListFolder.mkdir();
        }

        // The cache and queued folders already exist by this point, so these calls return false
        // harmlessly. The layout folder is new here.
        new File(Configuration.getCurrentAppZoneCacheFolder()).mkdirs();

        new File(Configuration.getSmartAppLayoutFolder()).mkdirs();

        //creating required folders
        new File(Configuration.getQueuedFilesFolder()).mkdirs();

        // A missing appzone.db marks the zone's first run. The device id is written to
        // deviceId.txt in the zone root, which exists because the database folder was created
        // above.
        if (!databaseFile.exists()) {

            // set the database was empty

            IsDatabaseEmpty = true;

            String deviceId = IQMobile.getSystemDeviceId(context);

            // Saving the device Id to text file

            IQUtils.writeToFile(deviceId, deviceFile.getAbsolutePath());

            // From here on DeviceId matches the stored file, so later runs that take the else
            // branch read the same id.
            DeviceId = deviceId;

        } else {
            // The repository is opened only when the database file exists; on a first run it is
            // left for later setup.
            BaseRepo.initiate(context, Configuration.getCurrentZoneDatabaseFile());

            DeviceId = Configuration.getCurrentDeviceId();
        }
    }

    /**
     * Acts only when the zone database file already exists. It then overwrites it with the bundled
     * asset data/appzone.db, flags the database as empty and reopens it through BaseRepo. When the
     * file is absent nothing happens.
     */
    public static void getDbFile(AssetManager assetManager, Activity context) throws IOException{

        File file = new File(getCurrentZoneDatabaseFile());

        if (file.exists()){
            IsDatabaseEmpty = true;
            String databaseFileName = "appzone";

            InputStream in = assetManager.open("data/" + databaseFileName + ".db");
            try {
                OutputStream out = new FileOutputStream(file);
                // copyFile rewinds the asset stream before copying.
                copyFile(in, out);
                out.close();
            } finally {
                in.close();
            }

            BaseRepo.initiate(context, getCurrentZoneDatabaseFile());
        }

    }

    public static String getBaseDirectory() {
        // Either the class-load default or the external files path set by resetStoragePath.
        return _databaseBasePath;
    }


    /**
     * Copies the files directly under sourceLocation to outLocation, which gets a leading "/"
     * added ("data/out" becomes "/data/out") and is returned. Entries that list children are
     * treated as subdirectories and skipped, so nested folders are not copied. An empty asset
     * folder also lists no children and is handled as a file.
     */
    private static String  copyDirorfileFromAssetManager(AssetManager mngr, String sourceLocation, String outLocation) throws IOException {

        outLocation= addLeadingSlash(outLocation);

        createDir(new File(outLocation));


        String[] list = mngr.list(sourceLocation);

        for (int i = 0; i < list.length; i++)
        {
            String  sourcePath        =  addTrailingSlash(sourceLocation)  + list[i];
            // check if its directory or file or empty
            if (mngr.list(sourcePath).length>0) //directory
            {
                //nothing

            }
            else // file
            {
                copyAssetFile(mngr,sourcePath, addTrailingSlash(outLocation) + list[i]);
            }
        }

        return outLocation;
    }

    /**
     * Copies in 4 KB chunks until read returns 0 or -1, then closes both streams.
     */
    private static void  copyAssetFile(AssetManager mngr, String sourceLocation, String outLocation) throws IOException {

        InputStream in;
        OutputStream out;
        in  = mngr.open(sourceLocation);
        out = new FileOutputStream(outLocation);

        byte[] buffer = new byte[4 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }


    /**
     * The path must be non-empty, because charAt(length - 1) throws on "". "abc" becomes "abc/",
     * and "abc/" is returned unchanged.
     */
    private static String addTrailingSlash(String path)
    {
        if (path.charAt(path.length() - 1) != '/')
        {
            path += "/";
        }
        return path;
    }
    /**
     * The path must be non-empty for charAt(0). "data" becomes "/data".
     */
    private static String addLeadingSlash(String path)
    {
        if (path.charAt(0) != '/')
        {
            path = "/" + path;
        }
        return path;
    }

    /**
     * Throws IOException when a file already occupies the path, or when mkdirs leaves no directory
     * behind. An existing directory passes unchanged.
     */
    private static void createDir(File dir) throws IOException
    {
        if (dir.exists())
        {
            if (!dir.isDirectory())
            {
                throw new IOException("Can't create directory, a file is in the way");
            }
        }
        else
        {
            dir.mkdirs();
            if (!dir.isDirectory())
            {
                throw new IOException("Unable to create directory");
            }
        }
    }

    /**
     * reset rewinds to the stream's mark and throws IOException for streams without mark support.
     * The loop then copies until end of stream; neither stream is closed here.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];
        int read;
        in.reset();
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

    }

    /**
     * Deletes each direct child with File.delete, which succeeds only for files and empty folders,
     * then the folder itself. The results are not checked, so a non-empty child such as datasource
     * stays, and with it the folder.
     */
    public static void deleteDatabase() {
        File file = new File(getCurrentZoneDatabaseDir());

        if (file.exists()) {

            File[] contents = file.listFiles();

            if (contents != null) {
                for (File f : contents) {
                    f.delete();
                }
                // clean up
                file.delete();
            } else {

                // clean up
                file.delete();
            }
        }
    }

    /**
     * True when no old version is recorded. Otherwise the zone version is compared ignoring case,
     * so "2.1" and "2.1" give false and "2.1" and "2.2" give true. Requires currentZoneData to be
     * set.
     */
    public static boolean needsNewZoneVersion() {
        if(Configuration.getOldVersion() == null) {
            return true;
        }
        else {
            return !Configuration.getCurrentZoneData().getVersion().equalsIgnoreCase(Configuration.getOldVersion());
        }
    }

    /**
     * A null bitmap returns without touching the file. Otherwise it is written as JPEG at quality
     * 100, and I/O failures are logged rather than thrown.
     */
    public static void storeImage(Bitmap image, String pictureFile) {
        if (image == null) {
            return;
        }

        try {

            FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);

            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

            image.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            bos.flush();
            bos.close();


        } catch (FileNotFoundException fnfe) {
            Log.d("error", "Error saving image file: " + fnfe.getMessage());
        } catch (IOException ioe) {
            Log.d("error", "Error saving image file: " + ioe.getMessage());
        }
    }

    /**
     * There is no null guard here, so a null bitmap raises NullPointerException to the caller,
     * which is not caught. PNG is lossless, so the quality value 100 has no effect.
     */
    public static void saveInPngFormat(Bitmap image, String pictureFile) {

        try {

            FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);

            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

            image.compress(Bitmap.CompressFormat.PNG, 100, bos);

            bos.flush();
            bos.close();


        } catch (FileNotFoundException fnfe) {
            Log.d("error", "Error saving image file: " + fnfe.getMessage());
        } catch (IOException ioe) {
            Log.d("error", "Error saving image file: " + ioe.getMessage());
        }
    }

    /**
     * Writes the bytes as they are, with no encoding step; failures are logged, not thrown.
     */
    public static void saveBytes(byte[] image, String pictureFile) {

        try {

            FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);

            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

            bos.write(image);

            bos.flush();
            bos.close();


        } catch (FileNotFoundException fnfe) {
            Log.d("error", "Error saving image file: " + fnfe.getMessage());
        } catch (IOException ioe) {
            Log.d("error", "Error saving image file: " + ioe.getMessage());
        }
    }

    public static String getUdpatescriptsFile() {
        // Resolves to <base>/<zone>/www/updateScripts.json.
        return String.format("%s%s.json", getCurrentZoneCodeDir(), "/updateScripts");
    }

    /**
     * Snapshots the static state as JSON; the zone.* keys appear only once a zone is set.
     * org.json's put drops a key whose value is null, so for example a null _currentItemId leaves
     * that key out.
     */
    public static String getConfigString() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("_databaseBasePath", _databaseBasePath);

        result.put("_appzoneId", _appzoneId);

        result.put("_currentItemId", _currentItemId);

        result.put("_currentZoneUrl", _currentZoneUrl);

        result.put("_currentZonePrefix", _currentZonePrefix);

        result.put("IsDatabaseEmpty", IsDatabaseEmpty);

        result.put("DeviceId",  DeviceId);

        result.put("PageLimit",  PageLimit);

        if (currentZoneData != null) {

            result.put("zone.name", currentZoneData.getName());

            result.put("zone.password", currentZoneData.getPassWord());

            result.put("zone.url", currentZoneData.getUrl());

            result.put("zone.id", currentZoneData.getID());

            result.put("zone.session", currentZoneData.getSession());

            result.put("zone.packageUrl", currentZoneData.getPackageUrl());

            result.put("zone.version", currentZoneData.getVersion());

        }
        return result.toString();
    }

    /**
     * Draws a bold black centered header into bmp and returns the same bitmap. bmp must be
     * mutable: otherwise the Canvas constructor throws, the catch logs it and the bitmap comes
     * back unchanged. With no project info the text is empty and nothing visible is drawn.
     */
    public static Bitmap getCanvasBitmap(Bitmap bmp, Context context) {

        try {

            JSONObject projectInfo = getCurrentProjectInfo();

            String projectInfoStr = "";

            String projectHeaderStr = "";

            if (projectInfo != null) {

                // Builds "<Name> : user", e.g. "<Tower A> : user1". The split below turns that
                // into "Tower A " and " user1" on two lines.
                projectHeaderStr = String.format("%s%s%s : %s", "<", projectInfo.optString("Name"), ">", Configuration.getCurrentZoneData().getUserName());

            }

            if (!TextUtils.isEmpty(projectHeaderStr)) {
                try {
                    String[] sArr = projectHeaderStr.split(":");
                    // A header with no ':' leaves sArr[1] out of range; the inner catch then keeps
                    // projectInfoStr empty.
                    projectInfoStr = sArr[0].replace("<", "").replace(">", "") + "\n" + sArr[1];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            float scale = context.getResources().getDisplayMetrics().density;

            Canvas canvas = new Canvas(bmp);

            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(context.getResources().getColor(android.R.color.black));
            paint.setTextSize(context.getResources().getDimension(R.dimen.barcode_header_text_size));
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            // The layout width is the canvas width minus 16dp. At density 2 on a 400 px bitmap
            // that is 400 - 32 = 368.
            int textWidth = canvas.getWidth() - (int) (16 * scale);

            StaticLayout textLayout = new StaticLayout(projectInfoStr, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

            int textHeight = textLayout.getHeight();

            // The subtraction and division are done in int before becoming a float. (400 - 368) /
            // 20 gives 1, and for a 300 px high bitmap with 40 px of text y is (300 - 40) / 20 =
            // 13. x is then shifted by a further 25.
            float x = (bmp.getWidth() - textWidth) / 20;

            float y = (bmp.getHeight() - textHeight) / 20;

            // save and restore keep the translation from affecting later drawing on this canvas.
            canvas.save();
            canvas.translate(x + 25, y);
            textLayout.draw(canvas);
            canvas.restore();

        } catch (Exception ex) {

            ex.printStackTrace();
        }


        return bmp;
    }

    /**
     * Built from _storagePath rather than the zone root, so the folder is shared across zones.
     * mkdir makes one level, which is enough because the cache directory itself exists.
     */
    public static String getIQ360CameraFolder() {

        String yourDir = _storagePath + File.separator + "IQ360AcquireImageActivity";

        File file = new File(yourDir);

        if (!file.exists()) {
            file.mkdir();
        }

        return yourDir;

    }

    public static String getIQ360CameraInfoFile() {

        return String.format("%s%s%s", getIQ360CameraFolder(), File.separator, "theta360.txt");

    }

    /**
     * Set once at class load from the external cache directory; resetStoragePath does not change
     * it.
     */
    static String _storagePath = IQMobile.appMobile.getExternalCacheDir().getAbsolutePath();


    /**
     * Joins the lines with no separator, so a multi-line JSON file becomes one line. A missing
     * file yields "". A read error is logged and returns what was read so far, while a null file
     * throws.
     */
    private static String readFile(File file) throws IOException {
        if (file == null) {
            // Error
            throw new IOException("File cannot be null");
        }
        StringBuilder sb = new StringBuilder();
        String line = "";
        try {
            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                try {
                    while ( (line = br.readLine()) != null)
                        sb.append(line);
                } finally {
                    br.close();
                }
            }
        } catch (IOException e) {
            Log.e("Configuration", "IOException", e);
        }
        return sb.toString();
    }


    /**
     * Overwrites theta360.txt with the JSON text; any failure is logged only.
     */
    public static void saveIQ360Info(JSONObject info) {
        try {
            writeToFile(info.toString(), getIQ360CameraInfoFile());
        } catch (Exception e) {
                Log.e("Configuration", "Exception", e);
        }
    }

    /**
     * Deletes and recreates the file, then writes the whole string with the platform default
     * charset. The parent folder must exist, or createNewFile throws IOException.
     */
    private static void writeToFile(String data, String filePath) throws IOException {
        File file = new File(filePath);
        if ( file.exists() )
            file.delete();

        file.createNewFile();

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
        try {
            outputStreamWriter.write(data);
        } finally {
            outputStreamWriter.close();
        }
    }

    public static String apiToCheckDatabaseStatus(String requestId) throws UnsupportedEncodingException {
        // The id is URL-encoded as UTF-8, so "a b" becomes "a+b". The result is a relative path
        // such as "sample/devicesync/databaserequeststatus/a+b".
        return String.format("%s/devicesync/databaserequeststatus/%s", Configuration.getCurrentZonePrefix(),URLEncoder.encode(requestId,"UTF-8"));
    }

    public static String apiToDownLoadDatabaseStatus(boolean isRefresh) throws UnsupportedEncodingException {
        // Uses the download UUID from DownloadDataBaseService, or from RefreshZoneDataBase when
        // isRefresh is true. The session id is spliced into the format string unencoded, so it
        // must not contain '%'. currentZoneData must be set.
        return String.format("%s/devicesync/downloaddatabase/%s/gzip?sessionId="+getCurrentZoneData().getSession(), Configuration.getCurrentZonePrefix(),URLEncoder.encode((!isRefresh) ? DownloadDataBaseService.mDataBaseDownloadUUID : RefreshZoneDataBase.mDataBaseDownloadUUID,"UTF-8"));
    }

    public static void loadFromConfigString(Context ctx,String source) throws Exception{
        if (_initializedByApp)
            return;


    }

    public static String apiToDownLoadDatabase(String uuid) throws UnsupportedEncodingException {
        // Same path as the download-status URL but with no session id.
        return String.format("%s/devicesync/downloaddatabase/%s/gzip", Configuration.getCurrentZonePrefix(),URLEncoder.encode(uuid,"UTF-8"));
    }

    public static String apiToDownLoadSmartItemDBDatabase(String uuid) throws UnsupportedEncodingException {
        // Same shape as apiToDownLoadDatabase with the current session id appended; it needs
        // currentZoneData and the same '%'-free session.
        return String.format("%s/devicesync/downloaddatabase/%s/gzip?sessionId="+getCurrentZoneData().getSession(), Configuration.getCurrentZonePrefix(),URLEncoder.encode(uuid,"UTF-8"));
    }

    /**
     * Builds the API endpoint paths of the current zone
     */
    public static class ApiEndPoints
    {
        /**
         * Maps a case-sensitive resource key to a relative path: with prefix "sample", "Sketch"
         * gives "sample/devicesync/sketch". An unknown key returns null, and a null key throws
         * NullPointerException.
         */
        public static String buildUrl(String whichResource)
        {
            String result = null;
            String baseUrl = Configuration.getCurrentZonePrefix();

            switch (whichResource)
            {
                case "Sketch":

                    result = baseUrl+"/devicesync/sketch";

                    break;

                case "GridView":

                    result = baseUrl+"/devicesync/gridviews";

                    break;

                case "UsersAndCompanies":

                    result = baseUrl+"/devicesync/usersandcompanies";

                    break;
                case "SyncDataBase":

                    result = baseUrl+"/devicesync/database";

                    break;

                case "ProjectEventsAndMembers":

                    result = baseUrl+"/devicesync/projecteventsandmembers";

                    break;

                case "gcmregistration":

                    result = baseUrl + "/gcmregistration";

                    break;

                case "AnyConnect":

                    result = baseUrl + "/devicesync";

                    break;

                case "CompressedDb" :

                    result = baseUrl + "/devicesync/database/compression/gzip";

                    break;

                case "UpdateScripts":

                    // Uses the full zone name instead of the prefix, e.g.
                    // "sample.zone.example/devicesync/databaseschema", and needs currentZoneData.
                    result = String.format("%s/devicesync/databaseschema", Configuration.getCurrentZoneData().getName());

                    break;


                case "databaserequest" :

                    result =  baseUrl + "/devicesync/databaserequest";

                    break;

                case "datasource" :

                    // Appends the session id read from currentZoneData, which must be set.
                    result =  baseUrl + "/devicesync/datasource?sessionId="+getCurrentZoneData().getSession();

                    break;

                case "reinitialize" :

                    result = baseUrl + "/devicesync/initialize";

                    break;

                case "location":
                    result = baseUrl + "/devicelocation";
                    break;

                case "deltadatabaserequest":
                    result = baseUrl + "/devicesync/deltadatabaserequest";
                    break;
                case "dependentfielddata":
                    // Like "datasource", this needs currentZoneData for the session id.
                    result = baseUrl + "/devicesync/download/dependantfielddata/gzip?sessionId="+getCurrentZoneData().getSession();
                    break;

                case "smartitems":
                    result = baseUrl + "/devicesync/smartitems";
                    break;

                case "scaleimage" :

                    // The only case without the zone prefix; the width and height come from the
                    // IQ360 constants.
                    result =  "iqmobile/iq360/ScaleImage?width=" + Constants.IQ360_IMAGE_WIDTH + "&height=" + Constants.IQ360_IMAGE_HEIGHT;

                    break;
                case "deltadependantfielddata":
                    result = baseUrl + "/devicesync/deltadependantfielddata";
                    break;

                case "workplanner" :

                    result = baseUrl + "/devicesync/workplanner";
                    break;

                case "listmanager" :

                    result = baseUrl + "/devicesync/downloaddatabase/listmanager/gzip";
                    break;

                case "rtlstransmission" :

                    result = baseUrl + "/rtlstransmission";
                    break;
                case "sosalert" :

                    result = baseUrl + "/sos";
                    break;
                    // Uses the datasync branch rather than devicesync.
                    case "datasync":
                        result = baseUrl + "/datasync/database";
                    break;

                case "databaserequeststatus" :
                    // Ends with "/" so the caller can append a request id.
                    result = baseUrl + "/devicesync/databaserequeststatus/";
                    break;
                case "downloaddatabase" :
                    result = baseUrl + "/devicesync/downloaddatabase";
                    break;
                case "palettesymbols" :
                    result = baseUrl + "/datasync/json";
                    break;

            }
            return result;
        }

        public static String apiToSyncUsers(int companyId, int pageNumber) {
            // companyId 5 and pageNumber 2 give "sample/users/5/2".
            return String.format("%s/users/%d/%d", Configuration.getCurrentZonePrefix(), companyId, pageNumber);
        }

        public static String apiToSyncOperations() {
            return String.format("%s/operationSync", Configuration.getCurrentZonePrefix());

        }

        public static String apiToGetSmartAppDetails(Long id) {
            // A null id throws NullPointerException from toString.
            return String.format("%s/smartapp/%s", Configuration.getCurrentZonePrefix(),id.toString());
        }

        public static String apiToSyncSmartItemDetails(Long id) {
            return String.format("%s/smartitem/%s", Configuration.getCurrentZonePrefix(),id.toString());
        }

        public static String apiToSyncDependantFieldsData(String entityName) throws UnsupportedEncodingException {
            // The entity name is URL-encoded as UTF-8 before it is placed in the path.
            return String.format("%s/dependentfielddata/getall/%s",Configuration.getCurrentZonePrefix(),URLEncoder.encode(entityName,"UTF-8"));
        }
    }

    /**
     * Path of the log folder in the zone root; it is not created here.
     */
    public static String getAppLogFileDirPath()
    {return String.format("%s%s%s", getCurrentZoneRootDir(), File.separator, "MyAppLoggerDir");}

    /**
     * Returns null when the log folder is missing; otherwise its direct entries, directories
     * included, or null if listing fails.
     */
    public static File[] getLogFile() {

        File logDir = new File(Configuration.getAppLogFileDirPath());

        if (!logDir.exists()) {
            return null;
        }
         File[] files = logDir.listFiles();

        if (files != null) {

            for (int i = 0; i < files.length; i++)

            {

                if (files[i].isDirectory())

                {

                    getLogFile();

                }

            }
        }
        return files;
    }

    /**
     * Deletes depth-first and returns the result of deleting path itself. A path that cannot be
     * listed returns true straight away. A missing path returns false. One undeletable child also
     * makes the final delete fail.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    public static String getCurrentZoneMarkUpImageFolder() {
        // Same folder as getCurrentZoneSymbolMarkupFolder, but this getter creates it.
        String currentZoneSymbolsMarkUpImagesFolderPath = String.format("%s%s", getCurrentZoneCodeDir(), "/iqthumbnail/smartapp/markup");
        File file = new File(currentZoneSymbolsMarkUpImagesFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getMarkUpFilePath(String fileName) {
        return String.format("%s/%s", getCurrentZoneMarkUpImageFolder(), fileName);
    }

    /**
     * Writes only when the server version is 16.6 or newer. The enum's ordinal is stored, so
     * reordering AppInstallState changes the meaning of files already saved. Errors are swallowed.
     */
    public static void updateAppInstallState(Constants.AppInstallState state){
        try {

            if(IQUtils.GetServerVersionAsDouble() >= 16.6) {

                JSONObject json = new JSONObject();

                json.put("State", state.ordinal());

                writeToFile(json.toString(), Configuration.getCurrentZoneAppInstallStateFile());
            }

        }catch (JSONException | IOException e){
            e.getMessage();
        }
    }

    /**
     * A missing file gives the UNKNOWN ordinal. An unreadable, empty or malformed file, or one
     * without "State", gives the INCOMPLETE ordinal.
     */
    public static int getAppInstallState(){

        int installState = Constants.AppInstallState.INSTALL_STATE_UNKNOWN.ordinal();

        try{

            File file = new File(Configuration.getCurrentZoneAppInstallStateFile());

            if(file.exists()) {

                JSONObject json= new JSONObject(readFile(file));

                installState = json.getInt("State");
            }

        }catch (IOException | JSONException e){
            e.getMessage();
            installState = Constants.AppInstallState.INSTALL_STATE_INCOMPLETE.ordinal();
        }

        return installState;
    }

    /**
     * Checking for Runtime permission *
     */
    //For Storage
    private static final int REQUEST_EXTERNAL_STORAGE = 1 ;
    // CAMERA, AUDIO, STORAGE[WRITE, READ], LOCATION[FINE][COARSE]
    private static String[] PERMISSIONS = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    //For Media Access
    private static final int REQUEST_MEDIA_ACCESS = 1002 ;

    /**
     * Requested with code 1002 by verifyMediaPermissions; the result comes back to the activity
     * under that code.
     */
    private static String[] PERMISSIONS_MEDIA = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // External Storage

    private static final int EXTERNAL_STORAGE = 1003;

    /**
     * Requested with code 1003 by verifyExternalstoragePermissions.
     */
    private static String[] PERMISSIONS_EXTERNAL_STORAGE={
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * True above LOLLIPOP_MR1 (API 22), i.e. from API 23, where dangerous permissions are granted
     * at run time.
     */
    public static boolean shouldAskPermission(){

        return(Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP_MR1);

    }
    // API 23 or above
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(IQMobile.appMobile, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only WRITE_EXTERNAL_STORAGE is checked, but the whole PERMISSIONS set is requested with
        // code 1. The outcome arrives in the activity's onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity,PERMISSIONS,REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Returns false right after starting a request, so the caller must wait for the permission
     * result before retrying. Returns true when the permissions are already granted or the API is
     * below 23.
     */
    public static boolean verifyExternalstoragePermissions(Activity activity){

        if(shouldAskPermission()) {
            //API 23 or above
            if(!hasPermissions(IQMobile.appMobile, PERMISSIONS_EXTERNAL_STORAGE)){
                ActivityCompat.requestPermissions(activity, PERMISSIONS_EXTERNAL_STORAGE,EXTERNAL_STORAGE);
                return false;
            }
        }
        // API below 23
        return true;

    }

    /**
     * Same pattern for camera, audio and storage: false means a request is now pending.
     */
    public static boolean verifyMediaPermissions(Activity activity) {
        // Check if we have write permission

        if(shouldAskPermission()) {
            //API 23 or above
            if(!hasPermissions(IQMobile.appMobile, PERMISSIONS_MEDIA)){
                ActivityCompat.requestPermissions(activity,PERMISSIONS_MEDIA,REQUEST_MEDIA_ACCESS);
                return false;
            }
        }
        // API below 23
       return true;
    }
    /**
     * Builds a new User with fixed values each call; nothing is looked up or cached.
     */
    public static User getAdminUserInfo() {

        User user = new User();
        user.setId(139L);
        user.setUniqueId("4509F8B0-33E8-47B8-8E41-A7776F32456A");
        user.setFirstName("System");
        user.setLastName("User");

        return user;
    }
    /**
     * Matches the exact, case-sensitive extension including the dot. ".iq360" maps to IQ_360,
     * ".ifc" to IQ_BIM, and everything else, including ".IFC", "model.ifc" and null, maps to
     * IQ_SKETCH.
     */
    public static int getCanvasType(String file){
        if(file != null) {

            switch (file){
                case ".iq360":
                    return Constants.CanvasType.IQ_360.getValue();

                case ".ifc":
                    return Constants.CanvasType.IQ_BIM.getValue();

                default:
                    return Constants.CanvasType.IQ_SKETCH.getValue();
            }
        }
        return Constants.CanvasType.IQ_SKETCH.getValue();
    }
    /**
     * Returns false at the first permission not granted. A null context or null array skips the
     * check and returns true, as does an empty list.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the album settings twice. A missing "allowCameraSync" key raises JSONException, which,
     * like I/O errors, leaves the result false.
     */
    public static boolean isAlbumCameraSyncEnabled() {
        boolean isCameraSyncEnabled = false;
        try {
            JSONObject jsonObject = ZoneSettings.getAlbumSettings();
            if (jsonObject != null) {
                isCameraSyncEnabled = ZoneSettings.getAlbumSettings().getBoolean("allowCameraSync");
            }
        }
        catch (JSONException e) {}
        catch (IOException e) {}
        return isCameraSyncEnabled;
    }

    /**
     * Changes only zoneID; the zone data, folder, URL and prefix stay as they were.
     */
    public static void setZonId(int id) {
        zoneID = id;
    }

    public static int getZoneId() { return zoneID ; }

    public static void setDatabaseRefreshExecuting(boolean status) { mIsDatabaseRefreshed = status; }

    public static boolean isDatabaseRefreshed() { return mIsDatabaseRefreshed; }

    public static void setAppZoneReInitializationFlag(boolean status) { mIsAppZoneReInitializeServiceStart = status; }

    public static boolean isAppZoneReInitialized() { return mIsAppZoneReInitializeServiceStart; }

    /**
     * Lives in the base directory, so one install log is shared across zones.
     */
    public static String getAppInstallLogFilePath() {
        return String.format("%s%s%s", getBaseDirectory(), File.separator, "AppInstallLog.txt");
    }

    /**
     * Keeps one log per day. Today's and the file's last-modified dates are compared as yyyy-MM-dd
     * in the default time zone; a file last changed on an earlier day is deleted and recreated
     * empty, losing its contents.
     */
    public static void createAppInstallLogFile() {

        String fileName = getAppInstallLogFilePath();

        File file = new File(fileName);

        try {

            if (file.exists()) {

                String currentDateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

                String fileDateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date(file.lastModified()));

                // creating new log file for each day

                if (!currentDateStr.equals(fileDateStr)) {
                    file.delete();
                    file.createNewFile();
                }

            } else {
                file.createNewFile();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when the log file is missing, so createAppInstallLogFile must run first. Each
     * call appends the data plus a line break, and try-with-resources closes the writer.
     */
    public static void writeAppInstallLog(String data) {

        String fileName = getAppInstallLogFilePath();

        File file = new File(fileName);


        if (!file.exists()) {
            return;
        }

        try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, true))) {
            buf.append(data);
            buf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //UserPreferences JSON File


    public static String getCurrentAppZoneSketchUserPreference( ) {
        // Fixed JSON file for sketch user preferences; nothing is created.
        return String.format("%s%s%s.json", getCurrentZoneCodeDir(), "/cache/sketch/", "userpreferences");
    }


    /*set true for express mode*/

    public static void setIsExpressMode(boolean set) {
        isExpressMode  = set;
    }

    public static boolean isForceSyncEnabled() {
        // Read by canPushData, where it lets pushes through despite express mode.
        return forceSyncEnabled;
    }

    public static void setForceSyncEnabled(boolean set) {
        forceSyncEnabled  = set;
    }

    /*Check Express mode*/

    public static boolean isExpressMode () { return isExpressMode; }

    public static boolean isMbTilesDownloaded() {
        // Plain flag read and written from outside; nothing here checks the mbtiles folder.
        return isMbTilesDownloaded;
    }

    public static void setIsMbTilesDownloaded(boolean set) {
        isMbTilesDownloaded = set;
    }

    /* get the current mode of the device*/
    public static int getDeviceMode() {

        // A connection wins: ONLINE is returned whenever the network is up, and EXPRESS is only
        // reported while offline. Callers get an ordinal, so they depend on DeviceMode's constant
        // order.
        if(NetworkUtils.isConnected())
            return Constants.DeviceMode.ONLINE.ordinal();

        else {

            if(isExpressMode())
                return Constants.DeviceMode.EXPRESS.ordinal();

            return Constants.DeviceMode.OFFLINE.ordinal();

        }
    }

    /* Check whether data can be pushed to the server */
    public static boolean canPushData () {
        // Needs a connection, and then either express mode off or force sync on. Connected with
        // express on and force sync off gives false; the same with force sync on gives true.
        return NetworkUtils.isConnected() && (!isExpressMode() || isForceSyncEnabled());
    }

    public static boolean canPullData () {
        // Needs a connection and express mode off; unlike pushing, force sync does not override
        // express mode here.
        return NetworkUtils.isConnected() && !isExpressMode();
    }

    // returns true when the sketch tiles folder of the form does not exist
    public static boolean isCurrentZoneImageTilesFolderExist(String formId)
    {
        String currentZoneImagesFolderPath = String.format("%s%s/%s/", getCurrentZoneRootDir(), "/www/iqthumbnail/sketchtiles/",formId);
        // Uses the same path as getCurrentZoneImageTilesFolder, but only checks for it and never
        // creates it.
        File file = new File(currentZoneImagesFolderPath);
        return file.exists() ? false : true;
    }
    public static int getImageSererResolution() {
        // Defaults to 150; the setter stores any value.
        return imageSererResolution;
    }

    public static void setImageSererResolution(int resolution) {
        imageSererResolution = resolution;
    }


    //Returns the App Flavor name

    public static String getAppFlavorName(Context ctx)
    {
        // The app name string resource, which can differ per build flavor.
        return ctx.getResources().getString(R.string.app_name);
    }


    public static String getCurrentAppStateFilePath(){
        return String.format("%s%s", getCurrentZoneRootDir(),"/appStateFile.txt");
    }

    /**
     * Starts at -1 until setAppReinitializeState stores another value.
     */
    static int mAppReinitializeState = -1;

    public static void setAppReinitializeState(int appReinitializeState) {
        mAppReinitializeState = appReinitializeState;
    }

    public static int getAppReinitializeState() {
        return mAppReinitializeState;
    }

    /**
     * Prefers the external cache directory when storage is mounted and the directory is available.
     * Otherwise it falls back to the internal cache directory.
     */
    public static File getCacheDir(final Context context)
    {
        String externalStorageState = null;
        File fileCacheDir = null;
        try
        {
            externalStorageState = Environment.getExternalStorageState();
        }
        catch (final NullPointerException e)
        {
            Log.e(TAG, "Exception", e);
        }
        if ((externalStorageState != null) && (externalStorageState.equals(Environment.MEDIA_MOUNTED)))
        {
            try
            {
                fileCacheDir = context.getExternalCacheDir();
            }
            catch (final NullPointerException e)
            {
                Log.e(TAG, "Exception", e);
            }
            if (fileCacheDir != null)
                return fileCacheDir;
        }
        return context.getCacheDir();
    }

    /**
     * Creates one folder level under the given directory and adds a ".nomedia" file so the media
     * scanner skips it. Returns null when the folder cannot be created; a failed marker is only
     * logged. An existing folder is returned without adding the marker.
     */
    public static File getDir(File externalCacheDir, String name)
    {
        final File dir = new File(externalCacheDir, name);
        if (!dir.exists())
        {
            if (!dir.mkdir())
            {
                android.util.Log.w(TAG, "Failed to create dir " + name);
                return null;
            }
            try
            {
                new File(dir, ".nomedia").createNewFile();
            }
            catch (IOException e)
            {
                android.util.Log.w(TAG, "Failed to create .nomedia in " + name);
            }
        }
        return dir;
    }

    /**
     * Defaults to 1 and is changed only through setDeltaDBSupportedStatus.
     */
    private static int mDeltaDBSupportedStatus = 1;

    public static int getDeltaDBSupportedStatus() {
        return mDeltaDBSupportedStatus;
    }

    public static void setDeltaDBSupportedStatus(int deltaDBSupportedStatus) {
        mDeltaDBSupportedStatus = deltaDBSupportedStatus;
    }

    // BackUp Path

    public static String getCurrentAppBackUpFolder() { return String.format("%s",getCurrentZoneRootDir()+"_backup"); }

    /**
     * The backup tree sits beside the zone folder, e.g.
     * ".../sample.zone.example_backup/database/appzone.db".
     */
    public static String getCurrentZoneBackUpDatabase() { return String.format("%s%s", getCurrentAppBackUpFolder(), "/database/appzone.db"); }

    public static String getCurrentAppZoneLogsCacheFolderPath() {
        // File.separator followed by "/www" gives a doubled slash in this raw string.
        // getCurrentAppZoneLogsCacheFolder passes it through File, which removes the duplicate.
        return String.format("%s%s%s", getCurrentZoneRootDir(),File.separator,"/www/cache/logs");
    }

    public static String getCurrentAppZoneLogsCacheFolder( ) {
        String currentLogFolderPath = getCurrentAppZoneLogsCacheFolderPath();
        File file = new File(currentLogFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }


    public static String getLiveLinkApiKey() { return liveLinkApiKey; }

    public static String getEditorRTCSecretKey()
    {
        // Read from the shared-preferences file named by the preference_file_key resource, under
        // the key "EditorRTCSecretKey".
        return IQUtils.getDataFromSharedPref(IQMobile.appMobile.getResources().getString(R.string.preference_file_key), "EditorRTCSecretKey");
    }

    public static String getCurrentZoneAppDefinitionsFolderPath() {
        // Created on demand, so the two file-path getters below can rely on the folder existing.
        String folderPath = String.format("%s%s", getCurrentAppZoneCacheFolder(),"/appdefinitions");
        File file = new File(folderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getAllAppsDefinitionsFilePath() {
        return String.format("%s/allappsdata.json",getCurrentZoneAppDefinitionsFolderPath());
    }

    public static String getAppDefinitionFilePath(String fileName) {
        // "app12" gives .../appdefinitions/app12.json.
        return String.format("%s/%s.json",getCurrentZoneAppDefinitionsFolderPath(),fileName);
    }

    /**
     * Follows data.serverconfig in the cached session JSON. It prefers the "CloudStorage" object
     * and falls back to the optional "S3Settings" object, which may be null. Any missing level or
     * parse error returns null.
     */
    public static JSONObject getStorageConfig()
    {
        JSONObject storageConfig = null;
        try {
            // getting session from cache
            String sessionCache = SmartAppStorageService.getAppZoneSession();
            JSONObject sessionJson = new JSONObject(sessionCache);
            JSONObject dataJson = sessionJson.getJSONObject("data");
            JSONObject serverConfig = dataJson.getJSONObject("serverconfig");

            if (serverConfig.has("CloudStorage"))
                storageConfig = serverConfig.getJSONObject("CloudStorage");
            else
                storageConfig = serverConfig.optJSONObject("S3Settings");
        }
        catch (Exception ex) { return null; }
        return storageConfig;
    }

    public static JSONObject getServerConfig()
    {
        JSONObject serverConfig = null;
        try {
            // getting session from cache
            String sessionCache = SmartAppStorageService.getAppZoneSession();
            JSONObject sessionJson = new JSONObject(sessionCache);
            JSONObject dataJson = sessionJson.getJSONObject("data");
            // Missing "data" or "serverconfig", or an unparseable session, makes this return null.
            serverConfig = dataJson.getJSONObject("serverconfig");

        }
        catch (Exception ex) {
            return null;
        }

        return serverConfig;
    }

    public static boolean isCloudStorageSupported() {
        // True when either storage settings object is present in the session.
        JSONObject storageServer = getStorageConfig();
        return storageServer != null;
    }

    /**
     * @return stream dependent operations from the server config
     */
    public static JSONArray getStreamDependentOperations()
    {
        JSONArray streamDependentOperations = null;
        try {
            // getting session from cache
            String sessionCache = SmartAppStorageService.getAppZoneSession();
            JSONObject sessionJson = new JSONObject(sessionCache);
            JSONObject dataJson = sessionJson.getJSONObject("data");
            JSONObject serverConfig = dataJson.getJSONObject("serverconfig");
                // A missing "StreamDependentOperations" array throws inside the try, so the method
                // returns null.
                streamDependentOperations = serverConfig.getJSONArray("StreamDependentOperations");
        }
        catch (Exception ex) {
            return null;
        }
        return streamDependentOperations;
    }

    public static String getBrandValue()
    {
        String brandValue = "coned";
        return brandValue;
    }

    // For OCR Templates
    public static String getCurrentZoneOCRTemplateFolder() {

        // The templatesData folder is created on demand with mkdirs.
        String currentZoneOCRTemplatesFolderPath = String.format("%s%s", getCurrentAppZoneCacheFolder(), "/ocr/templatesData");

        File file = new File(currentZoneOCRTemplatesFolderPath);

        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();

    }

    public static String getCurrentZoneOCRTemplateFile(long templateId) {

        String path=getCurrentZoneOCRTemplateFolder();
        File file = new File(path);

        // The id is used as a bare file name with no extension, e.g. 5 gives
        // .../ocr/templatesData/5.
        return file.getAbsolutePath() + File.separator + templateId;

    }

    // For OCR ImagesData
    public static String getCurrentZoneOCRImageDataFolder() {

        String currentOCRImageDataFolderPath = String.format("%s%s", getCurrentAppZoneCacheFolder(), "/ocr/imagesdata");

        File file = new File(currentOCRImageDataFolderPath);

        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();

    }

    public static String getGalleryFilePath(String fileName) {
        // The public Pictures folder on shared storage: "a.jpg" gives "<external
        // storage>/Pictures/a.jpg". The folder is not created.
        return Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_PICTURES+"/"+fileName;
    }

    public static String getCurrentZoneOCRImageDataFile(String imageName) {

        String path=getCurrentZoneOCRImageDataFolder();
        File file = new File(path);

        // The image name is appended as is to the created imagesdata folder.
        return file.getAbsolutePath() + File.separator + imageName;
    }

    public static boolean isProjectCentralZone() {
        boolean isProjectCentralZone = false;
        try {
            // getting session from cache
            String sessionCache = SmartAppStorageService.getAppZoneSession();
            JSONObject sessionJson = new JSONObject(sessionCache);
            JSONObject dataJson = sessionJson.getJSONObject("data");
            // optBoolean gives false when the key is absent, as does a session that cannot be
            // parsed.
            isProjectCentralZone = dataJson.optBoolean("isProjectCentralZone");
        }
        catch (JSONException | IOException ex) {
            return false;
        }
        return isProjectCentralZone;
    }

    /**
     * Edits the cached session only when its StatusCode is 0. It stores projectInfo under
     * "projectId" and records the current connectivity, then saves the session back.
     * getCurrentProjectInfo parses this value as JSON, so projectInfo must be JSON object text. A
     * null cache saves nothing; a missing StatusCode throws to the caller.
     */
    public static void updateSessionConfig(String projectInfo) throws Exception
    {
        String sessionCache = SmartAppStorageService.getAppZoneSession();
        JSONObject sessionJson = null;
        if (sessionCache != null)
        {
            sessionJson = new JSONObject(sessionCache);

            if (sessionJson.getInt("StatusCode") == 0)
            {
                JSONObject dataJson = sessionJson.getJSONObject("data");
                if (dataJson.has("projectId"))
                {
                    dataJson.remove("projectId");
                    dataJson.put("projectId", projectInfo);
                }
                else
                {
                    dataJson.put("projectId", projectInfo);
                }

                dataJson.put("IsConnected",NetworkUtils.isConnected());
            }
        }

        // A session whose status code is not 0 is saved back unchanged.
        if (sessionJson != null)
        {
            // again storing session into cache
            SmartAppStorageService.saveAppZoneSession(sessionJson.toString());
        }
    }

    /**
     * Parses data.projectId from the cached session as a JSON object. optString returns "" when
     * the key is absent, and parsing "" throws, so a missing project, like any other error, yields
     * null.
     */
    public static JSONObject getCurrentProjectInfo()
    {
        JSONObject projectJson = null;
        try {
            // getting session from cache
            String sessionCache = SmartAppStorageService.getAppZoneSession();
            JSONObject sessionJson = new JSONObject(sessionCache);
            JSONObject dataJson = sessionJson.getJSONObject("data");

            String projectIdStr = dataJson.optString("projectId");
            if (projectIdStr != null)
                projectJson = new JSONObject(projectIdStr);
        }
        catch (Exception ex) {}

        return projectJson;
    }

    public static void setNotifySyncStatus(long notifySyncStatus) {
        Configuration.notifySyncStatus = notifySyncStatus;
    }

    public static long getNotifySyncStatus() {
        return notifySyncStatus;
    }

    /*
    * This method would be used to fetch file path for compressed files
    * depending upon the RequestType and EventType from the service
    * */
    public static String getCompressedTempZipFilePath(IAnyConnectData.RequestType requestType, IAnyConnectData.EventType eventType)
    {
        // MAIN_DB maps to appzone.db.gz for FULL_SYNC and to appzone_delta.db.gz otherwise.
        // SMART_ITEM_DB maps to appzone_smartitems.db.gz and DATA_SET_DB to dataset.db.gz. Any
        // other type keeps the empty name, so the result is the temp folder path followed by a
        // trailing separator.
        String zipFileName = "";
        switch (requestType)
        {
            case MAIN_DB:
                if (eventType == IAnyConnectData.EventType.FULL_SYNC)
                    zipFileName = "appzone.db.gz";
                else
                    zipFileName = "appzone_delta.db.gz";
                break;
            case SMART_ITEM_DB:
                zipFileName = "appzone_smartitems.db.gz";
                break;
            case DATA_SET_DB:
                zipFileName = "dataset.db.gz";
                break;
            default:
                break;
        }
        return String.format("%s%s%s", getCurrentZoneTempFolder(), File.separator, zipFileName);
    }

    public static void setIsKioskMode(boolean status) { isKioskMode = status; }
}
