/*
 * Watches the device's image store through a scheduled job and turns reported photo entries into
 * cached, queued images tagged with where they should be filed. processPhotoContent copies each
 * photo under a fresh UUID and reads the current project from the zone session and the preferred
 * project and album from the album settings. It writes those into the same JSON entries, then
 * sends the whole array to the web view as one FilesModeHandler "File_Create" event. One instance,
 * built on the first getInstance call, holds the context every job call uses.
 */
package com.weltavia.iqmobile;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.FilesModeFoldersRepo;
import com.weltavia.servermodel.Folder;
import com.weltavia.service.Configuration;
import com.weltavia.service.SmartAppStorageService;
import com.weltavia.service.tasks.ZoneSettings;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesModeAlbumsManager {
    private static final String TAG = FilesModeAlbumsManager.class.getSimpleName();
    private static FilesModeAlbumsManager filesModeAlbumsManagerInstance;
    public static String Last_Synced_Time = "lastSyncedTime";
    private Context context;
    /**
     * Fixed job id shared by schedule, cancel and the pending-job check; scheduling again with the
     * same id replaces the pending job rather than adding a second one.
     */
    private int JOB_ID_PHOTOS_CONTENT = 3001;

    private long lastSyncTime;

    private FilesModeAlbumsManager(Context ctx) {
        this.context = ctx;
    }


    /**
     * The first call's context is kept for the life of the process; later calls ignore their
     * argument and return that same instance.
     */
    public static FilesModeAlbumsManager getInstance(Context context) {
        if (filesModeAlbumsManagerInstance == null) {
            filesModeAlbumsManagerInstance = new FilesModeAlbumsManager(context);
        }
        return filesModeAlbumsManagerInstance;
    }

    public void schedulePhotosContentJob() {

        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_PHOTOS_CONTENT, new ComponentName(context, PhotosContentJob.class.getName()));

        // Content-URI triggers exist only from API 24, so older devices get none;
        // FLAG_NOTIFY_FOR_DESCENDANTS makes changes beneath the images URI fire the job too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(PhotosContentJob.MEDIA_URI, 0));
        }
        // The built JobInfo is kept in a static field of PhotosContentJob as well as handed to the
        // scheduler.
        PhotosContentJob.JOB_INFO = builder.build();

        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(PhotosContentJob.JOB_INFO);
    }

    public void canclePhotosContentJob() {
        // getSystemService(Class) needs API 23, so on older devices nothing is cancelled here and
        // isPhotosContentJobScheduled always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.getSystemService(JobScheduler.class).cancel(JOB_ID_PHOTOS_CONTENT);
        }
    }

    public boolean isPhotosContentJobScheduled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
            if (jobs == null) {
                return false;
            }
            for (int i = 0; i < jobs.size(); i++) {
                if (jobs.get(i).getId() == JOB_ID_PHOTOS_CONTENT) {
                    return true;
                }
            }
        }
        return false;
    }

    public void processPhotoContent(JSONArray photoContentInfoArray, long albumSyncTimeStamp) throws JSONException, IOException {
        // The sync time is stored before the loop, so it advances even when the array is empty or
        // a later entry throws.
        ZoneSettings.updateAlbumLastSyncTime(albumSyncTimeStamp);


        if (photoContentInfoArray.length() > 0) {
            for (int i = 0; i < photoContentInfoArray.length(); i++) {
                JSONObject curImageObject = photoContentInfoArray.getJSONObject(i);

                // One random UUID per photo names both the cached file and the entry's new "id",
                // linking the two.
                String imageuuid = UUID.randomUUID().toString();
                saveContentStreamToCache(imageuuid, curImageObject.getString("imageLocation"));

                String zoneSession = SmartAppStorageService.getAppZoneSession();
                // The session is parsed again for each photo; folderId stays -1 when its data has
                // no projectId, whose value is itself a JSON string holding "Id".
                JSONObject sessionObject = new JSONObject(zoneSession);
                long folderId = -1;
                if(sessionObject.getJSONObject("data").has("projectId")) {
                    JSONObject folderIdObject = new JSONObject(sessionObject.getJSONObject("data").getString("projectId"));
                    folderId = Long.parseLong(folderIdObject.getString("Id"));
                }


                JSONObject albumSettingsObject = ZoneSettings.getAlbumSettings();

                // A cameraSyncProject Id of -1 means no preferred project, and only then is an
                // album with the preferred name looked up in the current project.
                long cameraSyncProjectId = Integer.parseInt(new JSONObject(albumSettingsObject.getString("cameraSyncProject")).getString("Id"));
                String cameraSyncAlbumId = new JSONObject(albumSettingsObject.getString("cameraSyncAlbum")).getString("folderUId");
                String cameraSyncAlbumZone = new JSONObject(albumSettingsObject.getString("cameraSyncAlbum")).getString("name");
                Folder folder = null;
                if (cameraSyncProjectId == -1) {
                    folder = new FilesModeFoldersRepo().checkIfAlbumExist(cameraSyncAlbumZone, folderId);
                }

                curImageObject.put("id", imageuuid);
                curImageObject.put("currentProjectId", folderId);
                // Example: Id -1 with a matching album gives exists true, project = current
                // folderId and the found folder's id; Id 7 gives exists true, project 7 and the
                // configured folderUId with no lookup; Id -1 with no match gives exists false,
                // project -1 and the configured folderUId.
                curImageObject.put("preferredAlbumExists", cameraSyncProjectId != -1 || folder != null);
                curImageObject.put("preferredProjectId", (folder != null ? folderId : cameraSyncProjectId));
                curImageObject.put("preferredAlbumId", folder != null ? folder.getFolderUId() : cameraSyncAlbumId);
                curImageObject.put("preferredAlbumName", cameraSyncAlbumZone);

            }
            // All entries, enriched in place, go out in one event; an exception earlier in the
            // loop skips it and leaves the entries already processed modified.
            notifyFileModeHandler(photoContentInfoArray, "File_Create");
        }

    }

    /**
     * When the source file is missing no bitmap is written, yet the copy from the queued path to
     * the zone thumbnail cache is still attempted.
     */
    public void saveContentStreamToCache(String id, String imageLocation) {
        String path = Configuration.getQueuedFilePath(id);
        File inputFileCheck = new File(imageLocation);
        if(inputFileCheck.exists()) {
            IQUtils.saveBitmapFile(BitmapFactory.decodeFile(imageLocation), path);
        }

        IQUtils.copyFile(path, Configuration.getCurrentZoneThumbnailCache(id));
    }

    /**
     * This will notify FileMode Handler.
     */
    private void notifyFileModeHandler(JSONArray data, String type) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("action", "FilesModeHandler");
            eventData.put("type", type);
            eventData.put("message", "none");
            eventData.put("data", data);

            IQMobile.appMobile.callbackWebView(eventData);
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }
    }
}
