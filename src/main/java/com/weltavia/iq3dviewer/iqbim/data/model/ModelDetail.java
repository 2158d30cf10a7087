/*
 * Holds one model's numeric object id, string unique id and integer unit scale; values come in
 * through setters, ModelDetailRepo stores and reads them, and toJson turns them into a JSON
 * object.
 */
package com.weltavia.iq3dviewer.iqbim.data.model;

import com.weltavia.clientmodel.IResult;

import org.json.JSONObject;

public class ModelDetail implements IResult {

    private long objectId;
    private String uniqueId;
    private int unitScale;

    public ModelDetail() {

    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getUnitScale() {
        return unitScale;
    }

    public void setUnitScale(int unitScale) {
        this.unitScale = unitScale;
    }

    @Override
    public JSONObject toJson() throws Exception {
        // The object id goes out under the key "id", while the other two fields keep their own
        // names as keys.
        JSONObject object = new JSONObject();
        object.put("id", objectId);
        object.put("uniqueId", uniqueId);
        object.put("unitScale", unitScale);
        return object;
    }
}
