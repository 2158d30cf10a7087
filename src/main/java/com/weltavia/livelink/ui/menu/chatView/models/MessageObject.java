/*
 * Carries one chat entry as a mutable bean: text, sender avatar, integer type codes, attachment
 * stream details, and flags for progress bars and uploads. Its time lives in three linked fields:
 * the raw createdOn string; dateTime, which ChatMessage sorts on; and timestamp in epoch
 * milliseconds, which getFormattedTime displays. setCreatedOn fills both derived fields from the
 * string, and setTimestamp rebuilds dateTime from the millis. setDateTime moves only the sort key,
 * so callers should use one of the first two to keep order and shown time in step.
 */
package com.weltavia.livelink.ui.menu.chatView.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MessageObject {
    private String message;
    private String avt_url;
    private String avt_name;
    private int type;

    /**
     * An int code kept apart from type; nothing in this class ties the two together.
     */
    private int NotificationType;
    /**
     * Starts at -1 until setSessionType is called, while the other int fields start at 0.
     */
    private int sessionType = -1;
    private int messageId;

    private String contentQuickView;

    public String getContentQuickView() {
        return contentQuickView;
    }

    public void setContentQuickView(String contentQuickView) {
        this.contentQuickView = contentQuickView;
    }

    private int itemPostion;

    public int getItemPostion() {
        return itemPostion;
    }

    public void setItemPostion(int itemPostion) {
        this.itemPostion = itemPostion;
    }

    /**
     * The progress and upload flags in this class all default to false and are stored
     * independently, with no link between them.
     */
    private boolean isStreamProgressBarVisiable;

    public  boolean isStreamProgressBarVisiable() {
        return  isStreamProgressBarVisiable;
    }

    public void setStreamProgressBarVisibility(boolean isStreamProgressBarVisiable) {
        this.isStreamProgressBarVisiable = isStreamProgressBarVisiable;
    }

    private boolean isSCaptureProBarVis;

    public  boolean isSCaptureProBarVis() {
        return  isSCaptureProBarVis;
    }

    public void setSCaptureProBarVis(boolean isSCaptureProBarVis) {
        this.isSCaptureProBarVis = isSCaptureProBarVis;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAvt_url() {
        return avt_url;
    }

    public void setAvt_url(String avt_url) {
        this.avt_url = avt_url;
    }

    public String getAvt_name() {
        return avt_name;
    }

    public void setAvt_name(String avt_name) {
        this.avt_name = avt_name;
    }

    public int getType() { return type;  }

    public void setType(int type) {
        this.type = type;
    }

    public int getNotificationType() {
        return NotificationType;
    }

    public void setNotificationType(int notificationType) {
        NotificationType = notificationType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getSessionType() {
        return  sessionType;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    /**
     * Keeps the raw string and reads it as UTC with the given SimpleDateFormat pattern, with the
     * English day and month names that the sender writes. An invalid pattern throws
     * IllegalArgumentException, which is not caught here.
     */
    public void setCreatedOn(final String createdOn, String parseValueFormat) {
        // The raw string is stored before parsing, so it is kept even when parsing fails; a
        // ParseException only prints its stack trace and leaves dateTime and timestamp at their
        // earlier values, which are null and 0 on a fresh object.
        this.createdOn = createdOn;

        DateFormat source = new SimpleDateFormat(parseValueFormat, Locale.US);
        source.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // The zone was set to UTC before this call, so the resulting instant, and the epoch
            // milliseconds taken from it, are the same on every device whatever its own zone.
            this.dateTime = source.parse(createdOn);
            // Convert from UTC time to local time
            source.setTimeZone(TimeZone.getDefault());
            source.format(this.dateTime);
            timestamp = dateTime.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private String createdBy;
    private String createdOn;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    private String streamId;

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamExtension() {
        return streamExtension;
    }

    public void setStreamExtension(String streamExtension) {
        this.streamExtension = streamExtension;
    }

    private String streamName;
    private String streamExtension;

    //UI Display Time stamp
    private long timestamp;

    /**
     * Rebuilds dateTime from the same millis so that sorting and the displayed time agree; a
     * timestamp of 0 gives the epoch as the Date.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        dateTime = new Date(timestamp);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * hh is a 12-hour field followed by an AM/PM marker, so 14:05 shows as "02:05 PM". The time is
     * shown in the device's default zone, and an unset timestamp of 0 shows the epoch.
     */
    public String getFormattedTime() {
        return android.text.format.DateFormat.format("hh:mm a", new Date(this.timestamp)).toString();
    }

    /**
     * Null until one of the time setters runs; ChatMessage.compareTo calls compareTo on it, which
     * throws NullPointerException while it is null.
     */
    private Date dateTime; // Used for ordering of data

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * Changes only the sort key: timestamp, and so the text from getFormattedTime, keeps its
     * earlier value.
     */
    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    private String downloadUrl;
    private String thumbnailUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    private boolean isStreamUploadedInProgress;

    public boolean isStreamUploadedInProgress() {
        return isStreamUploadedInProgress;
    }

    public void setStreamUploadedInProgress(boolean streamUploadedInProgress) {
        isStreamUploadedInProgress = streamUploadedInProgress;
    }

    private boolean isFileUploaded;
    public boolean getFileUploadedStatus() {
        return isFileUploaded;
    }

    public void setFileUploadedStatus(boolean fileUploadedStatus) {
        isFileUploaded = fileUploadedStatus;
    }

    private String streamPath;

    public String getStreamPath() {
        return streamPath;
    }

    public void setStreamPath(String streamPath) {
        this.streamPath = streamPath;
    }

    /**
     * The size is kept as text and is not parsed or checked here.
     */
    private  String size;

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
