/*
 * Records where and when a user was last seen: the user's numeric and global ids, the type and id
 * of the device that saw them, a last-seen value, and a location id and name. Setters fill the
 * fields one at a time. toJson copies each field into a JSONObject under a key equal to the field
 * name.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class UserRTLSDetails implements IResult {
	private long userId;
	private String userGlobalId;
	/**
	 * Stored and serialized as a plain int, with no mapping of its values here.
	 */
	private int lastSeenDeviceType;
	private String lastSeenDeviceId;
	/**
	 * Kept as a long and written out as a number; nothing here converts or checks it.
	 */
	private long lastSeen;
	private String lastSeenLocationId;
	private String lastSeenLocationName;
	
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserGlobalId() {
		return userGlobalId;
	}
	public void setUserGlobalId(String userGlobalId) {
		this.userGlobalId = userGlobalId;
	}
	
	public int getLastSeenDeviceType() {
		return lastSeenDeviceType;
	}
	public void setLastSeenDeviceType(int lastSeenDeviceType) {
		this.lastSeenDeviceType = lastSeenDeviceType;
	}
	
	public String getLastSeenDeviceId() {
		return lastSeenDeviceId;
	}
	public void setLastSeenDeviceId(String lastSeenDeviceId) {
		this.lastSeenDeviceId = lastSeenDeviceId;
	}
	
	public long getLastSeen() {
		return lastSeen;
	}
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	public String getLastSeenLocationId() {
		return lastSeenLocationId;
	}
	public void setLastSeenLocationId(String lastSeenLocationId) {
		this.lastSeenLocationId = lastSeenLocationId;
	}

	public String getLastSeenLocationName() {
		return lastSeenLocationName;
	}
	public void setLastSeenLocationName(String lastSeenLocationName) {
		this.lastSeenLocationName = lastSeenLocationName;
	}

	/**
	 * The primitive fields are always present in the output and are 0 if never set. A null String
	 * field is dropped, because JSONObject.put with a null value removes the key. For example, an
	 * unset location name produces no "lastSeenLocationName" key at all.
	 */
	@Override
	public JSONObject toJson() throws Exception {
		JSONObject j = new JSONObject();
        j.put("userId",this.userId);
        j.put("userGlobalId",this.userGlobalId);
        j.put("lastSeenDeviceType",this.lastSeenDeviceType);
        j.put("lastSeenDeviceId",this.lastSeenDeviceId);
        j.put("lastSeen",this.lastSeen);
        j.put("lastSeenLocationId",this.lastSeenLocationId);
        j.put("lastSeenLocationName",this.lastSeenLocationName);
		return j;
	}
}
