package com.weltavia.iqmobile;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.media.imageutil.AsyncTask;
import com.weltavia.service.Configuration;
import com.weltavia.service.tasks.ZoneSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs when the media store reports new images while the app is in the background (scheduled by
 * FilesModeAlbumsManager with JOB_INFO) and hands the photos added since the album's last sync to
 * FilesModeAlbumsManager.processPhotoContent, each as {"imageLocation": file path}. Without a last
 * sync time only the photos that triggered the job are taken. A content job fires once, so it is
 * scheduled again while the app stays in the background and camera sync is on.
 */
public class PhotosContentJob extends JobService {
    private static final String TAG = "PhotosContentJob";

    public static final Uri MEDIA_URI = Uri.parse("content://" + MediaStore.AUTHORITY + "/");
    public static JobInfo JOB_INFO;

    @Override
    public boolean onStartJob(final JobParameters params) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                importNewPhotos(params);
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void importNewPhotos(JobParameters params) {
        // The photos are passed on to the running app; without it they wait for the next run.
        if (IQMobile.appMobile == null || !Configuration.isAlbumCameraSyncEnabled()) {
            return;
        }
        try {
            long lastSyncedTime = ZoneSettings.getAlbumSettings().optLong(FilesModeAlbumsManager.Last_Synced_Time, 0);
            long syncTime = System.currentTimeMillis();
            JSONArray photos = queryNewPhotos(params.getTriggeredContentUris(), lastSyncedTime);
            FilesModeAlbumsManager.getInstance(IQMobile.appMobile).processPhotoContent(photos, syncTime);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        if (IQMobile.mIsAppInBackGroung && JOB_INFO != null) {
            ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(JOB_INFO);
        }
    }

    private JSONArray queryNewPhotos(Uri[] triggeredUris, long lastSyncedTime) {
        JSONArray photos = new JSONArray();
        String selection;
        List<String> selectionArgs = new ArrayList<>();
        if (lastSyncedTime > 0) {
            // DATE_ADDED is in seconds.
            selection = MediaStore.Images.Media.DATE_ADDED + " > ?";
            selectionArgs.add(String.valueOf(lastSyncedTime / 1000));
        } else {
            if (triggeredUris != null) {
                // A single new image is reported as .../images/media/<id>.
                for (Uri uri : triggeredUris) {
                    List<String> segments = uri.getPathSegments();
                    int count = segments.size();
                    if (count >= 3 && "images".equals(segments.get(count - 3)) && "media".equals(segments.get(count - 2))
                            && TextUtils.isDigitsOnly(segments.get(count - 1))) {
                        selectionArgs.add(segments.get(count - 1));
                    }
                }
            }
            if (selectionArgs.isEmpty()) {
                return photos;
            }
            selection = MediaStore.Images.Media._ID + " IN (" + TextUtils.join(",", Collections.nCopies(selectionArgs.size(), "?")) + ")";
        }
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs.toArray(new String[0]),
                MediaStore.Images.Media.DATE_ADDED + " ASC");
        if (cursor == null) {
            return photos;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) {
                    photos.put(new JSONObject().put("imageLocation", path));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        } finally {
            cursor.close();
        }
        return photos;
    }
}
