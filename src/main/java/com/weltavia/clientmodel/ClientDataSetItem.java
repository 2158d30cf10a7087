/*
 * Holds one synced data-set file's metadata and serializes it to a JSON object for the client.
 * Callers fill it through the setters and then call toJson. The JSON "status" and "isSyncing"
 * values are both derived from progress, so progress decides how the item's sync state is
 * reported.
 */
package com.weltavia.clientmodel;

import com.weltavia.iqmobile.IQUtils;

import org.json.JSONObject;

public class ClientDataSetItem implements IResult {

	private String id;
	private long objectId;
	private String name;
	private String fileName;
	private String folderUniqueId;
	private String smartAppUniqueId;
	private String smartAppInstanceUniqueId;
	private int version;
	/**
	 * Sync timestamp, written to JSON as the raw long, with no date formatting.
	 */
	private long lastSyncedOn;
	private String filesModeFileType;
	/**
	 * Kept as a string and passed through unchanged, so any unit or format comes from whoever
	 * calls setSize.
	 */
	private String size;
	private boolean isSyncing;
	/**
	 * Sync progress, which toJson reads as a percentage: 1 to 99 counts as syncing, and 0 or 100
	 * does not.
	 */
	private int progress;
	private long modifiedOn;
	/**
	 * Only reachable through its getter and setter; toJson does not write it.
	 */
	private String thumbnailUrl;

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public long getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(long modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFolderUniqueId() {
		return folderUniqueId;
	}

	public void setFolderUniqueId(String folderUniqueId) {
		this.folderUniqueId = folderUniqueId;
	}

	public String getSmartAppUniqueId() {
		return smartAppUniqueId;
	}

	public void setSmartAppUniqueId(String smartAppUniqueId) {
		this.smartAppUniqueId = smartAppUniqueId;
	}

	public String getSmartAppInstanceUniqueId() {
		return smartAppInstanceUniqueId;
	}

	public void setSmartAppInstanceUniqueId(String smartAppInstanceUniqueId) {
		this.smartAppInstanceUniqueId = smartAppInstanceUniqueId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getLastSyncedOn() {
		return lastSyncedOn;
	}

	public void setLastSyncedOn(long lastSyncedOn) {
		this.lastSyncedOn = lastSyncedOn;
	}

	public String getFilesModeFileType() {
		return filesModeFileType;
	}

	public void setFilesModeFileType(String filesModeFileType) {
		this.filesModeFileType = filesModeFileType;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public boolean isSyncing() {
		return isSyncing;
	}

	public void setSyncing(boolean isSyncing) {
		this.isSyncing = isSyncing;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	@Override
	public JSONObject toJson() throws Exception {
		JSONObject json = new JSONObject();
		// The status text comes from IQUtils.getProgressStatus applied to the same progress value,
		// so it stays consistent with the "isSyncing" and "progress" keys below.
		json.put("status",IQUtils.getProgressStatus(progress));
		json.put("id", id);
		json.put("objectId", objectId);
		json.put("name", name);
		json.put("fileName", fileName);
		json.put("folderUniqueId", folderUniqueId);
		json.put("smartAppUniqueId", smartAppUniqueId);
		json.put("smartAppInstanceUniqueId", smartAppInstanceUniqueId);
		json.put("version", version);
		json.put("lastSyncedOn", lastSyncedOn);
		json.put("filesModeFileType", filesModeFileType);
		json.put("size", size);
		// Computed from progress instead of read from the isSyncing field, so setSyncing has no
		// effect on the JSON. For example, progress 0 gives false, 50 gives true and 100 gives
		// false.
		json.put("isSyncing", (progress >= 1 && progress < 100));
		json.put("progress", progress);
		json.put("modifiedOn", modifiedOn);
		return json;
	}
}
