/*
 * Holds a project's details and builds the nested JSON object that the client reads. Scalar fields
 * are written directly, and the two timestamps are formatted with IQUtils. The creator and
 * modifier are flattened into user objects. Each nested value (duration, category, type, area,
 * location, role, industry, thumbnail) is rendered by its own getJSON. toJson needs every one of
 * those nested values set beforehand, because only createdBy and modifiedBy have null fallbacks.
 */
package com.weltavia.clientmodel;

import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientMTAProjectDetails implements IResult {

    /**
     * Id and label pairs. Data is a non-static inner class, so new instances must be created
     * through an instance of this class.
     */
    private Data<Integer, String> type;
    private Data<Integer, String> industry;
    private Data<Integer, String> role;
    private Data<Long, String> category;
    private Data<String, String> thumbnail;
    /**
     * Numeric project key, written under "projectId"; the string projectUId is written under "id".
     */
    private long projectId;
    private String projectUId;
    private String name;
    private String description;
    private String status;
    /**
     * Epoch-based timestamps that toJson turns into UTC date strings, not raw numbers.
     */
    private long createdOn;
    private long modifiedOn;
    private Duration duration;
    /**
     * Written as a bare number; currency is a separate field and is never combined with it.
     */
    private long budget;
    private String timeZone;
    private String currency;
    private boolean isSample;
    private boolean isOwner;
    private Location location;
    private User createdBy;
    private User modifiedBy;
    private Area area;
    private String contractType;
    private String paymentType;

    public ClientMTAProjectDetails() {
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getProjectUId() {
        return projectUId;
    }

    public void setProjectUId(String projectUId) {
        this.projectUId = projectUId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;

    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * Returns a fresh empty User when none is set, so toJson can still read its fields without a
     * null check. Changes made to that placeholder are not kept, because each call returns a new
     * instance.
     */
    public User getCreatedBy() {
        if (createdBy == null)
            return new User();
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Same null fallback as getCreatedBy: an unset modifier yields a new empty User on every call.
     */
    public User getModifiedBy() {
        if (modifiedBy == null)
            return new User();
        return modifiedBy;
    }

    public void setModifiedBy(User modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public long getBudget() {
        return budget;
    }

    public void setBudget(long budget) {
        this.budget = budget;
    }

    public Data<Long, String> getCategory() {
        return category;
    }

    public void setCategory(Data<Long, String> category) {
        this.category = category;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    public String getContractType() {
        return contractType;
    }

    public void setContractType(String contractType) {
        this.contractType = contractType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Data<String, String> getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Data<String, String> thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Data<Integer, String> getIndustry() {
        return industry;
    }

    public void setIndustry(Data<Integer, String> industry) {
        this.industry = industry;
    }

    public Data<Integer, String> getRole() {
        return role;
    }

    public void setRole(Data<Integer, String> role) {
        this.role = role;
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public Data<Integer, String> getType() {
        return type;
    }

    public void setType(Data<Integer, String> type) {
        this.type = type;
    }

    public boolean isSample() {
        return isSample;
    }

    public void setSample(boolean isSample) {
        this.isSample = isSample;
    }

    public long getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(long modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    /**
     * Generic pair of an id and a display value that serializes as {"id": ..., "value": ...}. It
     * is used for type, industry and role with Integer ids, for category with a Long id, and for
     * thumbnail with a String id.
     */
    public class Data<T, V> {
        private T id;
        private V value;

        public T getId() {
            return id;
        }

        public void setId(T id) {
            this.id = id;
        }

        public V getValue() {
            return value;
        }

        public void setValue(V value) {
            this.value = value;
        }

        public JSONObject getJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("value", value);
            return json;
        }

    }

    /**
     * Project start and end times, which getJSON renders as dates.
     */
    public static class Duration {
        private long startDate;
        private long endDate;

        public long getStartDate() {
            return startDate;
        }

        public void setStartDate(long startDate) {
            this.startDate = startDate;
        }

        public long getEndDate() {
            return endDate;
        }

        public void setEndDate(long endDate) {
            this.endDate = endDate;
        }

        public JSONObject getJSON() throws JSONException {
            JSONObject json = new JSONObject();
            // Both keys start as empty strings, so a bound that is unset or not positive is
            // written as "" rather than omitted. For example, startDate 0 with a positive endDate
            // gives {"startDate":"", "endDate":"<MM/dd/yyyy>"}.
            json.put("startDate", "");
            json.put("endDate", "");
            if (startDate > 0)
                json.put("startDate", IQUtils.convertToUTCDateString(startDate, "MM/dd/yyyy", "UTC"));
            if (endDate > 0)
                json.put("endDate", IQUtils.convertToUTCDateString(endDate, "MM/dd/yyyy", "UTC"));
            return json;
        }
    }

    /**
     * Coordinates plus a free-text address. All three are written as they are, and the unset
     * coordinates default to 0.0.
     */
    public static class Location {
        private double latitude;
        private double longitude;
        private String address;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public JSONObject getJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("address", address);
            return json;
        }
    }

    /**
     * Area size with a numeric unit code; both are written to JSON as plain numbers.
     */
    public static class Area {
        private long value;
        private int unit;

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }

        public int getUnit() {
            return unit;
        }

        public void setUnit(int unit) {
            this.unit = unit;
        }

        public JSONObject getJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("value", value);
            json.put("unit", unit);
            return json;
        }
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("projectId", projectId);
        json.put("id", projectUId);
        json.put("name", name);
        json.put("description", description);
        json.put("status", status);
        // Uses the one-argument IQUtils overload, so the output format here can differ from the
        // MM/dd/yyyy format used by Duration.
        json.put("createdOn", IQUtils.convertToUTCDateString(createdOn));

        JSONObject createdJson = new JSONObject();
        // getCreatedBy is called once for each key, so an unset creator creates a new empty User
        // each time. All the keys then take that empty user's values.
        createdJson.put("id", getCreatedBy().getId());
        createdJson.put("uniqueId", getCreatedBy().getUniqueId());
        createdJson.put("globalId", getCreatedBy().getGlobalId());
        createdJson.put("email", getCreatedBy().getEmailId());
        createdJson.put("lastName", getCreatedBy().getLastName());
        createdJson.put("firstName", getCreatedBy().getFirstName());
        createdJson.put("companyName", getCreatedBy().getCompanyName());
        createdJson.put("thumbnailUrl", getCreatedBy().getThumbnail());

        json.put("createdBy", createdJson);

        json.put("modifiedOn", IQUtils.convertToUTCDateString(modifiedOn));

        JSONObject modifiedJson = new JSONObject();
        modifiedJson.put("id", getModifiedBy().getId());
        modifiedJson.put("uniqueId", getModifiedBy().getUniqueId());
        modifiedJson.put("globalId", getModifiedBy().getGlobalId());
        modifiedJson.put("email", getModifiedBy().getEmailId());
        modifiedJson.put("lastName", getModifiedBy().getLastName());
        modifiedJson.put("firstName", getModifiedBy().getFirstName());
        modifiedJson.put("companyName", getModifiedBy().getCompanyName());
        modifiedJson.put("thumbnailUrl", getModifiedBy().getThumbnail());

        json.put("modifiedBy", modifiedJson);


        // From here on the nested getters have no null fallback: if duration, category, type,
        // area, location, role, industry or thumbnail is unset, toJson throws
        // NullPointerException.
        json.put("duration", getDuration().getJSON());
        json.put("isSample", isSample);
        json.put("budget", budget);
        json.put("isOwner", isOwner);
        json.put("contractType", contractType);
        json.put("paymentType", paymentType);
        json.put("timeZone", timeZone);
        json.put("currency", currency);
        json.put("category", getCategory().getJSON());
        json.put("type", getType().getJSON());
        json.put("area", getArea().getJSON());
        json.put("location", getLocation().getJSON());
        json.put("role", getRole().getJSON());
        json.put("industry", getIndustry().getJSON());
        json.put("thumbnail", getThumbnail().getJSON());

        return json;
    }
}
