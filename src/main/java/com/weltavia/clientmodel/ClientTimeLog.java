/*
 * Holds one time log's fields as set by the caller and writes them to JSON, nesting the four
 * coordinate strings into a location object. Times, created and modified dates and coordinates are
 * strings passed through unchanged, while duration is a long and status an int, both written as
 * numbers. createdFor is an already-built JSONObject placed under its own key.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A time log of a smart item. toJson uses the keys of the time log JSON that TimeLogRepo and
 * SaveStartTimeLog read ("itemUniqueId", "startTime", "endTime", "duration", "source", "status",
 * "notes", and "location" with "start"/"end" points of "lat" and "lng"). The times are UTC date
 * strings.
 */
public class ClientTimeLog implements IResult {
    private long id;
    private String uniqueId;
    private long userId;
    private String itemUniqueId;
    private String source;
    private String startTime;
    private String endTime;
    /**
     * 0 until set; toJson does not derive it from startTime and endTime.
     */
    private long duration;
    /**
     * Written as the int it holds, with no mapping to names.
     */
    private int status;
    private String notes;
    private String companyName;
    private String createdBy;
    private String createdDate;
    private String modifiedDate;
    /**
     * A null createdFor drops the "createdFor" key, as org.json removes null values.
     */
    private JSONObject createdFor;
    /**
     * The coordinates are kept as strings, so they come out as JSON strings, not numbers, and a
     * reader needing numbers must parse them.
     */
    private String startLatitude;
    private String startLongitude;
    private String endLatitude;
    private String endLongitude;

    public void setId(long id) {
        this.id = id;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setItemUniqueId(String itemUniqueId) {
        this.itemUniqueId = itemUniqueId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setCreatedFor(JSONObject createdFor) {
        this.createdFor = createdFor;
    }

    public void setStartLatitude(String startLatitude) {
        this.startLatitude = startLatitude;
    }

    public void setStartLongitude(String startLongitude) {
        this.startLongitude = startLongitude;
    }

    public void setEndLatitude(String endLatitude) {
        this.endLatitude = endLatitude;
    }

    public void setEndLongitude(String endLongitude) {
        this.endLongitude = endLongitude;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("userId", userId);
        jsonObject.put("itemUniqueId", itemUniqueId);
        jsonObject.put("source", source);
        jsonObject.put("startTime", startTime);
        jsonObject.put("endTime", endTime);
        jsonObject.put("duration", duration);
        jsonObject.put("status", status);
        jsonObject.put("notes", notes);
        jsonObject.put("companyName", companyName);
        jsonObject.put("createdBy", createdBy);
        jsonObject.put("createdDate", createdDate);
        jsonObject.put("modifiedDate", modifiedDate);
        jsonObject.put("createdFor", createdFor);
        // location is always built, even with no coordinates set. With start lat "12.5" and lng
        // "-3.1" and no end point, the output is {"start":{"lat":"12.5","lng":"-3.1"},"end":{}},
        // because the null end values are dropped.
        JSONObject location = new JSONObject();
        // Chaining works because org.json's put returns the same JSONObject it was called on.
        location.put("start", new JSONObject().put("lat", startLatitude).put("lng", startLongitude));
        location.put("end", new JSONObject().put("lat", endLatitude).put("lng", endLongitude));
        jsonObject.put("location", location);
        return jsonObject;
    }
}
