/*
 * Holds the data for one work activity as a mutable bean with no validation, parsing or derived
 * values: each private field is reached only through a plain getter and setter. Scalar values
 * (ids, names, flags, counters, date strings) sit beside org.json JSONObject and JSONArray values
 * and the two nested holder types, LocationTags and LocationInfo, which follow the same pattern.
 * Nothing requires an order of calls. Unset object fields read as null, numbers as zero and flags
 * as false. Getters and setters pass references straight through, so JSON values and the tag list
 * are shared with whoever supplied or reads them.
 */
package com.weltavia.servermodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkActivity {
    /**
     * Returns the stored value unchanged; it reads 0.0 until setDistance is called.
     */
    public double getDistance() {
        return distance;
    }

    /**
     * Any double is accepted, including negative values or NaN; no unit or range is checked.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    private double distance;
    /**
     * Identifier and text fields are kept exactly as given; null is allowed and no format or
     * uniqueness is checked here.
     */
    private String itemUniqueId;
    private String smartAppUniqueId;
    private String itemName;
    private String description;
    public String getItemUniqueId() {
        return itemUniqueId;
    }

    public void setItemUniqueId(String itemUniqueId) {
        this.itemUniqueId = itemUniqueId;
    }

    public String getSmartAppUniqueId() {
        return smartAppUniqueId;
    }

    public void setSmartAppUniqueId(String smartAppUniqueId) {
        this.smartAppUniqueId = smartAppUniqueId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The numeric ids are primitives, so an activity that was never given one reads 0 rather than
     * null, and a reader cannot tell an unset id from a real 0.
     */
    private long activityId;
    private String activityName;
    private String thumbnailUrl;
    private String createdOn;
    private long smartAppId;
    private long itemId;
    /**
     * The four start/finish flags are independent booleans; nothing ties the show flags to the
     * disabled flags, so any combination of the four can be stored.
     */
    private boolean showStart;
    private boolean showFinish;
    private boolean isStartDisabled;
    private boolean isFinishDisabled;
    private boolean requireComplete;
    /**
     * showTime and type are plain ints with no checked range; their meaning is left to the code
     * that reads them.
     */
    private int showTime;
    private int type;
    /**
     * The tag list starts as an empty ArrayList, so getLocationTagsData returns a non-null list on
     * a new object; only setLocationTagsData(null) makes it null.
     */
    private ArrayList<LocationTags> locationTagsData = new ArrayList<>();
    /**
     * Start and end dates are held as Strings and never parsed here, so no format check or
     * start-before-end comparison happens.
     */
    public String getEndDate() {
        return endDate;
    }
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    public String getStartDate() {
        return startDate;
    }
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    private String startDate;
    private String endDate;
    private long teamid;
    private String customiconcharacters;
    private String customiconcolor;
    /**
     * Two flags per declaration; each defaults to false and has its own getter/setter pair.
     */
    private boolean isScheduled,hasPermits;
    private boolean isWorkActive,isWorkComplete;
    /**
     * The workflow content is kept as raw text, not a parsed object; parsing it and handling
     * malformed content happen wherever it is read.
     */
    private String wfJSON;
    /**
     * Plain int with no range check; it reads 0 until set.
     */
    private int safetyAuthRequestDuration;

    /**
     * Null until set; the array is held by reference, so edits made through getMultiDay show up in
     * this object as well.
     */
    private JSONArray multiDay;
    private String locationMDData;

    /**
     * Free-form text stored as given, with no parsing here.
     */
    private String metaData;

    public JSONArray getsTACategories() {
        return sTACategories;
    }

    public void setsTACategories(JSONArray sTACategories) {
        this.sTACategories = sTACategories;
    }

    /**
     * Held by reference like the other JSON fields, so callers reading and writing the same array
     * see each other's changes.
     */
    private JSONArray sTACategories;

    public int getSafetyAuthRequestDuration() {
        return safetyAuthRequestDuration;
    }

    public void setSafetyAuthRequestDuration(int safetyAuthRequestDuration) {
        this.safetyAuthRequestDuration = safetyAuthRequestDuration;
    }

    /**
     * Three flags declared together, each defaulting to false; requiresInspection is read and
     * written through isRequiresInspection and setRequiresInspection.
     */
    private boolean isSTAAcknowledged,isShowSTAReview,requiresInspection;

    public JSONObject getsTAAcknowledgeData() {
        return sTAAcknowledgeData;
    }

    public void setsTAAcknowledgeData(JSONObject sTAAcknowledgeData) {
        this.sTAAcknowledgeData = sTAAcknowledgeData;
    }

    /**
     * Stored by reference and null until set; nothing checks its keys or shape.
     */
    private JSONObject sTAAcknowledgeData;

    public String getMetaData() {
        return metaData;
    }

    public boolean isRequiresInspection() {
        return requiresInspection;
    }

    public void setRequiresInspection(boolean requiresInspection) {
        this.requiresInspection = requiresInspection;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public boolean isSTAAcknowledged() {
        return isSTAAcknowledged;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this. qualifier;
     * renaming the parameter to isSTAAcknowledged would make the line assign the parameter to
     * itself and leave the field unchanged.
     */
    public void setSTAAcknowledged(boolean STAAcknowledged) {
        isSTAAcknowledged = STAAcknowledged;
    }


    public boolean isShowSTAReview() {
        return isShowSTAReview;
    }

    /**
     * Same naming pattern as setSTAAcknowledged: the distinct parameter name is what lets the bare
     * assignment reach the field.
     */
    public void setShowSTAReview(boolean showSTAReview) {
        isShowSTAReview = showSTAReview;
    }
    public String getWfJSON() {
        return wfJSON;
    }

    public void setWfJSON(String wfJSON) {
        this.wfJSON = wfJSON;
    }

    public String getAssignedToColor() {
        return assignedToColor;
    }

    public void setAssignedToColor(String assignedToColor) {
        this.assignedToColor = assignedToColor;
    }

    private String assignedToColor;

    public JSONObject getAssignedToInfo() {
        return assignedToInfo;
    }

    public void setAssignedToInfo(JSONObject assignedToInfo) {
        this.assignedToInfo = assignedToInfo;
    }

    /**
     * Held by reference and null until set; no keys are read or checked here.
     */
    private JSONObject assignedToInfo;

    public boolean isHasPermits() {
        return hasPermits;
    }

    public void setHasPermits(boolean hasPermits) {
        this.hasPermits = hasPermits;
    }

    /**
     * Returns the stored int; there is no clamp to 0–100, so out-of-range values set earlier come
     * back as is.
     */
    public int getPercentageCompleted() {
        return percentageCompleted;
    }

    public void setPercentageCompleted(int percentageCompleted) {
        this.percentageCompleted = percentageCompleted;
    }

    /**
     * A non-static inner class, so each instance is bound to an enclosing WorkActivity and must be
     * created through one, as activity.new LocationTags(); it only carries ids, a drawing GUID, a
     * name and a path.
     */
    public class LocationTags{
        private long id;
        private long projectId;
        private String drawingGuid;
        private String name;
        private String path;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getProjectId() {
            return projectId;
        }

        public void setProjectId(long projectId) {
            this.projectId = projectId;
        }

        public String getDrawingGuid() {
            return drawingGuid;
        }

        public void setDrawingGuid(String drawingGuid) {
            this.drawingGuid = drawingGuid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Also a non-static inner class needing an enclosing WorkActivity to construct; coordinates
     * are kept as Strings, so no numeric parsing or range check is done on them.
     */
    public class LocationInfo{
        private String latitude;

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getAddress1() {
            return address1;
        }

        public void setAddress1(String address1) {
            this.address1 = address1;
        }

        public String getAddress2() {
            return address2;
        }

        public void setAddress2(String address2) {
            this.address2 = address2;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getZip() {
            return zip;
        }

        public void setZip(String zip) {
            this.zip = zip;
        }

        /**
         * Returns the stored JSONObject itself, not a copy, so edits through it change this
         * object.
         */
        public JSONObject getGeoSymbol() {
            return geoSymbol;
        }

        public void setGeoSymbol(JSONObject geoSymbol) {
            this.geoSymbol = geoSymbol;
        }

        /**
         * Plain int that reads 0 until setEntityType is called.
         */
        public int getEntityType() {
            return entityType;
        }

        public void setEntityType(int entityType) {
            this.entityType = entityType;
        }

        private String longitude;
        private String address1;
        private String address2;
        private String city;
        private String state;
        private String zip;
        private JSONObject geoSymbol;
        private int entityType;
    }
    /**
     * Null until setLocationInfo is called, so readers must handle a missing location.
     */
    private LocationInfo locationInfo;
    private int percentageCompleted;
    /**
     * Returns the live list, not a copy; adding or removing tags through it changes this activity.
     */
    public ArrayList<LocationTags> getLocationTagsData() {
        return locationTagsData;
    }

    /**
     * Stores the caller's list reference, so the caller's later edits are visible here; passing
     * null replaces the initial empty list.
     */
    public void setLocationTagsData(ArrayList<LocationTags> locationTagsData) {
        this.locationTagsData = locationTagsData;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    public String getLocationMDData() {
        return locationMDData;
    }

    public void setLocationMDData(String locationMDData) {
        this.locationMDData = locationMDData;
    }
    public JSONArray getMultiDay() {
        return multiDay;
    }

    public void setMultiDay(JSONArray multiDay) {
        this.multiDay = multiDay;
    }

    /**
     * isWorkComplete and isWorkActive are separate flags; nothing stops both being true or both
     * false.
     */
    public boolean isWorkComplete() {
        return isWorkComplete;
    }

    public void setWorkComplete(boolean workComplete) {
        isWorkComplete = workComplete;
    }

    public boolean isWorkActive(){
        return isWorkActive;
    }
    /**
     * Sets the flag directly with no check against isWorkComplete.
     */
    public void setWorkActive(boolean flag){
        isWorkActive=flag;
    }

    public boolean isScheduled() {
        return isScheduled;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }

    public String getCustomiconcharacters() {
        return customiconcharacters;
    }

    public void setCustomiconcharacters(String customiconcharacters) {
        this.customiconcharacters = customiconcharacters;
    }

    public String getCustomiconcolor() {
        return customiconcolor;
    }

    public void setCustomiconcolor(String customiconcolor) {
        this.customiconcolor = customiconcolor;
    }

    /**
     * Team id is a primitive long, so it reads 0 until set.
     */
    public long getTeamid() {
        return teamid;
    }

    public void setTeamid(long teamid) {
        this.teamid = teamid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public long getSmartAppId() {
        return smartAppId;
    }

    public void setSmartAppId(long smartAppId) {
        this.smartAppId = smartAppId;
    }
    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean isShowStart() {
        return showStart;
    }

    public void setShowStart(boolean showStart) {
        this.showStart = showStart;
    }

    public boolean isShowFinish() {
        return showFinish;
    }

    public void setShowFinish(boolean showFinish) {
        this.showFinish = showFinish;
    }

    public boolean isStartDisabled() {
        return isStartDisabled;
    }

    public void setStartDisabled(boolean startDisabled) {
        isStartDisabled = startDisabled;
    }

    public boolean isFinishDisabled() {
        return isFinishDisabled;
    }

    public void setFinishDisabled(boolean finishDisabled) {
        isFinishDisabled = finishDisabled;
    }

    public boolean isRequireComplete() {
        return requireComplete;
    }

    /**
     * Returns the stored int, 0 until setShowTime is called.
     */
    public int getShowTime() {
        return showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    /**
     * Sets the flag read by isRequireComplete; it defaults to false.
     */
    public void setRequireComplete(boolean requireComplete) {
        this.requireComplete = requireComplete;
    }
}
