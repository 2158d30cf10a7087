/*
 * Data holder for one gallery entry: ids, URLs, caption, name, selection flag, media type, and
 * size, duration and date strings ready for display. The size and duration setters turn raw
 * numbers into display text when called, so the getters return stored strings. Items are built
 * field by field by callers, or from a JSON object through getGalleryItem, which needs fileUrl,
 * thumbnail and size keys and fills the other fields only when present.
 */
package com.weltavia.media;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryItem {
    private static final String TAG = "GalleryItem";
    private String dateTime;

    private String mId;
    private String mUrl;
    private String mCaption;
    private String fileSize;
    private String duration;

    private ACMediaType mediaType;
    private String mThumbnailUrl;

    private String name;
    private boolean isSelected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }


    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String mCaption) {
        this.mCaption = mCaption;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String toString()
     {
         return mCaption;
     }

     public ACMediaType getMediaType() {
         return mediaType;
     }

     public void setMediaType(ACMediaType mediaType) {
         this.mediaType = mediaType;
     }

     /**
      * Falls back to the main URL when no thumbnail was set, so an item without a thumbnail shows
      * the media itself.
      */
     public String getThumbnailUrl() {
         if(mThumbnailUrl==null)
             return mUrl;
         else return mThumbnailUrl;
     }

     public void setThumbnailUrl(String mThumbnailUrl) {
         this.mThumbnailUrl = mThumbnailUrl;
     }

    public String getFileSize(Constants.Source source) { return fileSize; }

    public void setFileSize(long fileSize) {
        // Integer division truncates: 5,000,000 bytes gives 4882 KiB and then 4, stored as "4 MB";
        // anything under 1 MiB reads "0 MB".
        long fSizeMb = fileSize / 1024 / 1024;

        this.fileSize = String.format("%d", fSizeMb) + " MB";
    }

    public String getDuration() { return duration; }

    public void setDuration(int videoDuration) {
        // Treats the value as seconds in mm:ss form with no hour field: 125 gives "02:05", 3700
        // gives "61:40", and 0 gives an empty string.
        if (videoDuration!= 0)
            this.duration = String.format("%02d:%02d", videoDuration / 60,  videoDuration % 60);
        else
            this.duration = "";
    }

    public String getDateTime(Constants.MediaType mediaType, Constants.Source source) {

        // For EXTERNAL, a stored value shaped like "YYYY:MM:DD hh:mm:ss" is split at the space and
        // the colons and returned as "MM/DD". Other sources get the stored string unchanged.
        if (source == Constants.Source.EXTERNAL) {
            String[] dateTimeParams = dateTime.split(" ");
            String[] dateParams = dateTimeParams[0].split(":", 3);
            String dateBuf = dateParams[1] + "/" + dateParams[2];
            return dateBuf;
        }

        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getAbsoluteFilePath()
    {
        // Parses the URL as a URI and converts it to a local path; a malformed URL is logged and
        // the method returns null.
        String absFilePath = null;
        try {
            absFilePath = new File(new URI(mUrl)).getAbsolutePath();
        }
        catch (URISyntaxException ex)
        {
            Log.e(TAG, "URISyntaxException", ex);
        }
         return absFilePath;
    }

    /**
     * A missing "fileUrl", "thumbnail" or "size" makes getString or getLong throw JSONException to
     * the caller. A missing "id" is replaced by a random UUID, and only CAMERA sources start out
     * selected.
     */
    public static GalleryItem getGalleryItem(JSONObject itemDetailsJson, ACMediaType mediaType, Constants.MediaSource source) throws JSONException
    {
        GalleryItem mItem = new GalleryItem();
        String id = itemDetailsJson.has("id") ? itemDetailsJson.getString("id") : java.util.UUID.randomUUID().toString();

        mItem.setId(id);
        mItem.setUrl(itemDetailsJson.getString("fileUrl"));
        mItem.setThumbnailUrl(itemDetailsJson.getString("thumbnail"));
        if(itemDetailsJson.has("_recordTime"))
            mItem.setDuration(itemDetailsJson.getInt("_recordTime"));
        if(itemDetailsJson.has("name"))
            mItem.setName(itemDetailsJson.getString("name"));
        mItem.setFileSize(itemDetailsJson.getLong("size"));
        mItem.setMediaType(mediaType);

        if (itemDetailsJson.has("dateTimeZone"))
            mItem.setDateTime(itemDetailsJson.getString("dateTimeZone"));

        if (source == Constants.MediaSource.CAMERA)
            mItem.setSelected(true);
        else
            mItem.setSelected(false);

        return mItem;
    }
}
