/*
 * Works on the app's media directory: lists its files newest first, turns them into gallery items,
 * counts and deletes them, and prepares them for upload as JSON. buildMediaFilesJson is the upload
 * step. Outside fileModelOnly mode it moves each file to a queued location under a new UUID,
 * copies it into the current zone's streams folder, reads the EXIF date and position from the copy
 * and moves its thumbnail into the zone cache. A static list collects items parsed from 360-device
 * JSON until resetGalleryItemsList replaces it.
 */
package com.weltavia.media;

import android.content.Context;
import android.net.Uri;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iq3dviewer.iq360.IQ360Process;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import android.media.ExifInterface;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalMediaFileHelper {

    public static final String TAG = LocalMediaFileHelper.class.getSimpleName();

    public LocalMediaFileHelper() {
    }

    /**
     * Shared by every caller in the process: add360GalleryItem appends to it, and only
     * resetGalleryItemsList empties it, by swapping in a new list.
     */
    private static List<GalleryItem> galleryItemList = new ArrayList<GalleryItem>();

    /**
     * Builds one unselected item for each regular file from getAllFiles, keeping that newest-first
     * order.
     */
    public ArrayList<GalleryItem> fetchItems() {
        ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
        Log.d(TAG, "LocalMediaFileHelper.fetchItems()");
        try {
            List<String> mediaFiles = getAllFiles();

            if (mediaFiles != null) {
                for (int i = 0; i < mediaFiles.size(); i++) {
                    String mediaFilePath = mediaFiles.get(i);
                    File imgFile = new File(mediaFilePath);
                    if (imgFile.exists() && !imgFile.isDirectory()) {
                        GalleryItem item = new GalleryItem();
                        // The id is the lowercased path, so two paths that differ only in letter
                        // case get the same id.
                        item.setId(mediaFilePath.toLowerCase());
                        item.setCaption(mediaFilePath);
                        final String imageFileUrl = Uri.fromFile(imgFile).toString();
                        item.setUrl(imageFileUrl);
                        item.setMediaType(ACMediaType.PHOTO);
                        item.setSelected(false);
                        // The item is added before its type is refined; the list holds the same
                        // object, so the setters below still take effect.
                        items.add(item);

                        // Audio items get no thumbnail path, so getThumbnailUrl returns the file
                        // URL for them. Video and every other file get a temporary thumbnail path
                        // from IQUtils.
                        if(IQUtils.IsAudio(mediaFilePath)) {
                            item.setMediaType(ACMediaType.AUDIO);
                        } else if(IQUtils.IsVideo(mediaFilePath)) {
                            item.setMediaType(ACMediaType.VIDEO);
                            String tmpVideoThumbnailLocalFilePath = IQUtils.getTemporaryVideoThumbnailPath(imgFile.getAbsolutePath());
                            item.setThumbnailUrl(tmpVideoThumbnailLocalFilePath);
                        } else {
                            String tmpImgLocalFilePath = IQUtils.getTemporaryImageThumbnailPath(imgFile.getAbsolutePath());
                            item.setThumbnailUrl(tmpImgLocalFilePath);
                            item.setMediaType(ACMediaType.PHOTO);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the items gathered so far are returned, so an error yields
            // a partial or empty list instead of an exception.
            Log.e(TAG, "Failed to fetch items", e);
        }
        return items;
    }

    /**
     * Counts regular files in the media directory; a missing or unreadable directory counts as
     * zero.
     */
    public static int getMediaFilesCount() {
        return LocalMediaFileHelper.getAllFiles().size();
    }

    /**
     * With fileModelOnly true, each entry holds only the file's absolute path and files stay in
     * place. Otherwise each file is renamed away from the media directory and described by id,
     * itemId and name, plus EXIF fields for images and videos. delFlag also saves images and
     * videos to the device gallery first.
     */
    public static JSONArray buildMediaFilesJson(final Context context, boolean fileModelOnly, boolean delFlag) throws IOException, JSONException {
        List<String> mediaFiles = new ArrayList<String>();
        String cacheDir = IQUtils.getMediaDirectory();
        File folder = new File(cacheDir);
        File[] allfiles = folder.listFiles();

        JSONObject currentItemJson = new JSONObject();
        JSONArray mediaItemsJson = new JSONArray();

        if (allfiles != null) {
            for (File mediaFile : allfiles) {
                if (!mediaFile.isDirectory()) {

                    final String localFilePath = mediaFile.getName();
                    String tmpLocalFilePath = null;
                    String queuedItemType = null;


                    // Each file gets a new object, so keys from one file never carry over into the
                    // next entry.
                    currentItemJson = new JSONObject();

                    if(fileModelOnly)
                    {
                        currentItemJson.put("filePath", mediaFile.getAbsolutePath());
                    }
                    else {

                        //generate uuid and set as file name
                        String uuidString = java.util.UUID.randomUUID().toString();
                        // One UUID names the queued file, the zone copy, the thumbnail and the
                        // JSON id, which ties all four together.
                        String queuedFilePath = Configuration.getQueuedFilePath(uuidString);
                        File queuedFile = new File(queuedFilePath);

                        // Audio is tested first, then video; any file that is neither is treated
                        // as an image.
                        if (IQUtils.IsAudio(localFilePath)) {
                            localFilePath.replace(IQUtils.MEDIA_AUDIO_EXTN, "");
                            queuedItemType = IQUtils.MEDIA_AUDIO_EXTN;
                        } else if (IQUtils.IsVideo(localFilePath)) {
                            String tmpVideoLocalFilePath = IQUtils.getTemporaryVideoThumbnailPath(mediaFile.getAbsolutePath());
                            if(tmpVideoLocalFilePath != null)
                                tmpLocalFilePath = tmpVideoLocalFilePath;
                            queuedItemType = IQUtils.MEDIA_VIDEO_EXTN;
                            currentItemJson.put("filesModeFileType","Video");
                            currentItemJson.put("duration", IQUtils.getVideoFileDuration(mediaFile, context));
                        } else {
                            String tmpImgLocalFilePath = IQUtils.getTemporaryImageThumbnailPath(mediaFile.getAbsolutePath());
                            if(tmpImgLocalFilePath != null)
                                tmpLocalFilePath = tmpImgLocalFilePath;
                            queuedItemType = IQUtils.MEDIA_IMAGE_EXTN;
                        }

                        // Saving to the gallery happens before the rename because it reads the
                        // file at its original path.
                        if(delFlag)
                        {
                            if(queuedItemType.equalsIgnoreCase(IQUtils.MEDIA_IMAGE_EXTN))
                                IQUtils.saveBitmapToPhotoAlbum(IQUtils.getBitmap(mediaFile.getAbsolutePath()) , mediaFile.getName(), context, new File(mediaFile.getAbsolutePath()));
                            else if(queuedItemType.equalsIgnoreCase(IQUtils.MEDIA_VIDEO_EXTN))
                                IQUtils.saveVideoToDeviceGallery(context, mediaFile);
                        }

                        // Once the rename succeeds, the file is no longer in the media directory,
                        // so it drops out of getAllFiles and the counts.
                        mediaFile.renameTo(queuedFile);

                        String fileToCopyTo = String.format("%s/%s", Configuration.getCurrentZoneSmartItemStreamsFolder(), uuidString);

                        // The copy is made from the queued path, which is the file's location
                        // after the rename.
                        IQUtils.copyFile(queuedFilePath, fileToCopyTo);

                        //EXIF: read date/time and location
                        if(queuedItemType.equalsIgnoreCase(IQUtils.MEDIA_IMAGE_EXTN) || queuedItemType.equalsIgnoreCase(IQUtils.MEDIA_VIDEO_EXTN)) {
                            ExifHelper exif = new ExifHelper();
                            exif.createInFile(fileToCopyTo);
                            exif.readExifData();
                            ExifInterface exifData = new ExifInterface(fileToCopyTo);

                            String dateTimeFromEXIF = exifData.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);

                            if (dateTimeFromEXIF != null) {
                                // EXIF stores dates as "yyyy:MM:dd HH:mm:ss", and this rewrites
                                // them as "MM/dd/yyyy HH:mm:ss". deviceDateTime tells the receiver
                                // whether the time came from the file (false) or from the device
                                // clock at upload time (true).
                                dateTimeFromEXIF = IQUtils.changeDateFormate(dateTimeFromEXIF, "yyyy:MM:dd HH:mm:ss", "MM/dd/yyyy HH:mm:ss");
                                currentItemJson.put("exifDateTime", dateTimeFromEXIF);
                                currentItemJson.put("deviceDateTime", false);
                            } else {
                                dateTimeFromEXIF = IQUtils.getCurrentDateTime("MM/dd/yyyy HH:mm:ss");
                                currentItemJson.put("exifDateTime", dateTimeFromEXIF);
                                currentItemJson.put("deviceDateTime", true);
                            }

                            float[] latLong = new float[2];
                            // getLatLong fills latLong and returns false when the file has no
                            // position data; lat and lng are then JSON null.
                            boolean hasLatLong = exifData.getLatLong(latLong);
                            currentItemJson.put("lat", hasLatLong ? latLong[0] : JSONObject.NULL);
                            currentItemJson.put("lng", hasLatLong ? latLong[1] : JSONObject.NULL);
                        }

                        // Only an existing thumbnail is moved, into the zone thumbnail cache under
                        // the same UUID.
                        if(tmpLocalFilePath != null) {
                            File tmpFile = new File(tmpLocalFilePath);
                            if(tmpFile.exists()) {
                                String thumbnailFilePath = Configuration.getCurrentZoneThumbnailCache(uuidString);
                                File queuedThumbnailFile = new File(thumbnailFilePath);
                                tmpFile.renameTo(queuedThumbnailFile);
                            }
                        }

                        currentItemJson.put("id", uuidString);
                        currentItemJson.put("itemId", uuidString);
                        // The name is the UUID followed by the type extension chosen above, for
                        // example IQUtils.MEDIA_VIDEO_EXTN for a video.
                        currentItemJson.put("name", uuidString + queuedItemType);
                    }

                    mediaItemsJson.put(currentItemJson);
                }
            }
        }

        return mediaItemsJson;
    }

    /**
     * Returns absolute paths of the regular files in the media directory. The list is empty when
     * the directory is missing or unreadable, because listFiles then returns null.
     */
    public static List<String> getAllFiles() {
        List<String> mediaFiles = new ArrayList<String>();

        String cacheDir = IQUtils.getMediaDirectory();

        File folder = new File(cacheDir);
        File[] allFiles = folder.listFiles();

        if (allFiles != null) {
            //sort by last modified ascending; each file is inserted at the front, so the newest comes first
            Arrays.sort(allFiles, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });

            for (File mediaFile : allFiles) {
                if (!mediaFile.isDirectory()) {
                    mediaFiles.add(0,mediaFile.getAbsolutePath());
                }
            }
        }

        return mediaFiles;
    }

    /**
     * Deletes the item's media file and its thumbnail, each only if it exists. The thumbnail
     * string is used directly as a file path, while the media URL is first converted from a file
     * URI.
     */
    public static void deleteItem(GalleryItem item) {

        File thumbnailFile = new File(item.getThumbnailUrl());

        File queuedFile = new File(item.getAbsoluteFilePath());

        if (queuedFile.exists())
            queuedFile.delete();

        if(thumbnailFile.exists())
            thumbnailFile.delete();
    }

    /**
     * Reads results.entries and appends one unselected item per entry to the static list, each
     * with a new random UUID. A JSON error stops the loop, keeps the entries already added and is
     * only logged.
     */
    public static void add360GalleryItem(JSONObject itemDetailsJson, ACMediaType mediaType) {
        try {
            JSONArray jsonArray = itemDetailsJson.getJSONObject("results").getJSONArray("entries");

            for (int iterator = 0; iterator < jsonArray.length(); iterator++) {
                JSONObject itemJson = jsonArray.getJSONObject(iterator);
                GalleryItem item = new GalleryItem();
                String id = java.util.UUID.randomUUID().toString();

                item.setId(id);
                item.setUrl(itemJson.getString("fileUrl"));
                item.setThumbnailUrl(itemJson.getString("thumbnail"));
                if(itemJson.has("_recordTime"))
                    item.setDuration(itemJson.getInt("_recordTime"));
                if(itemJson.has("name"))
                    item.setName(itemJson.getString("name"));
                item.setFileSize(itemJson.getLong("size"));
                item.setMediaType(mediaType);

                if (itemJson.has("dateTimeZone"))
                    item.setDateTime(itemJson.getString("dateTimeZone"));
                galleryItemList.add(item);
            }
        }
        catch(JSONException je) {
            Log.d(TAG, je.getMessage());
        }
    }

    public static void resetGalleryItemsList() {
        galleryItemList = new ArrayList<GalleryItem>();
    }

    /**
     * Returns the size of get360FilesInfo on the IQ360Process instance obtained for the app
     * object.
     */
    public static  int getGetExtrnalDeviceGalleyCount()
    {
        IQ360Process iq360Process = IQ360Process.getInstance(IQMobile.appMobile);
        return iq360Process.get360FilesInfo().size();
    }
}
