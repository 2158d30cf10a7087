/*
 * Tracks one data set's sync state and serializes a summary for the client. toJson derives
 * "status" through IQUtils.getProgressStatus and "isSyncing" from progress, so the stored
 * isSyncing field never reaches the output.
 */
package com.weltavia.clientmodel;

import com.weltavia.iqmobile.IQUtils;

import org.json.JSONObject;

public class ClientDataSet  implements IResult{

    private String id;
    private String name;
    private long fileSize;

    private long lastRequestedOn;
    private long lastSyncedOn;
    private long lastUpdatedOn;

    private long lastCheckedOn;

    /**
     * Kept apart from progress; toJson does not read it and reports syncing from progress instead.
     */
    private boolean isSyncing;

    private boolean isSubset;
    private String responseType;
    private String groupName;
    /**
     * Progress value that drives both the status text and the syncing flag in toJson.
     */
    private int progress;

    public long getLastCheckedOn() {
        return lastCheckedOn;
    }

    public void setLastCheckedOn(long lastCheckedOn) {
        this.lastCheckedOn = lastCheckedOn;
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    public void setSyncing(boolean syncing) {
        isSyncing = syncing;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getLastRequestedOn() {
        return lastRequestedOn;
    }

    public void setLastRequestedOn(long lastRequestedOn) {
        this.lastRequestedOn = lastRequestedOn;
    }

    public long getLastSyncedOn() {
        return lastSyncedOn;
    }

    public void setLastSyncedOn(long lastSyncedOn) {
        this.lastSyncedOn = lastSyncedOn;
    }

    public long getLastUpdatedOn() {
        return lastUpdatedOn;
    }

    public void setLastUpdatedOn(long lastUpdatedOn) {
        this.lastUpdatedOn = lastUpdatedOn;
    }

    public boolean isSubset() {
        return isSubset;
    }

    public void setSubset(boolean subset) {
        isSubset = subset;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * lastUpdatedOn and isSubset are stored but left out of the output; null String fields are
     * omitted because org.json drops null values.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("status", IQUtils.getProgressStatus(progress));
        jo.put("id", id);
        jo.put("name", name);
        jo.put("groupName", groupName);
        jo.put("lastSyncedOn", lastSyncedOn);
        jo.put("lastCheckedOn", lastRequestedOn);
        // fileSize goes out under the key "size".
        jo.put("size", fileSize);
        // True only for progress from 1 to 99: progress 0 gives false, 45 gives true and 100 gives
        // false, so both not started and finished read as not syncing.
        jo.put("isSyncing", (progress >=1 && progress < 100));
        jo.put("progress", progress);
        jo.put("responseType", responseType);
        return jo;
    }
}
