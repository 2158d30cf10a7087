/*
 * Holds one transmitter record as plain mutable fields filled through setters and turns it into a
 * flat JSON object whose keys match the field names. Callers set what they know and then call
 * toJson; nothing is validated or derived on the way.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ClientTransmitter implements IResult{
    private String anchorId;
    private String sketchId;
    private String contentGuid;
    private String location;
    private String locationId;
    private String coordinates;
    /**
     * A primitive, so an unset value is written as 0 instead of being left out of the JSON.
     */
    private int batteryStrength;
    private String lastScanned;

    public String getAnchorId() {
        return anchorId;
    }

    public void setAnchorId(String anchorId) {
        this.anchorId = anchorId;
    }

    public String getSketchId() {
        return sketchId;
    }

    public void setSketchId(String sketchId) {
        this.sketchId = sketchId;
    }

    public String getContentGuid() {
        return contentGuid;
    }

    public void setContentGuid(String contentGuid) {
        this.contentGuid = contentGuid;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public int getBatteryStrength() {
        return batteryStrength;
    }

    public void setBatteryStrength(int batteryStrength) {
        this.batteryStrength = batteryStrength;
    }

    public String getLastScanned() {
        return lastScanned;
    }

    public void setLastScanned(String lastScanned) {
        this.lastScanned = lastScanned;
    }

    /**
     * Each field becomes one key in a single pass. With org.json, putting a null value removes the
     * key, so unset string fields are absent from the output rather than written as JSON null,
     * while batteryStrength is always present.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("anchorId", this.anchorId);
        jsonObject.put("sketchId", this.sketchId);
        jsonObject.put("contentGuid", this.contentGuid);
        jsonObject.put("location", this.location);
        jsonObject.put("locationId", this.locationId);
        jsonObject.put("coordinates", this.coordinates);
        jsonObject.put("batteryStrength", this.batteryStrength);
        jsonObject.put("lastScanned", this.lastScanned);

        return jsonObject;
    }
}
